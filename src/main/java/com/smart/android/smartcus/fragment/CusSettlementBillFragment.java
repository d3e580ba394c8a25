/*
 * Shows a single App_Settlement record, read either from the customer's side or the service
 * centre's side. setArgs must supply the ID and side before init, because init requests the record
 * by ID at once. A successful reply stores it in settlement and initView fills the detail views
 * from it. The right nav button opens the linked order only after the record has loaded. On the
 * service-centre side an unpaid record shows a pay button, which looks up the Gy_Client row by
 * clientNum and opens PayToClientFragment; a pay status callback closes this screen.
 */
package com.smart.android.smartcus.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.TimeUtil;
import com.smart.android.smartcus.modules.ToastUtility;

import java.util.List;

public class CusSettlementBillFragment extends BaseFragment {

    // region 属性(Property)

    private int settleId; // 结算单ID
    // isCus 为true取客户单据，为false取服务中心单据
    private boolean isCus;
    /**
     * Reused by loading and paying; each call builds a new dialog.
     */
    private KProgressHUD hud;
    /**
     * Stays null until the load succeeds, and both navRightClicked and payToClient check for that.
     */
    private JSONObject settlement;

    // endregion

    public void setArgs(int settleId, boolean isCus) {
        // Must be called before the fragment initializes, since init queries with settleId.
        this.settleId = settleId;
        this.isCus = isCus;
    }


    // region 重写(Override)

    @Override
    protected void init() {
        setTitle("结算单");
        enableLeftButton("返回", 0);
        // The right button leads to the settlement's order via "order_id".
        enableRightButton("订单", 0);
        loadSettlementData();
    }

    @Override
    protected void navRightClicked() {
        // Before the record loads, or if it failed to load, the tap is ignored.
        if (settlement == null) return;
        getMainActivity().openCusOrderBillFragment(settlement.getIntValue("order_id"));
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_client_settlementbill;
    }

    // endregion

    // region 方法(Method)

    private void initView() {

        TextView textorderno = getView().findViewById(R.id.textorderno);
        TextView textaddtime = getView().findViewById(R.id.textaddtime);
        TextView textclientname = getView().findViewById(R.id.textclientname);
        TextView textordermoney = getView().findViewById(R.id.textordermoney);
        TextView textdiscount = getView().findViewById(R.id.textdiscount);
        TextView textcreateman = getView().findViewById(R.id.textcreateman);
        TextView textmoney = getView().findViewById(R.id.textmoney);
        TextView textcreatetime = getView().findViewById(R.id.textcreatetime);
        TextView textpay = getView().findViewById(R.id.textpay);
        TextView textremark = getView().findViewById(R.id.textremark);

        // Only called after settlement has been set, so every read below assumes a loaded record.
        getView().findViewById(R.id.linecontent).setVisibility(View.VISIBLE);

        double discount;
        double money;
        boolean isPay;

        Button btnPay = getView().findViewById(R.id.btn_pay);
        // The service-centre side reads the client fields, and the customer side reads the cus
        // fields.
        if (!isCus) { // 服务中心数据
            if (!settlement.getBoolean("isPayClient")) {
                btnPay.setVisibility(View.VISIBLE);
                // Only an unpaid service-centre record gets the pay button; on the customer side
                // it is never shown.
                btnPay.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        payToClient();
                    }
                });
            }
            discount = settlement.getDoubleValue("clientDiscount");
            money = settlement.getDoubleValue("clientMoney");
            isPay = settlement.getBooleanValue("isPayClient");
        } else {
            discount = settlement.getDoubleValue("cusDiscount");
            money = settlement.getDoubleValue("cusMoney");
            isPay = settlement.getBooleanValue("isPayCus");
        }

        textorderno.setText(settlement.getString("order_sn"));
        textaddtime.setText(TimeUtil.getTimeStr(settlement.getLongValue("add_time")));
        textclientname.setText(settlement.getString("cusName"));
        textordermoney.setText(String.format("¥%.2f元", settlement.getDoubleValue("orderMoney")));
        // The discount is stored as a fraction: 0.85 shows as "85%".
        textdiscount.setText(String.format("%.0f%%", discount * 100));
        textcreateman.setText(settlement.getString("createMan"));
        textmoney.setText(String.format("¥%.2f元", money));
        textcreatetime.setText(TimeUtil.getTimeStr(settlement.getLongValue("createTime")));
        textpay.setText(isPay ? "已付款" : "未付款");
        textremark.setText(settlement.getString("remark"));
    }

    /**
     *  从服务端获取结算单据
     */
    private void loadSettlementData() {
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        // Example: settleId 12 gives the condition "ID=12"; one row per page is enough for a
        // single record.
        String whereCondition = "ID=" + settleId;

        PagerFilter filter = new PagerFilter();
        filter.setStrWhere(whereCondition); // 条件
        filter.setPageSize(1);   // 分页大小
        filter.setPageIndex(1); // 分页号
        filter.setSortField("id"); // 排序字段
        filter.setSortDirection(1); // 排序类型

        // 调用Api接口
        ApiUtils.getInstance().request("App_Settlement", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();

                JSONObject jsonObject = JSONObject.parseObject(result.Data);
                List<JSONObject> temp = jsonObject.getJSONArray("recordList").toJavaList(JSONObject.class);
                // An empty result hides the detail block instead of showing blank fields.
                if (temp != null && temp.size() > 0) {
                    settlement = temp.get(0);
                    initView();
                    getView().findViewById(R.id.linecontent).setVisibility(View.VISIBLE);
                } else {
                    getView().findViewById(R.id.linecontent).setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(ApiResult result) {
                // On failure only the dialog closes; settlement stays null, so the nav and pay
                // actions do nothing.
                hud.dismiss();
            }
        });
    }

    /**
     * 支付给服务中心
     */
    private void payToClient() {
        // The lookup needs the record's clientNum, so nothing runs before it has loaded.
        if (settlement == null) return;
        String cusNum = settlement.getString("clientNum");
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        // Matches the client row by Number, with the value wrapped in # in the same way as the
        // CusNum filter.
        String whereCondition = "Number=#" + cusNum + "#";

        PagerFilter filter = new PagerFilter();
        filter.setStrWhere(whereCondition); // 条件
        filter.setPageSize(1);   // 分页大小
        filter.setPageIndex(1); // 分页号
        filter.setSortField("id"); // 排序字段
        filter.setSortDirection(1); // 排序类型

        // 调用Api接口
        ApiUtils.getInstance().request("Gy_Client", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();

                JSONObject jsonObject = JSONObject.parseObject(result.Data);
                List<JSONObject> temp = jsonObject.getJSONArray("recordList").toJavaList(JSONObject.class);
                if (temp != null && temp.size() > 0) {
                    // The dialog receives both the settlement and the matched client row.
                    PayToClientFragment payToClientFragment = PayToClientFragment.newInstance(settlement, temp.get(0));
                    // The dialog cannot be dismissed by tapping outside it, so it closes only
                    // through its own flow.
                    payToClientFragment.setCancelable(false);
                    payToClientFragment.setPayStatusListener(status -> {
                        // Any status reported closes this settlement screen, passing true.
                        getMainActivity().closeModalFragment(self,true);
                    });
                    payToClientFragment.show(fragmentManager,"PayToClientFragment");
                } else {
                    // Finding no client row shows the same message as a failed request.
                    ToastUtility.showShort("查询服务中心发生错误");
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("查询服务中心发生错误");
            }
        });
    }
    // endregion
}
