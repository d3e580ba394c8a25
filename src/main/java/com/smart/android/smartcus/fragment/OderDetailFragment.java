/*
 * Shows one order passed in through setArgs, copying its contact, payment and delivery fields from
 * the order JSON into the layout when init runs. setArgs must run before the view is built,
 * because init, initView and deliveryInfo all read the order field and return early while it is
 * null. When the docked object does not lock the scheme, initView wires a consign button and a
 * reject button. On success, either path notifies the client, sets isModi and closes the modal
 * through the main activity with true. The back button also reports isModi, and the right button
 * opens the order's colour breakdown by id and remark.
 */
package com.smart.android.smartcus.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.StringUtils;
import com.hb.dialog.myDialog.MyAlertInputDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.util.List;

/**
 * 订单明细
 */

public class OderDetailFragment extends BaseFragment {

    /**
     * Order record supplied by setArgs. It stays null until then, and every method that fills
     * views checks it first.
     */
    private JSONObject order;
    private KProgressHUD hud;
    /**
     * True only when a docked object was given and its "islock_scheme" flag is true. In that case
     * initView leaves the pay status label unset and attaches no consign or reject listeners.
     */
    private boolean isObjectDocked;             //调色配方是否锁定
    /**
     * Becomes true only after a successful consign or reject. It is handed back to the host when
     * the modal closes.
     */
    private boolean isModi;                     //是否修改数据

    /**
     * Host callbacks: one opens the colour breakdown for an order id and remark, and the other
     * closes this modal with a flag saying whether data changed.
     */
    public interface OderDetailFragmentDelegate{
        void openOrderColouredFragment(int orderId, String remark);
        void closeModalFragment(Fragment vc, boolean isModi);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_orderdetail;
    }

    @Override
    protected void init() {
        setTitle("调色订单详情");
        enableLeftButton("返回", 0);
        enableRightButton("详细", 0);
        initView();
        // deliveryInfo runs after initView and writes the same contactName, mobile and address
        // keys into the same three views, so those fields end with identical values.
        deliveryInfo();
        TextView textOrderStatus = getView().findViewById(R.id.textorderstatus);
        // The delivery block is hidden up front, so it also stays hidden when order is null. Only
        // statuses 3 and 4 make it visible.
        getView().findViewById(R.id.lineDelivery).setVisibility(View.INVISIBLE);
        if(order == null) return;
        // getIntValue returns 0 for a missing key, so an order without pay_status shows as
        // awaiting payment. Values outside 0 to 4 leave the label at its layout default.
        switch (order.getIntValue("pay_status")){
            case 0:
                textOrderStatus.setText("等待支付");
                break;
            case 1:
                textOrderStatus.setText("支付失败");
                break;
            case 2:
                textOrderStatus.setText("等待发货");
                break;
            case 3:
                getView().findViewById(R.id.lineDelivery).setVisibility(View.VISIBLE);
                textOrderStatus.setText("已发货");
                break;
            case 4:
                getView().findViewById(R.id.lineDelivery).setVisibility(View.VISIBLE);
                textOrderStatus.setText("已完成");
                break;
        }
    }

    @Override
    protected void navLeftClicked() {
        // isModi is passed so the host learns whether a consign or reject happened before the user
        // pressed back.
        getMainActivity().closeModalFragment(self, isModi);
        super.navLeftClicked();
    }

    @Override
    protected void navRightClicked() {
        if(order == null) return;
        // The id falls back to 0 if the key is missing. The remark is passed as-is and may be
        // null.
        getMainActivity().openOrderColouredFragment(order.getIntValue("id"), order.getString("remark"));
    }

    public void setArgs(JSONObject order, JSONObject dockedObject){
        this.order = order;
        // For example, a null dockedObject gives false, so the order stays editable.
        this.isObjectDocked = dockedObject != null && dockedObject.getBoolean("islock_scheme");
    }

    private void initView(){
        if(order == null) return;

        TextView textNumber = getView().findViewById(R.id.textnumber);
        TextView textCreateTime = getView().findViewById(R.id.textCreateTime);
        TextView textClientName = getView().findViewById(R.id.textclientname);
        TextView textContactName = getView().findViewById(R.id.textContactName);
        TextView textMobile = getView().findViewById(R.id.textMobile);
        TextView textWeChat = getView().findViewById(R.id.textWeChat);
        TextView textAddress = getView().findViewById(R.id.textAddress);
        TextView textRemark = getView().findViewById(R.id.textRemark);

        textNumber.setText(order.getString("number"));
        // createTime is read as a long, which is 0 when missing, and formatted down to the second.
        textCreateTime.setText(Utility.myConvertLongToDate(order.getLongValue("createTime"), "yyyy-MM-dd HH:mm:ss"));
        textClientName.setText(order.getString("clientName"));
        textContactName.setText(order.getString("contactName"));
        textMobile.setText(order.getString("mobile"));
        textWeChat.setText(order.getString("weChat"));
        textAddress.setText(order.getString("address"));
        textRemark.setText(order.getString("remark"));

        // Tapping the client name starts a server lookup of the full client record rather than
        // using the fields already on the order.
        textClientName.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                viewClientInfo();
            }
        });

        TextView textPayName = getView().findViewById(R.id.textpay_name);
        TextView textPayStatus = getView().findViewById(R.id.textpay_status);
        TextView textFee = getView().findViewById(R.id.textfee);
        TextView textAmount = getView().findViewById(R.id.textamount);
        TextView textPayTime = getView().findViewById(R.id.textpay_time);
        TextView textPayId = getView().findViewById(R.id.textpay_id);
        Button btnConsign = getView().findViewById(R.id.btn_consign);
        Button btnReject = getView().findViewById(R.id.btn_reject);
        LinearLayout lineOpt = getView().findViewById(R.id.lineopt);

        // The consign/reject row is hidden by default. It becomes visible only for status 2
        // (awaiting shipment) and only when the scheme is not locked.
        lineOpt.setVisibility(View.GONE);
        textPayName.setText(order.getString("pay_name"));

        // When locked, this whole block is skipped. Fee, amount, pay time and pay id below are
        // still filled either way.
        if(!isObjectDocked){
            switch (order.getIntValue("pay_status")){
                case 0:
                    textPayStatus.setText("等待支付");
                    break;
                case 1:
                    textPayStatus.setText("付款失败");
                    break;
                case 2:
                    textPayStatus.setText("等待发货");
                    lineOpt.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    textPayStatus.setText("已发货");
                    break;
                case 4:
                    textPayStatus.setText("完成");
                    break;
            }

            btnConsign.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    OrderConsignFragment oc = OrderConsignFragment.newInstance(order);
                    oc.show(fragmentManager, "orderconsign");
                    // The consign dialog is made non-cancelable, so it can be left only through
                    // its own controls.
                    oc.setCancelable(false);
                    // The listener receives the saved delivery record. The notice's time is the
                    // phone's current time as HH:mm, not a time taken from the record.
                    oc.setConsignListener(deliver -> {
                        ToastUtility.showShort("保存发货状态成功");
                        //向客户发送通知
                        String title = "调色订单发货通知";
                        String text = String.format("您的调色订单于 %s 发出。物流公司：%s， 物流单号：%s， 收货人：%s",
                                Utility.myConvertLongToDate(System.currentTimeMillis(), "HH:mm"),
                                deliver.getString("delivery_com"),
                                deliver.getString("delivery_billnum"),
                                deliver.getString("contactName"));
                        // The push notice goes to the client whose number is in the delivery
                        // record, not in this order.
                        ClassFun.getInstance().PushNoticeToUser("Gy_Client", deliver.getString("clientNum"), title, text, false);
                        //向客户发送短信
                        if(!Utility.isObjectNull(deliver.getString("mobile"))){
                            JSONObject params = new JSONObject();
                            params.put("name", deliver.getString("contactName"));
                            params.put("delivery_com", deliver.getString("delivery_com"));
                            params.put("delivery_billnum", deliver.getString("delivery_billnum"));
                            params.put("cusmobile", deliver.getString("cusMobile"));
                            ClassFun.getInstance().SendSmsToUser("SMS_170515821", deliver.getString("mobile"), params, null);
                        }

                        // isModi is set before closing, although the close call passes true
                        // directly.
                        isModi = true;
                        getMainActivity().closeModalFragment(self, true);
                    });
                }
            });

            btnReject.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    // The reason dialog is not cancelable by tapping outside it. It closes only
                    // through Confirm or Cancel.
                    MyAlertInputDialog builder = new MyAlertInputDialog(context).builder().setTitle("请输入拒绝订单原因").setEditText("").setCancelable(false);
                    builder.setPositiveButton("确认", view -> {
                        // An empty reason keeps the dialog open and shows a toast, so rejectOrder
                        // is never called without text.
                        if(StringUtils.isEmpty(builder.getResult())){
                            ToastUtility.showLong("请输入拒绝订单原因!");
                            return;
                        }
                        KeyboardUtils.hideSoftInput(view);
                        // rejectOrder only starts an async request. The dialog is dismissed at
                        // once, whatever the outcome.
                        rejectOrder(builder.getResult());
                        builder.dismiss();
                    }).setNegativeButton("取消", view -> {
                        KeyboardUtils.hideSoftInput(view);
                        builder.dismiss();
                    });
                    builder.show();
                }
            });
        }

        // Numbers are shown with Java's default double formatting. For example, 30 becomes "30.0",
        // 12.5 becomes "12.5", and a missing key becomes "0.0".
        textFee.setText(String.valueOf(order.getDoubleValue("fee")));
        textAmount.setText(String.valueOf(order.getDoubleValue("amount")));
        textPayTime.setText(order.getString("pay_time"));
        textPayId.setText(order.getString("pay_id"));
    }

    private void deliveryInfo(){
        if(order == null) return;

        TextView textDeliveryMode = getView().findViewById(R.id.textdelivery_mode);
        TextView textDeliveryCom = getView().findViewById(R.id.textdelivery_com);
        TextView textDeliveryBillNum = getView().findViewById(R.id.textdelivery_billnum);
        TextView textContactName = getView().findViewById(R.id.textContactName);
        TextView textMobile = getView().findViewById(R.id.textMobile);
        TextView textAddress = getView().findViewById(R.id.textAddress);

        // Mode 0 shows self-pickup and 1 shows courier. Any other value shows logistics. A missing
        // key reads as 0, so it shows self-pickup.
        textDeliveryMode.setText(Utility.myConvertInt(order.getIntValue("delivery_mode")) == 0 ? "自提" : (Utility.myConvertInt(order.getIntValue("delivery_mode")) == 1 ? "快递" : "物流"));
        textDeliveryCom.setText(order.getString("delivery_com"));
        textDeliveryBillNum.setText(order.getString("delivery_billnum"));
        textContactName.setText(order.getString("contactName"));
        textMobile.setText(order.getString("mobile"));
        textAddress.setText(order.getString("address"));
    }

    //查看客户信息
    private void viewClientInfo(){
        // A new HUD is built on each tap and is dismissed in both callbacks.
        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("请稍候").setBackgroundColor(ColorUtils.getColor(R.color.gray3)).setDetailsLabel("正在加载数据...");
        hud.show();
        PagerFilter pager = new PagerFilter();
        // Matches the client whose Number equals the order's clientNum, using the # delimiters of
        // this filter syntax. Only the first row is requested.
        pager.setStrWhere("Number=#" + order.getString("clientNum") + "#");
        pager.setPageSize(1);
        pager.setPageIndex(1);
        ApiUtils.getInstance().request("Gy_Client", "ListExtend", pager, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult res) {
                hud.dismiss();
                JSONObject obj = JSONObject.parseObject(res.Data);
                List<JSONObject> list = obj.getJSONArray("recordList").toJavaList(JSONObject.class);
                // The first matching record opens the client info page. An empty result only shows
                // a toast.
                if(list != null && list.size() > 0){
                    getMainActivity().openClientInfoFragment(list.get(0));
                }else{
                    ToastUtility.showShort("查询顾问信息失败");
                }
            }

            @Override
            public void failure(ApiResult res) {
                hud.dismiss();
                ToastUtility.showShort("查询顾问信息发生错误");
            }
        });
    }

    //拒绝订单
    private void rejectOrder(String reason){
        // The anonymous JSONObject subclass uses an instance initializer to put the single id
        // field.
        final JSONObject params = new JSONObject(){{
            put("id", order.getIntValue("id"));
        }};
        // Only the order id is posted. The typed reason is used solely in the client notice built
        // below.
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_ColouredOrder", "DeleteOrder", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                ToastUtility.showShort("拒绝订单成功!");
                final String title = "订单被拒绝";
                // The notice contains the order's creation date as MM-dd, the reason, and the
                // signed-in user's name.
                final String text = String.format("您 %s 下达的调色订单由于 %s 原因被 %s 拒绝",
                        Utility.myConvertLongToDate(order.getLongValue("createTime"), "MM-dd"),
                        reason,
                        StaticVariable.getUserName());
                ClassFun.getInstance().PushNoticeToUser("Gy_Client", order.getString("clientNum"), title, text, false);
                isModi = true;
                getMainActivity().closeModalFragment(self, true);
            }

            @Override
            public void failure(ApiResult result) {
                // The server's error message is appended to the toast so the cause is visible.
                ToastUtility.showShort("拒绝订单发生错误!" + result.Errmsg);
            }
        });
    }
}
