/*
 * Shows a single payment bill looked up by the id passed to setArgs. A one-record paged query
 * fetches the bill with extended fields. Only when a record comes back are the text views filled
 * and the content area shown.
 */
package com.smart.android.smartcus.fragment;

import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.Utility;

import java.util.List;

public class CusPayBillFragment extends BaseFragment {
    private int payId;
    private JSONObject payBill;
    private KProgressHUD hud;

    /**
     * Must be called before the fragment is shown; otherwise payId stays 0 and the query filters
     * on ID=0.
     */
    public void setArgs(int payId) {
        this.payId = payId;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_client_paybill;
    }


    @Override
    protected void init() {

        // No title is set here, unlike the other fragments; the screen goes straight to loading.
        enableLeftButton("返回", 0);
        //加载数据
        loadPayData();
    }

    /**
     * Despite its name, this runs only after the bill arrives, because it reads payBill for every
     * field and ends by making the content visible.
     */
    private void initView() {

        TextView textorderno = getView().findViewById(R.id.textorderno);
        TextView textSettleTime = getView().findViewById(R.id.textSettleTime);
        TextView textclientname = getView().findViewById(R.id.textclientname);
        TextView textPayMoney = getView().findViewById(R.id.textPayMoney);
        TextView textPayName = getView().findViewById(R.id.textPayName);
        TextView textPayBillNum = getView().findViewById(R.id.textPayBillNum);
        TextView textCreateMan = getView().findViewById(R.id.textCreateMan);
        TextView textPayTime = getView().findViewById(R.id.textPayTime);
        TextView textCreateTime = getView().findViewById(R.id.textCreateTime);
        TextView textremark = getView().findViewById(R.id.textremark);


        textorderno.setText(payBill.getString("order_sn"));
        textSettleTime.setText(Utility.myConvertLongToDate(payBill.getLongValue("settleTime"), "yyyy-MM-dd HH:mm:ss"));

        // payType 0 shows the cusName field in the name view; any other value shows clientName.
        int payType = payBill.getIntValue("payType");
        if (payType == 0) {
            textclientname.setText(payBill.getString("cusName"));
        } else {
            textclientname.setText(payBill.getString("clientName"));
        }

        // For example, a payMoney of 1234.5 shows as ¥1234.50元.
        textPayMoney.setText(String.format("¥%.2f元", payBill.getDoubleValue("payMoney")));
        textPayName.setText(payBill.getString("payName"));
        textPayBillNum.setText(payBill.getString("payBillNum"));
        textCreateMan.setText(payBill.getString("createMan"));
        // payTime is shown as the raw string from the server, while settleTime and createTime are
        // longs formatted as yyyy-MM-dd HH:mm:ss.
        textPayTime.setText(payBill.getString("payTime"));
        textCreateTime.setText(Utility.myConvertLongToDate(payBill.getLongValue("createTime"), "yyyy-MM-dd HH:mm:ss"));
        textremark.setText(payBill.getString("remark"));

        TextView textbank = getView().findViewById(R.id.textbank);
        TextView textaccount = getView().findViewById(R.id.textaccount);

        textbank.setText(payBill.getString("bank"));
        textaccount.setText(payBill.getString("account"));

        //显示内容
        getView().findViewById(R.id.linecontent).setVisibility(View.VISIBLE);
    }


    private void loadPayData() {
        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();
        // Filters by id, asks for one record from page 1, and sorts by id with direction 1.
        String strWhere = "ID=" + payId;
        PagerFilter filter = new PagerFilter();
        filter.setStrWhere(strWhere);
        filter.setPageSize(1);
        filter.setPageIndex(1);
        filter.setSortField("id");
        filter.setSortDirection(1);

        ApiUtils.getInstance().request("App_PayBill", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();

                // Expects Data to hold a "recordList" array, and uses only its first record. An
                // empty list leaves the content area as the layout defines it.
                List<JSONObject> bills = JSONObject.parseObject(result.Data).getJSONArray("recordList").toJavaList(JSONObject.class);
                if (bills != null && bills.size() > 0) {
                    payBill = bills.get(0);
                    initView();
                }

            }

            @Override
            public void failure(ApiResult result) {

                // On failure the spinner closes and no message is shown.
                hud.dismiss();
            }
        });
    }

}
