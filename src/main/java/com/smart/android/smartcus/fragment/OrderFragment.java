/*
 * Shows a paged, status-filtered list of coloured orders for the logged-in user, optionally
 * narrowed to one client and to a contact-name or mobile prefix. `init` finds the views, builds
 * the adapter, then simulates a click on the current status button; that click resets paging and
 * triggers the first `loadData`. `loadData` builds a `#`-delimited where clause, requests
 * `ListExtend` with a `PagerFilter`, appends the returned records to `orderList` and advances
 * `pageIndex`. Tab clicks, pull-to-refresh, load-more, search and search-back all share
 * `orderList`, `pageIndex`, `keyword` and `selectOptIndex`, and each fresh query clears the list
 * and resets the page to 1 before loading. `setArgs` must be called before `init` for `clientNum`
 * to affect the back button and the filter.
 */
package com.smart.android.smartcus.fragment;

import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.StringUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.BadgeUtils;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.List;

import scut.carson_ho.searchview.SearchView;

public class OrderFragment extends BaseFragment {

    public interface OrderFragmentDelegate {
        void openOrderDetail(JSONObject thisOrder, @Nullable JSONObject thisCont);
        void closeModalFragment(Fragment fragment, boolean needReloadOnClose);
    }


    private List<JSONObject> orderList;
    private CommonAdapter<JSONObject> adapter;
    private ListView listView;
    private SearchView search_view;
    /**
     * The server's `total` for the current filter; load-more compares it with the pages already
     * fetched to decide whether to request more.
     */
    private int totalRecords = 0;
    private final int pageSize = 20;
    /**
     * 1-based number of the next page to request; it only moves forward when a request returns
     * records.
     */
    private int pageIndex = 1;
    private String keyword;
    /**
     * Set by `setArgs`; when non-empty it adds a back button and a `clientNum` condition to every
     * query.
     */
    private String clientNum;
    private KProgressHUD hud;

    private TextView textOrderSum;
    private Button btn_no;
    private Button btn_yes;
    private Button btn_all;

    private RefreshLayout refreshLayout;
    // 0: 待发货, 1: 已发货待确认, 2: 已完成
    private int selectOptIndex = 0;

    @Override
    protected void init() {
        setTitle("调色订单");
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        if (!StringUtils.isEmpty(clientNum)) {
            enableLeftButton("返回", 0);
        }
        enableRightButton("",R.mipmap.icon_search);
        if (!StringUtils.isEmpty(clientNum)) {
            enableLeftButton("返回", 0);
        }

        // On these two brands the launcher badge count is reset to 0 each time the fragment
        // initialises.
        if (Build.BRAND.equalsIgnoreCase("huawei") || Build.BRAND.equalsIgnoreCase("honor")) {
            BadgeUtils.setCount(0, context); //取消APP显示的新信息
        }
        // `initView` runs first because the adapter is attached to the `listView` found there, and
        // `orderList` must exist before `setButtonEnable`, whose click handler clears it.
        initView();
        orderList = new ArrayList<>();
        pageIndex = 1;
        bindGridView();
        setButtonEnable();
    }

    /**
     * Routes the first load through the same click handler the user triggers, so button highlight
     * and query stay consistent; the default index 0 selects `btn_no`.
     */
    private void setButtonEnable() {
        switch (selectOptIndex) {
            case 0:
                btn_no.performClick();
                break;
            case 1:
                btn_yes.performClick();
                break;
            case 2:
                btn_all.performClick();
                break;
        }
    }

    public void setArgs(String clientNum) {
        this.clientNum = clientNum;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_order;
    }

    @Override
    protected void navRightClicked() {
        startSearch();
    }

    @Override
    public void reload() {
        // Keeps the current keyword and status tab, and only restarts from page 1.
        orderList.clear();
        pageIndex = 1;
        loadData();
    }

    /**
     * Acts as a toggle: the first call opens the search panel, and the second closes it, takes the
     * typed keyword and reloads from page 1.
     */
    protected void startSearch() {
        if (search_view.getVisibility() == View.GONE) {
            setSearchIsVisible(true);
        } else {
            setSearchIsVisible(false);
            keyword = search_view.getKeywordText();
            orderList.clear();
            pageIndex = 1;
            loadData();
        }
    }

    /**
     * The search panel replaces the list, the order count, the status buttons and the main
     * activity's radio group, and closing it restores all four.
     */
    private void setSearchIsVisible(boolean isVisible) {
        if (isVisible) {
            search_view.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            textOrderSum.setVisibility(View.GONE);
            getView().findViewById(R.id.linebtn).setVisibility(View.GONE);
            getMainActivity().mRadioGroup.setVisibility(View.GONE);
        } else {
            KeyboardUtils.hideSoftInput(getView());
            search_view.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            textOrderSum.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.linebtn).setVisibility(View.VISIBLE);
            getMainActivity().mRadioGroup.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        textOrderSum = getView().findViewById(R.id.textOrderSum);
        listView = getView().findViewById(R.id.listview);
        refreshLayout = getView().findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refresh -> {
            pageIndex = 1;
            orderList.clear();
            loadData();
            // The spinner is stopped after a fixed 1500 ms whether or not the request has
            // finished.
            refresh.finishRefresh(1500);
        });

        refreshLayout.setOnLoadMoreListener(refresh -> {
            // Example: with `pageSize` 20, two loaded pages leave `pageIndex` at 3, so (3-1)*20 =
            // 40; a total of 40 marks no more data, while 45 loads page 3.
            if (totalRecords <= (pageIndex - 1) * pageSize) {
                refresh.setNoMoreData(true);
            } else {
                loadData();
                refresh.finishLoadMore(1500);
            }
        });

        search_view = getView().findViewById(R.id.search_view);
        search_view.setBackgroundColor(context.getColor(R.color.gray_little));
        // The panel is visible when this fires, so `startSearch` takes its hide-and-query branch.
        search_view.setOnClickSearch(string -> {
            startSearch();
        });

        search_view.setOnClickBack(() -> {
            setSearchIsVisible(false);
            // Going back drops the search term, so the reload shows the unfiltered list for the
            // current tab.
            keyword = null;
            pageIndex = 1;
            orderList.clear();
            loadData();
        });

        btn_no = getView().findViewById(R.id.btn_no);
        btn_yes = getView().findViewById(R.id.btn_yes);
        btn_all = getView().findViewById(R.id.btn_all);
        btn_no.setOnClickListener(mListener);
        btn_yes.setOnClickListener(mListener);
        btn_all.setOnClickListener(mListener);
    }


    //切换订单状态筛选按钮并重新加载
    private final View.OnClickListener mListener = v -> {
        switch (v.getId()) {
            case R.id.btn_no:
                selectOptIndex = 0;
                btn_no.setSelected(true);
                btn_yes.setSelected(false);
                btn_all.setSelected(false);
                break;
            case R.id.btn_yes:
                selectOptIndex = 1;
                btn_no.setSelected(false);
                btn_yes.setSelected(true);
                btn_all.setSelected(false);
                break;
            case R.id.btn_all:
                selectOptIndex = 2;
                btn_no.setSelected(false);
                btn_yes.setSelected(false);
                btn_all.setSelected(true);
                break;
        }
        // Load-more may have been marked exhausted under the previous tab, so it is re-enabled;
        // clearing `keyword` means switching tabs also drops any search.
        refreshLayout.setNoMoreData(false);
        keyword = "";
        orderList.clear();
        pageIndex = 1;
        loadData();
    };

    private void loadData() {
        // Without a login nothing is requested, so the list stays as it was.
        if (!StaticVariable.getLoginState()) {
            return;
        }
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();
        // Example with user U1, client C9, keyword "Li" on tab 0: `OrgNum=#01# and CusNum=#U1# and
        // clientNum=#C9# and (ContactName like #Li%# or Mobile like #Li%#) and pay_status=2`.
        String strWhere = "OrgNum=#01# and CusNum=#" + StaticVariable.getUserNum() + "#";

        if (!Utility.isObjectNull(clientNum)) {
            strWhere = String.format("%s and clientNum=#%s#", strWhere, clientNum);
        }

        if (!Utility.isObjectNull(keyword)) {
            // `#` is the value delimiter in the clause, so it is removed from the keyword so the
            // typed text cannot end a value early.
            String safeKeyword = keyword.replace("#", "");
            // `%%` in the format yields a literal `%`, making both conditions prefix matches.
            strWhere = String.format("%s and (ContactName like #%s%%# or Mobile like #%s%%#)",
                    strWhere, safeKeyword, safeKeyword);
        }

        // Tabs 0, 1 and 2 map to `pay_status` 2, 3 and 4; the confirm dialog sets 3 when an order
        // is shipped.
        switch (selectOptIndex) {
            case 0:
                strWhere = String.format("%s and pay_status=2", strWhere); //待发货
                break;
            case 1:
                strWhere = String.format("%s and pay_status=3", strWhere); //已发货, 待确认
                break;
            case 2:
                strWhere = String.format("%s and pay_status=4", strWhere); //已完成
                break;
        }

        PagerFilter filter = new PagerFilter();
        filter.setStrWhere(strWhere);
        filter.setPageSize(pageSize);
        filter.setPageIndex(pageIndex);
        filter.setSortDirection(1);
        ApiUtils.getInstance().request("App_ColouredOrder", "ListExtend",
                filter,new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                JSONObject json = JSONObject.parseObject(result.Data);
                totalRecords = json.getIntValue("total");
                List<JSONObject> list = json.getJSONArray("recordList").toJavaList(JSONObject.class);

                // An empty page leaves `pageIndex` unchanged, so the next load-more asks for the
                // same page again.
                if (list != null && list.size() > 0) {
                    orderList.addAll(orderList.size(), list);
                    pageIndex++;
                }
                // The adapter is given the same list object each time, now holding every page
                // loaded so far.
                adapter.setData(orderList);
                // Shows the server total for the filter, not the number of rows loaded.
                textOrderSum.setText(String.format("共有 %s 份订单", totalRecords));

            }

            @Override
            public void failure(ApiResult result) {
                // On failure the list, page index and total stay unchanged; only the progress
                // indicator is closed.
                hud.dismiss();
            }
        });
    }

    private void bindGridView() {
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_orderlist_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject model, int position) {
                holder.setText(R.id.textaddress,
                        String.format("%s  %s", model.get("contactName"),
                                model.getString("mobile")));

                holder.setText(R.id.textclientname,
                        String.format("%s  %s", model.get("clientName"),
                                model.getString("clientMobile")));
                holder.setText(R.id.textcreatetime,
                        Utility.myConvertLongToDate(model.getLongValue("createTime"),"yyyy-MM-dd HH:mm:ss"));
                holder.setText(R.id.textfee,
                        String.format("%s元", Utility.myConvertToString(model.get("fee"))));

                // Only `pay_status` values 0 to 4 set a label here; the text colour is set for
                // every row.
                TextView viewStatus = (TextView) holder.getView(R.id.textpay_status);
                viewStatus.setTextColor(ColorUtils.getColor(R.color.material_blue));
                int stauts = model.getIntValue("pay_status");
                switch (stauts) {
                    case 0:
                        viewStatus.setText("等待支付");
                        break;
                    case 1:
                        viewStatus.setText("付款失败");
                        break;
                    case 2:
                        viewStatus.setText("等待发货");
                        break;
                    case 3:
                        viewStatus.setText("已发货, 待确认");
                        break;
                    case 4:
                        viewStatus.setText("已完成");
                        break;

                }



            }
        };
        adapter.setData(orderList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The row object comes from the adapter; a null result shows a toast instead of
            // opening the detail, which is opened with no second object.
            JSONObject order = (JSONObject) parent.getAdapter().getItem(position);
            if (order != null) {
                getMainActivity().openOrderDetail(order,null);
            } else {
                ToastUtility.showShort("该订单可能被删除");
            }
            view.setSelected(true);
        });
    }
}
