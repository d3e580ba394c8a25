/*
 * Shows the logged-in customer's unsettled documents as a paged list, switched among three
 * segments by three buttons. Segment 0 loads orders with a POST to Gy_Customer/CustomerSettlement,
 * and segments 1 and 2 load App_Settlement records filtered on IsPayCus or IsPayClient. All
 * loaders share activeSegment, dataList, pageIndex and totalRecords: each appends one page,
 * advances pageIndex when rows arrive, then rebuilds the adapter. Pull-to-refresh, a segment
 * switch and reload clear the list and reset the page before loading, while load-more first checks
 * totalRecords. Tapping a row opens a bill screen chosen by the active segment.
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

public class CusSettementFragment extends BaseFragment {

    // region 属性(Property)

    private ListView listView;
    /**
     * Its refresh and load-more listeners are attached once in initView.
     */
    private RefreshLayout refreshLayout;
    /**
     * A new dialog is built on every load and dismissed in both the success and failure callbacks.
     */
    private KProgressHUD hud;

    /**
     * The three buttons work as a segmented control; the active one is drawn blue with white text
     * and the others the reverse.
     */
    private Button toggleButtonorder;
    private Button toggleButtoncus;
    private Button toggleButtonclient;
    // 当前分段索引
    private int activeSegment;
    // 数据
    private List<JSONObject> dataList;

    // 分页总记录数
    private int totalRecords = 0 ;
    // 分页时每页显示记录数
    private final int pageSize = 50;
    // 分页码
    private int pageIndex = 1;

    // endregion

    // region 重写(Override)

    @Override
    protected void init() {
        setTitle("未结算单据");
        enableLeftButton("返回", 0);
        // Views must be looked up before setupSegmentedControl and the first load, because both
        // use them.
        initView();
        // The list is created after the listeners are attached, but they only read it once the
        // user acts.
        dataList = new ArrayList<>();

        activeSegment = 0;
        setupSegmentedControl(); // 初始化分段控制器UI
        // The first screen always shows page 1 of segment 0.
        loadOrderData();
    }


    @Override
    protected int layoutId() {
        return R.layout.fragment_clientsettement;
    }

    @Override
    public void reload() {
        // Reload always returns to segment 0 and page 1, and re-enables load-more in case an
        // earlier page had marked the list as finished.
        dataList.clear();
        pageIndex = 1;
        refreshLayout.setNoMoreData(false);
        activeSegment = 0;
        // This also re-attaches the button click listeners, replacing the earlier ones.
        setupSegmentedControl(); // 初始化分段控制器UI
        loadOrderData();
    }

    // endregion

    // region 方法(Method)

    private void initView() {
        listView = getView().findViewById(R.id.listview);
        toggleButtonorder = getView().findViewById(R.id.toggleButtonorder);
        toggleButtoncus = getView().findViewById(R.id.toggleButtoncus);
        toggleButtonclient = getView().findViewById(R.id.toggleButtonclient);

        refreshLayout = getView().findViewById(R.id.refreshLayout);
        // Refresh drops the loaded rows and loads page 1 of whichever segment is active.
        refreshLayout.setOnRefreshListener(ref -> {
            dataList.clear();
            pageIndex = 1;
            switch (activeSegment) {
                case 0: // 临时单据
                    loadOrderData();
                    break;
                case 1: // 客户结算
                    loadSettlementData("IsPayCus");
                    break;
                case 2: // 外协结算
                    loadSettlementData("IsPayClient");
                    break;
            }

            // Stops the refresh indicator after 1500 ms, whether or not the request has returned.
            ref.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(ref -> {
            // pageIndex is the next page to fetch. With total 120: after pages 1 and 2 pageIndex
            // is 3, and 100 < 120, so page 3 loads; after that pageIndex is 4, 150 >= 120, so no
            // more is fetched. An empty page leaves pageIndex unchanged.
            if (totalRecords <= (pageIndex - 1) * pageSize) {
                ref.setNoMoreData(true);
                return;
            }

            // Load-more keeps the current rows, so the loader appends the next page to them.
            switch (activeSegment) {
                case 0: // 临时单据
                    loadOrderData();
                    break;
                case 1: // 客户结算
                    loadSettlementData("IsPayCus");
                    break;
                case 2: // 外协结算
                    loadSettlementData("IsPayClient");
                    break;
            }

            ref.finishLoadMore(1500);
        });
    }

    /// <summary>
    /// 初始化分段控件
    /// </summary>
    private void setupSegmentedControl(){
        // The initial colours match activeSegment 0 set just before this call.
        refreshSegmentedButtonColors(toggleButtonorder, true);
        refreshSegmentedButtonColors(toggleButtoncus, false);
        refreshSegmentedButtonColors(toggleButtonclient, false);

        // One listener serves all three buttons and tells them apart by identity. Pagination is
        // reset first so the new segment's rows never mix with the old ones.
        View.OnClickListener listener = v -> {
            pageIndex = 1;
            dataList.clear();
            refreshLayout.setNoMoreData(false);
            if (v == toggleButtonorder) {
                activeSegment = 0;
                refreshSegmentedButtonColors(toggleButtonorder, true);
                refreshSegmentedButtonColors(toggleButtoncus, false);
                refreshSegmentedButtonColors(toggleButtonclient, false);
                // 加载临时数据
                loadOrderData();
            } else if (v == toggleButtoncus) {
                activeSegment = 1;
                refreshSegmentedButtonColors(toggleButtonorder, false);
                refreshSegmentedButtonColors(toggleButtoncus, true);
                refreshSegmentedButtonColors(toggleButtonclient, false);
                // 加载客户结算数据
                loadSettlementData("IsPayCus");
            } else if (v == toggleButtonclient) {
                activeSegment = 2;
                refreshSegmentedButtonColors(toggleButtonorder, false);
                refreshSegmentedButtonColors(toggleButtoncus, false);
                refreshSegmentedButtonColors(toggleButtonclient, true);
                // 加载外协结算数据
                loadSettlementData("IsPayClient");
            }
        };

        toggleButtonorder.setOnClickListener(listener);
        toggleButtoncus.setOnClickListener(listener);
        toggleButtonclient.setOnClickListener(listener);

    }

    /**
     * 更新单个按钮的颜色状态
     * @param button 要更新的按钮
     * @param isActive 是否为激活状态
     */
    private void refreshSegmentedButtonColors(Button button, boolean isActive) {
        // Only colours change here; the selected state itself is held in activeSegment.
        if (isActive) {
            button.setTextColor(context.getColor(R.color.white));
            button.setBackgroundColor(context.getColor(R.color.material_blue));
        } else {
            button.setTextColor(context.getColor(R.color.material_blue));
            button.setBackgroundColor(context.getColor(R.color.white));
        }
    }

    /**
     * 从服务端获取临时单据数据
     */
    private void loadOrderData() {
        // When not logged in, nothing is requested and the list is not rebound, so a list the
        // caller just cleared still shows its old adapter.
        if (!StaticVariable.getLoginState()) {
            return;
        }

        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        // The page number is 1-based, matching pageIndex's starting value.
        JSONObject parameters = new JSONObject(){{
            put("cusNum", StaticVariable.getUserNum());
            put("page", pageIndex);
            put("size", pageSize);
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Customer", "CustomerSettlement", parameters, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                // Data is a JSON string carrying "total" and the page rows under "orderList".
                JSONObject jsonObject = JSONObject.parseObject(result.Data);
                totalRecords = jsonObject.getIntValue("total");
                List<JSONObject> temp = jsonObject.getJSONArray("orderList").toJavaList(JSONObject.class);
                if (temp != null && temp.size() > 0) {
                    // Rows go on the end, and only a non-empty page moves pageIndex on, so an
                    // empty reply does not skip a page.
                    dataList.addAll(dataList.size(), temp);
                    pageIndex++;
                }
                // A fresh adapter is built on every load rather than notifying the old one.
                bindGridView();
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                // On failure the current list is rebound, which shows an empty list if the caller
                // cleared it beforehand.
                bindGridView();
            }
        });
    }

    /**
     *  从服务端获取结算单据
     *  @param unSettlementType 未结算类型：IsPayCus - 客户未结算，IsPayClient - 外协未结算
     */
    private void loadSettlementData(String unSettlementType) {
        if (!StaticVariable.getLoginState()) {
            return;
        }

        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        //未结算 获取逻辑
        String whereCondition = unSettlementType + "=0 and CusNum=#" + StaticVariable.getUserNum() + "#";

        // Example: for IsPayCus and user number 1001 the condition is "IsPayCus=0 and
        // CusNum=#1001#".
        PagerFilter filter = new PagerFilter();
        filter.setStrWhere(whereCondition); // 条件
        filter.setPageSize(pageSize);   // 分页大小
        filter.setPageIndex(pageIndex); // 分页号
        filter.setSortField("id"); // 排序字段
        filter.setSortDirection(1); // 排序类型

        // 调用Api接口
        ApiUtils.getInstance().request("App_Settlement", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();

                JSONObject jsonObject = JSONObject.parseObject(result.Data);
                totalRecords = jsonObject.getIntValue("total");
                // This endpoint returns its rows under "recordList" rather than "orderList".
                List<JSONObject> temp = jsonObject.getJSONArray("recordList").toJavaList(JSONObject.class);
                if (temp != null && temp.size() > 0) {
                    dataList.addAll(dataList.size(), temp);
                    pageIndex++;
                }

                bindGridView(); // 刷新列表
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();

                bindGridView(); // 刷新列表
            }
        });
    }

    /**
     * 将数据绑定到表格中
     */
    private void bindGridView() {

        // 创建表格适配器 并 指定适配样式
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_settlement_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject row, int position) {
                // The row amount is worked out first and then replaced in the settlement segments.
                double orderMoney = row.getDoubleValue("actual_price"); // 单据金额
                double clientDiscount = 0.0;
                // With no user info the discount stays 0, so segment 0 shows a pending amount of
                // 0.
                if(StaticVariable.getUserInfo() != null) {
                    clientDiscount = StaticVariable.getUserInfo().getDoubleValue("disCount"); // 客户折扣
                    clientDiscount = Utility.myConvertDouble(clientDiscount);
                }
                // Example: actual_price 200 with disCount 0.8 gives 160. Segments 1 and 2 replace
                // this with the record's own cusMoney or clientMoney.
                double money = orderMoney * clientDiscount; // 待结算金额

                if (activeSegment == 1) { // 客户结算
                    money =  row.getDoubleValue("cusMoney"); // 待结算金额
                } else if (activeSegment == 2) { // 外协结算
                    money =  row.getDoubleValue("clientMoney"); // 待结算金额
                } else {
                    // Only segment 0 sets this title text here.
                    holder.setText(R.id.textmoneytitle, "待结算金额：");
                }

                holder.setText(R.id.textorderno,row.getString("order_sn")); // 单号
                // add_time is read as a long and formatted to seconds.
                holder.setText(R.id.textaddtime, Utility.myConvertLongToDate(row.getLongValue("add_time"), "yyyy-MM-dd HH:mm:ss")); // 日期
                holder.setText(R.id.textclientname,row.getString("clientName")); // 外协厂商
                // The document amount is always actual_price, whatever the segment.
                holder.setText(R.id.textordermoney, String.format("¥%.2f元", orderMoney)); // 单据金额
                holder.setText(R.id.textmoney, String.format("¥%.2f元", money)); // 待结算金额
            }
        };
        // 绑定数据
        adapter.setData(dataList);

        // list列表加载数据
        listView.setAdapter(adapter);

        // list列表 点击事件
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // 获取被点击的数据
            JSONObject data = (JSONObject) parent.getAdapter().getItem(position);
            // Guards the row lookup; a missing row only shows a message.
            if (data != null) { // 判断数据有效性
                if (activeSegment == 0) {
                    // Segment 0 opens the order bill, segment 1 the client settlement bill and
                    // segment 2 the settlement bill with false, each by the row's "id".
                    getMainActivity().openClientOrderBillFragment(data.getIntValue("id"));
                } else if(activeSegment == 1) {
                    // 打开客户结算单据
                    getMainActivity().openClientSettlementBillFragment(data.getIntValue("id"));
                } else if(activeSegment == 2) {
                    getMainActivity().openCusSettlementBillFragment(data.getIntValue("id"), false);
                    // 打开服务结算单据
                }
            } else {
                ToastUtility.showShort("该单据可能被删除");
            }
        });

    }

    // endregion
}
