/*
 * Shows a paged grid of a shop user's favourite palette schemes, fetched with POST requests and
 * appended one page at a time. LoadData stores the user and fetches the first page.
 * Pull-to-refresh resets paging and fetches again, and load-more fetches the next page until the
 * server's total is reached. feelingList, pageIndex and totalRecords are shared between the
 * refresh listeners and the request callback, and the adapter built in bindGridView renders from
 * feelingList. A tapped cell's JSON object is handed to the delegate registered through
 * setDetegate.
 */
package com.smart.android.smartcus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientPaletteFavView extends LinearLayout {
    private Context context;
    private KProgressHUD hud;
    private JSONObject shopUser;
    private GridView gridview;
    private List<JSONObject> feelingList;
    /**
     * Row count reported by the server in the last response. It starts at 0 and is compared with
     * the rows the fetched pages can hold to decide when load-more stops.
     */
    private int totalRecords = 0;
    /**
     * pageIndex is the next page to request and starts at 1. It advances only when a response
     * brings at least one row.
     */
    private int pageSize = 20, pageIndex = 1;
    private CommonAdapter<JSONObject> adapter;
    private onClientPaletteDetailDetegate detegate;

    public ClientPaletteFavView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.layout_client_feelinglist, this);
        initView();
    }

    public ClientPaletteFavView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.layout_client_feelinglist, this);
        initView();
    }

    public ClientPaletteFavView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(context, R.layout.layout_client_feelinglist, this);
        initView();
    }

    public ClientPaletteFavView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        inflate(context, R.layout.layout_client_feelinglist, this);
        initView();
    }

    /**
     * Call this before any refresh or load-more, because loadData reads the user's id from
     * shopUser to build the request body.
     */
    public void LoadData(JSONObject shopuser) {
        shopUser = shopuser;
        loadData();
    }

    private void initView() {
        gridview = (GridView) findViewById(R.id.gridview);
        RefreshLayout refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Refresh restarts at page 1 and empties the list first, so the new first page
                // replaces the old rows instead of being appended to them. The spinner is closed
                // after a fixed 1500 ms, whenever the request returns.
                pageIndex = 1;
                feelingList.clear();
                loadData();
                refreshLayout.finishRefresh(1500);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // pageSize*(pageIndex-1) is how many rows the fetched pages can hold. With total
                // 45 and pageSize 20, pageIndex 3 gives 40, so page 3 loads. pageIndex 4 gives 60,
                // so no more data is flagged.
                if(totalRecords<=pageSize*(pageIndex-1))
                    refreshLayout.setNoMoreData(true);
                else{
                    loadData();
                    refreshLayout.finishLoadMore(1500);
                }
            }
        });
        // The list is created before bindGridView runs, because bindGridView hands it to the
        // adapter.
        feelingList = new ArrayList<>();
        bindGridView();
    }

    private void loadData() {
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();
        // The body is user id, page and size, and the values are read from the fields when the map
        // is built. pageIndex must therefore already point at the wanted page.
        final Map<String, Object> parm = new HashMap<String, Object>() {{
            put("userId", shopUser.getIntValue("id"));
            put("page",pageIndex);
            put("size",pageSize);
        }};
        ApiUtils.getInstance().request("https://palette-service.example/api/scheme", ApiUtils.RequestMethod.POST, "favlist", parm, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();
                // Data is a JSON page object: its data array holds the rows and its total field
                // holds the overall count.
                JSONObject pageObj=JSONObject.parseObject(apiResult.Data);
                List<JSONObject> patternList=pageObj.getJSONArray("data").toJavaList(JSONObject.class);
                totalRecords=pageObj.getIntValue("total");
                // Rows are appended at the end, and the page counter moves on only when rows
                // arrive. An empty page leaves pageIndex unchanged.
                if(patternList!=null&&patternList.size()>0){
                    feelingList.addAll(feelingList.size(),patternList);
                    pageIndex++;
                }
                // When there are rows, the existing adapter gets the list again. When there are
                // none, bindGridView builds a new adapter over the empty list.
                if(feelingList.size()>0)
                    adapter.setData(feelingList);
                else
                    bindGridView();
            }

            @Override
            public void failure(ApiResult apiResult) {
                // On failure only the progress dialog is closed; the list and the page counter
                // stay as they were.
                hud.dismiss();
            }
        });
    }

    private void bindGridView() {
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_feelingfavlist_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject event, int position) {
                // Each cell shows the scheme name and client name, a thumbnail loaded from fileUrl
                // with the wechat style suffix appended, and the sub-item count formatted into a
                // label.
                holder.setText(R.id.textname,Utility.myConvertToString(event.get("name")));
                holder.setText(R.id.textnickname,Utility.myConvertToString(event.get("clientName")));
                ImageView imagepic= (ImageView) holder.getView(R.id.imagefeeling);
                ClassFun.getInstance().imageFromUrl(imagepic, Utility.myConvertToString(event.get("fileUrl"))+"?x-oss-process=style/wechat");
                holder.setText(R.id.textsubcount,String.format("共有%s个色卡",Utility.myConvertToString(event.get("subItemCount"))));
            }
        };
        adapter.setData(feelingList);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is taken from the adapter by position. The delegate is called directly,
                // so setDetegate is expected to have run before the first tap.
                JSONObject itemObj=(JSONObject) parent.getAdapter().getItem(position);
                detegate.openClientPaletteDetail(itemObj);
                view.setSelected(true);
            }
        });
    }

    public interface onClientPaletteDetailDetegate {
        void openClientPaletteDetail(JSONObject itemObj);
    }

    public void setDetegate(onClientPaletteDetailDetegate detegate) {
        this.detegate = detegate;
    }
}
