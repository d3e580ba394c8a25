/*
 * Lists colour reading history for the number from StaticVariable.getUserNum(), paged from the
 * server, and can filter it by serial number or client number. init shows the first page.
 * Pull-to-refresh restarts from page 1, load-more appends the next page while the total allows,
 * and every successful load hands the whole accumulated colorList to the adapter. The search
 * button toggles a search bar that replaces the list; submitting a keyword hides the bar and
 * reloads from page 1 with the keyword in the filter. Each row is painted in the reading's colour,
 * and tapping a row opens the scan-colour screen with a ColorCard built from that row.
 */
package com.smart.android.smartcus.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.dominantcolors.Util;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.colorspace.LAB;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.ColorCard;
import com.smart.android.smartcus.modules.ColorSpaceHelper;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.TimeUtil;
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import scut.carson_ho.searchview.SearchView;

public class HistoryFragment extends BaseFragment {
    /**
     * Created once in init and reused by every load.
     */
    private KProgressHUD hud;
    private CommonAdapter<JSONObject> adapter;
    private SearchView search_view;
    private ListView listView;
    /**
     * Null or empty means no filter; setArgs or a submitted search sets it, and the next loadData
     * reads it.
     */
    private String keyword;
    private List<JSONObject> colorList;
    /**
     * The total row count from the last response, compared with (pageIndex - 1) * pageSize to
     * decide whether more pages exist.
     */
    private int totalRecords = 0;
    private final int pageSize = 100;
    private int pageIndex = 1;

    @Override
    protected int layoutId() {
        return R.layout.fragment_history;
    }

    @Override
    protected void init() {
        setTitle("设备读取历史");
        enableLeftButton("返回", 0);
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        enableRightButton("", R.mipmap.icon_search);

        initView();

        // The listeners registered in initView use colorList, but they run only on user gestures,
        // which come after this list exists.
        colorList = new ArrayList<>();
        pageIndex = 1;
        bindListView();
        loadData();
    }

    @Override
    protected void navRightClicked() {
        startSearch();
    }

    /**
     * Only stores the keyword; it takes effect on the next load, such as the one init runs.
     */
    public void setArgs(String keyword) {
        this.keyword = keyword;
    }

    protected void startSearch() {
        // The same action opens the bar when it is hidden and, when it is shown, closes it and
        // reloads from page 1, which is how a submitted keyword gets applied.
        if (search_view.getVisibility() == View.GONE) {
            setSearchIsVisible(true);
        } else {
            //隐藏搜索栏
            setSearchIsVisible(false);

            colorList.clear();
            pageIndex = 1;
            loadData();
        }
    }

    /**
     * 设置搜索框是否可见
     */
    private void setSearchIsVisible(boolean is_visible) {
        // The main activity's radio group is hidden while searching and restored, together with
        // the list, when the bar closes and the keyboard is dismissed.
        if (is_visible) {
            search_view.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

            getMainActivity().mRadioGroup.setVisibility(View.GONE);
        } else {
            //隐藏键盘
            KeyboardUtils.hideSoftInput(getView());

            //隐藏搜索框
            search_view.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            getMainActivity().mRadioGroup.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        listView = getView().findViewById(R.id.listview);
        RefreshLayout refreshLayout = getView().findViewById(R.id.refreshLayout);
        // Refresh drops all loaded rows and restarts at page 1; the spinner closes after 1500 ms
        // whether or not the request has finished.
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            //加载最新数据
            pageIndex = 1;
            colorList.clear();
            loadData();
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            //加载更多数据
            if (totalRecords <= (pageIndex - 1) * pageSize) {
                refreshlayout.setNoMoreData(true);
            } else {
                loadData();
                refreshlayout.finishLoadMore(1500);
            }
        });

        search_view = getView().findViewById(R.id.search_view);
        search_view.setBackgroundColor(context.getColor(R.color.gray_little));
        // A submit calls startSearch while the bar is visible, so it hides the bar and reloads
        // with the new keyword, whereas back only hides the bar and keeps the current list and
        // keyword.
        search_view.setOnClickSearch(string -> {
            keyword = string;
            startSearch();
        });

        search_view.setOnClickBack(() -> {
            setSearchIsVisible(false);
        });
    }

    private void loadData() {
        hud.show();
        // Rows are limited to the organisation code and the user number, and # marks delimit each
        // value in this where string.
        String condition = "OrgNum=#01# and CusNum=#" + StaticVariable.getUserNum() + "#";
        if (!Utility.isObjectNull(keyword)) {
            // Stripping # keeps the keyword from ending its value early: "A#12" becomes "A12" and
            // the clause reads (SerialNo=#A12# or ClientNum=#A12#), an exact match on either
            // field.
            String safeKeyword = keyword.replace("#", "");
            condition = String.format("%s and (SerialNo=#%s# or ClientNum=#%s#)", condition, safeKeyword, safeKeyword);
        }

        PagerFilter filter = new PagerFilter();
        filter.setStrWhere(condition);
        filter.setPageSize(pageSize);
        filter.setPageIndex(pageIndex);
        filter.setSortDirection(1);
        ApiUtils.getInstance().request("App_ColorReaderHistory", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                JSONObject jsonObject = JSONObject.parseObject(result.Data);
                totalRecords = jsonObject.getIntValue("total");
                List<JSONObject> list = jsonObject.getJSONArray("recordList").toJavaList(JSONObject.class);
                // An empty page leaves pageIndex as is, and the adapter is still refreshed with
                // the whole accumulated list.
                if (list != null && list.size() > 0) {
                    colorList.addAll(colorList.size(), list);
                    pageIndex++;
                }

                adapter.setData(colorList);
            }

            @Override
            public void failure(ApiResult result) {
                // On failure only the dialog closes; rows already loaded stay in the list.
                hud.dismiss();
            }
        });

    }

    private void bindListView() {
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_scanhistory_item) {
            @Override
            public void convert(CommonAdapter<JSONObject>.ViewHolder holder, JSONObject item, int position) {
                // Lab values come from the row's l, a and b fields; ColorReader rows are
                // compensated with the true flag before conversion, and the figures shown are the
                // compensated ones.
                LAB lab = new LAB(ColorSpaceHelper.illuminant, Utility.myConvertDouble(item.get("l")), Utility.myConvertDouble(item.get("a")), Utility.myConvertDouble(item.get("b")));
                if ("ColorReader".equals(item.getString("source"))) {
                    lab = ClassFun.getInstance().LightCompensate(lab, true);
                }
                // rgb serves both as the row background and as the input for every label's text
                // colour below.
                int rgb = ColorSpaceHelper.getInstance().Lab2Color(lab);

                // 设置文本
                holder.setText(R.id.textr, String.format("%.2f", lab.getL()));
                holder.setText(R.id.textg, String.format("%.2f", lab.getA()));
                holder.setText(R.id.textb, String.format("%.2f", lab.getB()));
                holder.setText(R.id.textcreatetime, TimeUtil.getTimeStr(item.getLongValue("createTime")));
                holder.setText(R.id.textsource, item.getString("source"));
                // The serial number label is hidden when the field is empty, so rows without one
                // show no blank line.
                if (!Utility.isObjectNull(item.getString("serialNo"))) {
                    holder.setText(R.id.textserialno, item.getString("serialNo"));
                    holder.getView(R.id.textserialno).setVisibility(View.VISIBLE);
                } else {
                    holder.getView(R.id.textserialno).setVisibility(View.GONE);
                }

                LinearLayout itemlayout = (LinearLayout) holder.getView(R.id.itemlayout);

                TextView titiler = (TextView) holder.getView(R.id.titiler);
                TextView titileg = (TextView) holder.getView(R.id.titileg);
                TextView titileb = (TextView) holder.getView(R.id.titileb);
                TextView textr = (TextView) holder.getView(R.id.textr);
                TextView textg = (TextView) holder.getView(R.id.textg);
                TextView textb = (TextView) holder.getView(R.id.textb);
                TextView textcreatetime = (TextView) holder.getView(R.id.textcreatetime);
                TextView textsource = (TextView) holder.getView(R.id.textsource);
                TextView textserialno = (TextView) holder.getView(R.id.textserialno);
                // Every label gets the same colour, derived from rgb by getTextColorForBackground.
                titiler.setTextColor(Util.getTextColorForBackground(rgb));
                titileg.setTextColor(Util.getTextColorForBackground(rgb));
                titileb.setTextColor(Util.getTextColorForBackground(rgb));
                textr.setTextColor(Util.getTextColorForBackground(rgb));
                textg.setTextColor(Util.getTextColorForBackground(rgb));
                textb.setTextColor(Util.getTextColorForBackground(rgb));
                textcreatetime.setTextColor(Util.getTextColorForBackground(rgb));
                textsource.setTextColor(Util.getTextColorForBackground(rgb));
                textserialno.setTextColor(Util.getTextColorForBackground(rgb));
                itemlayout.setBackgroundColor(rgb);
            }
        };
        adapter.setData(colorList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Rows are fastjson JSONObjects, which implement Map, so this cast reads the same
            // fields the row displayed.
            Map<String, Object> map = (Map<String, Object>) parent.getAdapter().getItem(position);
            LAB lab = new LAB(ColorSpaceHelper.colorSpace.getIlluminant(), Utility.myConvertDouble(map.get("l")), Utility.myConvertDouble(map.get("a")), Utility.myConvertDouble(map.get("b")));
            // Here compensation runs with the false flag and only for sources other than
            // ColorReader, so ColorReader readings reach the card uncompensated; the illuminant
            // comes from colorSpace rather than from ColorSpaceHelper.illuminant as in the row.
            if (!"ColorReader".equals(map.get("source"))) {
                lab = ClassFun.getInstance().LightCompensate(lab, false);
            }
            ColorCard item = new ColorCard();
            item.setLab(lab);
            item.setSource(Utility.myConvertToString(map.get("source")));
            item.setCreateTime(Utility.myConvertToLong(map.get("createTime")));
            item.setSerialNo(Utility.myConvertToString(map.get("serialNo")));
            item.setClientNum(Utility.myConvertToString(map.get("clientNum")));
            // The opened screen receives a ColorCard carrying Lab, source, creation time, serial
            // number and client number.
            getMainActivity().openScanColorFragment(item);
        });


    }

    /**
     * 委托回调
     */
    public interface HistoryFragmentDelegate {
        /**
         * Declares two callbacks a host can provide: closing a modal fragment with or without
         * animation, and opening the scan-colour screen for a card; this fragment itself calls
         * openScanColorFragment on getMainActivity().
         */
        void closeModalFragment(Fragment fragment, boolean animated);

        void openScanColorFragment(ColorCard item);
    }
}
