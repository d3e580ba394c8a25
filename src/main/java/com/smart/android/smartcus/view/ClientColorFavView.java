/*
 * Shows one client's favourite colours as a paged grid and hands a tapped colour to a delegate as
 * a light-compensated ColorCard. Each constructor inflates the layout and runs initView, which
 * wires pull-to-refresh and load-more, creates the shared list and binds the adapter. LoadData
 * must then be called with a client before any request, since loadData reads the client's id and
 * union id. Each successful page is appended to colorList, advances pageIndex and refreshes the
 * adapter, and the total from the same response decides when load-more stops.
 */
package com.smart.android.smartcus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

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
import com.smart.android.smartcus.colorspace.LAB;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.ColorCard;
import com.smart.android.smartcus.modules.ColorSpaceHelper;
import com.smart.android.smartcus.modules.TimeUtil;
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClientColorFavView extends LinearLayout {

    /**
     * Kept so the progress HUD and adapters can be created after construction.
     */
    private Context context;
    private CommonAdapter<JSONObject> adapter;
    private GridView gridview;
    /**
     * Accumulates every page fetched since the last refresh; the adapter is always given this same
     * list.
     */
    private List<JSONObject> colorList;
    /**
     * pageIndex is the next page to request, starting at 1, and advances only after a page that
     * returned rows, so pageSize * (pageIndex - 1) is the number of rows fetched so far;
     * totalRecords is the total from the last response.
     */
    private int totalRecords = 0, pageSize = 20, pageIndex = 1;
    /**
     * Must be set before the first tap, because the click handler calls it without a null check.
     */
    private onClientColorFavDetegate detegate;
    private JSONObject client;
    /**
     * Holds the HUD of the most recent request, which that request's callback dismisses.
     */
    private KProgressHUD hud;

    public interface onClientColorFavDetegate {
        void openScanColorDetail(ColorCard card);
    }

    public void setDetegate(onClientColorFavDetegate detegate) {
        this.detegate = detegate;
    }

    public ClientColorFavView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.layout_client_colorfav, this);
        initView();
    }

    public ClientColorFavView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.layout_client_colorfav, this);
        initView();
    }

    public ClientColorFavView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(context, R.layout.layout_client_colorfav, this);
        initView();
    }

    public ClientColorFavView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        inflate(context, R.layout.layout_client_colorfav, this);
        initView();
    }

    //绑定数据
    public void LoadData(JSONObject client) {
        // The client is stored first because loadData reads its id and union id; each call
        // requests the current pageIndex and appends, without resetting the list.
        this.client = client;
        loadData();
    }

    private void initView() {
        gridview = (GridView) findViewById(R.id.gridview);
        RefreshLayout refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Resetting the page and clearing the list before the request makes the response
                // refill the grid from page 1 instead of appending to it.
                pageIndex = 1;
                colorList.clear();
                loadData();
                // Called right after the request starts, not from its callback, so the refresh
                // indicator closes after 1500 ms whatever the response time.
                refreshLayout.finishRefresh(1500);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Stops when the rows already fetched cover the reported total. With a total of 45
                // and 20 per page, pageIndex 2 gives 20 < 45, so page 2 loads. pageIndex 3 gives
                // 40 < 45, so page 3 loads. pageIndex 4 gives 60 >= 45, so no-more-data is set.
                if (totalRecords <= pageSize * (pageIndex - 1)) {
                    refreshLayout.setNoMoreData(true);
                } else {
                    loadData();
                    refreshLayout.finishLoadMore(1500);
                }
            }
        });
        // Created after the listeners but before bindGridView, which hands this list to the
        // adapter; the listeners only use it once they are triggered.
        colorList = new ArrayList<>();
        bindGridView();
    }

    private void loadData() {
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();
        // The union id is read from "unionId" when the client has that key, otherwise from
        // "weixin_unionid"; either way it is sent under "unionId".
        String unionid = "weixin_unionid";
        if (client.containsKey("unionId"))
            unionid = "unionId";
        // Copied to a final local because the anonymous HashMap subclass below reads it from its
        // instance initializer.
        final String finalUnionid = unionid;
        HashMap<String, Object> params = new HashMap<String, Object>() {
            {
                put("app_userid", client.getIntValue("id"));
                put("unionId", client.getString(finalUnionid));
                put("page", pageIndex);
                put("size", pageSize);
            }
        };
        // Posts the "GetColorFavority" action; the page sent is pageIndex at call time, and only
        // success advances it.
        ApiUtils.getInstance().request("https://color-service.example/api/color", ApiUtils.RequestMethod.POST, "GetColorFavority", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult ar) {
                hud.dismiss();
                JSONObject json = JSONObject.parseObject(ar.Data);
                // A missing "data" array gives null rather than an exception, which the check
                // below treats like an empty page.
                List<JSONObject> colors = json.getJSONArray("data") == null ? null : json.getJSONArray("data").toJavaList(JSONObject.class);
                // Read even when no rows came back, so the load-more check always uses the latest
                // total.
                totalRecords = json.getIntValue("total");
                if (colors != null && colors.size() > 0) {
                    // Appends at the end so earlier pages keep their order. pageIndex advances
                    // only here, so an empty page is requested again on the next load-more.
                    colorList.addAll(colorList.size(), colors);
                    pageIndex++;
                }
                if (colorList.size() > 0) {
                    adapter.setData(colorList);
                } else {
                    // With nothing to show, the adapter is rebuilt over the empty list and
                    // reattached instead of being updated.
                    bindGridView();
                }
            }

            @Override
            public void failure(ApiResult ar) {
                // Failure only closes the HUD; pageIndex and the list are left unchanged, so the
                // next load asks for the same page.
                hud.dismiss();
            }
        });
    }

    private void bindGridView() {
        // Rebuilding replaces both the adapter and the click listener. Each cell shows the
        // upper-cased hex string, the formatted add time, the rgb text and a swatch filled from
        // the same hex string.
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_colorfavlist_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject obj, int p) {
                holder.setText(R.id.texttitle, Utility.myConvertToString(obj.get("hexString")).toUpperCase());
                holder.setText(R.id.textaddtime, TimeUtil.getTimeStr(Utility.myConvertToLong(obj.get("add_time"))));
                holder.setText(R.id.textdesc, Utility.myConvertToString(obj.get("rgb")));
                TextView textColor = (TextView) holder.getView(R.id.textcolor);
                textColor.setBackgroundColor(ColorSpaceHelper.getInstance().String2Color(obj.getString("hexString")));
            }
        };
        adapter.setData(colorList);
        gridview.setAdapter(adapter);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                view.setSelected(true);
                JSONObject currentColor = (JSONObject) adapterView.getAdapter().getItem(position);
                // The stored hex is converted to LAB and passed through LightCompensate with
                // false, so the delegate receives the compensated colour rather than the raw
                // favourite.
                LAB lab = ColorSpaceHelper.getInstance().String2Lab(currentColor.getString("hexString"));
                //光补偿
                LAB lab2 = ClassFun.getInstance().LightCompensate(lab, false);
                //生成颜色信息对象
                ColorCard scanCard = new ColorCard();
                scanCard.setLab(lab2);
                // The source tag marks the card as coming from this list; its creation time is the
                // tap time, not the favourite's add_time.
                scanCard.setSource("颜色收藏");
                scanCard.setCreateTime(System.currentTimeMillis());
                detegate.openScanColorDetail(scanCard);
            }
        });
    }
}
