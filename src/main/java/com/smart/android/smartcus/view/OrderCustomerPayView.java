/*
 * Shows a paged list of the signed-in customer's payment records for one month, with that month's
 * total, loaded from the Gy_Customer CustomerPay endpoint. loadData starts a fresh list and
 * adapter and fetches page one. Pull-to-refresh, load-more and the month picker all go back
 * through LoadOrdersData, which appends each returned page to the shared payList and advances
 * pageIndex. The year and month fields are sent with every request and overwritten from every
 * response, and the history picker rewrites them to switch months. Tapping a row hands its id to
 * the delegate set through setDetegate.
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

public class OrderCustomerPayView extends LinearLayout {
    private Context context;
    private TextView textmoney;
    private ListView listView;
    private KProgressHUD hud;
    private CommonAdapter<JSONObject> adapter;

    /**
     * Receives row taps; it must be set before a row is clicked, because onItemClick calls it
     * directly.
     */
    private IOrderClinetPaygDetegate detegate;
    /**
     * Holds the rows of every page loaded so far; it is created in loadData, so loadData must run
     * before the refresh, load-more or picker handlers, which clear it or append to it.
     */
    private List<JSONObject> payList;

    /**
     * totalRecords comes from the last response and decides when load-more stops.
     */
    private int totalRecords = 0;
    private int pageSize = 50;
    /**
     * The next page to request, starting at 1 and advanced only after a non-empty page.
     */
    private int pageIndex = 1;
    /**
     * Month being shown; 0 and 0 are sent until a response supplies real values, and the picker's
     * first entry sets both back to 0.
     */
    private int year=0;
    private int month=0;

    /**
     * All four constructors inflate the same layout into this view and then wire it up, so every
     * entry path ends in the same state.
     */
    public OrderCustomerPayView(Context context) {
        super(context);
        this.context=context;
        inflate(context, R.layout.layout_order_cuspay,this);
        initView();
    }

    public OrderCustomerPayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        inflate(context, R.layout.layout_order_cuspay,this);
        initView();
    }

    public OrderCustomerPayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        inflate(context, R.layout.layout_order_cuspay,this);
        initView();
    }

    public OrderCustomerPayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context=context;
        inflate(context, R.layout.layout_order_cuspay,this);
        initView();
    }

    private void initView() {
        TextView textview=(TextView)findViewById(R.id.texttitle);
        textview.setText("本月支付金额(元)");

        listView=(ListView)findViewById(R.id.listview);
        textmoney=(TextView)findViewById(R.id.textmoney);

        findViewById(R.id.btn_history).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                showDialog();
            }
        });

        RefreshLayout refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Starts over from page one and keeps the current year and month for the request.
                payList.clear();
                pageIndex=1;
                LoadOrdersData();
                refreshLayout.finishRefresh(1500);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Stops when the pages already loaded cover the total: with total 120 and size 50,
                // pageIndex is 4 after three pages, 50*3 = 150 >= 120, so no further request is
                // made.
                if(totalRecords<= pageSize *(pageIndex -1))
                {
                    refreshLayout.setNoMoreData(true);
                    return;
                }
                LoadOrdersData();
                refreshLayout.finishLoadMore(1500);
            }
        });
    }

    /**
     * Resets to page one with a new empty list and adapter, then fetches.
     */
    public void loadData()
    {
        pageIndex=1;
        payList=new ArrayList<>();

        bindListView();
        LoadOrdersData();
    }

    //加载数据
    private void LoadOrdersData()
    {
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        // Sends the user number, the page position and the selected year and month.
        HashMap<String,Object> params = new HashMap<String,Object>() {{
            put("cusNum", StaticVariable.getUserNum());
            put("page",pageIndex);
            put("size",pageSize);
            put("year",year);
            put("month",month);
        }};
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Customer", "CustomerPay", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();

                JSONObject jsonObject=JSONObject.parseObject(apiResult.Data);
                // The response's year and month replace the fields, so later pages and the picker
                // use the month the server answered for.
                year=jsonObject.getIntValue("year");
                month=jsonObject.getIntValue("month");
                totalRecords=jsonObject.getIntValue("total");
                textmoney.setText(String.format("¥%.2f",jsonObject.getDoubleValue("money")));

                List<JSONObject> items=jsonObject.getJSONArray("payList").toJavaList(JSONObject.class);
                // Only a non-empty page advances pageIndex, so an empty reply leaves the next
                // request on the same page.
                if(items!=null&&items.size()>0)
                {
                    payList.addAll(payList.size(),items);
                    pageIndex++;
                }
                // The adapter is given the whole accumulated list each time, not just the new
                // page.
                adapter.setData(payList);
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
                ToastUtility.showShort("获取记录失败");
            }
        });
    }

    /**
     * Builds a fresh adapter over payList that renders name, client name and pay amount for each
     * row, then attaches it along with the click listener; it is called again after a month change
     * so the list restarts from an empty adapter.
     */
    private void bindListView()
    {
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_order_cuspay_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject model, int position) {
                holder.setText(R.id.textname,model.getString("name"));
                holder.setText(R.id.textclientname,String.format("跟单顾客：%s",model.getString("clientName")));
                holder.setText(R.id.textmoney,String.format("￥%.2f元",model.getDouble("payMoney")));
            }
        };
        adapter.setData(payList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the row from the adapter, so the position maps onto payList order.
                JSONObject payModel=(JSONObject) adapterView.getAdapter().getItem(i);

                detegate.openClientPayBill(payModel.getIntValue("id"));
            }
        });
    }

    /**
     * Offers the current month plus the three months before the one shown; picking an entry stores
     * its year and month and reloads from page one.
     */
    private void showDialog()
    {
        int fitstyear=year;
        int firstmoth=month;
        int secyear;
        int secmoth;
        int thirdyear;
        int thirdmoth;

        // the three months before the current one, wrapping into the previous year
        switch (month)
        {
            case 1:
                fitstyear=year-1;
                firstmoth=12;
                secyear=year-1;
                secmoth=11;
                thirdyear=year-1;
                thirdmoth=10;
                break;
            // Month 2 gives month 1 of the same year, then months 12 and 11 of the previous year.
            case 2:
                fitstyear=year;
                firstmoth=1;
                secyear=year-1;
                secmoth=12;
                thirdyear=year-1;
                thirdmoth=11;
                break;
            case 3:
                fitstyear=year;
                firstmoth=2;
                secyear=year;
                secmoth=1;
                thirdyear=year-1;
                thirdmoth=12;
                break;
            // From month 4 up, all three earlier months fall in the same year: month 7 gives 6, 5
            // and 4.
            default:
                fitstyear = year;
                firstmoth = month - 1;
                secyear = fitstyear;
                secmoth = month - 2;
                thirdyear = fitstyear;
                thirdmoth = month - 3;
                break;
        }

        List<String> data = new ArrayList<>();
        data.add("当前月份");
        data.add(fitstyear+"年"+firstmoth+"月");
        data.add(secyear+"年"+secmoth+"月");
        data.add(thirdyear+"年"+thirdmoth+"月");

        OptionPicker picker = new OptionPicker((AppCompatActivity)context);
        picker.setData(data);
        picker.setTitle("请选择日期");
        picker.setHeight(900);
        picker.setDefaultPosition(0);
        picker.setCanceledOnTouchOutside(false);

        // These copies are needed because the listener can only capture effectively final locals,
        // and the first year and month are reassigned in the switch.
        int finalFitstyear = fitstyear;
        int finalFirstmoth = firstmoth;
        int finalSecyear = secyear;
        int finalSecmoth = secmoth;
        int finalThirdyear = thirdyear;
        int finalThirdmoth = thirdmoth;
        picker.setOnOptionPickedListener(new OnOptionPickedListener() {
            @Override
            public void onOptionPicked(int position, Object item) {
                switch (position)
                {
                    case 1:
                        year = finalFitstyear;
                        month = finalFirstmoth;
                        break;
                    case 2:
                        year = finalSecyear;
                        month = finalSecmoth;
                        break;
                    case 3:
                        year = finalThirdyear;
                        month = finalThirdmoth;
                        break;
                    case 0:
                        year = 0;
                        month = 0;
                        break;
                }

                // Resets paging and rebuilds the adapter before fetching, so the new month's rows
                // are not appended after the old ones.
                pageIndex=1;
                payList.clear();
                bindListView();
                LoadOrdersData();
            }
        });

        picker.show();
    }

    /**
     * Implemented by the host to open the bill for the id of a tapped payment record.
     */
    public interface IOrderClinetPaygDetegate {
        void openClientPayBill(int payId);
    }

    public void setDetegate(IOrderClinetPaygDetegate detegate) {
        this.detegate = detegate;
    }
}
