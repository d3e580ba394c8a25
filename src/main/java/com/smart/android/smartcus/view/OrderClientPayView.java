/*
 * Shows a client's payment records as a paged list with a money total, fetched by POST to the
 * Gy_Customer/CustomerPay endpoint for the client's number and a year/month filter. loadData must
 * run first: it stores the client, creates payList and the adapter, then requests page 1.
 * Pull-to-refresh restarts at page 1, while load-more requests the next page until totalRecords is
 * covered. The history button offers a reset option or one of the three months before the month
 * the server last returned, and reloads from page 1. Tapping a row passes its id to the delegate
 * given to setDetegate.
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
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.github.gzuliyujiang.wheelpicker.OptionPicker;
import com.github.gzuliyujiang.wheelpicker.contract.OnOptionPickedListener;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.modules.ToastUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderClientPayView extends LinearLayout {
    private Context context;
    //Fields
    private CommonAdapter<JSONObject> adapter;
    private JSONObject client;
    /**
     * Created by loadData; the refresh, load-more and picker handlers all clear or append to it,
     * so they rely on loadData having run first.
     */
    private List<JSONObject> payList;
    /**
     * Called on every row click with no null check, so setDetegate must be called before rows can
     * be tapped.
     */
    private IOrderClinetPaygDetegate detegate;

    //UI
    private ListView listView;
    private TextView textmoney;
    /**
     * Row count reported by the server; the load-more handler compares it with the rows already
     * requested to decide whether another page exists.
     */
    private int totalRecords = 0;
    private int pageSize = 50;
    /**
     * One-based index of the next page to request; it advances only after a non-empty page
     * arrives.
     */
    private int pageIndex = 1;
    /**
     * Filter sent with every request, where 0/0 is what the picker's first option sets; each
     * successful response overwrites both with the server's values, and showDialog counts back
     * from them.
     */
    private int year = 0, month= 0;

    //region 初始化
    public OrderClientPayView(Context context) {
        super(context);
        this.context = context;
        // Inflating into this view before initView is required, because initView looks up the
        // inflated children by id.
        inflate(context, R.layout.layout_order_cuspay, this);
        initView();
    }

    public OrderClientPayView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.layout_order_cuspay, this);
        initView();
    }

    public OrderClientPayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(context, R.layout.layout_order_cuspay, this);
        initView();
    }

    public OrderClientPayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        inflate(context, R.layout.layout_order_cuspay, this);
        initView();
    }

    private void initView(){
        listView = findViewById(R.id.listview);
        textmoney = findViewById(R.id.textmoney);

        findViewById(R.id.btn_history).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                showDialog();
            }
        });

        final RefreshLayout refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Clearing first makes the page-1 result replace the list rather than append to
                // it.
                payList.clear();
                pageIndex = 1;
                LoadOrdersData();
                // The spinner is stopped after a fixed 1500 ms delay, independent of when the
                // request actually returns.
                refreshLayout.finishRefresh(1500);

            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // With pageSize 50 and 120 records, after two pages pageIndex is 3 and 100 < 120,
                // so a third page loads; then pageIndex is 4 and 150 >= 120, so loading stops.
                if (totalRecords <= (pageSize * (pageIndex - 1))) {
                    refreshLayout.setNoMoreData(true);
                    return;
                }
                LoadOrdersData();
                refreshLayout.finishLoadMore(1500);
            }
        });
    }
    //endregion

    public void loadData(JSONObject client){
        this.client = client;
        this.pageIndex = 1;
        // A fresh list per call means switching clients drops the previous client's rows.
        this.payList = new ArrayList<>();
        // The adapter must exist before the request, since the success callback calls
        // adapter.setData.
        bindListView();
        LoadOrdersData();
    }

    private void LoadOrdersData(){
        final KProgressHUD hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        // Reads client, so this fails if loadData has not stored one.
        Map params = new HashMap(){
            {
                put("clientNum", client.getString("number"));
                put("page", pageIndex);
                put("size", pageSize);
                put("year", year);
                put("month", month);
            }
        };

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Customer", "CustomerPay", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();

                JSONObject json = JSONObject.parseObject(apiResult.Data);

                // The server's year and month replace the filter, so later pages and the history
                // picker use what the server reports.
                year = json.getIntValue("year");
                month = json.getIntValue("month");
                totalRecords = json.getIntValue("total");
                textmoney.setText(String.format("¥%.2f", json.getDoubleValue("money")));

                List<JSONObject> datas = json.getJSONArray("payList").toJavaList(JSONObject.class);
                if (datas != null && datas.size() > 0) {
                    // Rows are appended in page order; an empty page leaves pageIndex unchanged,
                    // so the next load-more repeats the same request.
                    payList.addAll(payList.size(), datas);
                    pageIndex++;
                }
                // The whole accumulated list is handed back to the adapter after every page.
                adapter.setData(payList);
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
                ToastUtility.showShort("获取记录失败");
            }
        });
    }

    private void bindListView(){
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_order_cuspay_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject json, int position) {
                holder.setText(R.id.textname, json.getString("name"));
                holder.setText(R.id.textclientname, String.format("跟单顾客：%s", json.getString("clientName")));
                holder.setText(R.id.textmoney, String.format("￥%.2f元", json.getDouble("payMoney")));
            }
        };
        adapter.setData(payList);
        listView.setAdapter(adapter);
        //添加单击对象监听
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row is read back from the adapter by position, and its id field is what the
                // delegate receives.
                JSONObject json = (JSONObject)adapterView.getAdapter().getItem(i);
                detegate.openClientPayBill(json.getIntValue("id"));
            }
        });
    }

    private void showDialog(){
        int Y1=0, M1=0;
        int Y2=0, M2=0;
        int Y3=0, M3=0;
        // January, February and March need a year rollover; for month 2 the options become January
        // of the same year and then December and November of the previous year.
        if (month == 1) {
            Y1 = year - 1;
            M1 = 12;
            Y2 = year  - 1;
            M2 = 11;
            Y3 = year - 1;
            M3 = 10;
        }
        else if (month == 2) {
            Y1 = year;
            M1 = 1;
            Y2 = year - 1;
            M2 = 12;
            Y3 = year - 1;
            M3 = 11;
        }
        else if (month == 3) {
            Y1 = year;
            M1 = 2;
            Y2 = year;
            M2 = 1;
            Y3 = year - 1;
            M3 = 12;
        }
        else {
            Y1 = year;
            M1 = month - 1;
            Y2 = year;
            M2 = month - 2;
            Y3= year;
            M3 = month - 3;
        }

        List<String> array = new ArrayList<>();
        array.add("当前月份");
        array.add(String.format("%s年%s月", Y1, M1));
        array.add(String.format("%s年%s月", Y2, M2));
        array.add(String.format("%s年%s月", Y3, M3));

        // Requires the view's context to be an AppCompatActivity, or this cast throws.
        OptionPicker picker = new OptionPicker((AppCompatActivity) context);
        picker.setData(array);
        picker.setTitle("请选择日期");
        picker.setHeight(900);
        picker.setDefaultPosition(0);
        picker.setCanceledOnTouchOutside(false);
        // The listener captures these values, and captured locals must be effectively final.
        // Y1..M3 are reassigned above, so they cannot be captured directly.
        int finalY1 = Y1;
        int finalY2 = Y2;
        int finalY3 = Y3;
        int finalM1 = M1;
        int finalM2 = M2;
        int finalM3 = M3;
        picker.setOnOptionPickedListener(new OnOptionPickedListener() {
            @Override
            public void onOptionPicked(int position, Object item) {
                // Position 0 resets year and month to 0; positions 1 to 3 take the month computed
                // above.
                switch (position) {
                    case 0:
                        year = 0;
                        month = 0;
                        break;
                    case 1:
                        year = finalY1;
                        month = finalM1;
                        break;
                    case 2:
                        year = finalY2;
                        month = finalM2;
                        break;
                    case 3:
                        year = finalY3;
                        month = finalM3;
                        break;
                }
                // Paging restarts from page 1, and load-more is re-enabled because an earlier page
                // may have set no-more-data; then the adapter is rebuilt and data reloaded.
                pageIndex = 1;
                payList.clear();
                ((RefreshLayout) findViewById(R.id.refreshLayout)).setNoMoreData(false);
                bindListView();
                LoadOrdersData();
            }
        });
        picker.show();
    }

    public interface IOrderClinetPaygDetegate{
        void openClientPayBill(int id);
    }

    public void setDetegate(IOrderClinetPaygDetegate detegate){
        this.detegate = detegate;
    }
}
