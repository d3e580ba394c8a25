/*
 * Lists a client's order income records with pull-to-refresh and paged load-more. setArgs supplies
 * the client whose number is sent with each request; init then builds the views, resets the list
 * and page, binds the adapter and loads page 1. Each successful load updates the total and the
 * money header, appends the page to imcomingList and hands that list to the adapter again. Tapping
 * a row opens that order's bill fragment.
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
import com.smart.android.smartcus.modules.TimeUtil;
import com.smart.android.smartcus.modules.ToastUtility;

import java.util.ArrayList;
import java.util.List;

public class ClientOrderIncomeFragment extends BaseFragment {

    //region 字段
    private ListView listView;
    private TextView textmoney;
    private KProgressHUD hud;
    /**
     * Holds every page loaded since the last refresh; the adapter is given this same list after
     * each load.
     */
    private List<JSONObject> imcomingList;
    private CommonAdapter<JSONObject> adapter;

    private JSONObject client;
    private int totalRecords = 0;
    private final int pageSize = 100;
    private int pageIndex = 1;
    //endregion

    @Override
    protected int layoutId() {
        return R.layout.fragment_client_orderincome;
    }


    public void setArgs(JSONObject client) {
        this.client = client;
    }

    @Override
    protected void init() {
        setTitle("本月订单交易明细");
        enableLeftButton("返回", 0);
        initView();
        imcomingList = new ArrayList<>();
        pageIndex = 1;
        // The adapter must exist before the first load, because the success callback calls
        // adapter.setData.
        bindListView();
        LoadOrdersData();
    }

    private void initView() {
        listView = getView().findViewById(R.id.listview);
        textmoney = getView().findViewById(R.id.textmoney);

        RefreshLayout refreshLayout = (RefreshLayout) getView().findViewById(R.id.refreshLayout);

        refreshLayout.setOnRefreshListener(refreshlayout -> {
            // A refresh starts over from page 1 with an empty list; finishRefresh(1500) ends the
            // refresh animation after a fixed delay rather than when the response arrives.
            imcomingList.clear();
            pageIndex = 1;
            LoadOrdersData();
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // No more data once the rows already requested reach the total: with 250 records and
            // 100 per page, after three pages pageIndex is 4 and 300 is not below 250.
            if (totalRecords <= (pageIndex - 1) * pageSize)
                refreshlayout.setNoMoreData(true);
            else {
                LoadOrdersData();
                refreshlayout.finishLoadMore(1500);
            }

        });
    }

    private void LoadOrdersData() {

        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...")
                .show();

        JSONObject json = new JSONObject() {{
            put("clientNum", client.getString("number"));
            put("page", pageIndex);
            put("size", pageSize);
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Customer", "CustomerOrderIncoming", json, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult rjo) {
                hud.dismiss();

                JSONObject jo = JSONObject.parseObject(rjo.Data);
                totalRecords = jo.getIntValue("total");

                // The header total comes from each response, so it is rewritten on every page.
                textmoney.setText(String.format("¥%.2f元", jo.getDoubleValue("money")));

                List<JSONObject> list = jo.getJSONArray("imcomingList").toJavaList(JSONObject.class);
                if (list != null && list.size() > 0) {
                    // pageIndex advances only for a non-empty page, so an empty page is requested
                    // again on the next load-more.
                    imcomingList.addAll(imcomingList.size(), list);
                    pageIndex++;
                }

                adapter.setData(imcomingList);
            }

            @Override
            public void failure(ApiResult rjo) {
                hud.dismiss();
                ToastUtility.showShort("获取记录失败");
            }
        });


    }

    private void bindListView() {
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_order_clientincoming_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject bean, int position) {
                double money = bean.getDoubleValue("actual_price");
                // The reward is the order's actual price times its payDiscount factor, so 200 ×
                // 0.05 shows as ￥10.00.
                double inmoney = bean.getDoubleValue("payDiscount") * money;

                holder.setText(R.id.textaddtime, TimeUtil.getTimeStr(bean.getLongValue("add_time")));
                holder.setText(R.id.texttprice, String.format("￥%.2f", money));
                holder.setText(R.id.textclientname, String.format("顾问：%s", bean.getString("clientName")));
                holder.setText(R.id.textinmoney, String.format("奖励：￥%.2f", inmoney));
                holder.setText(R.id.textorder_sn, String.format("订单号：%s", bean.getString("order_sn")));
                // Any positive settlementId marks the order as settled.
                holder.setText(R.id.textsettlement, bean.getIntValue("settlementId") > 0 ? "已结算" : "未结算");

            }
        };

        adapter.setData(imcomingList);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, pos, id) -> {
            JSONObject order = (JSONObject) parent.getAdapter().getItem(pos);
            // Opens the order bill with the row's order id, which that fragment uses as its query
            // filter.
            getMainActivity().openClientOrderBillFragment(order.getIntValue("id"));
        });
    }

}
