/*
 * Shows the current user's equipment records in three swipeable tabs (all, not registered,
 * registered), each a paged list filled from the App_CustomerDevice ListExtend service. The
 * buttons, the ViewPager and the activeSegment field stay in step: a button click moves the pager,
 * and a page change re-selects its button and calls loadData, which fetches page 1 for that tab
 * and binds a new adapter. Scrolling to a list's end calls onLoad, which appends the next page to
 * the same tab's data. A search keyword shared by both loaders narrows the filter, and a request
 * counter drops replies that a newer request has superseded.
 */
package com.smart.android.smartcus.fragment;

import android.os.Build;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.adapters.TabAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.base.LoadListView;
import com.smart.android.smartcus.modules.BadgeUtils;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.List;

import scut.carson_ho.searchview.SearchView;

/**
 * Acts as the load listener of every tab list, so a single onLoad serves all three tabs and relies
 * on activeSegment to pick the list.
 */
public class EquipmentFragment extends BaseFragment implements LoadListView.ILoadListener2 {

    /**
     * One record list per tab, indexed like the pager pages and activeSegment (0 all, 1 not
     * registered, 2 registered).
     */
    private List[] pageData;
    private List<View> pageView;
    private List<JSONObject> equipmentList;
    /**
     * Total matching records reported by the last reply; onLoad compares it with the rows already
     * requested to decide whether another page exists.
     */
    private int TotalRecord=0;
    private final int pageSize = 50;
    /**
     * One-based number of the next page to request; loadData resets it to 1 and each non-empty
     * reply moves it on by one.
     */
    private int pageIndex = 1;
    /**
     * Each request takes the next value, and its callback compares it with this field to tell
     * whether it is still the newest.
     */
    private int loadCount = 0; //最近一次列表请求的序号

    /**
     * Index of the selected tab; callbacks read it when the reply arrives, not when the request
     * was sent.
     */
    private int activeSegment;
    private String keyword;
    private SearchView search_view;
    private KProgressHUD hud;
    private ViewPager vp;
    private Button btn_map;
    private Button buttonAll;
    private Button buttonNo;
    private Button buttonClient;

    @Override
    protected void init() {
        setTitle("设备管理");

        enableLeftButton("返回", 0);
        enableRightButton("", R.mipmap.icon_search);

        // The badge is reset through BadgeUtils only on Huawei and Honor devices.
        if (Build.BRAND.equalsIgnoreCase("huawei") || Build.BRAND.equalsIgnoreCase("honor")) {
            BadgeUtils.setCount(0, context);
        }

        // Views must be looked up before the tabs are built, because loadTabViews attaches the
        // adapter to vp.
        initView();
        loadTabViews();

        activeSegment = 0;
        setupSegmentedControl();
        loadData();
    }

    @Override
    public void reload() {
        if(hud.isShowing())
            hud.dismiss();

        activeSegment = 0;
        setupSegmentedControl();
        loadData();
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_equipment;
    }

    @Override
    protected void navRightClicked() {
        startSearch();
    }

    /**
     * Callbacks for opening one device's detail or the map of all devices; the fragment itself
     * calls methods of the same names on getMainActivity().
     */
    public interface EquipmentFragmentDelegate
    {
        void openEquipmentDetail(JSONObject equipment);
        void openEquipmentsMapFragment();
    }

    private void setupSegmentedControl()
    {
        refreshSegmentedButtonColors(buttonAll, true);
        refreshSegmentedButtonColors(buttonNo, false);
        refreshSegmentedButtonColors(buttonClient, false);


        // Only highlights the pressed button and moves the pager; the data load happens in
        // onPageSelected once the page actually changes, so pressing the button of the page
        // already shown does not reload its list.
        View.OnClickListener listener = view -> {
            if (view == buttonAll) {
                activeSegment = 0;
                refreshSegmentedButtonColors(buttonAll, true);
                refreshSegmentedButtonColors(buttonNo, false);
                refreshSegmentedButtonColors(buttonClient, false);
            }
            else if (view == buttonNo) {
                activeSegment = 1;
                refreshSegmentedButtonColors(buttonAll, false);
                refreshSegmentedButtonColors(buttonNo, true);
                refreshSegmentedButtonColors(buttonClient, false);
            }
            else if (view == buttonClient) {
                activeSegment = 2;
                refreshSegmentedButtonColors(buttonAll, false);
                refreshSegmentedButtonColors(buttonNo, false);
                refreshSegmentedButtonColors(buttonClient, true);
            }

            vp.setCurrentItem(activeSegment);
        };

        buttonAll.setOnClickListener(listener);
        buttonNo.setOnClickListener(listener);
        buttonClient.setOnClickListener(listener);
    }

    /**
     * A selected button is white on blue and an unselected one is blue on white.
     */
    private void refreshSegmentedButtonColors(Button button, boolean selected) {
        if (selected) {
            button.setTextColor(ColorUtils.getColor(R.color.white));
            button.setBackgroundColor(ColorUtils.getColor(R.color.material_blue));
        }
        else {
            button.setTextColor(ColorUtils.getColor(R.color.material_blue));
            button.setBackgroundColor(ColorUtils.getColor(R.color.white));
        }

    }

    /**
     * First call opens the search bar; the next call, from the toolbar or the search action,
     * closes it and reloads with the typed text as the keyword.
     */
    protected void startSearch(){
        if(search_view.getVisibility() == View.GONE){
            setSearchIsVisible(true);
        }
        else
        {
            setSearchIsVisible(false);
            this.keyword = search_view.getKeywordText();
            loadData();
        }
    }

    /**
     * While searching, the tab buttons, pager, map button and the activity's radio group are
     * hidden so only the search bar shows; closing also hides the soft keyboard.
     */
    private void setSearchIsVisible(boolean visible)
    {
        if(visible)
        {
            search_view.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.item_picker).setVisibility(View.GONE);
            vp.setVisibility(View.GONE);
            btn_map.setVisibility(View.GONE);
            getMainActivity().mRadioGroup.setVisibility(View.GONE);
        }
        else
        {
            KeyboardUtils.hideSoftInput(getView());
            search_view.setVisibility(View.GONE);
            getView().findViewById(R.id.item_picker).setVisibility(View.VISIBLE);
            vp.setVisibility(View.VISIBLE);
            btn_map.setVisibility(View.VISIBLE);
            getMainActivity().mRadioGroup.setVisibility(View.VISIBLE);
        }
    }
    private void initView() {
        this.vp = getView().findViewById(R.id.vp);
        this.btn_map = getView().findViewById(R.id.btn_map);

        this.buttonAll = getView().findViewById(R.id.toggleButtonAll);
        this.buttonNo = getView().findViewById(R.id.toggleButtonNo);
        this.buttonClient = getView().findViewById(R.id.toggleButtonClient);

        this.search_view = getView().findViewById(R.id.search_view);
        search_view.setBackgroundColor(context.getColor(R.color.gray_little));
        search_view.setOnClickSearch(s -> startSearch());

        // Backing out of search clears the keyword, so the reload shows the unfiltered tab again.
        search_view.setOnClickBack(() -> {
            setSearchIsVisible(false);
            keyword = null;
            loadData();
        });

        // NoDoubleClickListener guards the map button against repeated taps.
        btn_map.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openEquipmentsMapFragment();
            }
        });
    }

    private void loadTabViews()
    {
        this.pageView = new ArrayList<>();
        this.pageData = new List[3];
        // Three pages are built to match the three segment buttons; each gets an empty list so
        // onLoad can append to it before any reply.
        for (int i =0; i < 3;i++){
            LoadListView pv = new LoadListView(context);
            pv.setInterface(this);
            pv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            pageView.add(pv);

           pageData[i] = new ArrayList();
        }

        TabAdapter mPageAdapter = new TabAdapter(pageView);
        vp.setAdapter(mPageAdapter);

        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Set before performClick so that the listener and loadData both see the new tab;
                // the click's setCurrentItem then targets the page already shown.
                activeSegment = position;

                switch (position)
                {
                    case 0:
                        buttonAll.performClick();
                        break;
                    case 1:
                        buttonNo.performClick();
                        break;
                    case 2:
                        buttonClient.performClick();
                        break;
                }
                loadData();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Always starts the selected tab over from page 1 and, on success, replaces its adapter, so
     * the earlier rows of that tab are discarded.
     */
    private void loadData(){
        pageIndex = 1;
        // A new progress dialog is created per load; onLoad reuses whichever one was created last.
        hud =(KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据..."));
        hud.show();

        String filter = getFilter();
        if(!Utility.isObjectNull(this.keyword)){
            // The service's filter quotes strings with '#', so any '#' is removed from the
            // keyword; for the keyword 12#3 the added clause reads SerialNo like #%123%# and the
            // same for both mobile fields.
            String safeKeyword = this.keyword.replace("#", "");
            filter = String.format("%s and (SerialNo like #%%%s%%# or ClientMobile like #%%%s%%# or CusMobile like #%%%s%%#)", filter, safeKeyword, safeKeyword, safeKeyword);
        }

        PagerFilter pagerFilter = new PagerFilter();
        pagerFilter.setStrWhere(filter);
        pagerFilter.setPageSize(pageSize);
        pagerFilter.setPageIndex(pageIndex);
        pagerFilter.setSortField("RegistTime, CusNum");
        pagerFilter.setSortDirection(0);

        // Numbers this request; if the user switches tabs or searches before the reply comes, the
        // old reply fails the check below and is ignored.
        final int load = ++loadCount;
        ApiUtils.getInstance().request("App_CustomerDevice", "ListExtend", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult ret) {
                // The dialog is dismissed even for a stale reply, before the check.
                hud.dismiss();
                if (load != loadCount) return; //之后又发出了请求（如换了分页），旧的结果不再显示

                JSONObject json = JSONObject.parseObject(ret.Data);
                equipmentList = json.getJSONArray("recordList").toJavaList(JSONObject.class);
                // An empty result leaves pageIndex and the stored tab data as they were, but the
                // empty list is still bound, so the list shows no rows.
                if(equipmentList != null && equipmentList.size() > 0){
                    pageIndex ++;
                    pageData[activeSegment] = equipmentList;
                }

                // Total is stored before binding because the row renderer writes it into the tab
                // button's label.
                TotalRecord = json.getIntValue("total");
                bindListView(equipmentList);
                ((LoadListView)pageView.get(activeSegment)).loadComplete();
            }

            @Override
            public void failure(ApiResult ret) {
               hud.dismiss();
                ((LoadListView)pageView.get(activeSegment)).loadComplete();
            }
        });
    }


    @Override
    public void onLoad() {
        // Stops when the rows already requested exceed the total; with a total of 120 and 50 per
        // page, page 2 is fetched when pageIndex is 2 (120 is not below 50), page 3 when it is 3
        // (120 is not below 100), and at 4 the check 120 < 150 ends paging.
        if(TotalRecord <((pageIndex - 1) * pageSize)){
            ((LoadListView)pageView.get(activeSegment)).loadComplete();
            return;
        }

        hud.show();

        String filter = getFilter();
        if(!Utility.isObjectNull(this.keyword)){
            String safeKeyword = this.keyword.replace("#", "");
            filter = String.format("%s and (SerialNo like #%%%s%%# or ClientMobile like #%%%s%%# or CusMobile like #%%%s%%#)", filter, safeKeyword, safeKeyword, safeKeyword);
        }

        PagerFilter pagerFilter = new PagerFilter();
        pagerFilter.setStrWhere(filter);
        pagerFilter.setPageSize(pageSize);
        pagerFilter.setPageIndex(pageIndex);
        pagerFilter.setSortDirection(0);
        pagerFilter.setSortField("RegistTime, CusNum");

        // Shares the counter with loadData, so a tab switch during a page load makes this reply
        // stale and it is dropped.
        final int load = ++loadCount;
        ApiUtils.getInstance().request("App_CustomerDevice", "ListExtend", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult ret) {
                hud.dismiss();
                if (load != loadCount) return; //之后又发出了请求（如换了分页），旧的结果不再显示

                JSONObject json = JSONObject.parseObject(ret.Data);
                // Total is refreshed before the page check, so the next onLoad uses the latest
                // count.
                TotalRecord = json.getIntValue("total");
                List<JSONObject> list = json.getJSONArray("recordList").toJavaList(JSONObject.class);
                if(list != null && list.size() > 0){
                    pageIndex ++;
                    // New rows are appended to the tab's stored list and the existing adapter is
                    // given that list, keeping the rows already shown and the scroll position.
                    pageData[activeSegment].addAll(pageData[activeSegment].size(), list);

                    CommonAdapter adapterTemp = (CommonAdapter) ((LoadListView)pageView.get(activeSegment)).getAdapter();
                    adapterTemp.setData(pageData[activeSegment]);
                }

                ((LoadListView)pageView.get(activeSegment)).loadComplete();
            }

            @Override
            public void failure(ApiResult ret) {
                hud.dismiss();
                ((LoadListView)pageView.get(activeSegment)).loadComplete();
            }
        });
    }

    /**
     * A new adapter is built on every full load; its row renderer reads activeSegment and
     * TotalRecord at draw time rather than capturing them.
     */
    private void bindListView(List<JSONObject> list){
        final CommonAdapter adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_equipmentlist_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject json, int position) {
                // Both optional lines start hidden because rows are recycled; only the registered
                // tab shows the adviser line again below.
                holder.getView(R.id.linecus).setVisibility(View.GONE);
                holder.getView(R.id.lineclient).setVisibility(View.GONE);

                holder.setText(R.id.textbrand, json.getString("brand"));
                holder.setText(R.id.textmodel, json.getString("model"));
                holder.setText(R.id.textserialno, json.getString("serialNo"));

                // A zero or missing last-login time shows the not-yet-used text instead of a date.
                if(json.getLongValue("lastloginDate")>0)
                    holder.setText(R.id.textLastloginDate, Utility.myConvertLongToDate(json.getLongValue("lastloginDate"),"yyyy-MM-dd HH:mm:ss"));
                else
                    holder.setText(R.id.textLastloginDate, "未开始使用");

                TextView statusTextView =(TextView) holder.getView(R.id.textstatus);
                statusTextView.setTextColor(context.getColor(R.color.material_blue));

                String status = "";
                // Status is tested in a fixed order: returned first, then registered (RegistTime
                // above 0), then assigned to a customer number, otherwise not shipped; for example
                // a returned device with a registration time still shows as returned.
                if(json.getBoolean("rejected")){
                    status = "已退货";
                    statusTextView.setTextColor(context.getColor(R.color.material_red));
                } else if(json.getLongValue("registTime")>0){
                    status = "使用中";
                    statusTextView.setTextColor(context.getColor(R.color.material_green));
                } else if(!Utility.isObjectNull(json.getString("cusNum"))){
                    status = "待注册";
                    statusTextView.setTextColor(context.getColor(R.color.dialog_action_color));
                } else{
                    status = "未出库";
                }

                statusTextView.setText(status);

                // The tab label count is written while rows are drawn, so it changes only when the
                // list has at least one row to render.
                switch (activeSegment){
                    case 0:
                        buttonAll.setText(String.format("全部(%s)", TotalRecord));
                        break;
                    case 1:
                        buttonNo.setText(String.format("未注册(%s)", TotalRecord));
                        break;
                    case 2:
                        buttonClient.setText(String.format("顾问(%s)", TotalRecord));
                        holder.getView(R.id.lineclient).setVisibility(View.VISIBLE);
                        holder.setText(R.id.textclientname, json.getString("clientName"));
                        holder.setText(R.id.textclientmobile, json.getString("clientMobile"));
                        break;
                }
            }
        };

        adapter.setData(list);
        ((LoadListView)pageView.get(activeSegment)).setAdapter(adapter);

        ((LoadListView)pageView.get(activeSegment)).setOnItemClickListener((parent, view, position, id)->{
            // The item is read back from the list's adapter by position and handed to the activity
            // to open its detail.
            adapter.setSelection(position);

            JSONObject selectedItem = (JSONObject)parent.getAdapter().getItem(position);
            getMainActivity().openEquipmentDetail(selectedItem);
        });
    }

    /**
     * Every query is limited to organisation 01 and the signed-in user's customer number; tab 1
     * adds RegistTime=0 and tab 2 adds RegistTime>0, while tab 0 adds nothing, e.g. tab 2 gives
     * OrgNum=#01# and CusNum=#u# and RegistTime>0 for user u.
     */
    private String getFilter(){
        String filter = "OrgNum=#01# and CusNum=#"+ StaticVariable.getUserNum()+"#";

        switch (activeSegment) {
            case 1:
                filter = String.format("%s and RegistTime=0", filter);
                break;
            case 2:
                filter = String.format("%s and RegistTime>0", filter);
                break;
        }

        return filter;
    }
}
