/*
 * Dialog that records a payment of a consultant's reward for one settlement, posting it to the
 * Gy_Customer CreatePayBill service. newInstance stores the settlement and client maps as
 * arguments; initView reads them back and prefills the form. Save runs checkData, which requires
 * the key fields and asks for confirmation when the typed amount differs from the settlement
 * amount, then saveBill sends the settlement together with a new pay bill. On success the
 * registered listener is told and the dialog closes; on failure the server message is shown and
 * the dialog stays open.
 */
package com.smart.android.smartcus.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.io.Serializable;
import java.util.Map;

public

// 支付顾问奖励视图

class PayToClientFragment extends DialogFragment {

    // MARK: - view初始化相关
    private Context context;
    private View view;
    private Map settlement; //某个台账
    private KProgressHUD hud;

    // MARK: - view初始化相关
    private EditText textname;
    private EditText textpayname;
    private EditText textPayMoney;
    private EditText textPayTime;
    private EditText textRemark;
    private EditText textbank;
    private EditText textaccount;
    private EditText textPayBillNum;


    // 支付成功后，通知监听者
    private onPayStatusListener mListener;

    // 支付成功后，回调数据
    public interface onPayStatusListener {
        void payStatus(Boolean isPay);
    }


    /**
     * Both maps are cast to Serializable to fit in the Bundle, so the maps passed in must
     * implement Serializable or the cast throws ClassCastException.
     */
    public static PayToClientFragment newInstance(Map settlement, Map client) {
        PayToClientFragment fragment = new PayToClientFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("settlement", (Serializable) settlement);
        bundle.putSerializable("client", (Serializable) client);
        fragment.setArguments(bundle);
        return fragment;
    }

    public PayToClientFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_payto_client, container, false);
        initView();//初始化view

        return view;
    }

    @Override

    public void onAttach(Context context) {

        super.onAttach(context);
        // Kept for building the confirmation dialog and progress HUD.
        this.context = context;

    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Cleared so a save finishing after detach notifies nobody, since success checks for null
        // first.
        mListener = null;

    }

    private void initView(){

        // Arguments must have been set by newInstance; the settlement map is kept for checkData
        // and saveBill, the client map only supplies bank and account.
        settlement = (Map)getArguments().getSerializable("settlement");
        Map client = (Map)getArguments().getSerializable("client");

        textname = view.findViewById(R.id.textname);
        textpayname = view.findViewById(R.id.textpayname);
        textPayBillNum = view.findViewById(R.id.textPayBillNum);
        textPayMoney = view.findViewById(R.id.textPayMoney);
        textPayTime = view.findViewById(R.id.textPayTime);
        textRemark = view.findViewById(R.id.textRemark);
        textbank = view.findViewById(R.id.textbank);
        textaccount = view.findViewById(R.id.textaccount);

        view.findViewById(R.id.btn_cancel).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {

                KeyboardUtils.hideSoftInput(v);
                dismiss();
            }
        });

        view.findViewById(R.id.btn_save).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {

                KeyboardUtils.hideSoftInput(v);
                checkData();
            }
        });

        textname.setText(String.format("支付顾问：%s订单(%s)奖励金",settlement.get("clientName"),settlement.get("order_sn")));
        textpayname.setText("微信支付");
        // The amount field is left empty with the settlement amount as a hint, e.g. 88 shows as
        // "结算金额：88.00", so the payer must type it.
        textPayMoney.setHint(String.format("结算金额：%.2f",Utility.myConvertDouble(settlement.get("clientMoney"))));
        textPayTime.setText(Utility.myConvertLongToDate(System.currentTimeMillis()));
        textRemark.setText(Utility.myConvertToString(settlement.get("remark")));
        textbank.setText(Utility.myConvertToString(client.get("bank")));
        textaccount.setText(Utility.myConvertToString(client.get("account")));
    }

    private void checkData() {

        // Pay bill number and remark are not checked and may be left empty.
        if (textname.getText().length()==0){

            ToastUtility.showShort("请输入付款单名称");
            return;
        }
        if (textpayname.getText().length()==0){

            ToastUtility.showShort("请输入付款方式");
            return;
        }
        if (textPayMoney.getText().length()==0){

            ToastUtility.showShort("请输入付款金额");
            return;
        }
        if (textPayTime.getText().length()==0){

            ToastUtility.showShort("请输入付款时间");
            return;
        }
        if (textbank.getText().length()==0){

            ToastUtility.showShort("请输入收款银行");
            return;
        }
        if (textaccount.getText().length()==0){

            ToastUtility.showShort("请输入收款账号");
            return;
        }

        // Compares numeric values, so "88.00" against a settlement of 88 saves directly, while
        // "88.5" asks for confirmation first; cancelling leaves the form open for editing.
        if (Utility.myConvertDouble(textPayMoney.getText()) != Utility.myConvertDouble(settlement.get("clientMoney"))) {

            MyAlertDialog myAlertDialog = new MyAlertDialog(context).builder().setTitle("金额不一致").
                    setMsg("支付金额是与结算金额不一致。是否继续支付？");
            myAlertDialog.setPositiveButton("确认", v -> saveBill()).
                    setNegativeButton("取消", v -> {}).show();

        } else {
            saveBill();
        }
    }

    // 新增付款单
    private void saveBill() {

        // A new HUD is created for each save attempt.
        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("请稍候").
                setBackgroundColor(ColorUtils.getColor(R.color.gray3)).setDetailsLabel("正在加载数据...");
        hud.show();

        JSONObject payBill = new JSONObject() {{
            put("Name", textname.getText());
            put("KjYear", settlement.get("kjYear"));
            put("KjMonth", settlement.get("kjMonth"));
            put("SettlementId", settlement.get("id"));
            put("CusNum", settlement.get("cusNum"));
            put("ClientNum", settlement.get("clientNum"));
            // 支付方式
            put("PayName", textpayname.getText());
            put("PayMoney", textPayMoney.getText());
            put("PayBillNum", textPayBillNum.getText());
            put("PayTime", textPayTime.getText());
            put("CreateTime", System.currentTimeMillis());
            put("CreateMan", StaticVariable.getUserName());
            put("Remark", textRemark.getText());
            put("Bank",textbank.getText());
            put("Account",textaccount.getText());
            put("PayType", 1);
        }};
        // The request carries the whole settlement map next to the new bill, so the service
        // receives both together.
        JSONObject params = new JSONObject() {{
            put("settlement", settlement);
            put("payBill", payBill);
        }};
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Customer", "CreatePayBill", params,
                new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult result) {

                        hud.dismiss();
                        // Only success reports true; failure does not call the listener.
                        if (mListener != null) mListener.payStatus(true); //支付成功后，通知监听者
                        dismiss();
                    }

                    @Override
                    public void failure(ApiResult result) {

                        hud.dismiss();
                        // The dialog stays open so the user can correct the form and save again.
                        ToastUtility.showLong(result.Errmsg);
                    }
                });
    }

    // 定义接口 -- 添加监听
    public void setPayStatusListener(onPayStatusListener listener) {

        // Should be set after creating the dialog; it is cleared again in onDetach.
        mListener = listener;

    }

}
