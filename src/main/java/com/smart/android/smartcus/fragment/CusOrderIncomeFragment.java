/*
 * Lists this month's order income for the current customer number in pages of 50, with
 * pull-to-refresh and load-more. Each successful response updates the shared list, the record
 * total and the month's total amount. The next page index advances only when a page brings rows.
 * Each row shows the order's price and a profit worked out from the user's discount rate. Tapping
 * a row opens that order's detail fragment.
 */
package com.smart.android.smartcus.fragment;

import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.TimeUtil;
import com.smart.android.smartcus.modules.ToastUtility;

import java.util.ArrayList;
import java.util.List;

public class CusOrderIncomeFragment extends BaseFragment {
    private KProgressHUD hud;
    private ListView listView;
    private TextView textmoney;
    /**
     * Total record count reported by the server, used to decide when load-more stops.
     */
    private int totalRecords = 0;
    private final int pageSize = 50;
    /**
     * Number of the next page to request, starting at 1.
     */
    private int pageIndex = 1;
    private CommonAdapter<JSONObject> adapter;
    /**
     * Accumulates every page loaded so far and is the adapter's data source.
     */
    private List<JSONObject> imcomingList;

    @Override
    protected int layoutId() {
        return R.layout.fragment_cus_orderincome;
    }

    @Override
    protected void init() {
        setTitle("本月订单交易明细");
        enableLeftButton("返回", 0);
        //绑定控件
        initView();
        // The list must exist before bindListView hands it to the adapter. The refresh listeners
        // set up in initView only touch it when they fire later.
        imcomingList = new ArrayList<>();
        pageIndex = 1;
        // The adapter is created before the first load because the success callback calls
        // adapter.setData.
        bindListView();
        LoadOrdersData();

    }

    private void initView() {
        listView = getView().findViewById(R.id.listview);
        textmoney = getView().findViewById(R.id.textmoney);

        RefreshLayout refreshLayout = getView().findViewById(R.id.refreshLayout);
        //下拉刷新
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            // A refresh empties the list and restarts at page 1, so the reloaded page replaces the
            // old rows instead of being appended to them.
            imcomingList.clear();
            pageIndex = 1;
            LoadOrdersData();
            // Closes the refresh indicator after 1500 ms rather than when the request finishes.
            refreshlayout.finishRefresh(1500);
        });

        //上拉加载
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // Stops once the pages already loaded cover the total. With 120 records, after two
            // pages pageIndex is 3 and 100 is below 120, so it loads. After the third page
            // pageIndex is 4, 150 reaches 120, and no more data is marked.
            if (totalRecords <= (pageIndex - 1) * pageSize) {
                refreshlayout.setNoMoreData(true);
            } else {
                LoadOrdersData();
                refreshlayout.finishLoadMore(1500);
            }
        });

    }

    private void LoadOrdersData() {
        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();
        JSONObject param = new JSONObject() {
            {
                put("cusNum", StaticVariable.getUserNum());
                put("page", pageIndex);
                put("size", pageSize);
            }
        };
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Customer", "CustomerOrderIncoming", param, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                JSONObject resultobject = JSONObject.parseObject(result.Data);
                // Both the total and the money figure are refreshed from every page's response,
                // not only the first.
                totalRecords = resultobject.getIntValue("total");

                textmoney.setText(String.format("¥%.2f元", resultobject.getDoubleValue("money")));

                List<JSONObject> tmpList = resultobject.getJSONArray("imcomingList").toJavaList(JSONObject.class);
                if (tmpList != null && tmpList.size() > 0) {
                    // Appends at the end. An empty page adds nothing and leaves pageIndex
                    // unchanged, so the same page is requested next time.
                    imcomingList.addAll(imcomingList.size(), tmpList);
                    pageIndex++;
                }
                // Hands the list to the adapter on every success, including when nothing was
                // added.
                adapter.setData(imcomingList);
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("获取记录失败");
            }
        });
    }


    private void bindListView() {
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_order_cusincoming_item) {
            @Override
            public void convert(ViewHolder holder, final JSONObject item, int position) {
                // Profit is the user's disCount times the order's actual price: 0.1 times 200
                // gives 利润：￥20.00. With no user info it shows 0.00.
                double actualPrice = item.getDoubleValue("actual_price");
                double tiprice = 0;
                if (StaticVariable.getUserInfo() != null) {
                    tiprice = StaticVariable.getUserInfo().getDoubleValue("disCount") * actualPrice;
                }

                holder.setText(R.id.textaddtime, TimeUtil.getTimeStr(item.getLongValue("add_time")));
                holder.setText(R.id.texttprice, String.format("￥%.2f", actualPrice));
                holder.setText(R.id.textclientname, String.format("顾问：%s", item.getString("clientName")));
                holder.setText(R.id.textinmoney, String.format("利润：￥%.2f", tiprice));
                holder.setText(R.id.textorder_sn, String.format("订单号：%s", item.getString("order_sn")));
                // A positive settlementId marks the order as settled.
                holder.setText(R.id.textsettlement, item.getIntValue("settlementId") > 0 ? "已结算" : "未结算");
            }
        };
        adapter.setData(imcomingList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
            // Opens the order detail using the row's id field, which CusOrderBillFragment uses as
            // its order id.
            getMainActivity().openCusOrderBillFragment(item.getIntValue("id"));
        });
    }


}
