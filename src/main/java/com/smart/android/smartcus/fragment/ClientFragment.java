/*
 * Lists the signed-in user's clients from the "Gy_Client" ListExtend API in a pull-to-refresh,
 * swipe-to-delete list. The list is filtered by one of five option buttons and an optional name or
 * mobile keyword. Every path that changes the filter or search clears clientList, resets pageIndex
 * to 1 and calls loadData. loadData builds a where string, sends one paged request and appends the
 * returned page to clientList, the same list the adapter displays. loadCount tags each request so
 * that only the newest response is shown. Deleting sets stopFlag on the row, PUTs it back and
 * reloads.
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

import com.alibaba.fastjson.JSONArray;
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
import java.util.TimeZone;

import scut.carson_ho.searchview.SearchView;

/**
 * init must run after the view exists, because initView looks up every widget through getView().
 */
public class ClientFragment extends BaseFragment {

    private RefreshLayout refreshLayout;
    private SearchView search_view;
    private SwipeMenuListView listView;
    /**
     * These are the filter option buttons; mListener keeps exactly one selected, matching
     * selectOptIndex.
     */
    private Button btn_near, btn_nearreg, btn_real, btn_stop, btn_all;
    private TextView textClientSum;
    private KProgressHUD hud;
    /**
     * bindListView recreates the adapter, and loadData pushes clientList into it through setData.
     */
    private CommonAdapter<JSONObject> adapter;
    /**
     * Accumulates every page loaded for the current filter and is cleared before any new
     * first-page load. The map screen receives the whole list.
     */
    private List<JSONObject> clientList;

    /**
     * Set through setArgs. When non-empty, loadData appends a further CusNum condition to the
     * where string.
     */
    private String cusNum;
    /**
     * loadData applies the search text as a prefix match on Name or Mobile. It is reset to empty
     * whenever an option button is clicked or the search is backed out of.
     */
    private String keyword;

    /**
     * Total row count reported by the last response that was shown. The load-more handler compares
     * it with the pages already loaded to decide whether anything is left.
     */
    private int totalRecords = 0;
    /**
     * pageIndex is the 1-based page the next request asks for. It only advances when a response
     * brings back rows.
     */
    private int pageSize = 50, pageIndex = 1;
    private int loadCount = 0; //最近一次列表请求的序号
    //0:今天注册的 1:最近有登录的 2:真人用户   3:停用用户 4:全部用户
    private int selectOptIndex = 0;

    /**
     * One listener is shared by all five option buttons: it marks the tapped one selected and the
     * others unselected, then restarts from page one with the keyword dropped.
     */
    private final View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_nearreg:
                    selectOptIndex = 0;
                    btn_nearreg.setSelected(true);
                    btn_near.setSelected(false);
                    btn_real.setSelected(false);
                    btn_stop.setSelected(false);
                    btn_all.setSelected(false);
                    break;
                case R.id.btn_near:
                    selectOptIndex = 1;
                    btn_nearreg.setSelected(false);
                    btn_near.setSelected(true);
                    btn_real.setSelected(false);
                    btn_stop.setSelected(false);
                    btn_all.setSelected(false);
                    break;
                case R.id.btn_real:
                    selectOptIndex = 2;
                    btn_nearreg.setSelected(false);
                    btn_near.setSelected(false);
                    btn_real.setSelected(true);
                    btn_stop.setSelected(false);
                    btn_all.setSelected(false);
                    break;
                case R.id.btn_stop:
                    selectOptIndex = 3;
                    btn_nearreg.setSelected(false);
                    btn_near.setSelected(false);
                    btn_real.setSelected(false);
                    btn_stop.setSelected(true);
                    btn_all.setSelected(false);
                    break;
                case R.id.btn_all:
                    selectOptIndex = 4;
                    btn_nearreg.setSelected(false);
                    btn_near.setSelected(false);
                    btn_real.setSelected(false);
                    btn_stop.setSelected(false);
                    btn_all.setSelected(true);
                    break;
                default:
                    break;
            }
            // Re-enables load-more, which the load-more handler may have switched off after
            // reaching the last page of the previous filter.
            refreshLayout.setNoMoreData(false);
            keyword = "";
            clientList.clear();
            pageIndex = 1;
            loadData();
        }
    };

    @Override
    protected int layoutId() {
        return R.layout.fragment_client;
    }

    /**
     * Order matters here. initView must bind the widgets and listeners before bindListView and
     * setButtonEnable use them, and clientList must exist before the simulated click triggers the
     * first load.
     */
    @Override
    protected void init() {
        setTitle("顾问列表");
        enableRightButton("", R.mipmap.icon_search);
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        initView();
        clientList = new ArrayList<>();
        pageIndex = 1;
        bindListView();
        setButtonEnable();
    }

    /**
     * Performs a click on the button matching selectOptIndex, so the first load goes through
     * mListener. init does not reset selectOptIndex, so a later init on the same instance restores
     * the last chosen filter.
     */
    private void setButtonEnable(){
        switch (selectOptIndex) {
            case 0:
                btn_nearreg.performClick();
                break;
            case 1:
                btn_near.performClick();
                break;
            case 2:
                btn_real.performClick();
                break;
            case 3:
                btn_stop.performClick();
                break;
            case 4:
                btn_all.performClick();
                break;
        }
    }

    /**
     * Called after a delete succeeds. It rebuilds the adapter and then loads page one again.
     */
    @Override
    public void reload(){
        clientList.clear();
        pageIndex = 1;
        bindListView();
        loadData();
    }

    @Override
    protected void navRightClicked() {
        startSearch();
    }

    public void setArgs(String pageArgs){
        this.cusNum = pageArgs;
    }

    /**
     * Acts as a toggle. The first call shows the search view; the next call hides it, takes its
     * text as the keyword and reloads from page one.
     */
    protected void startSearch() {
        if (search_view.getVisibility() == View.GONE) {
            setSearchIsVisible(true);
        } else {
            setSearchIsVisible(false);
            keyword = search_view.getKeywordText();
            clientList.clear();
            pageIndex = 1;
            loadData();
        }
    }

    /**
     * Search mode hides the list, the counter, the option rows, the map button and the main
     * activity's radio group. Leaving it hides the soft keyboard and shows them all again.
     */
    private void setSearchIsVisible(boolean val) {
        if (val) {
            search_view.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            textClientSum.setVisibility(View.GONE);//共有多少位顾问
            getView().findViewById(R.id.linebtn).setVisibility(View.GONE);
            getView().findViewById(R.id.btn_map).setVisibility(View.GONE);//地图模式
            getView().findViewById(R.id.lineopt).setVisibility(View.GONE);
            getMainActivity().mRadioGroup.setVisibility(View.GONE);
        } else {
            KeyboardUtils.hideSoftInput(this.getView());
            search_view.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            textClientSum.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.linebtn).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_map).setVisibility(View.VISIBLE);//地图模式
            getView().findViewById(R.id.lineopt).setVisibility(View.VISIBLE);
            getMainActivity().mRadioGroup.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        textClientSum = getView().findViewById(R.id.textClientSum);
        listView = getView().findViewById(R.id.listview);
        // Every row gets one swipe item, so the menu click handler only ever sees index 0.
        SwipeMenuCreator creator = menu -> {
            // create "delete" item
            SwipeMenuItem deleteItem = new SwipeMenuItem(context);
            // set item background
            deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF,0xFF,0xFF)));
            // set item width
            deleteItem.setWidth(ConvertUtils.dp2px(56));
            // set a icon
            deleteItem.setIcon(R.mipmap.icon_delete);
            // add to menu
            menu.addMenuItem(deleteItem);
        };
        listView.setMenuCreator(creator);
        refreshLayout = (RefreshLayout) getView().findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            pageIndex = 1;
            clientList.clear();
            loadData();
            // Closes the refresh animation after a fixed 1500 ms delay, not when loadData's
            // response arrives.
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // Take pageSize 50 and totalRecords 120. After three successful loads pageIndex is 4,
            // and (4-1)*50 = 150 >= 120, so no more data is flagged and nothing is requested.
            if (totalRecords <= (pageIndex - 1) * pageSize) {
                refreshlayout.setNoMoreData(true);
            } else {
                loadData();
                refreshlayout.finishLoadMore(1500);
            }
        });

        search_view = (SearchView) getView().findViewById(R.id.search_view);
        search_view.setBackgroundColor(context.getColor(R.color.gray_little));
        // The search button fires while the search view is visible, so startSearch hides the view
        // and runs the search.
        search_view.setOnClickSearch(string -> startSearch());
        // Backing out of search drops the keyword and reloads page one with the current option
        // filter.
        search_view.setOnClickBack(() -> {
            setSearchIsVisible(false);
            keyword = "";
            clientList.clear();
            pageIndex = 1;
            loadData();
        });

        btn_near = (Button) getView().findViewById(R.id.btn_near);
        btn_nearreg = (Button) getView().findViewById(R.id.btn_nearreg);
        btn_real = (Button) getView().findViewById(R.id.btn_real);
        btn_stop = (Button) getView().findViewById(R.id.btn_stop);
        btn_all = (Button) getView().findViewById(R.id.btn_all);
        btn_nearreg.setOnClickListener(mListener);
        btn_near.setOnClickListener(mListener);
        btn_real.setOnClickListener(mListener);
        btn_stop.setOnClickListener(mListener);
        btn_all.setOnClickListener(mListener);

        // Both this button and the add button require StaticVariable.getLoginState() to be true;
        // otherwise they only show a toast.
        getView().findViewById(R.id.btn_myqccode).setOnClickListener(new NoDoubleClickListener() {
            @Override public void onNoDoubleClick(View v) {
                if(!StaticVariable.getLoginState()){
                    ToastUtility.showShort("请先登录系统");
                    return;
                }
                ClientShareQcCodeFragment obj = ClientShareQcCodeFragment.newInstance();
                obj.show(fragmentManager, "shopqccode");
            }
        });
        getView().findViewById(R.id.btn_add).setOnClickListener(new NoDoubleClickListener() {
            @Override public void onNoDoubleClick(View view) {
                if (!StaticVariable.getLoginState()) {
                    ToastUtility.showShort("请先登录系统");
                    return;
                }
                getMainActivity().openClientUserAddFragment();
            }
        });

        getView().findViewById(R.id.btn_map).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // If coarse location is granted, the map gets the rows loaded so far plus the
                // server total. Otherwise the permission is requested, and the user must tap again
                // after granting it.
                if (  ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    getMainActivity().openClientMapFragment(clientList, totalRecords);
                } else {
                    locationPermission.launch(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            }
        });
    }

    // location permission request result handler
    private final ActivityResultLauncher<String> locationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                // The launcher is created in a field initializer because registerForActivityResult
                // must be called before the fragment is created. A denial opens the permissions
                // dialog for location.
                if (!isGranted) ClassFun.getInstance().showPermissionsDialog(context, "位置信息", true);
            });

    private void loadData() {
        hud.setDetailsLabel("正在加载数据...");
        hud.show();
        // The base condition restricts rows by the fixed OrgNum and by the signed-in user's number
        // as CusNum. Each later branch appends " and ..." to it.
        String where = String.format("OrgNum=#%s# and CusNum=#%s#","01",StaticVariable.getUserNum());
        if(!Utility.isObjectNull(cusNum)){
            where = String.format("%s and CusNum=#%s#",where,cusNum);
        }
        if(!Utility.isObjectNull(keyword)){
            // '#' delimits values inside the where string, so it is stripped from the keyword
            // before being wrapped in #...#. The doubled %% yields a literal % for a prefix LIKE.
            String safeKeyword = keyword.replace("#", "");
            where = String.format("%s and (Name like #%s%%# or Mobile like #%s%%#)",where,safeKeyword,safeKeyword);
        }
        String sortField="ID";
        switch (selectOptIndex)
        {
            // Computes the start of today in local time as epoch millis: shift by the raw offset,
            // truncate to whole days, shift back. With a +8h offset and now = 100,000,000:
            // 128,800,000 / 86,400,000 = 1, times 86,400,000 = 86,400,000, minus 28,800,000 =
            // 57,600,000, which is local midnight.
            case 0:
                //今天注册的、按注册时间降序
                where = String.format("%s and StopFlag=0 and CreateTime>%s",where,(System.currentTimeMillis()+TimeZone.getDefault().getRawOffset())/ DateUtils.DAY_IN_MILLIS*DateUtils.DAY_IN_MILLIS-TimeZone.getDefault().getRawOffset());
                sortField = "CreateTime";
                break;
            // Keeps non-stopped users whose last login falls within the past seven days and at
            // least one minute (60000 ms) after their creation time.
            case 1:
                //一周内有登录、且登录时间比注册时间晚一分钟以上、按登录时间倒序
                where = String.format("%s and StopFlag=0 and LastloginDate>%s and (LastloginDate-CreateTime)>60000",
                        where,(System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS));
                sortField = "LastloginDate";
                break;
            case 2:
                //真人用户
                where = String.format("%s and StopFlag=0 and is_real=1",where);
                break;
            case 3:
                //停用
                where = String.format("%s and StopFlag=1",where);
                break;
            // Option 4 and any unknown value add no condition and keep the ID sort.
            case 4:
            default:
                //按id排序
                break;
        }
        PagerFilter filter = new PagerFilter();
        filter.setStrWhere(where);
        filter.setPageSize(pageSize);
        filter.setPageIndex(pageIndex);
        filter.setSortField(sortField);
        // Every option uses the same sort direction; only the sort field changes.
        filter.setSortDirection(1);
        // Captures this request's sequence number. Any later loadData increments loadCount and
        // makes this response stale.
        final int load = ++loadCount;
        ApiUtils.getInstance().request("Gy_Client", "ListExtend", filter, new ApiUtils.ApiCallBack() {

            @Override
            public void success(ApiResult result) {
                // The HUD is dismissed before the staleness check, so an outdated response still
                // hides the spinner shown for a newer request.
                hud.dismiss();
                if (load != loadCount) return; //之后又发出了请求，旧的结果不再显示
                JSONObject jsonObject = JSONObject.parseObject(result.Data);
                totalRecords = jsonObject.getIntValue("total");
                JSONArray ja = jsonObject.getJSONArray("recordList");
                List<JSONObject> list = ja.toJavaList(JSONObject.class);
                if (list != null && list.size() > 0) {
                    // pageIndex advances only when rows arrive, so after an empty page the next
                    // load-more asks for the same page again.
                    clientList.addAll(clientList.size(), list);
                    pageIndex = pageIndex + 1;
                }
                textClientSum.setText(String.format("共有 %s 位顾问", totalRecords));
                // When nothing has loaded at all, bindListView builds a fresh adapter over the
                // empty list.
                if (clientList.size() > 0) adapter.setData(clientList);
                else bindListView();
            }

            @Override
            public void failure(ApiResult result) {
                // On failure, clientList, pageIndex and totalRecords are left as they were.
                hud.dismiss();
            }
        });
    }

    private void bindListView() {
        // convert fills one row from the JSON keys returned by ListExtend. It falls back to a
        // placeholder avatar or a fixed text when avatarUrl or registrationCode is empty.
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_clientlist_item) {
            @Override
            public void convert(CommonAdapter<JSONObject>.ViewHolder holder, JSONObject data,int position) {
                //姓名，微信号、注册时间、最近登录时间、来源渠道
                holder.setText(R.id.textname, data.getString("name"));
                ImageView imageView = (ImageView) holder.getView(R.id.imageavt);
                if(!Utility.isObjectNull(data.getString("avatarUrl")))
                {
                    ClassFun.getInstance().imageFromUrl(imageView, data.getString("avatarUrl"));
                }else{
                    imageView.setImageResource(R.mipmap.noperson);
                }
                if(!Utility.isObjectNull(data.getString("registrationCode"))) {
                    holder.setText(R.id.textwechat, data.getString("registrationCode"));
                }else{
                    holder.setText(R.id.textwechat,"未绑定取色笔");
                }

                // 隐藏最近登录信息
                if (selectOptIndex == 0) holder.getView(R.id.textlastlogindate).setVisibility(View.GONE);
                else holder.getView(R.id.textlastlogindate).setVisibility(View.VISIBLE);

                holder.setText(R.id.textregistdate, "注册时间：" + TimeUtil.getTimeStr(data.getLongValue("createTime")));
                holder.setText(R.id.textlastlogindate, "最近登录：" + TimeUtil.getTimeStr(data.getLongValue("lastloginDate")));
                TextView textView = (TextView)holder.getView(R.id.textsource);
                textView.setVisibility(View.VISIBLE);
                textView.setText(data.getString("remark") + "   " + data.getString("cityName") + "   " + data.getString("mobileManufacturer"));
                // getBooleanValue treats a missing stopFlag key as false, so the stopped marker
                // stays hidden.
                if(data.getBooleanValue("stopFlag"))
                {
                    holder.getView(R.id.textstopflag).setVisibility(View.VISIBLE);
                }else{
                    holder.getView(R.id.textstopflag).setVisibility(View.GONE);
                }
            }
        };
        adapter.setData(clientList);
        listView.setAdapter(adapter);
        // Passes the clicked row's JSON object to the client info screen.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
            getMainActivity().openClientInfoFragment(item);
            view.setSelected(true);
        });
        listView.setOnMenuItemClickListener((position, menu, index) -> {
            switch (index) {
                case 0:
                    // Deletion only happens when the confirm button is pressed; the cancel button
                    // does nothing.
                    MyAlertDialog alertDialog = new MyAlertDialog(context).builder()
                            .setTitle("删除顾问")
                            .setMsg("删除顾问后，数据将不可恢复。是否继续删除？");
                    alertDialog.setPositiveButton("确认", v -> deleteClient(position));
                    alertDialog.setNegativeButton("取消", v -> {});
                    alertDialog.show();
                    break;
            }
            return false;
        });
    }

    /**
     * Performs a soft delete: it sets stopFlag on the row object in clientList, sends the whole
     * object as a PUT, and on success reloads from page one. On failure the flag is set back to
     * false. pos indexes clientList as it stands when confirm is pressed.
     */
    private void deleteClient(int pos) {
        hud.setDetailsLabel("正在删除顾问...");
        hud.show();
        JSONObject client = clientList.get(pos);
        client.put("stopFlag", true);
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Gy_Client", client, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("删除顾问成功");
                reload();
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                clientList.get(pos).put("stopFlag", false);
                ToastUtility.showShort("删除顾问过程中发生错误");
            }
        });
    }

    /**
     * Lists the screen-opening methods a host implements. This fragment itself calls
     * openClientUserAddFragment, openClientMapFragment and openClientInfoFragment, each through
     * getMainActivity().
     */
    public static interface ClientFragmentDelegate {
        public void openClientDetailFragment(JSONObject client);
        public void openClientUserAddFragment();
        public void openClientMapFragment(List<JSONObject> clientList , int totalRecords);
        public void openClientInfoFragment(JSONObject client);
        public void openColorGradientFragment(JSONObject client);
    }


}
