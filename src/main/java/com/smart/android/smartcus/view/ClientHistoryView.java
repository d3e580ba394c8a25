/*
 * Lists a client's colour-reading history, fetched 50 records per page through the
 * "App_ColorReaderHistory" request filtered by organisation and client number. LoadData stores the
 * client and loads a page. Pull-to-refresh restarts at page 1, and load-more continues until the
 * reported total is reached, appending records to colorList. Each row is painted with the colour
 * computed from its stored L, a, b values, and every label gets a text colour derived from that
 * background. Tapping a row builds a ColorCard from the record and passes it to the delegate.
 */
package com.smart.android.smartcus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.dominantcolors.Util;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.colorspace.LAB;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.ColorCard;
import com.smart.android.smartcus.modules.ColorSpaceHelper;
import com.smart.android.smartcus.modules.TimeUtil;
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClientHistoryView extends LinearLayout {
    /**
     * Receives the ColorCard built on a row tap; the listener calls it directly, so it must be set
     * before rows are tapped.
     */
    private onOpenScanColorDetegate detegate;
    private Context context;
    private JSONObject client;
    private ListView listView;
    private CommonAdapter<JSONObject> adapter;
    private List<JSONObject> colorList;
    private int totalRecords = 0;
    /**
     * Rows requested per page, also used to judge whether more pages exist.
     */
    private int pageSize = 50;
    /**
     * Next 1-based page to fetch; pageIndex - 1 counts the non-empty pages already appended.
     */
    private int pageIndex = 1;

    /**
     * Each constructor inflates the history layout before initView so the list and refresh views
     * can be found.
     */
    public ClientHistoryView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.layout_clienthistory, this);
        initView();
    }

    public ClientHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.layout_clienthistory, this);
        initView();
    }

    public ClientHistoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(context, R.layout.layout_clienthistory, this);
        initView();
    }

    public ClientHistoryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        inflate(context, R.layout.layout_clienthistory, this);
        initView();
    }

    /**
     * Stores the client whose "number" builds the filter, then loads the page pageIndex points at;
     * refresh and load-more need this call first.
     */
    public void LoadData(JSONObject client) {
        this.client = client;
        this.LoadHistoryData();
    }

    private void initView() {
        this.listView = findViewById(R.id.listview);
        RefreshLayout refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Page and rows are reset so the reloaded first page replaces the history instead
                // of following it.
                pageIndex = 1;
                colorList.clear();
                LoadHistoryData();
                refreshlayout.finishRefresh(1500);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // Stops at the total. With total 120 and pageSize 50, pages 1 to 3 load; then
                // pageIndex is 4 and 120 <= 150, so no more data is flagged.
                if (totalRecords <= pageSize * (pageIndex - 1)) {
                    refreshlayout.setNoMoreData(true);
                } else {
                    LoadHistoryData();
                    refreshlayout.finishLoadMore(1500);
                }
            }
        });
        // Created before bindListView, which hands this same list to the adapter.
        colorList = new ArrayList<>();
        bindListView();
    }

    private void LoadHistoryData() {
        // A new HUD per request, held in a local so each callback dismisses exactly the one it
        // showed.
        final KProgressHUD hud = KProgressHUD.create(this.context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();
        // The where clause fixes the organisation number and takes the client number from the
        // client's "number" field, each value wrapped in # delimiters.
        String strWhere = "OrgNum=#01# and ClientNum=#" + client.getString("number") + "#";
        PagerFilter filter = new PagerFilter();
        filter.setStrWhere(strWhere);
        filter.setPageSize(this.pageSize);
        filter.setPageIndex(this.pageIndex);
        filter.setSortDirection(1);
        ApiUtils.getInstance().request("App_ColorReaderHistory", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult data) {
                hud.dismiss();
                JSONObject objData = JSONObject.parseObject(data.Data);
                // The total is read before the rows, and the rows come from "recordList", not
                // "data" as in the palette views.
                totalRecords = objData.getIntValue("total");
                List<JSONObject> tempList = objData.getJSONArray("recordList").toJavaList(JSONObject.class);
                // pageIndex only advances when records came back, so an empty page is requested
                // again next time.
                if (tempList != null && tempList.size() > 0) {
                    colorList.addAll(colorList.size(), tempList);
                    pageIndex++;
                }
                // Rows present refresh the existing adapter; an empty list makes bindListView
                // rebuild the adapter and click listener.
                if (colorList.size() > 0) {
                    adapter.setData(colorList);
                } else {
                    bindListView();
                }
            }

            @Override
            public void failure(ApiResult data) {
                // On failure the HUD is closed and the list is left as it was, with no message
                // shown.
                hud.dismiss();
            }
        });
    }

    private void bindListView() {
        (this.adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_scanhistory_item) {
            @Override
            public void convert(ViewHolder viewHolder, JSONObject item, int position) {
                // The row colour starts from the record's l, a and b fields under
                // ColorSpaceHelper.illuminant.
                LAB lab = new LAB(ColorSpaceHelper.illuminant, Utility.myConvertDouble(item.get("l")), Utility.myConvertDouble(item.get("a")), Utility.myConvertDouble(item.get("b")));
                // Only records whose source is exactly "ColorReader" go through
                // LightCompensate(lab, true) before display; others are shown as stored.
                if ("ColorReader".equals(item.getString("source"))) {
                    lab = ClassFun.getInstance().LightCompensate(lab, true);
                }
                // This single colour drives both the row background and the text colour of every
                // label below.
                int color = ColorSpaceHelper.getInstance().Lab2Color(lab);
                // The textr, textg and textb views show L, a and b to two decimals; an L of
                // 52.3456 appears as 52.35.
                viewHolder.setText(R.id.textr, String.format("%.2f", lab.getL()));
                viewHolder.setText(R.id.textg, String.format("%.2f", lab.getA()));
                viewHolder.setText(R.id.textb, String.format("%.2f", lab.getB()));
                viewHolder.setText(R.id.textcreatetime, TimeUtil.getTimeStr(item.getLongValue("createTime")));
                viewHolder.setText(R.id.textsource, item.getString("source"));
                viewHolder.setText(R.id.textserialno, item.getString("serialNo"));
                LinearLayout itemlayout = (LinearLayout) viewHolder.getView(R.id.itemlayout);

                // Each title and value label gets the text colour that
                // Util.getTextColorForBackground returns for the row colour.
                TextView titler = (TextView) viewHolder.getView(R.id.titiler);
                titler.setTextColor(Util.getTextColorForBackground(color));
                TextView titleg = (TextView) viewHolder.getView(R.id.titileg);
                titleg.setTextColor(Util.getTextColorForBackground(color));
                TextView titleb = (TextView) viewHolder.getView(R.id.titileb);
                titleb.setTextColor(Util.getTextColorForBackground(color));
                TextView textr = (TextView) viewHolder.getView(R.id.textr);
                textr.setTextColor(Util.getTextColorForBackground(color));
                TextView textg = (TextView) viewHolder.getView(R.id.textg);
                textg.setTextColor(Util.getTextColorForBackground(color));
                TextView textb = (TextView) viewHolder.getView(R.id.textb);
                textb.setTextColor(Util.getTextColorForBackground(color));
                TextView textcreatetime = (TextView) viewHolder.getView(R.id.textcreatetime);
                textcreatetime.setTextColor(Util.getTextColorForBackground(color));
                TextView textsource = (TextView) viewHolder.getView(R.id.textsource);
                textsource.setTextColor(Util.getTextColorForBackground(color));
                TextView textserialno = (TextView) viewHolder.getView(R.id.textserialno);
                textserialno.setTextColor(Util.getTextColorForBackground(color));
                // The background is set last, after all label colours were chosen from the same
                // value.
                itemlayout.setBackgroundColor(color);
            }
        }).setData(this.colorList);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped record is read as a plain Map, so each field is converted through
                // Utility helpers instead of JSONObject getters.
                Map item = (Map) adapterView.getAdapter().getItem(i);
                LAB lab = new LAB(ColorSpaceHelper.colorSpace.getIlluminant(), Utility.myConvertDouble(item.get("l")), Utility.myConvertDouble(item.get("a")), Utility.myConvertDouble(item.get("b")));
                // Here the illuminant comes from ColorSpaceHelper.colorSpace, and compensation
                // with false is applied only when the source is not "ColorReader", the reverse of
                // the row-drawing condition.
                if (!"ColorReader".equals(item.get("source"))) {
                    lab = ClassFun.getInstance().LightCompensate(lab, false);
                }
                // The card carries the possibly compensated Lab plus source, creation time, serial
                // number and client number copied from the record.
                ColorCard cd = new ColorCard();
                cd.setLab(lab);
                cd.setSource(Utility.myConvertToString(item.get("source")));
                cd.setCreateTime(Utility.myConvertToLong(item.get("createTime")));
                cd.setSerialNo(Utility.myConvertToString(item.get("serialNo")));
                cd.setClientNum(Utility.myConvertToString(item.get("clientNum")));
                detegate.openScanColorDetail(cd);
            }
        });
    }

    public void setDetegate(onOpenScanColorDetegate detegate) {
        this.detegate = detegate;
    }

    public interface onOpenScanColorDetegate {
        void openScanColorDetail(ColorCard cd);
    }
}
