/*
 * Shows one equipment record, passed in through setArgs as a JSONObject, as a detail screen and
 * offers the actions that fit its state. The record's rejected flag and registTime decide which
 * sections, buttons and status label appear. From the screen the user can open the device's
 * history by serial number, load the registered client through a one-record query, or unbind the
 * device after confirming. Unbinding sends a POST request, pushes a notice to the client and
 * closes this modal screen. setArgs must be called before init, because initView reads the record
 * without a null check.
 */
package com.smart.android.smartcus.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.hb.dialog.myDialog.MyAlertDialog;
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
 * Builds its whole view in init from the record stored by setArgs; the two network actions share
 * the hud field for their progress indicator.
 */
public class EquipmentDetailFragment extends BaseFragment {

    /**
     * Record whose keys (brand, serialNo, registTime, rejected, registClientNum and others) drive
     * every label and branch below.
     */
    private JSONObject equipmentInfo;
    /**
     * Replaced by each request before it is shown, and dismissed in both the success and failure
     * callbacks of that request.
     */
    private KProgressHUD hud;

    @Override
    protected int layoutId() {
        return R.layout.fragment_equipmentdetail;
    }

    /**
     * initView looks up widgets through getView(), so init must run after the fragment's view
     * exists.
     */
    @Override
    protected void init() {
        setTitle("设备信息");
        enableLeftButton("返回", 0);

        initView();
    }

    public void setArgs(JSONObject info) {
        equipmentInfo = info;
    }

    /**
     * Fills every label first and then toggles section visibility. Sections the code never makes
     * visible keep whatever visibility the layout gives them.
     */
    private void initView() {
        TextView txtBrand = (TextView) getView().findViewById(R.id.textbrand);
        TextView txtModel = (TextView) getView().findViewById(R.id.textmodel);
        TextView txtSerialNo = (TextView) getView().findViewById(R.id.textserialno);
        TextView txtCreateMan = (TextView) getView().findViewById(R.id.textcreateman);
        TextView txtCreateTime = (TextView) getView().findViewById(R.id.textcreatetime);
        txtBrand.setText(equipmentInfo.getString("brand"));
        txtModel.setText(equipmentInfo.getString("model"));
        txtSerialNo.setText(equipmentInfo.getString("serialNo"));
        txtCreateMan.setText(equipmentInfo.getString("createMan"));
        // fastjson's getLongValue returns 0 for a missing key, so createTime is always formatted,
        // even when absent.
        txtCreateTime.setText(Utility.myConvertLongToDate(equipmentInfo.getLongValue("createTime"), "yyyy-MM-dd HH:mm:ss"));
        LinearLayout lineReject = (LinearLayout) getView().findViewById(R.id.lineReject);
        TextView textRejectedtime = (TextView) getView().findViewById(R.id.textRejectedtime);
        TextView textRejectedCause = (TextView) getView().findViewById(R.id.textRejectedCause);
        // The rejected time is formatted only when positive; otherwise the label keeps its layout
        // text.
        if (equipmentInfo.getLongValue("rejectedTime") > 0) {
            textRejectedtime.setText(Utility.myConvertLongToDate(equipmentInfo.getLongValue("rejectedTime"), "yyyy-MM-dd HH:mm:ss"));
        }
        textRejectedCause.setText(equipmentInfo.getString("rejectedCause"));
        LinearLayout lineClient = (LinearLayout) getView().findViewById(R.id.lineClient);
        TextView textclientname = (TextView) getView().findViewById(R.id.textclientname);
        TextView textclientmobile = (TextView) getView().findViewById(R.id.textclientmobile);
        TextView textRegistIp = (TextView) getView().findViewById(R.id.textRegistIp);
        TextView textRegistTime = (TextView) getView().findViewById(R.id.textRegistTime);
        textclientname.setText(equipmentInfo.getString("clientName"));
        textclientmobile.setText(equipmentInfo.getString("clientMobile"));
        textRegistIp.setText(equipmentInfo.getString("registIp"));
        textRegistTime.setText(Utility.myConvertLongToDate(equipmentInfo.getLongValue("registTime"), "yyyy-MM-dd HH:mm:ss"));
        LinearLayout lineMobile = (LinearLayout) getView().findViewById(R.id.lineMobile);
        TextView textMobileManufacturer = (TextView) getView().findViewById(R.id.textMobileManufacturer);
        TextView textMobileModel = (TextView) getView().findViewById(R.id.textMobileModel);
        TextView textMobileType = (TextView) getView().findViewById(R.id.textMobileType);
        TextView textMobileVersionName = (TextView) getView().findViewById(R.id.textMobileVersionName);
        textMobileManufacturer.setText(equipmentInfo.getString("mobileManufacturer"));
        textMobileModel.setText(equipmentInfo.getString("mobileModel"));
        textMobileType.setText(equipmentInfo.getString("mobileType"));
        textMobileVersionName.setText(String.valueOf(equipmentInfo.getString("mobileVersionName")));
        LinearLayout lineUser = (LinearLayout) getView().findViewById(R.id.lineUse);
        TextView textCityName = (TextView) getView().findViewById(R.id.textCityName);
        TextView textlastloginIp = (TextView) getView().findViewById(R.id.textLastLoginIp);
        TextView textLastloginDate = (TextView) getView().findViewById(R.id.textLastloginDate);
        textCityName.setText(equipmentInfo.getString("cityName"));
        textlastloginIp.setText(equipmentInfo.getString("lastLoginIp"));
        // A positive lastloginDate is shown as a timestamp; 0 or a missing value shows a
        // never-logged-in placeholder in blue.
        if (equipmentInfo.getLongValue("lastloginDate") > 0) {
            textLastloginDate.setText(Utility.myConvertLongToDate(equipmentInfo.getLongValue("lastloginDate"), "yyyy-MM-dd HH:mm:ss"));
        } else {
            textLastloginDate.setText("未登录过");
            textLastloginDate.setTextColor(context.getColor(R.color.material_blue));
        }
        // The reject section appears only for returned devices.
        if (equipmentInfo.getBoolean("rejected")) {
            lineReject.setVisibility(View.VISIBLE);
        }
        // A positive registTime marks the device as registered, which shows the usage, phone and
        // client sections together.
        if (equipmentInfo.getLongValue("registTime") > 0) {
            lineUser.setVisibility(View.VISIBLE);
            lineMobile.setVisibility(View.VISIBLE);
            lineClient.setVisibility(View.VISIBLE);
        }
        // Tapping the usage section opens the device history keyed by serial number.
        lineUser.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openHistoryFragment(equipmentInfo.getString("serialNo"));
            }
        });

        // Tapping the client section looks up the registered client through viewClientInfo.
        lineClient.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                viewClientInfo();
            }
        });
        Button btndisbind = (Button) getView().findViewById(R.id.btn_disbind);
        // Unbinding is offered only for a device that is registered and not returned; in every
        // other case the empty branch leaves the button as the layout defines it.
        if (equipmentInfo.getBooleanValue("rejected") || equipmentInfo.getLongValue("registTime") <= 0) {
        } else {
            btndisbind.setVisibility(View.VISIBLE);
            btndisbind.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    // The confirm button calls disBindDevice; the cancel button does nothing
                    // beyond closing the dialog.
                    new MyAlertDialog(context).builder()
                            .setTitle("解绑设备")
                            .setMsg(String.format("您将解绑注册号为：%s 的设备，解绑后，您当前的帐户将不能正常使用设备读取颜色。是否确定要解绑设备？", equipmentInfo.getString("serialNo")))
                            .setPositiveButton("确认", view -> disBindDevice())
                            .setNegativeButton("取消", view -> {
                            })
                            .show();
                }
            });
        }
        // Status defaults to the not-shipped label in blue. The checks run in order of precedence,
        // so a record with rejected true and registTime 1 shows returned in red, not in use. The
        // awaiting-registration label applies only when the device is neither returned nor
        // registered but has a cusNum.
        TextView textstatus = (TextView) getView().findViewById(R.id.textstatus);
        textstatus.setTextColor(context.getColor(R.color.material_blue));
        String statustxt = "未出库";
        if (equipmentInfo.getBoolean("rejected")) {//已退货
            textstatus.setTextColor(context.getColor(R.color.material_red));
            statustxt = "已退货";
        } else if (equipmentInfo.getLongValue("registTime") > 0) {//已注册登录
            textstatus.setTextColor(context.getColor(R.color.material_green));
            statustxt = "使用中";
        } else if (!Utility.isObjectNull(equipmentInfo.getString("cusNum"))) {//已出库，未注册登录
            textstatus.setTextColor(context.getColor(R.color.dialog_action_color));
            statustxt = "待注册";
        }
        textstatus.setText(statustxt);
    }

    /**
     * Sends the unbind request for this serial number and the client that registered it, then
     * reports the outcome with a toast.
     */
    private void disBindDevice() {
        // The client number sent is registClientNum, the client who registered the device, not a
        // clientNum key.
        JSONObject reqdata = new JSONObject() {{
            put("serialNo", equipmentInfo.getString("serialNo"));//设备序列号
            put("clientNum", equipmentInfo.getString("registClientNum"));//用户编号
        }};
        // The progress indicator is shown before the request so the user sees that work is pending
        // until a callback dismisses it.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在解绑设备...");
        hud.show();
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_CustomerDevice", "DisBindDevice", reqdata, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                // Errno 0 is the only outcome treated as success. The client is notified with the
                // current HH:mm time and the operator's user name, then this screen closes with
                // success true.
                if (result.Errno == 0) {
                    ToastUtility.showShort("解绑设备成功！");
                    //解绑设备推送通知
                    String msg = String.format("您帐号绑定的设备于 %s 被 %s 解绑， 设备系列号：%s", Utility.myConvertLongToDate(System.currentTimeMillis(), "HH:mm"), StaticVariable.getUserName(), equipmentInfo.getString("serialNo"));
                    ClassFun.getInstance().PushNoticeToUser("Gy_Client", equipmentInfo.getString("registClientNum"), "解绑设备通知", msg, false);
                    getMainActivity().closeModalFragment(self, true);//关闭当前界面
                } else {
                    // A nonzero Errno shows the same toast as a transport failure, so the user
                    // cannot tell the two apart.
                    ToastUtility.showShort("解绑设备过程中发生未知错误，解绑失败！");
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("解绑设备过程中发生未知错误，解绑失败！");
            }
        });
    }

    /**
     * Queries the client list for the registered client number and opens the first match in the
     * client info screen.
     */
    private void viewClientInfo() {
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();
        PagerFilter filter = new PagerFilter();
        // The where clause wraps the number in # delimiters. Page size 1 with page index 1 returns
        // at most the first matching record.
        filter.setStrWhere("Number=#" + equipmentInfo.getString("registClientNum") + "#");
        filter.setPageSize(1);
        filter.setPageIndex(1);
        ApiUtils.getInstance().request("Gy_Client", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                // result.Data is parsed as JSON and its recordList array becomes the list checked
                // below; an empty list shows a lookup-failed toast.
                JSONObject data = JSONObject.parseObject(result.Data);
                List<JSONObject> datalist = data.getJSONArray("recordList").toJavaList(JSONObject.class);
                if (datalist != null && datalist.size() > 0) {
                    getMainActivity().openClientInfoFragment(datalist.get(0));
                } else {
                    ToastUtility.showShort("查询顾问信息失败");
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("查询顾问信息发生错误");
            }
        });
    }

    /**
     * Lists the calls a host makes for this screen: opening a device's history by serial number,
     * and closing a modal fragment with a success flag, which disBindDevice passes as true.
     */
    public interface EquipmentDetailFragmentDelegate {
        void openHistoryFragment(String serialNo);//打开设备历史记录界面

        void closeModalFragment(Fragment fragment, boolean success);
    }
}
