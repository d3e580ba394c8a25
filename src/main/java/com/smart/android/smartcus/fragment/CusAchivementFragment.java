/*
 * Shows the service center's total income and a paged list of clients with the amount each one
 * paid, requested by the user's customer number. loadData appends each page and advances
 * pageIndex. Pull-to-refresh clears the list and restarts at page 1, and load-more fetches the
 * next page until the server total is reached. Tapping a row looks up the full client record by
 * its clientNum and opens it through the main activity.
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
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;

import java.util.ArrayList;
import java.util.List;

public class CusAchivementFragment extends BaseFragment {
    private KProgressHUD hud;
    private ListView listView;
    //定义数据适配器对象
    private CommonAdapter<JSONObject> adapter;
    //数据源列表
    private List<JSONObject> clientList;
    //总个数
    private int totalRecords = 0;
    /**
     * Rows per page; it is sent as size and also used in the load-more check.
     */
    private final int pageSize = 20;
    //当前加载的页码
    private int pageIndex = 1;
    private TextView textclientsum, textallincome;

    @Override
    protected int layoutId() {
        return R.layout.fragment_cusachivement;
    }

    /**
     * initView must find the list view and the list must exist before bindGridView attaches the
     * adapter, and both must be ready before the first loadData.
     */
    @Override
    protected void init() {
        setTitle("服务中心总收入");
        enableLeftButton("返回", 0);
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        initView();
        clientList = new ArrayList<>();
        pageIndex = 1;
        bindGridView();
        loadData();
    }

    private void initView() {
        textclientsum = getView().findViewById(R.id.textclientsum);
        textallincome = getView().findViewById(R.id.textallincome);
        listView = getView().findViewById(R.id.listview);
        RefreshLayout refreshLayout = getView().findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            pageIndex = 1;
            clientList.clear();
            loadData();
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // Example: with a total of 30, after pages 1 and 2 pageIndex is 3 and 2*20=40 is at
            // least 30, so no more data is flagged; after page 1 alone the product is 20, which is
            // below 30, so page 2 is loaded.
            if (totalRecords <= (pageIndex - 1) * pageSize) {
                refreshlayout.setNoMoreData(true);
            } else {
                loadData();
                refreshlayout.finishLoadMore(1500);
            }
        });
    }

    private void loadData() {
        // A fresh dialog is built on each call; openClientDetails shows whichever dialog the
        // latest call left in this field.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();
        JSONObject object = new JSONObject() {{
            put("cusNum", StaticVariable.getUserNum());
            put("page", pageIndex);
            put("size", pageSize);
        }};
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Customer", "CustomerAchivement", object, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();
                JSONObject JsonResult = JSONObject.parseObject(apiResult.Data);
                totalRecords = JsonResult.getIntValue("total");
                // allIncoming is printed with two decimals, so 1234.5 shows as ¥1234.50元; the
                // client count label shows the server total, not the number of rows loaded.
                textallincome.setText(String.format("¥%.2f元", JsonResult.getDoubleValue("allIncoming")));
                textclientsum.setText(String.format("%s人", totalRecords));
                List<JSONObject> dataList = JsonResult.getJSONArray("clientList").toJavaList(JSONObject.class);
                if (dataList != null && dataList.size() > 0) {
                    clientList.addAll(clientList.size(), dataList);
                    pageIndex++;
                }
                // The adapter is refreshed even when the page is empty, so the list stays in step
                // with the labels after a refresh that returns no rows.
                adapter.setData(clientList);
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
            }
        });
    }

    private void bindGridView() {
        (adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_cusachievement_item) {
            @Override
            public void convert(ViewHolder viewHolder, JSONObject jsonObject, int i) {
                viewHolder.setText(R.id.textname, jsonObject.getString("clientName"));
                viewHolder.setText(R.id.textmoney, String.format("¥%.2f元", jsonObject.getDoubleValue("payMoney")));
            }
        }).setData(clientList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject object = (JSONObject) parent.getAdapter().getItem(position);
            // A null row shows a toast saying the advisor may have been deleted, and no lookup is
            // made.
            if (object != null) {
                openClientDetails(object);
            } else {
                ToastUtility.showShort("该顾问可能被删除");
            }
        });
    }

    private void openClientDetails(JSONObject object) {
        hud.show();
        PagerFilter pagerFilter = new PagerFilter();
        // The filter matches the Number field against the row's clientNum; for C001 it reads
        // Number=#C001#, and one record on page 1 is enough.
        pagerFilter.setStrWhere("Number=#" + object.getString("clientNum") + "#");
        pagerFilter.setPageSize(1);
        pagerFilter.setPageIndex(1);
        ApiUtils.getInstance().request("Gy_Client", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();
                JSONObject JsonResult = JSONObject.parseObject(apiResult.Data);
                // This local list shadows the field, so the loaded page is left as it is; only the
                // first matching record is opened, and no match or a failed request shows a toast
                // instead.
                List<JSONObject> clientList = JsonResult.getJSONArray("recordList").toJavaList(JSONObject.class);
                if (clientList != null && clientList.size() > 0) {
                    getMainActivity().openClientInfoFragment(clientList.get(0));
                } else {
                    ToastUtility.showShort("没有相关顾问的信息");
                }
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
                ToastUtility.showShort("相关顾问信息时发生错误");
            }
        });
    }
}
