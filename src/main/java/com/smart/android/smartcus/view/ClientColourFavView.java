/*
 * Shows one client's favourite colour combinations as a paged list and forwards taps to a
 * delegate. Taps can come from a whole row or from inside a row. Each constructor inflates the
 * layout and runs initView, which wires refresh and load-more, creates coloursList and binds the
 * adapter; LoadData must then supply the client before any request. Each row is a
 * ColoursCaseItemView whose delegate is this view, so its callbacks come back through
 * openColorDetail and openGradient. Successful non-empty pages are appended and advance pageIndex,
 * and the reported total ends load-more.
 */
package com.smart.android.smartcus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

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
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implementing the row view's callback lets every row report taps back through this single object.
 */
public class ClientColourFavView extends LinearLayout implements ColoursCaseItemView.IItemClickedDetegate {

    private Context context;
    private CommonAdapter<JSONObject> adapter;
    private ListView listView;
    /**
     * Accumulates all pages since the last refresh; the adapter is always pointed at this list.
     */
    private List<JSONObject> coloursList;
    /**
     * pageIndex is the next page to fetch and advances only after a non-empty page, so pageSize *
     * (pageIndex - 1) counts the rows already fetched.
     */
    private int totalRecords = 0, pageSize = 20, pageIndex = 1;
    /**
     * Must be set before any tap, because every tap path calls it without a null check.
     */
    private onClientColourFavDetegate detegate;
    private JSONObject client;
    private KProgressHUD hud;

    /**
     * openScanColorDetail receives a single ColorCard, while openGradient receives a row's whole
     * JSON object.
     */
    public interface onClientColourFavDetegate {
        void openScanColorDetail(ColorCard card);

        void openGradient(JSONObject obj);
    }

    public void setDetegate(onClientColourFavDetegate detegate) {
        this.detegate = detegate;
    }

    public ClientColourFavView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.layout_client_colourfav, this);
        initView();
    }

    public ClientColourFavView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.layout_client_colourfav, this);
        initView();
    }

    public ClientColourFavView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(context, R.layout.layout_client_colourfav, this);
        initView();
    }

    public ClientColourFavView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        inflate(context, R.layout.layout_client_colourfav, this);
        initView();
    }

    //绑定数据
    public void LoadData(JSONObject client) {
        // The client must be stored before loadData, which reads its id and union id; repeated
        // calls append the next page rather than starting over.
        this.client = client;
        loadData();
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.listview);
        RefreshLayout refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Page and list are reset before the request so the response refills the list from
                // page 1.
                pageIndex = 1;
                coloursList.clear();
                loadData();
                // Issued immediately, not on response, so the indicator closes after 1500 ms
                // regardless of when data arrives.
                refreshLayout.finishRefresh(1500);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // With 20 per page and a total of 20, one loaded page makes pageIndex 2, and 20 <=
                // 20, so load-more only marks no more data.
                if (totalRecords <= pageSize * (pageIndex - 1)) {
                    refreshLayout.setNoMoreData(true);
                } else {
                    loadData();
                    refreshLayout.finishLoadMore(1500);
                }
            }
        });
        // Must exist before bindListView, which gives it to the adapter.
        coloursList = new ArrayList<>();
        bindListView();
    }

    private void loadData() {
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();
        // Picks the client key that holds the union id: "unionId" if present, otherwise
        // "weixin_unionid". The value is always sent as "unionId".
        String unionid = "weixin_unionid";
        if (client.containsKey("unionId"))
            unionid = "unionId";
        final String finalUnionid = unionid;
        // This is a double-brace HashMap, which is why the key name is copied into a final local
        // first.
        HashMap<String, Object> params = new HashMap<String, Object>() {
            {
                put("app_userid", client.getIntValue("id"));
                put("unionId", client.getString(finalUnionid));
                put("page", pageIndex);
                put("size", pageSize);
            }
        };
        // "ColorFavoriesList" is the action sent to this endpoint; the pageIndex at call time
        // selects the page.
        ApiUtils.getInstance().request("https://color-service.example/api/color", ApiUtils.RequestMethod.POST, "ColorFavoriesList", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult ar) {
                hud.dismiss();
                JSONObject json = JSONObject.parseObject(ar.Data);
                // Null when the response has no "data" array, which is handled the same as an
                // empty page.
                List<JSONObject> colorFav = json.getJSONArray("data") == null ? null : json.getJSONArray("data").toJavaList(JSONObject.class);
                totalRecords = json.getIntValue("total");
                if (colorFav != null && colorFav.size() > 0) {
                    coloursList.addAll(coloursList.size(), colorFav);
                    // pageIndex advances only here, so an empty page is requested again on the
                    // next load.
                    pageIndex++;
                }
                if (coloursList.size() > 0) {
                    adapter.setData(coloursList);
                } else {
                    // When nothing has been loaded, the adapter is rebuilt and reattached over the
                    // empty list.
                    bindListView();
                }
            }

            @Override
            public void failure(ApiResult ar) {
                // Only the HUD is closed; no message is shown, and the paging state is untouched.
                hud.dismiss();
            }
        });
    }

    private void bindListView() {
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_colourssample_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject obj, int p) {
                // Each bind sets this view as the row's delegate, then loads the row's object into
                // it with false passed through as given.
                ColoursCaseItemView colorsCase = (ColoursCaseItemView) holder.getView(R.id.coloursItem);
                colorsCase.setDetegate(ClientColourFavView.this);
                colorsCase.loadData(obj, false);
            }
        };
        adapter.setData(coloursList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                JSONObject currentObj = (JSONObject) adapterView.getAdapter().getItem(position);
                // Rows whose hex string Utility.isObjectNull reports as null are ignored; only a
                // row with a hex string becomes a ColorCard.
                if (currentObj != null && !Utility.isObjectNull(currentObj.getString("hexString"))) {
                    // The hex is converted to LAB and light-compensated, so the delegate sees the
                    // compensated colour.
                    LAB lab = ColorSpaceHelper.getInstance().String2Lab(currentObj.getString("hexString"));
                    //光补偿
                    LAB lab2 = ClassFun.getInstance().LightCompensate(lab, false);
                    //生成颜色信息对象
                    ColorCard scanCard = new ColorCard();
                    scanCard.setLab(lab2);
                    // This source tag separates row taps from colours opened through
                    // openColorDetail, which get a different tag.
                    scanCard.setSource("搭配收藏");
                    scanCard.setCreateTime(System.currentTimeMillis());
                    detegate.openScanColorDetail(scanCard);
                }
            }
        });
    }

    /**
     * Called back by a row view with a hex colour. It builds the same light-compensated card as a
     * row tap, but with the "流行色" source.
     */
    @Override
    public void openColorDetail(String hexcolor) {
        LAB lab = ColorSpaceHelper.getInstance().String2Lab(hexcolor);
        //光补偿
        LAB lab2 = ClassFun.getInstance().LightCompensate(lab, false);
        //生成颜色信息对象
        ColorCard scanCard = new ColorCard();
        scanCard.setLab(lab2);
        scanCard.setSource("流行色");
        scanCard.setCreateTime(System.currentTimeMillis());
        detegate.openScanColorDetail(scanCard);
    }

    /**
     * Passes the row view's object on to the delegate unchanged.
     */
    @Override
    public void openGradient(JSONObject obj) {
        detegate.openGradient(obj);
    }
}
