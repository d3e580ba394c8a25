/*
 * Lists the feedback records filed under one shop user, paged from the Shop_feedback ListExtend
 * query, and opens a tapped record through a delegate. initView only wires the refresh and
 * load-more listeners. LoadData creates the list, binds the adapter and fetches page 1, so it must
 * run before any refresh or load-more. Each successful non-empty page is appended to feedbackList
 * and advances pageIndex, while the total from the response decides when load-more stops. Rows
 * show the add time, client name, content and a red or blue reply status.
 */
package com.smart.android.smartcus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.modules.TimeUtil;
import com.smart.android.smartcus.modules.ToastUtility;

import java.util.ArrayList;
import java.util.List;

public class ClientFeedbackFavView extends LinearLayout {

    private Context context;
    private CommonAdapter<JSONObject> adapter;
    private ListView listView;
    /**
     * Created by LoadData, not initView, so it stays null until LoadData has run.
     */
    private List<JSONObject> feedbackList;
    /**
     * 15 rows per page; pageIndex is the next page to fetch and advances only after a non-empty
     * page.
     */
    private int totalRecords = 0, pageSize = 15, pageIndex = 1;
    private JSONObject shopUser;
    /**
     * Must be set before any row is tapped, because the click handler calls it without a null
     * check.
     */
    private onShopUserFeedbackDetegate detegate;


    public interface onShopUserFeedbackDetegate {
        void openFeedbackDetail(JSONObject feedback);
    }

    public void setDetegate(onShopUserFeedbackDetegate detegate) {
        this.detegate = detegate;
    }

    public ClientFeedbackFavView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_goods, this);
        initView();
    }

    public ClientFeedbackFavView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_goods, this);
        initView();
    }

    public ClientFeedbackFavView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_goods, this);
        initView();
    }

    public ClientFeedbackFavView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_goods, this);
        initView();
    }

    //绑定数据
    public void LoadData(JSONObject shopUser) {
        // Each call starts over with page 1, a fresh list and a fresh adapter before the first
        // request, so records from a previous user are not kept.
        this.shopUser = shopUser;
        pageIndex = 1;
        feedbackList = new ArrayList<>();
        bindListView();
        LoadFeedbackData();
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.listView);
        RefreshLayout refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        //刷新事件
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Clearing and resetting before the request makes the response refill from page 1
                // rather than append.
                feedbackList.clear();
                pageIndex = 1;
                LoadFeedbackData();
                // Runs right after the request starts, so the indicator closes after 1500 ms
                // regardless of the response.
                refreshLayout.finishRefresh(1500);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // With 15 per page and a total of 32, pageIndex 3 means 30 rows fetched, and 30 <
                // 32, so page 3 loads. pageIndex 4 then gives 45 >= 32, and no-more-data is set.
                if (totalRecords <= pageSize * (pageIndex - 1)) {
                    refreshLayout.setNoMoreData(true);
                } else {
                    LoadFeedbackData();
                    refreshLayout.finishLoadMore(1500);
                }
            }
        });
    }

    private void LoadFeedbackData() {
        // Local and final, so each callback closes the HUD of its own request.
        final KProgressHUD hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();
        // Filters on the shop user's id; sort field "ID" and direction 1 are passed to PagerFilter
        // as given.
        String where = "user_id=" + shopUser.getIntValue("id");
        PagerFilter pf = new PagerFilter();
        pf.setStrWhere(where);
        pf.setSortField("ID");
        pf.setSortDirection(1);
        pf.setPageSize(pageSize);
        pf.setPageIndex(pageIndex);
        // Uses the table-and-action form of request with the filter object, where the colour views
        // post to a URL with a parameter map.
        ApiUtils.getInstance().request("Shop_feedback", "ListExtend", pf, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult ar) {
                hud.dismiss();
                JSONObject json = JSONObject.parseObject(ar.Data);
                // The total is stored before the rows are read, so load-more sees the latest
                // count.
                totalRecords = json.getIntValue("total");
                // Rows come from "recordList" in this response, not from "data".
                List<JSONObject> feedbacks = json.getJSONArray("recordList").toJavaList(JSONObject.class);
                if (feedbacks != null && feedbacks.size() > 0) {
                    feedbackList.addAll(feedbackList.size(), feedbacks);
                    // pageIndex advances only on a non-empty page, so an empty response leaves the
                    // next load-more asking for the same page.
                    pageIndex++;
                }
                if (feedbackList.size() > 0) {
                    adapter.setData(feedbackList);
                } else {
                    // An empty result rebuilds the adapter over the empty list and reattaches it.
                    bindListView();
                }
            }

            @Override
            public void failure(ApiResult ar) {
                hud.dismiss();
                // Failure also shows a short toast in addition to closing the HUD; paging state is
                // left unchanged.
                ToastUtility.showShort("获取业主反馈失败");
            }
        });
    }

    private void bindListView() {
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_shopuser_feedback_item) {
            @Override
            public void convert(ViewHolder viewHolder, JSONObject obj, int p) {
                // fastjson's getLongValue returns 0 for a missing add_time, so such rows still get
                // a formatted time.
                viewHolder.setText(R.id.textaddtime, TimeUtil.getTimeStr(obj.getLongValue("add_time")));
                viewHolder.setText(R.id.textclientname, obj.getString("clientName"));
                TextView textReply = (TextView) viewHolder.getView(R.id.textreply);
                // Status 0 shows "未回复" in red; any other value shows "已回复" in blue.
                if (obj.getIntValue("status") == 0) {
                    textReply.setText("未回复");
                    textReply.setTextColor(ColorUtils.getColor(R.color.material_red));
                } else {
                    textReply.setText("已回复");
                    textReply.setTextColor(ColorUtils.getColor(R.color.material_blue));
                }
                viewHolder.setText(R.id.textcontent, obj.getString("content"));
            }
        };
        adapter.setData(feedbackList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                // The tapped row's object from the adapter is passed to the delegate as it is.
                JSONObject feedback = (JSONObject) parent.getAdapter().getItem(position);
                detegate.openFeedbackDetail(feedback);
            }
        });
    }
}
