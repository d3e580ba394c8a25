/*
 * Lists the user's design schemes grouped by homeowner, with four filter buttons, a keyword
 * search, pull-to-refresh and paged loading. init ends in setButtonEnable, which clicks the button
 * matching selectOptIndex; that click handler resets the paging state and makes the first
 * LoadSchemeData call. LoadSchemeData builds a where string from the user number, the optional
 * client, the keyword and the filter, then asks for page pageIndex of 50 rows. It appends the rows
 * to schemeList, advances pageIndex, and bindDataView regroups the whole accumulated list by
 * shopuser_id. Every reset path clears schemeList and pageIndex together. Tapping a header or a
 * row fetches that homeowner's record and opens the scheme fragment.
 */
package com.smart.android.smartcus.fragment;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.Category;
import com.smart.android.smartcus.adapters.CategoryAdapter;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import scut.carson_ho.searchview.SearchView;

public class ShopUserSchemeListFragment extends BaseFragment {

    private Button btn_noshared;
    private Button btn_shared;
    private Button btn_lockscheme;
    private Button btn_all;
    private SearchView search_view;
    private RefreshLayout refreshLayout;
    private KProgressHUD hud;
    private JSONObject client;
    private String keyword;
    private List<JSONObject> schemeList;
    private ListView listView;
    /**
     * Total matching rows as reported by the last response; load-more compares it with the rows
     * already requested.
     */
    private int totalRecords = 0;
    final private int pageSize = 50;
    /**
     * 1-based index of the next page to request; it advances only when a response returns rows.
     */
    private int pageIndex = 1;
    /**
     * 0 shows unshared schemes, 1 shared, 2 locked and 3 all; LoadSchemeData turns it into a where
     * condition.
     */
    private int selectOptIndex = 0;

    @Override
    protected int layoutId() {
        return R.layout.fragment_shopuser_schemelist;
    }

    /**
     * client may stay null, in which case the list is not limited to one homeowner.
     */
    public void setArgs(JSONObject client) {
        this.client = client;
    }

    @Override
    protected void init() {
        setTitle("业主方案");
        enableLeftButton("返回", 0);
        enableRightButton("", R.mipmap.icon_search);
        schemeList = new ArrayList<>();
        // Only openSchemeDetail's callbacks dismiss this field; LoadSchemeData creates and
        // dismisses its own local HUD.
        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("请稍候").setBackgroundColor(ColorUtils.getColor(R.color.gray3)).setDetailsLabel("正在加载数据...");
        initView();
        setButtonEnable();
    }

    /**
     * performClick runs mListener, so selection, state reset and loading all go through one path.
     * A value outside 0–3 clicks nothing and so loads nothing.
     */
    private void setButtonEnable() {
        switch (selectOptIndex) {
            case 0: {
                btn_noshared.performClick();
                return;
            }
            case 1: {
                btn_shared.performClick();
                return;
            }
            case 2: {
                btn_lockscheme.performClick();
                return;
            }
            case 3: {
                btn_all.performClick();
                return;
            }
        }
    }

    private void initView() {
        listView = getView().findViewById(R.id.listview);
        refreshLayout = getView().findViewById(R.id.refreshLayout);
        // finishRefresh(1500) ends the animation after a fixed delay, whether or not the request
        // has finished.
        refreshLayout.setOnRefreshListener(refreshLayout -> {
            pageIndex = 1;
            schemeList.clear();
            LoadSchemeData();
            refreshLayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            // Pages 1 to pageIndex-1 cover (pageIndex-1)*50 rows. With total 120 and pageIndex 3,
            // 100 < 120, so page 3 loads. Once pageIndex is 4, 150 >= 120, so no more data is
            // flagged.
            if (totalRecords <= (pageIndex - 1) * pageSize)
                refreshLayout.setNoMoreData(true);
            else {
                LoadSchemeData();
                refreshLayout.finishLoadMore(1500);
            }
        });
        search_view = getView().findViewById(R.id.search_view);
        search_view.setBackgroundColor(context.getColor(R.color.gray_little));
        search_view.setOnClickSearch(keyword -> startSearch());
        // Leaving search drops the keyword and reloads from page 1 under the current filter.
        search_view.setOnClickBack(() -> {
            setSearchIsVisible(false);
            keyword = "";
            schemeList.clear();
            pageIndex = 1;
            LoadSchemeData();
        });
        btn_noshared = getView().findViewById(R.id.btn_noshared);
        btn_shared = getView().findViewById(R.id.btn_shared);
        btn_lockscheme = getView().findViewById(R.id.btn_lockscheme);
        btn_all = getView().findViewById(R.id.btn_all);

        btn_noshared.setOnClickListener(mListener);
        btn_shared.setOnClickListener(mListener);
        btn_lockscheme.setOnClickListener(mListener);
        btn_all.setOnClickListener(mListener);
    }

    /**
     * Each branch records the filter and highlights only its own button. Every branch then clears
     * the keyword, the list and the page before reloading.
     */
    private final View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_noshared: {
                    selectOptIndex = 0;

                    btn_noshared.setSelected(true);
                    btn_shared.setSelected(false);
                    btn_lockscheme.setSelected(false);
                    btn_all.setSelected(false);
                    break;
                }
                case R.id.btn_shared: {
                    selectOptIndex = 1;

                    btn_noshared.setSelected(false);
                    btn_shared.setSelected(true);
                    btn_lockscheme.setSelected(false);
                    btn_all.setSelected(false);
                    break;
                }
                case R.id.btn_lockscheme: {
                    selectOptIndex = 2;

                    btn_noshared.setSelected(false);
                    btn_shared.setSelected(false);
                    btn_lockscheme.setSelected(true);
                    btn_all.setSelected(false);
                    break;
                }
                case R.id.btn_all: {
                    selectOptIndex = 3;

                    btn_noshared.setSelected(false);
                    btn_shared.setSelected(false);
                    btn_lockscheme.setSelected(false);
                    btn_all.setSelected(true);
                    break;
                }
            }
            // Clears an earlier end-of-data flag so the new filter can page again.
            refreshLayout.setNoMoreData(false);
            keyword = "";
            schemeList.clear();
            pageIndex = 1;
            LoadSchemeData();
        }
    };

    @Override
    protected void navRightClicked() {
        startSearch();
    }

    @Override
    public void reload() {
        schemeList.clear();
        pageIndex = 1;
        LoadSchemeData();
    }

    /**
     * Toggles on visibility: the first call only shows the search view. A call while it is visible
     * reads the keyword, hides the view and reloads from page 1.
     */
    protected void startSearch() {
        if (search_view.getVisibility() == View.GONE) {
            setSearchIsVisible(true);
        } else {
            setSearchIsVisible(false);
            keyword = search_view.getKeywordText();
            schemeList.clear();
            pageIndex = 1;
            LoadSchemeData();
        }
    }

    /**
     * While searching, the list, the filter bar (linebtn) and the main activity's radio group are
     * hidden, and they are restored afterwards.
     */
    private void setSearchIsVisible(boolean isvisible) {
        if (isvisible) {
            search_view.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            getView().findViewById(R.id.linebtn).setVisibility(View.GONE);
            getMainActivity().mRadioGroup.setVisibility(View.GONE);
        } else {
            KeyboardUtils.hideSoftInput(getView());
            search_view.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.linebtn).setVisibility(View.VISIBLE);
            getMainActivity().mRadioGroup.setVisibility(View.VISIBLE);
        }
    }

    private void LoadSchemeData() {
        KProgressHUD hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("请稍候").setBackgroundColor(ColorUtils.getColor(R.color.gray3)).setDetailsLabel("正在加载数据...");
        hud.show();

        // Values are wrapped in #…#. A result might read: cusNum=#A1# and clientNum=#B2# and
        // (nickname like #li%# or …) and isSchemeShared=0.
        String strWhere = String.format("cusNum=#%s#", StaticVariable.getUserNum());
        if (client!=null){
            strWhere = String.format("%s and clientNum=#%s#",strWhere,client.getString("number"));        //只显示当前业主的方案
        }
        if (!Utility.isObjectNull(keyword)) {
            // Removing # keeps the keyword from closing the delimited value early. %% in the
            // format becomes a literal %, so matching is by prefix.
            String safeKeyword = keyword.replace("#", "");
            strWhere = String.format("%s and (nickname like #%s%%# or real_name like #%s%%# or mobile like #%s%%#)", strWhere, safeKeyword, safeKeyword, safeKeyword);
        }
        //获取选中的筛选选项
        switch (this.selectOptIndex) {
            case 0: { //未分享
                strWhere = String.format("%s and isSchemeShared=0", strWhere);
                break;
            }
            case 1: {//已分享
                strWhere = String.format("%s and isSchemeShared=1", strWhere);
                break;
            }
            case 2: {//已锁定
                strWhere = String.format("%s and islock_scheme=1", strWhere);
                break;
            }
            // The "all" filter (3) and any other value add no condition.
            default: {//全部
                break;
            }
        }

        PagerFilter pagerFilter = new PagerFilter();
        pagerFilter.setStrWhere(strWhere);
        pagerFilter.setPageSize(pageSize);
        pagerFilter.setPageIndex(pageIndex);
        pagerFilter.setSortField("id");
        pagerFilter.setSortDirection(1);
        ApiUtils.getInstance().request("Shop_user_PaletteMain", "ShopUserSchemeList", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();
                JSONObject result = JSONObject.parseObject(apiResult.Data);
                // New rows are appended after the existing ones. An empty page leaves pageIndex
                // unchanged, so the next load asks for the same page again.
                totalRecords = result.getIntValue("total");
                List<JSONObject> list = result.getJSONArray("recordList").toJavaList(JSONObject.class);
                if (list != null && list.size() > 0) {
                    schemeList.addAll(schemeList.size(), list);
                    pageIndex++;
                }
                bindDataView();
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
                ToastUtility.showShort("查询业主方案发生错误");
            }
        });
    }

    /**
     * Returns a stateful predicate: putIfAbsent returns null only the first time a key is seen, so
     * just the first element for each key passes. Each call makes a new map, so every bind starts
     * fresh.
     */
    private static <T> Predicate<T> distinctByKey(
            Function<? super T, Object> keyExtractor) {

        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    private void bindDataView() {
        // Keeps the first row for each shopuser_id to act as that homeowner's header. Rows without
        // the key read 0 through getIntValue and share one group.
        List<JSONObject> userList = schemeList.stream().filter(distinctByKey(scheme ->  scheme.getIntValue("shopuser_id"))).collect(Collectors.toList());

        CategoryAdapter caAdapter = new CategoryAdapter() {
            @Override
            protected View getTitleView(JSONObject user, int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.layout_shopuser_scheme_main, null);
                }

                TextView textname = convertView.findViewById(R.id.textname);
                // Shows real_name unless Utility.isObjectNull reports it, in which case nickname
                // is shown.
                textname.setText(user.getString(Utility.isObjectNull(user.getString("real_name")) ? "nickname" : "real_name"));
                TextView textproject = convertView.findViewById(R.id.textproject);
                textproject.setText(user.getString("project"));
                TextView textarea = convertView.findViewById(R.id.textarea);
                textarea.setText(String.format("%dm\u00B2", user.getIntValue("projectArea")));
                TextView textaddress = convertView.findViewById(R.id.textaddress);
                textaddress.setText(user.getString("projectAddress"));
                TextView textclientname = convertView.findViewById(R.id.textclientname);
                textclientname.setText(user.getString("clientName"));

                return convertView;
            }
        };

        // Each homeowner gets a child adapter holding every accumulated scheme with the same
        // shopuser_id, so the list is rebuilt from all pages each time.
        for (JSONObject user : userList) {
            CommonAdapter<JSONObject> schemeAdapter = new CommonAdapter<JSONObject>(context,R.layout.layout_shopuser_scheme_sub) {
                @Override
                public void convert(ViewHolder holder, JSONObject scheme, int position) {
                    ImageView imageView = (ImageView) holder.getView(R.id.imageView);
                    ClassFun.getInstance().imageFromUrl(imageView,scheme.getString("fileUrl"));
                    holder.setText(R.id.texttitle,scheme.getString("name"));
                    holder.setText(R.id.textarea,String.format("%dm\u00B2",scheme.getIntValue("area")));
                    holder.setText(R.id.textdecoarea,String.format("%d m\u00B2",scheme.getIntValue("decoArea")));
                    holder.setText(R.id.textprice,String.format("￥%.2f元",scheme.getDouble("price")));
                }
            };
            schemeAdapter.setData(schemeList.stream().filter(scheme -> scheme.getIntValue("shopuser_id") == user.getIntValue("shopuser_id")).collect(Collectors.toList()));
            caAdapter.addCategory(user, schemeAdapter);
        }
        // pageIndex is 2 after a single page loads, so a value above 2 means this bind followed a
        // load-more. The earlier scroll position is restored then, while refreshes and filter
        // changes start at the top.
        int first = listView.getFirstVisiblePosition();
        listView.setAdapter(caAdapter);
        if (pageIndex > 2) listView.setSelection(first); //加载更多后停在原来的位置
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Items are either Category headers or scheme rows. A header takes its homeowner id
            // from the first row of its child adapter.
            if (parent.getAdapter().getItem(position).getClass().equals(Category.class)) {
                openSchemeDetail(((JSONObject)((Category) parent.getAdapter().getItem(position)).getAdapter().getItem(0)).getIntValue("shopuser_id"));
            } else {
                openSchemeDetail(((JSONObject) parent.getAdapter().getItem(position)).getIntValue("shopuser_id"));
            }
        });
    }

    /**
     * Requests one Shop_user record by id and opens the scheme fragment with it. An empty result
     * does nothing.
     */
    private void openSchemeDetail(int Shop_user_id) {
        PagerFilter pagerFilter = new PagerFilter();
        pagerFilter.setStrWhere("id=" + Shop_user_id);
        pagerFilter.setPageSize(1);
        pagerFilter.setPageIndex(1);
        pagerFilter.setSortField("id");
        pagerFilter.setSortDirection(1);
        ApiUtils.getInstance().request("Shop_user", "ListExtend", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();
                List<JSONObject> list = JSONObject.parseObject(apiResult.Data).getJSONArray("recordList").toJavaList(JSONObject.class);
                if (list != null && list.size() > 0) {
                    getMainActivity().openShopUserSchemeFragment(list.get(0));
                }
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
                ToastUtility.showShort("查询业主信息发生错误");
            }
        });
    }
}
