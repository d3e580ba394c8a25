/*
 * Lists one consultant's unsettled documents in three tabs and pages through them with
 * pull-to-refresh and load-more. Each tab press or reload empties dataList, resets pageIndex to 1
 * and calls selectSegment before loadData. The order matters because loadData reads activeSegment
 * to pick the endpoint and the response list name. Every response appends to dataList, and
 * bindGridView then rebuilds the adapter over the whole list. The row layout and item taps read
 * activeSegment at the moment they run.
 */
package com.smart.android.smartcus.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 未结算单据 of one consultant: CusSettementFragment's three segments (临时单据, 客户结算, 外协结算)
 * limited to the documents of the consultant given to setArgs.
 */
public class ClientSettementFragment extends BaseFragment {

    /**
     * The consultant passed to setArgs. loadData reads its number, so setArgs must come before the
     * fragment is shown.
     */
    private JSONObject client;
    private ListView listView;
    private KProgressHUD hud;
    private Button toggleButtonorder, toggleButtoncus, toggleButtonclient;
    // 当前分段索引
    private int activeSegment;
    private List<JSONObject> dataList;
    /**
     * The total from the last response. Load-more compares it with the number of rows that
     * pageIndex implies have been fetched.
     */
    private int totalRecords = 0;
    private final int pageSize = 50;
    /**
     * The 1-based page to request next. It advances only when a response returns at least one row.
     */
    private int pageIndex = 1;

    public void setArgs(JSONObject client) {
        this.client = client;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_clientsettement;
    }

    @Override
    protected void init() {
        setTitle("未结算单据");
        enableLeftButton("返回", 0);
        dataList = new ArrayList<>();
        listView = getView().findViewById(R.id.listview);
        toggleButtonorder = getView().findViewById(R.id.toggleButtonorder);
        toggleButtoncus = getView().findViewById(R.id.toggleButtoncus);
        toggleButtonclient = getView().findViewById(R.id.toggleButtonclient);

        RefreshLayout refreshLayout = getView().findViewById(R.id.refreshLayout);
        // Pull-to-refresh restarts the current tab from page 1. The spinner closes after 1500 ms
        // whether or not the request has returned.
        refreshLayout.setOnRefreshListener(ref -> {
            dataList.clear();
            pageIndex = 1;
            loadData();
            ref.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(ref -> {
            // Everything has been fetched once earlier pages cover the total. With 120 records and
            // pages of 50, pageIndex 3 gives 100 < 120, so page 3 loads; pageIndex 4 then gives
            // 150 >= 120, and load-more stops.
            if (totalRecords <= (pageIndex - 1) * pageSize) {
                ref.setNoMoreData(true);
                return;
            }
            loadData();
            ref.finishLoadMore(1500);
        });

        View.OnClickListener listener = v -> {
            pageIndex = 1;
            dataList.clear();
            // Maps the tapped button to 0, 1 or 2; any view other than the first two buttons
            // counts as the third.
            selectSegment(v == toggleButtonorder ? 0 : v == toggleButtoncus ? 1 : 2);
            loadData();
        };
        toggleButtonorder.setOnClickListener(listener);
        toggleButtoncus.setOnClickListener(listener);
        toggleButtonclient.setOnClickListener(listener);

        selectSegment(0);
        loadData();
    }

    @Override
    public void reload() {
        dataList.clear();
        pageIndex = 1;
        selectSegment(0);
        loadData();
    }

    /**
     * Keeps activeSegment and the colours of the three buttons in step, so exactly one button is
     * highlighted.
     */
    private void selectSegment(int segment) {
        activeSegment = segment;
        refreshSegmentedButtonColors(toggleButtonorder, segment == 0);
        refreshSegmentedButtonColors(toggleButtoncus, segment == 1);
        refreshSegmentedButtonColors(toggleButtonclient, segment == 2);
    }

    private void refreshSegmentedButtonColors(Button button, boolean isActive) {
        if (isActive) {
            button.setTextColor(context.getColor(R.color.white));
            button.setBackgroundColor(context.getColor(R.color.material_blue));
        } else {
            button.setTextColor(context.getColor(R.color.material_blue));
            button.setBackgroundColor(context.getColor(R.color.white));
        }
    }

    /**
     * 临时单据 from Gy_Customer/CustomerSettlement, 客户结算 (IsPayCus) and 外协结算 (IsPayClient)
     * from App_Settlement, all for this consultant.
     */
    private void loadData() {
        // When logged out, nothing is requested, no spinner is shown and the list keeps its
        // current content.
        if (!StaticVariable.getLoginState()) {
            return;
        }
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        // Chosen here so that the callback reads the array named for the tab the request was made
        // for.
        String listName = activeSegment == 0 ? "orderList" : "recordList";
        ApiUtils.ApiCallBack callBack = new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                JSONObject jsonObject = JSONObject.parseObject(result.Data);
                totalRecords = jsonObject.getIntValue("total");
                // total and the array are read without checks. New rows are appended after those
                // already shown.
                List<JSONObject> temp = jsonObject.getJSONArray(listName).toJavaList(JSONObject.class);
                if (temp != null && temp.size() > 0) {
                    dataList.addAll(dataList.size(), temp);
                    pageIndex++;
                }
                bindGridView();
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                // A failed request still rebinds, so the list shows whatever was loaded before.
                bindGridView();
            }
        };

        String clientNum = client.getString("number");
        // 临时单据 come from a page/size POST; the other two tabs use a PagerFilter with a where
        // clause.
        if (activeSegment == 0) {
            JSONObject parameters = new JSONObject() {{
                put("cusNum", StaticVariable.getUserNum());
                put("clientNum", clientNum);
                put("page", pageIndex);
                put("size", pageSize);
            }};
            ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Customer", "CustomerSettlement", parameters, callBack);
            return;
        }

        String unSettlementType = activeSegment == 1 ? "IsPayCus" : "IsPayClient";
        PagerFilter filter = new PagerFilter();
        // Keeps rows whose flag for this tab is 0 and whose CusNum and ClientNum match the
        // logged-in user and the consultant; the rows are sorted on id.
        filter.setStrWhere(unSettlementType + "=0 and CusNum=#" + StaticVariable.getUserNum() + "# and ClientNum=#" + clientNum + "#");
        filter.setPageSize(pageSize);
        filter.setPageIndex(pageIndex);
        filter.setSortField("id");
        filter.setSortDirection(1);
        ApiUtils.getInstance().request("App_Settlement", "ListExtend", filter, callBack);
    }

    private void bindGridView() {
        // A new adapter over dataList is set after every response.
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_settlement_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject row, int position) {
                double orderMoney = row.getDoubleValue("actual_price"); // 单据金额
                double money;
                if (activeSegment == 1) { // 客户结算
                    money = row.getDoubleValue("cusMoney");
                } else if (activeSegment == 2) { // 外协结算
                    money = row.getDoubleValue("clientMoney");
                } else {
                    // 临时单据 carry no stored amount. It is the order amount times the user's
                    // disCount, or 0 when there is no user info; an amount of 1000 with disCount
                    // 0.8 shows ¥800.00元.
                    double clientDiscount = 0.0;
                    if (StaticVariable.getUserInfo() != null) {
                        clientDiscount = Utility.myConvertDouble(StaticVariable.getUserInfo().getDoubleValue("disCount")); // 客户折扣
                    }
                    money = orderMoney * clientDiscount;
                    holder.setText(R.id.textmoneytitle, "待结算金额：");
                }

                holder.setText(R.id.textorderno, row.getString("order_sn"));
                holder.setText(R.id.textaddtime, Utility.myConvertLongToDate(row.getLongValue("add_time"), "yyyy-MM-dd HH:mm:ss"));
                holder.setText(R.id.textclientname, row.getString("clientName"));
                holder.setText(R.id.textordermoney, String.format("¥%.2f元", orderMoney));
                holder.setText(R.id.textmoney, String.format("¥%.2f元", money));
            }
        };
        adapter.setData(dataList);
        listView.setAdapter(adapter);

        // Each tab opens its own detail screen with the row's id.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject data = (JSONObject) parent.getAdapter().getItem(position);
            if (data == null) {
                ToastUtility.showShort("该单据可能被删除");
            } else if (activeSegment == 0) {
                getMainActivity().openClientOrderBillFragment(data.getIntValue("id"));
            } else if (activeSegment == 1) {
                getMainActivity().openClientSettlementBillFragment(data.getIntValue("id"));
            } else {
                getMainActivity().openCusSettlementBillFragment(data.getIntValue("id"), false);
            }
        });
    }
}
