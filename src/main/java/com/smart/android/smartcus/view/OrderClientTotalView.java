/*
 * Shows a client's totals as a money figure plus this-month and last-month amounts, fetched once
 * per loadData call by POST to the Gy_Customer/ClientTotal endpoint with the client's number.
 * initView binds four MyOneLineView rows with zero placeholders and hides the two payment rows.
 * fillData then writes every value from the response, including into the hidden rows.
 */
package com.smart.android.smartcus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.base.MyOneLineView;
import com.smart.android.smartcus.modules.ToastUtility;

import java.util.HashMap;
import java.util.Map;

public class OrderClientTotalView extends LinearLayout {
    private Context context;
    //Fields
    private JSONObject client;

    //UI
    private TextView textmoney;
    /**
     * Earnings rows for this and last month, followed by the matching payment rows.
     */
    private MyOneLineView textmoth, textlastmoth, textmothpay, textlastmothpay;

    //region 初始化
    public OrderClientTotalView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.layout_order_custotal, this);
        initView();
    }

    public OrderClientTotalView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.layout_order_custotal, this);
        initView();
    }

    public OrderClientTotalView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(context, R.layout.layout_order_custotal, this);
        initView();
    }

    public OrderClientTotalView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        inflate(context, R.layout.layout_order_custotal, this);
        initView();
    }

    private void initView(){
        textmoney = findViewById(R.id.textmoney);
        textmoth = findViewById(R.id.textmoth);
        textlastmoth = findViewById(R.id.textlastmoth);
        textmothpay = findViewById(R.id.textmothpay);
        textlastmothpay = findViewById(R.id.textlastmothpay);

        // The payment rows are still initialised and filled below, so making them visible only
        // requires changing their visibility.
        textmothpay.setVisibility(View.GONE);
        textlastmothpay.setVisibility(View.GONE);

        // Every row shows ¥0.00元 until a response arrives, and keeps that value if the request
        // fails.
        textmoth.initMine(R.mipmap.btn_share, "本月收益", "¥0.00元", false);
        textlastmoth.initMine(R.mipmap.btn_share, "上月收益", "¥0.00元", false);
        textmothpay.initMine(R.mipmap.btn_share, "本月支付", "¥0.00元", false);
        textlastmothpay.initMine(R.mipmap.btn_share, "上月支付", "¥0.00元", false);

        textmoth.setRightTextColor(R.color.material_red);
        textlastmoth.setRightTextColor(R.color.material_red);
        textmothpay.setRightTextColor(R.color.material_red);
        textlastmothpay.setRightTextColor(R.color.material_red);
    }
    //endregion

    public void loadData(JSONObject client){
        // Stored because the request takes the client's number from it; each call fires a new
        // request.
        this.client = client;

        LoadOrdersData();
    }

    private void LoadOrdersData(){
        final KProgressHUD hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        Map params = new HashMap(){
            {
                put("clientNum", client.getString("number"));
            }
        };

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Customer", "ClientTotal", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();

                JSONObject json = JSONObject.parseObject(apiResult.Data);
                // The whole response object is passed to fillData, which reads each amount by key.
                fillData(json);
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
                // On failure, the amounts already on screen are left as they were.
                ToastUtility.showShort("获取数据失败");
            }
        });
    }

    private void fillData(JSONObject json){
        // fastjson's getDoubleValue yields 0 for a missing key, so an absent field shows ¥0.00; a
        // month value of 12.5 is shown as ¥12.50元.
        textmoney.setText(String.format("¥%.2f", json.getDoubleValue("money")));
        textmoth.setRightText(String.format("¥%.2f元", json.getDoubleValue("month")));
        textlastmoth.setRightText(String.format("¥%.2f元", json.getDoubleValue("lastMonth")));
        textmothpay.setRightText(String.format("¥%.2f元", json.getDoubleValue("monthPay")));
        textlastmothpay.setRightText(String.format("¥%.2f元", json.getDoubleValue("lastMonthPay")));
    }
}
