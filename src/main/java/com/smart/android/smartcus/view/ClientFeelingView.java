/*
 * Displays a client's own palette entries in a grid, requested page by page from the palette API
 * with the "PaletteList" action, an empty keyword and needStopFlag set. LoadData records the
 * client and fetches a page. Pull-to-refresh clears the list and restarts at page 1, while
 * load-more keeps fetching until the reported total is covered. Rows from each response are
 * appended to feelingList, the adapter from bindGridView draws them with a published or
 * unpublished label, and a tapped cell's JSON is passed to the delegate.
 */
package com.smart.android.smartcus.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClientFeelingView extends LinearLayout {
    /**
     * Called on every cell tap without a null check, so setDetegate has to run before the grid is
     * shown.
     */
    private onClientFeelingDetailDetegate detegate;
    private Context context;
    private JSONObject client;
    private KProgressHUD hud;
    private GridView gridview;
    private CommonAdapter<JSONObject> adapter;
    private List<JSONObject> feelingList;
    /**
     * Last total reported by the server; together with pageIndex it decides when load-more stops.
     */
    private int totalRecords = 0;
    private int pageSize = 20;
    /**
     * Next page to request, starting at 1; it grows by one per non-empty response.
     */
    private int pageIndex = 1;

    /**
     * All four constructors inflate the layout first and then run initView, which depends on the
     * inflated gridview and refreshLayout children.
     */
    public ClientFeelingView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.layout_client_feelinglist, this);
        initView();
    }

    public ClientFeelingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.layout_client_feelinglist, this);
        initView();
    }

    public ClientFeelingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(context, R.layout.layout_client_feelinglist, this);
        initView();
    }

    public ClientFeelingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        inflate(context, R.layout.layout_client_feelinglist, this);
        initView();
    }

    /**
     * Sets the client that loadData reads; refresh and load-more rely on it being set by this call
     * first.
     */
    public void LoadData(JSONObject client) {
        this.client = client;
        this.loadData();
    }

    private void initView() {
        this.gridview = findViewById(R.id.gridview);
        RefreshLayout refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Resetting the page and clearing rows before loading makes the refreshed first
                // page replace the list rather than extend it.
                pageIndex = 1;
                feelingList.clear();
                loadData();
                // The indicator finishes after a fixed 1500 ms, not when the asynchronous request
                // returns.
                refreshlayout.finishRefresh(1500);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // pageSize * (pageIndex - 1) is the number of rows the loaded pages can hold; with
                // total 40 and pageSize 20, after two pages pageIndex is 3 and 40 <= 40, so
                // load-more reports no more data.
                if (totalRecords <= pageSize * (pageIndex - 1)) {
                    refreshlayout.setNoMoreData(true);
                } else {
                    loadData();
                    refreshlayout.finishLoadMore(1500);
                }
            }
        });
        // Created before bindGridView, which binds the adapter to this exact list.
        feelingList = new ArrayList<>();
        bindGridView();
    }

    private void loadData() {
        this.hud = KProgressHUD.create(this.context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        this.hud.show();
        // The callback closes the HUD captured here, not whatever the hud field holds when the
        // response arrives.
        final KProgressHUD loadingHud = this.hud;

        // Values are captured when the map is built, so the request carries the page number
        // current at this moment; app_userid is sent as the id's string form.
        HashMap params = new HashMap() {{
            put("app_userid", client.getString("id"));
            put("unionId", client.getString("unionId"));
            put("page", pageIndex);
            put("size", pageSize);
            put("keyword", "");
            put("needStopFlag", true);
        }};
        ApiUtils.getInstance().request("https://palette-api.example/api/palette", ApiUtils.RequestMethod.POST, "PaletteList", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult data) {
                loadingHud.dismiss();
                JSONObject objData = JSONObject.parseObject(data.Data);
                List<JSONObject> tempList = objData.getJSONArray("data").toJavaList(JSONObject.class);
                totalRecords = objData.getIntValue("total");

                // An empty page neither appends nor advances pageIndex, so the same page is
                // requested again next time.
                if (tempList != null && tempList.size() > 0) {
                    feelingList.addAll(feelingList.size(), tempList);
                    pageIndex++;
                }
                // A non-empty list is pushed to the existing adapter; an empty one makes
                // bindGridView rebuild the adapter and listener over the empty list.
                if (feelingList.size() > 0) {
                    adapter.setData(feelingList);
                } else {
                    bindGridView();
                }
            }

            @Override
            public void failure(ApiResult data) {
                loadingHud.dismiss();
                ToastUtility.showShort("获取灵感列表失败");
            }
        });
    }

    private void bindGridView() {
        (this.adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_feelingfavlist_item) {
            @Override
            public void convert(ViewHolder viewHolder, JSONObject item, int position) {
                viewHolder.setText(R.id.textname, Utility.myConvertToString(item.get("name")));
                viewHolder.setText(R.id.textnickname, Utility.myConvertToString(item.get("nickname")));

                ImageView imgfeeling = (ImageView) viewHolder.getView(R.id.imagefeeling);
                // The image is loaded from fileUrl with a fixed processing-style query appended.
                ClassFun.getInstance().imageFromUrl(imgfeeling, Utility.myConvertToString(item.get("fileUrl")) + "?x-oss-process=style/wechat");
                TextView textsubcount = (TextView) viewHolder.getView(R.id.textsubcount);
                // stopFlag true marks the entry unpublished in red; otherwise it is labelled
                // published in gray.
                if (Utility.myConvertBool(item.get("stopFlag"))) {
                    textsubcount.setText("未发布");
                    textsubcount.setTextColor(Color.RED);
                } else {
                    textsubcount.setText("已发布");
                    textsubcount.setTextColor(ColorUtils.getColor(R.color.actionsheet_gray));
                }
            }
        }).setData(this.feelingList);
        this.gridview.setAdapter(adapter);
        this.gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the JSONObject at the tapped position from the adapter, hands it to the
                // delegate, then marks the cell selected.
                JSONObject item = (JSONObject) adapterView.getAdapter().getItem(i);
                detegate.openClientFeelingDetail(item);
                view.setSelected(true);
            }
        });
    }

    public void setDetegate(onClientFeelingDetailDetegate detegate) {
        this.detegate = detegate;
    }

    public interface onClientFeelingDetailDetegate {
        void openClientFeelingDetail(JSONObject feeling);
    }
}
