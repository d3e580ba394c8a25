/*
 * Shows a paged grid of palettes, optionally limited to one client, fetched through the
 * PaletteMainList API with a PagerFilter. LoadData sets the client and requests the first page.
 * Pull-to-refresh restarts at page 1, and load-more fetches the next page until the server's total
 * is reached. paletteList, pageIndex and totalRecords are shared between the listeners and the
 * request callback. Each cell shows the palette's image when it has a file URL; otherwise it shows
 * a generated placeholder, tinted with the palette's Lab color when one is stored. Taps are passed
 * to the delegate registered through setDetegate.
 */
package com.smart.android.smartcus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ConvertUtils;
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
import com.smart.android.smartcus.modules.ColorSpaceHelper;
import com.smart.android.smartcus.modules.TimeUtil;
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.List;

public class ClientPaletteView extends LinearLayout {
    private Context context;
    private KProgressHUD hud;
    private JSONObject client;
    private GridView gridview;
    private List<JSONObject> paletteList;
    /**
     * Row count from the last response, compared with pageSize*(pageIndex-1) in load-more.
     */
    private int totalRecords = 0;
    /**
     * pageIndex is the next page to fetch and moves on only when a page returns rows.
     */
    private int pageSize = 20, pageIndex = 1;
    private CommonAdapter<JSONObject> adapter;
    private onClientOpenPaletteDetegate detegate;

    public ClientPaletteView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.layout_client_palettelist, this);
        initView();
    }

    public ClientPaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.layout_client_palettelist, this);
        initView();
    }

    public ClientPaletteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(context, R.layout.layout_client_palettelist, this);
        initView();
    }

    public ClientPaletteView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        inflate(context, R.layout.layout_client_palettelist, this);
        initView();
    }

    /**
     * A null client is accepted and leaves the client conditions out of the filter, so only the
     * base OrgNum and StopFlag conditions apply.
     */
    public void LoadData(JSONObject client) {
        this.client = client;
        loadData();
    }

    private void initView() {
        gridview = (GridView) findViewById(R.id.gridview);
        RefreshLayout refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Clearing the list before reloading makes page 1 replace the old rows.
                // finishRefresh uses a fixed 1500 ms delay rather than waiting for the callback.
                pageIndex = 1;
                paletteList.clear();
                loadData();
                refreshLayout.finishRefresh(1500);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // With total 30 and pageSize 20, pageIndex 2 gives 20, so page 2 loads. pageIndex
                // 3 gives 40, which is at least 30, so the layout is marked as having no more
                // data.
                if(totalRecords<=pageSize*(pageIndex-1))
                    refreshLayout.setNoMoreData(true);
                else{
                    loadData();
                    refreshLayout.finishLoadMore(1500);
                }
            }
        });
        paletteList = new ArrayList<>();
        bindGridView();
    }

    private void loadData() {
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();
        // The filter text starts from the fixed OrgNum and StopFlag conditions. For a client
        // numbered C001 it becomes "OrgNum=#01# and StopFlag=0 and isDemo=0 and ClientNum=#C001#".
        String where = "OrgNum=#01# and StopFlag=0";
        if (client != null)
            where = String.format("%s and isDemo=0 and ClientNum=#%s#", where, client.getString("number"));
        // Page size and index are copied from the fields when the request is built, so the request
        // always asks for the page pageIndex points at.
        PagerFilter filter=new PagerFilter();
        filter.setStrWhere(where);
        filter.setPageSize(pageSize);
        filter.setPageIndex(pageIndex);
        filter.setSortDirection(1);
        ApiUtils.getInstance().request("App_PaletteMain", "PaletteMainList", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();
                JSONObject pageObj=JSONObject.parseObject(apiResult.Data);
                // Rows come in recordList here, while the favourites list reads them from data.
                // total is read from the same page object.
                totalRecords=pageObj.getIntValue("total");
                List<JSONObject> patternList=pageObj.getJSONArray("recordList").toJavaList(JSONObject.class);
                // Rows are appended after the existing ones. An empty page adds nothing and leaves
                // pageIndex where it was.
                if(patternList!=null&&patternList.size()>0){
                    paletteList.addAll(paletteList.size(),patternList);
                    pageIndex++;
                }
                // A non-empty list refreshes the current adapter. An empty one rebuilds the
                // adapter through bindGridView.
                if(paletteList.size()>0)
                    adapter.setData(paletteList);
                else
                    bindGridView();
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
            }
        });
    }

    private void bindGridView() {
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_palettelist_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject event, int position) {
                ImageView imagepic = (ImageView) holder.getView(R.id.imageView);
                // When fileUrl is present per Utility.isObjectNull, the image is loaded from it.
                // Otherwise a placeholder bitmap is drawn in code.
                if (!Utility.isObjectNull(event.get("fileUrl"))) {
                    ClassFun.getInstance().imageFromUrl(imagepic, Utility.myConvertToString(event.get("fileUrl")));
                } else {
                    // The placeholder is 150 by 96 dp converted to pixels, so its pixel size
                    // follows screen density.
                    int w = ConvertUtils.dp2px(150F), h = ConvertUtils.dp2px(96F);

                    Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    int color = ColorUtils.getColor(R.color.gray_light);
                    String text="没有色卡";

                    // An L value above 0 is treated as a stored color. The Lab triple is built
                    // with ColorSpaceHelper.illuminant, passed through LightCompensate and
                    // converted to an Android color, and the label text switches. Otherwise the
                    // gray fill and the default label stay.
                    if(Utility.myConvertDouble(event.get("l")) > 0) {
                        LAB lab = new LAB(ColorSpaceHelper.illuminant, Utility.myConvertDouble(event.get("l")), Utility.myConvertDouble(event.get("a")), Utility.myConvertDouble(event.get("b")));
                        lab = ClassFun.getInstance().LightCompensate(lab, true);
                        color = ColorSpaceHelper.getInstance().Lab2Color(lab);

                        text="没有空间图";
                    }
                    Canvas canvas = new Canvas(image);
                    canvas.drawColor(color);

                    Paint textPaint = new Paint();
                    textPaint.setAntiAlias(true);
                    // The text color is derived from the fill color by
                    // Util.getTextColorForBackground, so it follows whichever fill was chosen
                    // above.
                    textPaint.setColor(Util.getTextColorForBackground(color));
                    textPaint.setTextSize(ConvertUtils.sp2px(9F));

                    Rect bounds = new Rect();
                    textPaint.getTextBounds(text, 0, text.length(), bounds);
                    int textWidth = bounds.width();  // 获取文本的宽度
                    int textHeight = bounds.height(); // 获取文本的高度

                    // x centers the text horizontally. Because drawText's y is the baseline,
                    // (h+textHeight)/2 places the measured text height around the middle. With
                    // w=450 and textWidth=90 the text starts at x=180; with h=288 and
                    // textHeight=27 the baseline is at 157 after integer division.
                    canvas.drawText(text, (w-textWidth)/2, (h + textHeight) / 2, textPaint);
                    imagepic.setImageBitmap(image);
                }
                holder.setText(R.id.textname, Utility.myConvertToString(event.get("name")));
                holder.setText(R.id.textsum, Utility.myConvertToString(event.get("clientName")));
                // createTime is converted to a long and formatted by TimeUtil.getTimeStr. The time
                // view is set VISIBLE on every bind.
                holder.setText(R.id.textcreatetime, String.format("%s", TimeUtil.getTimeStr(Utility.myConvertToLong(event.get("createTime")))));
                holder.getView(R.id.textcreatetime).setVisibility(VISIBLE);
            }
        };
        adapter.setData(paletteList);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped item comes from the adapter and goes straight to the delegate, so
                // setDetegate is expected before the first tap.
                JSONObject itemObj = (JSONObject) parent.getAdapter().getItem(position);
                detegate.openClientPalette(itemObj);
                view.setSelected(true);
            }
        });
    }

    public interface onClientOpenPaletteDetegate {
        void openClientPalette(JSONObject itemObj);
    }

    public void setDetegate(onClientOpenPaletteDetegate detegate) {
        this.detegate = detegate;
    }
}
