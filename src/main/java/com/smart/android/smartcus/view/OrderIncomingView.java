/*
 * Shows the current user's income records for one month as a paged list, with the month's total
 * above it. loadData must run first: it creates the backing list, binds the adapter and fetches
 * page 1. Pull-to-refresh, load-more and the history picker all end in LoadOrdersData, which reads
 * the shared pageIndex, year and month fields. Each response sets year and month from the server,
 * and the picker uses those values to offer the three months before. Tapping a row passes that
 * record's id to the delegate set through setDetegate.
 */
package com.smart.android.smartcus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 订单收入面板
 */
public class OrderIncomingView extends LinearLayout {


    private ListView listView;
    private TextView textmoney;
    private CommonAdapter<JSONObject> adapter;
    private List<JSONObject> imcomingList;
    private IOrderIncomingDetegate detegate;

    /**
     * Row count reported by the server in "total"; load-more compares it with the rows already
     * requested to decide whether another page exists.
     */
    private int totalRecords=0;
    private int pageSize=50;
    /**
     * Next page number to request, 1-based. It advances only when a response actually contains
     * rows.
     */
    private int pageIndex=1;
    /**
     * Month filter sent with each request; 0 for both year and month is what the picker sends for
     * "current month". After every successful load both fields hold the year and month the server
     * reports.
     */
    private int year=0;
    private int month=0;//点击日期
    private KProgressHUD hud;
    private Context context;

    public OrderIncomingView(Context context) {
        super(context);
        this.context=context;
        inflate(context, R.layout.layout_order_cuspay, this);
        initView();
    }
    public OrderIncomingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        inflate(context, R.layout.layout_order_cuspay, this);
        initView();
    }
    public OrderIncomingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        inflate(context, R.layout.layout_order_cuspay, this);
        initView();
    }
    public OrderIncomingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context=context;
        inflate(context, R.layout.layout_order_cuspay, this);
        initView();
    }
    /**
     * Wires the history button and both refresh gestures. The refresh handler clears imcomingList,
     * so loadData must have created it before the user can pull.
     */
    private void initView(){
        ((TextView)findViewById(R.id.texttitle)).setText("本月收入金额(元)");
        listView =findViewById(R.id.listview);
        textmoney= findViewById(R.id.textmoney);
        findViewById(R.id.btn_history).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                showDialog();
            }
        });
        RefreshLayout refreshLayout=(RefreshLayout)findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                imcomingList.clear();
                pageIndex=1;
                LoadOrdersData();
                refreshlayout.finishRefresh(1500);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
                // Rows requested so far are pageSize*(pageIndex-1). With total 120: after pages 1
                // and 2, pageIndex is 3 and 100 < 120, so page 3 loads; after page 3, pageIndex is
                // 4 and 150 >= 120, so loading stops.
                if(totalRecords <=pageSize*(pageIndex-1))
                {
                    refreshlayout.setNoMoreData(true);
                    return;
                }
                LoadOrdersData();
                refreshlayout.finishLoadMore(1500);
            }
        });
    }
    /**
     * Resets paging and the list, clears the no-more-data flag left by an earlier load, then
     * rebinds and fetches page 1 with the current year and month.
     */
    public void  loadData()
    {
        pageIndex=1;
        imcomingList=new ArrayList<>();
        ((RefreshLayout)findViewById(R.id.refreshLayout)).setNoMoreData(false);
        bindListView();
        LoadOrdersData();
    }

    private void LoadOrdersData(){
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();
        // The hud field is replaced on every call, so the callback keeps its own final reference
        // and dismisses the HUD of this request.
        final KProgressHUD loadingHud = hud;
        // The double-brace map is an anonymous subclass, so its values are read when
        // LoadOrdersData runs, not when the response arrives.
        Map<String, Object> params = new HashMap<String, Object>(){{
            put("cusNum", StaticVariable.getUserNum());
            put("page", pageIndex);
            put("size", pageSize);
            put("year", year);
            put("month", month);
        }};
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Customer", "CustomerIncoming", params, new ApiUtils.ApiCallBack() {
            public void success(ApiResult result){
                loadingHud.dismiss(); // 关闭提示框
                JSONObject jsObject= JSONObject.parseObject(result.Data);
                totalRecords=jsObject.getIntValue("total");
                year=jsObject.getIntValue("year");
                month=jsObject.getIntValue("month");
                // Total shown with a yen sign and two decimals, e.g. 1234.5 becomes ¥1234.50.
                textmoney.setText(String.format("\u00a5%.2f",jsObject.getDoubleValue("money")));
                List<JSONObject> list=jsObject.getJSONArray("incomingList").toJavaList(JSONObject.class);
                // An empty page leaves pageIndex unchanged, so the next load-more asks for the
                // same page again.
                if(list!=null && list.size()>0)
                {
                    imcomingList.addAll(imcomingList.size(), list);
                    pageIndex +=1;
                }
                adapter.setData(imcomingList);

            }

            public void failure(ApiResult result){
                loadingHud.dismiss(); // 关闭提示框
                ToastUtility.showShort("获取记录失败");
            }
        });
    }

    private void bindListView()
    {
        // Each row shows the record name, the client name and the paid amount with two decimals.
        adapter =  new CommonAdapter<JSONObject>(context, R.layout.layout_order_cuspay_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject _item, int position) {
                holder.setText(R.id.textname,_item.getString("name"));
                holder.setText(R.id.textclientname,String.format("跟单顾客：%s",_item.getString("clientName")));
                holder.setText(R.id.textmoney, String.format("￥%.2f元", _item.getDouble("payMoney")));
            }
        };
        adapter.setData(imcomingList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's JSON comes from the adapter, and only its "id" goes to the delegate,
                // so setDetegate must be called before any row can be tapped.
                JSONObject customerIncoming=(JSONObject )parent.getAdapter().getItem(position);
                detegate.openIncomingPayBill(customerIncoming.getIntValue("id"));
            }
        });
    }



    /**
     * Builds four choices: the current month, then the three calendar months before year/month,
     * wrapping into the previous year. For month 2 of year Y they are Y/1, Y-1/12 and Y-1/11. For
     * month 7 they are Y/6, Y/5 and Y/4.
     */
    private void showDialog() {
        int y1=year;
        int y2=year;
        int y3=year;
        int m1=1;
        int m2=1;
        int m3=1;
        switch (month)
        {
            case 1:
                y1=year-1;
                y2=year-1;
                y3=year-1;
                m1=12;
                m2=11;
                m3=10;
                break;
            case 2:
                y1=year;
                y2=year-1;
                y3=year-1;
                m1=1;
                m2=12;
                m3=11;
                break;
            case 3:
                y1=year;
                y2=year;
                y3=year-1;
                m1=2;
                m2=1;
                m3=12;
                break;
            default:
                y1=year;
                y2=year;
                y3=year;
                m1 = month -1;
                m2 = month -2;
                m3 = month -3;
                break;
        }
        List<String> items = new ArrayList<>();
        items.add("当前月份");
        items.add(y1 + "年" + m1 + "月");
        items.add(y2 + "年" + m2 + "月");
        items.add(y3 + "年" + m3 + "月");
        // The picker needs an activity, so the view must be created with an AppCompatActivity as
        // its context or this cast throws.
        OptionPicker picker = new OptionPicker(((AppCompatActivity) context));
        picker.setData(items);
        picker.setTitle("请选择设备");
        picker.setHeight(900);
        picker.setDefaultPosition(0);
        picker.setCanceledOnTouchOutside(false);
        // Anonymous listeners can capture only effectively final locals, so the computed months
        // are copied here.
        final int finalY1=y1,finalY2=y2,finalY3=y3,finalM1=m1,finalM2=m2,finalM3=m3;
        picker.setOnOptionPickedListener(new OnOptionPickedListener() {
            @Override
            public void onOptionPicked(int position, Object item) {
                 switch(position)
                {
                    // Choosing the first item sends 0/0 again, which returns the view to the
                    // current month.
                    case 0:
                        year=0;
                        month = 0;
                        break;
                    case 1:
                        year=finalY1;
                        month = finalM1;
                        break;
                    case 2:
                        year=finalY2;
                        month = finalM2;
                        break;
                    case 3:
                        year=finalY3;
                        month = finalM3;
                        break;
                }
                // A new month starts from page 1 with an empty list. The no-more-data flag is
                // cleared so load-more works again after the previous month ran out.
                pageIndex=1;
                imcomingList.clear();
                ((RefreshLayout)findViewById(R.id.refreshLayout)).setNoMoreData(false);
                bindListView();
                LoadOrdersData();
            }
        });
        picker.show();
    }

    /**
     * Callback the host implements to open the pay bill for a tapped income record.
     */
    public interface IOrderIncomingDetegate
    {
        //打开小票
        void openIncomingPayBill(int id);
    }

    public void setDetegate(IOrderIncomingDetegate detegate) {
        this.detegate = detegate;
    }
}
