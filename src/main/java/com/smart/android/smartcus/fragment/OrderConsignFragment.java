/*
 * Shows one order in a dialog and records its shipment. The order travels as a JSON string in the
 * fragment arguments: `newInstance` writes it there, and `initView` parses it back inside
 * `onCreateDialog`. The consignee, address and delivery mode are shown read-only, and the user
 * types a carrier name and a bill number. `saveConsign` checks both fields, writes them into the
 * order together with `pay_status` 3, and sends a PUT to `App_ColouredOrder`. On success it passes
 * the updated order to the listener set through `setConsignListener` and closes the dialog.
 */
package com.smart.android.smartcus.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.KeyboardUtils;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.base.MyOneLineView;
import com.smart.android.smartcus.modules.ToastUtility;

public class OrderConsignFragment extends DialogFragment  {


    private View view;
    private MyOneLineView delivery_com;
    private MyOneLineView delivery_billnum;
    /**
     * Parsed from the arguments in `initView`; `saveConsign` changes this same object, and it is
     * also the object handed to the listener.
     */
    private JSONObject order;
    private OnConsignListener mListener;

    /**
     * Stores the order as a string so the arguments hold only a `Bundle`-safe value; a null order
     * throws here in `toJSONString`.
     */
    public static OrderConsignFragment newInstance(JSONObject order) {
        OrderConsignFragment frag = new OrderConsignFragment();
        Bundle args = new Bundle();
        args.putString("order", order.toJSONString());
        frag.setArguments(args);
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // Inflated with no parent because the `AlertDialog` supplies the container; the field is
        // kept so `initView` can look up views and `saveConsign` can hide the keyboard.
        view = inflater.inflate(R.layout.fragment_orderconsign, null);
        builder.setView(view);
        // Must run after `view` is assigned, since every lookup in `initView` goes through it.
        initView();
        return builder.create();
    }


    private void initView() {
        order = JSON.parseObject(getArguments().getString("order"));
        MyOneLineView textContactName = view.findViewById(R.id.textContactName);
        textContactName.initMine(R.mipmap.user, "收货人：", String.format("%s  %s", order.getString("contactName"), order.getString("mobile")), false);

        MyOneLineView textAddress = view.findViewById(R.id.textAddress);
        textAddress.init(R.mipmap.icon_address, order.getString("address"));
        textAddress.showArrow(false);

        MyOneLineView delivery_mode = view.findViewById(R.id.delivery_mode);
        // `delivery_mode` 0 shows self pickup, 1 shows express, and any other value, including a
        // missing key read as 0 by `getIntValue`, falls into the first two checks or shows
        // logistics.
        delivery_mode.initMine(R.mipmap.icon_device, "发货方式：", order.getIntValue("delivery_mode") == 0 ? "自提" : order.getIntValue("delivery_mode") == 1 ? "快递" : "物流", false);

        delivery_com = view.findViewById(R.id.delivery_com);
        delivery_com.initItemWidthEdit(R.mipmap.icon_simicolor, "物流：", "请输入物流公司名称");

        delivery_billnum = view.findViewById(R.id.delivery_billnum);
        delivery_billnum.initItemWidthEdit(R.mipmap.icon_phone, "单号：", "请输入物流单号");

        view.findViewById(R.id.btn_cancel).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                OrderConsignFragment.this.dismiss();
            }
        });

        view.findViewById(R.id.btn_save).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                saveConsign();
            }
        });
    }

    private void saveConsign() {
        // Each field is checked in turn; the first empty one shows its toast and returns before
        // any request is made.
        if(delivery_com.getEditContent().length() == 0) {
            ToastUtility.showShort("请输入物流公司名称");
            return;
        }
        if(delivery_billnum.getEditContent().length() == 0) {
            ToastUtility.showShort("请输入物流单号");
            return;
        }

        KeyboardUtils.hideSoftInput(view);
        // These values are written into `order` before the request, so after a failure the object
        // already carries them, and a retry overwrites them with the current input.
        order.put("pay_status", 3);
        order.put("delivery_com", delivery_com.getEditContent());
        order.put("delivery_billnum", delivery_billnum.getEditContent());
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "App_ColouredOrder", order, new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult result) {
                        // The listener is optional; without one the dialog just closes after a
                        // successful save.
                        if (mListener != null)
                            mListener.success(order);
                        OrderConsignFragment.this.dismiss();
                    }

                    @Override
                    public void failure(ApiResult result) {
                        // The dialog stays open on failure, so the user can press save again.
                        ToastUtility.showShort("保存发货状态失败");
                    }
                });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    public interface OnConsignListener {
        void success(JSONObject order);
    }

    public void setConsignListener(OnConsignListener listener) {
        mListener = listener;
    }
}
