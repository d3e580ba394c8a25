/*
 * Shows the signed-in customer's summary figures: an overall amount plus income and payment for
 * this month and last month. initView labels the four rows with zero placeholders. loadData posts
 * the user number to the Gy_Customer CustomerTotal endpoint, and on success fillData writes the
 * five amounts from the reply. A failure dismisses the progress indicator and shows a toast,
 * leaving the placeholders or earlier values in place.
 */
package com.smart.android.smartcus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.base.MyOneLineView;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;

import java.util.HashMap;

public class OrderCustomerTotalView extends LinearLayout {
    private Context context;

    private TextView textmoney;
    private MyOneLineView textmoth;
    private MyOneLineView textlastmoth;
    private MyOneLineView textmothpay;
    private MyOneLineView textlastmothpay;
    private KProgressHUD hud;

    /**
     * Each constructor inflates the summary layout into this view and sets up the rows, so the
     * view is ready for loadData once constructed.
     */
    public OrderCustomerTotalView(Context context) {
        super(context);
        this.context=context;
        inflate(context, R.layout.layout_order_custotal,this);
        initView();
    }

    public OrderCustomerTotalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        inflate(context, R.layout.layout_order_custotal,this);
        initView();
    }

    public OrderCustomerTotalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        inflate(context, R.layout.layout_order_custotal,this);
        initView();
    }

    public OrderCustomerTotalView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context=context;
        inflate(context, R.layout.layout_order_custotal,this);
        initView();
    }

    private void initView() {
        textmoney=(TextView)findViewById(R.id.textmoney);
        textmoth=(MyOneLineView)findViewById(R.id.textmoth);
        textlastmoth=(MyOneLineView)findViewById(R.id.textlastmoth);
        textmothpay=(MyOneLineView)findViewById(R.id.textmothpay);
        textlastmothpay=(MyOneLineView)findViewById(R.id.textlastmothpay);

        // Rows start at zero so the view shows amounts before the first response arrives; the
        // right-hand text of all four rows is then coloured red.
        textmoth.initMine(R.mipmap.btn_share,"本月收益","¥0.00元",false);
        textlastmoth.initMine(R.mipmap.btn_share,"上月收益","¥0.00元",false);
        textmothpay.initMine(R.mipmap.btn_share,"本月支付","¥0.00元",false);
        textlastmothpay.initMine(R.mipmap.btn_share,"上月支付","¥0.00元",false);

        textmoth.setRightTextColor(R.color.material_red);
        textlastmoth.setRightTextColor(R.color.material_red);
        textmothpay.setRightTextColor(R.color.material_red);
        textlastmothpay.setRightTextColor(R.color.material_red);
    }

    /**
     * Public entry point; there is no paging or month state here, so each call fetches the same
     * totals again.
     */
    public void loadData()
    {
        LoadOrdersData();
    }

    //加载数据
    private void LoadOrdersData()
    {
        // A new progress indicator is created for each request and dismissed on either outcome.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        HashMap<String,Object> params = new HashMap<String,Object>() {{
            put("cusNum", StaticVariable.getUserNum());
        }};
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Customer", "CustomerTotal", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();

                // The reply's Data is a JSON string and is parsed into an object before display.
                JSONObject jsonObject=JSONObject.parseObject(apiResult.Data);
                fillData(jsonObject);
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
                ToastUtility.showShort("获取数据失败");
            }
        });
    }

    /**
     * Maps the reply keys money, month, lastMonth, monthPay and lastMonthPay onto the large total
     * and the four rows, formatted to two decimals; fastjson's getDoubleValue yields 0 for a
     * missing key, so an absent field shows as ¥0.00.
     */
    private void fillData(JSONObject jsonObject)
    {
        textmoney.setText(String.format("¥%.2f",jsonObject.getDoubleValue("money")));
        textmoth.setRightText(String.format("¥%.2f元",jsonObject.getDoubleValue("month")));
        textlastmoth.setRightText(String.format("¥%.2f元",jsonObject.getDoubleValue("lastMonth")));
        textmothpay.setRightText(String.format("¥%.2f元",jsonObject.getDoubleValue("monthPay")));
        textlastmothpay.setRightText(String.format("¥%.2f元",jsonObject.getDoubleValue("lastMonthPay")));
    }
}
