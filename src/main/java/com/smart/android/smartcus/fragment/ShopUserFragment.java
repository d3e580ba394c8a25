/*
 * Shows a paged list of shop users narrowed by one of five category buttons, an optional keyword
 * search and an optional promoter id, and lets a user be stopped from a swipe menu. Every load
 * goes through loadData, which builds a filter string from the current selectOptIndex, keyword and
 * promoter_id, requests one page, and appends it to the shared shopUserList. pageIndex and
 * totalRecords drive paging. Every category change, search, refresh or stop clears the list and
 * sets pageIndex back to 1 before loading. setArgs has to run before init, because init reads
 * promoter_id to decide on the back button.
 */
package com.smart.android.smartcus.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.TimeUtil;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.List;

import scut.carson_ho.searchview.SearchView;

public class ShopUserFragment extends BaseFragment {

    /**
     * Callbacks the hosting activity provides for closing this fragment and opening the user
     * detail and map screens.
     */
    public interface ShopUserFragmentDelegate {
        void closeModalFragment(Fragment currentFragment, boolean isAnimated);

        void openShopUserInfoFragment(JSONObject shopUserInfo, String menuName);

        void openShopUserMapFragment(List<JSONObject> shopUserList, int totalNum);
    }

    private Button btn_near, btn_login, btn_need, btn_cus, btn_all; //分类按钮
    private SearchView search_view; //搜索框
    private TextView textClientSum; //用户数
    private SwipeMenuListView listView; //列表控件
    private RefreshLayout refreshLayout; //刷新控件
    private CommonAdapter<JSONObject> adapter; //数据适配器
    private Button btn_map; //地图按钮
    /**
     * Holds every page loaded so far, in request order. It is handed to the adapter and to the map
     * screen as is.
     */
    private List<JSONObject> shopUserList; //业主列表
    /**
     * The server's total count for the current filter, taken from the "total" field of the latest
     * response.
     */
    private int totalRecords = 0;
    private final int pageSize = 50;
    /**
     * The 1-based index of the next page to request. It only advances when a response brings at
     * least one record.
     */
    private int pageIndex = 1;
    private int promoter_id; //推广员ID
    /**
     * Starts at 1, so setButtonEnable in init clicks btn_login and the first load shows users who
     * logged in within a week.
     */
    private int selectOptIndex = 1; //筛选菜单项：0-一周注册 1-一周内登陆 2-有代办请求 3-未指派顾问 4-全部
    private String keyword; //搜索关键词
    private KProgressHUD hud;

    /**
     * Asks for coarse location. On denial it only shows the permission explanation dialog; on
     * grant nothing further happens here.
     */
    private final ActivityResultLauncher<String> locationPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGrant -> {
        if (!isGrant) {
            //定位权限被拒绝
            ClassFun.getInstance().showPermissionsDialog(context, "位置信息", true);
        }
    });

    @Override
    protected int layoutId() {
        return R.layout.fragment_shopuser;
    }

    @Override
    protected void init() {
        setTitle("业主列表");
        enableRightButton("", R.mipmap.icon_search);
        //从普通推广员进入
        if (promoter_id > 0)
            enableLeftButton("返回", 0);
        //对话框
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        // initView must run first because bindListView and setButtonEnable use the views it looks
        // up. bindListView must create the adapter before setButtonEnable, whose simulated click
        // starts loadData, whose success handler calls adapter.setData.
        initView();
        shopUserList = new ArrayList<>();
        pageIndex = 1;
        //加载列表
        bindListView();
        setButtonEnable();
        //定位
        if (ClassFun.getInstance().alertPermissionMessage(context, 1)) {
            locationPermission.launch(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    private void initView() {
        //地图按钮
        btn_map = getView().findViewById(R.id.btn_map);
        btn_map.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Passes the pages loaded so far together with the server total, so the map
                    // can show fewer users than the total count.
                    getMainActivity().openShopUserMapFragment(shopUserList, totalRecords);
                } else {
                    locationPermission.launch(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            }
        });
        search_view = getView().findViewById(R.id.search_view);
        textClientSum = getView().findViewById(R.id.textClientSum);
        //列表
        listView = getView().findViewById(R.id.listview);
        //创建左滑菜单
        SwipeMenuCreator creator = menu -> {
            SwipeMenuItem item = new SwipeMenuItem(context);
            item.setBackground(new ColorDrawable(Color.rgb(255, 255, 255)));
            item.setWidth(ConvertUtils.dp2px(56));
            item.setIcon(R.mipmap.icon_delete);
            menu.addMenuItem(item);
        };
        // 设置创建者
        listView.setMenuCreator(creator);
        //获得刷新控件
        refreshLayout = getView().findViewById(R.id.refreshLayout);
        // A pull-to-refresh restarts from page 1. finishRefresh(1500) ends the indicator after a
        // fixed delay, whether or not the request has finished.
        refreshLayout.setOnRefreshListener(refreshLayout -> { //刷新事件
            pageIndex = 1;
            shopUserList.clear(); //清空列表
            loadData(); //重新加载
            refreshLayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshLayout -> { //加载事件
            // Checks whether the pages already fetched cover the total. For example, with 120
            // records, after two pages pageIndex is 3 and 2×50=100 is below 120, so page 3 loads.
            // After that, pageIndex is 4 and 150 is at least 120, so no more data is shown.
            if (totalRecords <= (pageIndex - 1) * pageSize) {
                refreshLayout.setNoMoreData(true);
            } else {
                loadData();
                refreshLayout.finishLoadMore(1500);
            }
        });
        search_view.setBackgroundColor(context.getColor(R.color.gray_little));
        search_view.setOnClickSearch(s -> startSearch());
        // Leaving search clears the keyword and reloads the current category from page 1.
        search_view.setOnClickBack(() -> {
            setSearchIsVisible(false);
            refreshLayout.setNoMoreData(false);
            keyword = "";
            shopUserList.clear();
            pageIndex = 1;
            loadData();
        });
        //菜单按钮
        btn_near = getView().findViewById(R.id.btn_near);
        btn_login = getView().findViewById(R.id.btn_login);
        btn_need = getView().findViewById(R.id.btn_need);
        btn_cus = getView().findViewById(R.id.btn_cus);
        btn_all = getView().findViewById(R.id.btn_all);
        btn_near.setOnClickListener(mListener);
        btn_login.setOnClickListener(mListener);
        btn_need.setOnClickListener(mListener);
        btn_cus.setOnClickListener(mListener);
        btn_all.setOnClickListener(mListener);
    }

    /**
     * Picks the initial category by simulating a click on the matching button, which also runs the
     * full reset and load in mListener. If the value is outside 0–4, no button is clicked and
     * nothing loads.
     */
    private void setButtonEnable() {
        switch (selectOptIndex) {
            case 0:
                btn_near.performClick();
                break;
            case 1:
                btn_login.performClick();
                break;
            case 2:
                btn_need.performClick();
                break;
            case 3:
                btn_cus.performClick();
                break;
            case 4:
                btn_all.performClick();
                break;
        }
    }

    /**
     * Shared handler for the five category buttons. It marks only the clicked button as selected
     * and records its index for loadData. It then clears the keyword, re-enables load-more,
     * empties the list and reloads from page 1.
     */
    private final View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_near:
                    selectOptIndex = 0;
                    btn_near.setSelected(true);
                    btn_login.setSelected(false);
                    btn_need.setSelected(false);
                    btn_cus.setSelected(false);
                    btn_all.setSelected(false);
                    break;
                case R.id.btn_login:
                    selectOptIndex = 1;
                    btn_near.setSelected(false);
                    btn_login.setSelected(true);
                    btn_need.setSelected(false);
                    btn_cus.setSelected(false);
                    btn_all.setSelected(false);
                    break;
                case R.id.btn_need:
                    selectOptIndex = 2;
                    btn_near.setSelected(false);
                    btn_login.setSelected(false);
                    btn_need.setSelected(true);
                    btn_cus.setSelected(false);
                    btn_all.setSelected(false);
                    break;
                case R.id.btn_cus:
                    selectOptIndex = 3;
                    btn_near.setSelected(false);
                    btn_login.setSelected(false);
                    btn_need.setSelected(false);
                    btn_cus.setSelected(true);
                    btn_all.setSelected(false);
                    break;
                case R.id.btn_all:
                    selectOptIndex = 4;
                    btn_near.setSelected(false);
                    btn_login.setSelected(false);
                    btn_need.setSelected(false);
                    btn_cus.setSelected(false);
                    btn_all.setSelected(true);
                    break;
            }
            refreshLayout.setNoMoreData(false);
            keyword = "";
            shopUserList.clear();
            pageIndex = 1;
            loadData();
        }
    };

    @Override
    public void reload() {
        shopUserList.clear();
        pageIndex = 1;
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the promoter id. A value above 0 adds a promoter filter to every request and a back
     * button in init.
     */
    public void setArgs(int promoterId) {
        promoter_id = promoterId;
    }

    @Override
    protected void navRightClicked() { //头部工具栏右击
        startSearch();
    }

    /**
     * Acts as a toggle. The first call only opens the search box. A call while the box is visible
     * closes it, takes its text as the keyword and reloads from page 1.
     */
    protected void startSearch() {
        if (search_view.getVisibility() == View.GONE) { //显示搜索框
            setSearchIsVisible(true);
        } else { //展开其他辅助控件
            setSearchIsVisible(false);
            //搜索关键词
            keyword = search_view.getKeywordText();
            refreshLayout.setNoMoreData(false);
            shopUserList.clear();
            pageIndex = 1;
            loadData();
        }
    }

    /**
     * While searching, hides the list, the count, the button row, the map button and the main
     * activity's radio group. Closing the search hides the soft keyboard and shows them again.
     */
    private void setSearchIsVisible(boolean isVisible) {
        if (isVisible) {
            search_view.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            textClientSum.setVisibility(View.GONE);
            getView().findViewById(R.id.linebtn).setVisibility(View.GONE);
            btn_map.setVisibility(View.GONE);
            getMainActivity().mRadioGroup.setVisibility(View.GONE);
        } else {
            KeyboardUtils.hideSoftInput(getView());
            search_view.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            textClientSum.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.linebtn).setVisibility(View.VISIBLE);
            btn_map.setVisibility(View.VISIBLE);
            getMainActivity().mRadioGroup.setVisibility(View.VISIBLE);
        }
    }

    private void loadData() {
        hud.show();
        // Every request is limited to the current user's cusNum. The other conditions are appended
        // to this text with "and".
        String sqlWhere = String.format("cusNum=#%s#", StaticVariable.getUserNum());
        if (!Utility.isObjectNull(keyword)) {
            // Removes '#', the character that wraps literal values in this filter text, before the
            // keyword is inserted into both prefix "like" patterns. The "%%" in the format becomes
            // a single % after the keyword.
            String safeKeyword = keyword.replace("#", "");
            sqlWhere = String.format("%s and (nickname like #%s%%# or mobile like #%s%%#)", sqlWhere, safeKeyword, safeKeyword);
        }
        if (promoter_id > 0) {
            sqlWhere = String.format("%s and promoter_id=%s", sqlWhere, promoter_id);
        }
        String sortField = "ID";
        switch (selectOptIndex) {
            case 0: //一周注册
                // Keeps users registered within the last week: the current time in milliseconds
                // minus 604,800,000 ms (seven days). Results are then sorted by register time
                // instead of ID.
                sqlWhere = String.format("%s and register_time>%s", sqlWhere, System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS);
                sortField = "register_time";
                break;
            case 1: //一周登陆
                sqlWhere = String.format("%s and last_login_time>%s", sqlWhere, System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS);
                sortField = "last_login_time";
                break;
            case 2: //待办请求
                // Cases 2 and 3 keep the ID sort. Case 4 adds no condition, so it lists every user
                // that matches the base filter.
                sqlWhere = String.format("%s and ISNULL(pushmessage,##)<>##", sqlWhere);
                break;
            case 3: //未指派顾问
                sqlWhere = String.format("%s and ISNULL(promotioner,##)=##", sqlWhere);
                break;
        }
        PagerFilter filter = new PagerFilter();
        filter.setStrWhere(sqlWhere);
        filter.setPageSize(pageSize);
        filter.setPageIndex(pageIndex);
        filter.setSortField(sortField);
        filter.setSortDirection(1);
        ApiUtils.getInstance().request("Shop_user", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // Ignores responses that arrive after the fragment is detached, before any view or
                // list is touched.
                if (!isAdded()) return;
                hud.dismiss();
                JSONObject jsonObject = JSONObject.parseObject(result.Data);
                totalRecords = jsonObject.getIntValue("total"); //总数
                List<JSONObject> recordList = jsonObject.getJSONArray("recordList").toJavaList(JSONObject.class); //列表数据
                if (recordList != null && recordList.size() > 0) {
                    // Appends the new page after the existing items and advances pageIndex. An
                    // empty page leaves pageIndex unchanged, so the next load asks for the same
                    // page again.
                    shopUserList.addAll(shopUserList.size(), recordList);
                    pageIndex++;
                }
                textClientSum.setText(String.format("共有 %s 位用户", totalRecords));
                // When nothing at all has been loaded, it rebuilds the adapter over the empty list
                // instead of only updating its data.
                if (shopUserList.size() > 0)
                    adapter.setData(shopUserList);
                else
                    bindListView(); //无数据
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
            }
        });
    }

    /**
     * Creates a new adapter over shopUserList and attaches it to the list. It also sets the row
     * click and swipe-menu handlers again, so each call replaces the previous ones.
     */
    private void bindListView() {
        (adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_clientlist_item) {
            @Override
            public void convert(final ViewHolder holder, JSONObject item, int position) {
                // Shows real_name when present, otherwise falls back to nickname.
                if (Utility.isObjectNull(item.getString("real_name")))
                    holder.setText(R.id.textname, item.getString("nickname"));
                else
                    holder.setText(R.id.textname, item.getString("real_name"));
                //头像
                ImageView imageView = (ImageView) holder.getView(R.id.imageavt);
                if (!Utility.isObjectNull(item.getString("avatar")))
                    ClassFun.getInstance().imageFromUrl(imageView, item.getString("avatar"));
                else
                    imageView.setImageResource(R.mipmap.noperson);
                if (!Utility.isObjectNull(item.getString("promotioner")))
                    holder.setText(R.id.textwechat, item.getString("promotioner"));
                else
                    holder.setText(R.id.textwechat, "未指派顾问");

                // Hides the last-login line in the week-registration category and shows it in the
                // other four.
                if (selectOptIndex == 0) { //一周注册
                    holder.getView(R.id.textlastlogindate).setVisibility(View.GONE);
                } else {
                    holder.getView(R.id.textlastlogindate).setVisibility(View.VISIBLE);
                }

                // Both times are read with getLongValue, so a missing field is passed to TimeUtil
                // as 0.
                holder.setText(R.id.textregistdate, "注册时间：" + TimeUtil.getTimeStr(item.getLongValue("register_time")));
                holder.setText(R.id.textlastlogindate, "最近登录：" + TimeUtil.getTimeStr(item.getLongValue("last_login_time")));
                holder.setText(R.id.textsource, "来源：" + item.getString("source"));
                //待回复消息
                if (!Utility.isObjectNull(item.getString("pushmessage"))) {
                    holder.setText(R.id.textpushmessage, "待回复：" + item.getString("pushmessage"));
                    holder.getView(R.id.textpushmessage).setVisibility(View.VISIBLE);
                } else {
                    holder.getView(R.id.textpushmessage).setVisibility(View.GONE);
                }
                //停用和归档
                if (item.getBooleanValue("stopFlag") || item.getBooleanValue("islock_scheme")) {
                    holder.getView(R.id.textstopflag).setVisibility(View.VISIBLE);
                } else {
                    holder.getView(R.id.textstopflag).setVisibility(View.GONE);
                }
                if (item.getBooleanValue("islock_scheme"))
                    holder.setText(R.id.textstopflag, "已归档");
                if (item.getBooleanValue("stopFlag"))
                    holder.setText(R.id.textstopflag, "已停用");
            }
        }).setData(shopUserList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            view.setSelected(true);
            //用户信息
            JSONObject user = (JSONObject) parent.getAdapter().getItem(position);
            getMainActivity().openShopUserInfoFragment(user, null);
        });
        //左滑菜单事件
        listView.setOnMenuItemClickListener((position, menu, index) -> {
            // The swipe menu has a single delete item, at index 0. The stop action runs only after
            // the user confirms the dialog.
            if (index == 0) {
                MyAlertDialog dialog = new MyAlertDialog(context).builder().setTitle("停用业主").setMsg("停用业主后，将不能对该业主进行任何操作。是否继续停用？");
                dialog.setPositiveButton("确认", v -> deleteShopUser(position)).setNegativeButton("取消", v -> {
                }).show();
            }
            return false;
        });
    }

    /**
     * Stops the user at the given list position by setting stopFlag and islock_scheme on the row
     * object in place and sending it in a PUT request. The old islock_scheme value is saved first
     * so it can be put back.
     */
    private void deleteShopUser(final int pos) {
        hud.setDetailsLabel("正在停用业主...");
        hud.show();
        JSONObject item = shopUserList.get(pos);
        boolean isLockScheme = item.getBooleanValue("islock_scheme");
        item.put("stopFlag", true);
        item.put("islock_scheme", true);
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Shop_user", item, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("停用业主成功");
                // After a successful stop, it reloads from page 1 so the stopped user's row
                // reflects the server's state.
                shopUserList.clear();
                pageIndex = 1;
                loadData();
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                // On failure, it sets stopFlag to false and restores islock_scheme to the saved
                // value. The list is not reloaded, so the row keeps its current display until the
                // next load.
                shopUserList.get(pos).put("stopFlag", false);
                item.put("islock_scheme", isLockScheme);
                ToastUtility.showShort("停用业主过程中发生错误");
            }
        });
    }
}
