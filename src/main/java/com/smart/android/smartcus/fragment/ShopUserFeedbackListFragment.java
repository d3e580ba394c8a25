/*
 * Lists the current user's owner feedback in pages, with three buttons that filter by unreplied,
 * replied or all. init builds the views, creates the backing list and adapter, and loads page 1.
 * LoadFeedbackData builds a where clause from the user number and selected filter, requests page
 * pageIndex, appends the records and advances pageIndex. Pull-to-refresh and filter taps clear the
 * list and restart at page 1, while load-more compares the server's total with the records already
 * loaded. Tapping a row opens ShopUserFeedbackFragment for that record. feedbackList, pageIndex,
 * totalRecords and selectOptIndex are shared by all these paths.
 */
package com.smart.android.smartcus.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.TimeUtil;
import com.smart.android.smartcus.modules.ToastUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * 业主反馈列表
 */
public class ShopUserFeedbackListFragment extends BaseFragment
{

    private ListView listView;
    private TextView textClientSum;
    private RefreshLayout refreshLayout;
    private CommonAdapter<JSONObject> adapter;
    private List<JSONObject> feedbackList;
    /**
     * Set from the server's "total" on each successful load; load-more uses it to decide whether
     * pages remain.
     */
    private int totalRecords = 0;

    private Button btn_no;
    private Button btn_yes;
    private Button btn_all;
    private final int pageSize = 15; //分页容量
    /**
     * Next page to request, starting at 1; it advances only after a non-empty page arrives.
     */
    private int pageIndex = 1;      //当前页码
    /**
     * 0 adds status=0 to the query, 1 adds status=1, 2 adds no status clause.
     */
    private int selectOptIndex = 0;  //当前选中的操作索引 0、1、2


    /**
     * Shared by the three filter buttons: after updating the selection, every click resets paging
     * and reloads from page 1 with the new filter.
     */
    private final View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.btn_no:
                    selectOptIndex = 0;
                    btn_no.setSelected(true);
                    btn_yes.setSelected(false);
                    btn_all.setSelected(false);
                    break;
                case R.id.btn_yes:
                    selectOptIndex = 1;
                    btn_no.setSelected(false);
                    btn_yes.setSelected(true);
                    btn_all.setSelected(false);
                    break;
                case R.id.btn_all:
                    selectOptIndex = 2;
                    btn_no.setSelected(false);
                    btn_yes.setSelected(false);
                    btn_all.setSelected(true);
                    break;
                default:
                    break;
            }
            // Clears a no-more-data state left by the previous filter, which would otherwise block
            // load-more for the new one.
            refreshLayout.setNoMoreData(false);
            feedbackList.clear();
            pageIndex = 1;
            LoadFeedbackData();
        }
    };

    public ShopUserFeedbackListFragment() {
        // Required empty public constructor
    }


    @Override
    protected void init() {
        setTitle("业主反馈");
        enableLeftButton("返回",0);
        initView();

        // initView must run first, since the load callback writes to textClientSum and the
        // adapter; feedbackList must exist before bindListView hands it to the adapter.
        pageIndex = 1;
        feedbackList = new ArrayList<JSONObject>();
        bindListView();
        LoadFeedbackData();
    }


    public void setArgs(JSONObject args)
    {

    }


    @Override
    protected int layoutId() {
        return R.layout.fragment_shopuser_feedbacklist;
    }


    private void initView()
    {
        listView = getView().findViewById(R.id.listView);
        textClientSum = getView().findViewById(R.id.textClientSum);

        refreshLayout = getView().findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refresh -> {
            feedbackList.clear();
            pageIndex = 1;
            LoadFeedbackData();
            // The refresh indicator is closed after a fixed delay, independent of when the request
            // finishes.
            refresh.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refresh -> {
            // Worked example: with pageSize 15 and two pages loaded, pageIndex is 3 and
            // loadedRecords is 30; a total of 30 ends loading, while 31 requests page 3.
            int loadedRecords = (pageIndex - 1) * pageSize;  //当前已记载的记录数量
            if (totalRecords <= loadedRecords) {
                refresh.setNoMoreData(true);
            } else {
                LoadFeedbackData();
                refresh.finishLoadMore(1500);
            }
        });

        btn_no = getView().findViewById(R.id.btn_no);
        btn_yes = getView().findViewById(R.id.btn_yes);
        btn_all = getView().findViewById(R.id.btn_all);
        btn_no.setOnClickListener(this.mListener);
        btn_yes.setOnClickListener(this.mListener);
        btn_all.setOnClickListener(this.mListener);
        // Starts on the unreplied button to match the initial selectOptIndex of 0.
        btn_no.setSelected(true);
    }


    private void LoadFeedbackData()
    {
        KProgressHUD hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        String where = "cusNum=#" + StaticVariable.getUserNum() + "#";
        // With selectOptIndex 2 neither branch runs, so the query has only the user clause and
        // returns every status.
        if(selectOptIndex == 0)
        {
            where = String.format("%s and status=0", where);
        }
        else if(selectOptIndex == 1)
        {
            where = String.format("%s and status=1", where);
        }
        PagerFilter filter = new PagerFilter();
        filter.setStrWhere(where);
        filter.setSortField("ID");
        filter.setSortDirection(1);
        filter.setPageSize(pageSize);
        filter.setPageIndex(pageIndex);

        ApiUtils.getInstance().request("Shop_feedback", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result)
            {
                hud.dismiss();
                // Data holds the page as JSON with "total" and "recordList".
                JSONObject retObj = JSONObject.parseObject(result.Data);        //分页数据
                totalRecords = retObj.getIntValue("total");

                List<JSONObject> feedbacks = retObj.getJSONArray("recordList").toJavaList(JSONObject.class);
                if (feedbacks != null && feedbacks.size() > 0)
                {
                    // New records are appended at the end; pageIndex grows only for a non-empty
                    // page, so an empty response does not skip a page.
                    feedbackList.addAll(feedbackList.size(), feedbacks);
                    pageIndex++;
                }

                textClientSum.setText(String.format("共有 %s 个反馈信息", totalRecords));
                // A non-empty list is pushed into the existing adapter; an empty one rebuilds the
                // adapter over the empty list so the ListView shows no stale rows.
                if (feedbackList.size() > 0)
                {
                    adapter.setData(feedbackList);
                }
                else
                {
                    bindListView();
                }
            }

            @Override
            public void failure(ApiResult result)
            {
                // pageIndex and the list are left unchanged, so the next load-more asks for the
                // same page again.
                hud.dismiss();
                ToastUtility.showShort("获取业主反馈失败");
            }
        });
    }


    private void bindListView()
    {
        // Each row shows the add time, client name, reply state and content of one record.
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_shopuser_feedback_item)
        {
            @Override
            public void convert(ViewHolder holder, JSONObject data, int position)
            {
                holder.setText(R.id.textaddtime, TimeUtil.getTimeStr(data.getLongValue("add_time")));
                holder.setText(R.id.textclientname, data.getString("clientName"));

                TextView tvreply = holder.getView(R.id.textreply);
                int status = data.getIntValue("status");
                // Only status 0 counts as unreplied here; any other value, including a negative
                // one, shows as replied.
                if(status == 0)
                {
                    tvreply.setText("未回复");
                    tvreply.setTextColor(ColorUtils.getColor(R.color.material_red));
                }
                else
                {
                    tvreply.setText("已回复");
                    tvreply.setTextColor(ColorUtils.getColor(R.color.material_blue));
                }
                holder.setText(R.id.textcontent, data.getString("content"));
            }
        }.setData(feedbackList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((AdapterView<?> parent, View view,int position,long id)->
        {
            view.setSelected(true);
            // The clicked record is taken from the adapter and passed to the detail dialog, which
            // is shown with a fixed tag.
            JSONObject selectItem = (JSONObject) parent.getAdapter().getItem(position);
            ShopUserFeedbackFragment feedbackFragment = ShopUserFeedbackFragment.newInstance(selectItem);
            feedbackFragment.setOnReplayShoperUserListener(new ShopUserFeedbackFragment.onReplayShoperUserListener() {
                @Override
                public void replyShopUser(JSONObject obj)
                {

                }
            });
            feedbackFragment.show(fragmentManager,"ShopUserFeedbackFragment");
        });
    }

}
