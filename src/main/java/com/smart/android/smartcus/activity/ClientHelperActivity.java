/*
 * Lets the user pick one adviser ("顾问") from a paged, searchable list and returns it to the caller
 * as the "client" extra with RESULT_OK. loadData builds a filter for the logged-in user and the
 * optional keyword, then requests one page of "Gy_Client". On success it appends the rows to
 * clientList and advances pageIndex, and bindListView rebinds the list. Pull-to-refresh, the
 * search box and its back icon all reset to page 1 with an empty list before loading; load-more
 * adds the next page. Tapping a row records it as the current selection for the confirm button.
 */
package com.smart.android.smartcus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.KeyboardUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcus.MyApp;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseActivity;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.List;

import scut.carson_ho.searchview.SearchView;

public class ClientHelperActivity extends BaseActivity {

    private ListView listView;
    private KProgressHUD hud;

    private SearchView search_view;
    /**
     * Last tapped row; it stays set across reloads and is what confirm returns.
     */
    private JSONObject selectedClient;
    private List<JSONObject> clientList;

    private String keyword;
    /**
     * 1-based index of the next page to request; it advances only after a non-empty page arrives.
     */
    private int pageIndex = 1;
    private final int pageSize = 50;
    /**
     * Total row count reported by the server for the current filter; it drives the load-more
     * check.
     */
    private int totalRecords = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_client_helper);

        setTitle("请选择顾问");
        showBackwardView("返回", true);
        showShareView(R.mipmap.icon_search, true);

        hud = KProgressHUD.create(ClientHelperActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");

        initView();

        // clientList is created after initView, which is fine because the listeners that use it
        // run only on later user events; bindListView must come after it.
        clientList = new ArrayList<JSONObject>();
        pageIndex = 1;
        bindListView();
        loadData();
    }

    /**
     * Works as a toggle: the first call only reveals the search box, and the next call hides it
     * and reloads page 1 filtered by the typed keyword.
     */
    protected void startSearch()
    {
        if(search_view.getVisibility() == View.GONE){
            setSearchIsVisible(true);
        }
        else {
            setSearchIsVisible(false);

            keyword = search_view.getKeywordText();
            clientList.clear();
            pageIndex = 1;
            loadData();
        }
    }

    private void setSearchIsVisible(boolean visible) {
        if (visible) {
            search_view.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            findViewById(R.id.linebtn).setVisibility(View.GONE);
        } else {
            KeyboardUtils.hideSoftInput(ClientHelperActivity.this);

            search_view.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            findViewById(R.id.linebtn).setVisibility(View.VISIBLE);
        }
    }


    private void initView() {

        listView = findViewById(R.id.listview);
        RefreshLayout refreshLayout = findViewById(R.id.refreshLayout);
        // Resets paging and clears the rows before loading, so the refreshed page replaces the old
        // list instead of being appended.
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            pageIndex = 1;
            clientList.clear();
            loadData();
            refreshlayout.finishRefresh(1500);
        });

        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // With total 120 and pageSize 50, after two pages pageIndex is 3 and 2×50 = 100 < 120,
            // so a third page loads. Then pageIndex is 4 and 150 ≥ 120 marks no more data.
            if (totalRecords <= ((pageIndex - 1)* pageSize)) {
                refreshlayout.setNoMoreData(true);
            } else {
                loadData();
                refreshlayout.finishLoadMore(1500);
            }
        });

        search_view = findViewById(R.id.search_view);

        search_view.setBackgroundColor(getColor(R.color.gray_little));
        search_view.setOnClickSearch(string -> startSearch());

        // 设置点击返回按钮后的操作（通过回调接口）
        // 点击搜索框的返回图标时会触发
        search_view.setOnClickBack(() -> {
            // Hides the search box and reloads from page 1, still using the previous keyword,
            // which is not cleared here.
            setSearchIsVisible(false);

            pageIndex = 1;
            clientList.clear();
            loadData();
        });

        findViewById(R.id.btn_share).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                startSearch();
            }
        });


        findViewById(R.id.btn_confirm).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {

                // Confirm is refused until a row has been tapped.
                if (selectedClient == null) {
                    ToastUtility.showShort("请选择一个顾问");
                    return;
                }

                Intent intent = new Intent();
                // JSONObject is passed as a Serializable extra under "client".
                intent.putExtra("client", selectedClient);
                setResult(RESULT_OK, intent);

                MyApp.getInstance().finishActivity(ClientHelperActivity.this);
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                MyApp.getInstance().finishActivity(ClientHelperActivity.this);
            }
        });



    }

    private void loadData() {

        hud.show();
        // Conditions are written with # as the quote delimiter, limited to active records of org
        // 01 that belong to the logged-in user's number.
        String strWhere = "stopFlag=0 and OrgNum=#01# and CusNum=#" + StaticVariable.getUserNum() + "#";

        if (!Utility.isObjectNull(keyword)) {
            // 去掉关键字中的分隔符#，防止拼接条件被篡改
            String safeKeyword = keyword.replace("#", "");
            // "%%" in the format becomes a literal %, giving a prefix match; keyword "13" yields
            // "(Name like #13%# or Mobile like #13%#)".
            strWhere = String.format("%s and (Name like #%s%%# or Mobile like #%s%%#)", strWhere, safeKeyword, safeKeyword);
        }

        PagerFilter filter = new PagerFilter();
        filter.setStrWhere(strWhere);
        filter.setPageSize(pageSize);
        filter.setPageIndex(pageIndex);
        filter.setSortDirection(1);

        ApiUtils.getInstance().request("Gy_Client", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();

                JSONObject jsonObject = JSONObject.parseObject(result.Data);
                totalRecords = jsonObject.getIntValue("total");

                // New rows are appended to the end of the list; an empty page leaves pageIndex
                // unchanged, so the next load-more asks for the same page.
                List<JSONObject> rows = jsonObject.getJSONArray("recordList").toJavaList(JSONObject.class);
                if (rows != null && rows.size() > 0) {
                    clientList.addAll(clientList.size(), rows);
                    pageIndex++;
                }

                bindListView();
            }

            @Override
            public void failure(ApiResult result) {
                // On failure only the spinner is dismissed; pageIndex and the list stay as they
                // were.
                hud.dismiss();
            }
        });

    }

    /**
     * Rebuilds the adapter over clientList each time it is called, so newly appended rows show up
     * after every load.
     */
    private void bindListView() {
        //实现JSONObject列表到ListView的数据绑定，点击条目记录选中的顾问
        final CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(ClientHelperActivity.this, R.layout.layout_customerlist_item) {

            @Override
            public void convert(ViewHolder holder, JSONObject json, int position) {

                // Shows "real_name" when it has a value and falls back to the "name" field
                // otherwise.
                String sTitle =  Utility.isObjectNull(json.getString("real_name")) ? "name" : "real_name";
                holder.setText(R.id.textname, json.getString(sTitle));
                holder.setText(R.id.textmobile, json.getString("mobile"));
                holder.setText(R.id.textaddress, json.getString("address"));
            }
        };

        adapter.setData(clientList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The selection is taken from the adapter's item at the tapped position, which is the
            // matching entry of clientList.
            selectedClient =  (JSONObject) parent.getAdapter().getItem(position);
            view.setSelected(true);
        });
    }
}
