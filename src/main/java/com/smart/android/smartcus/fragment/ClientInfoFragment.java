/*
 * Shows one client record, held as a JSON object, on a detail screen and lets the user act on it.
 * The caller must pass the record through setArgs before init runs, because initView reads every
 * displayed field from it. Click handlers open related screens through the main activity, look up
 * the client's device record, or push a message to the client. Two handlers write the whole record
 * back with a PUT: toggling the stop flag and clearing the WeChat binding. Both edit the shared
 * client object in place before the request and put the old values back on failure, and isModi
 * reports to the host on close whether a save succeeded.
 */
package com.smart.android.smartcus.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.WeixinTemplateMsgFragment;
import com.smart.android.smartcus.activity.ObjLocationMapActivity;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.util.List;

public class ClientInfoFragment extends BaseFragment {

    /**
     * Host callbacks: close this modal with a flag saying whether data changed, open shop users by
     * numeric id, or open orders by client number.
     */
    public interface ClientInfoFragmentDelegate {
        void closeModalFragment(Fragment fragment, boolean isModi);
        void openShopUserFragment(int cusId);
        void openOrderListFragment(String cusNumber);
    }

    /**
     * Call before the view is initialised. The object is stored by reference and the save handlers
     * write into it, so a caller holding the same object sees the changed fields.
     */
    public void setArgs(JSONObject obj)
    {
        this.client = obj;
    }

    private JSONObject client; //客户对象
    private KProgressHUD hud; //提示框
    private CheckBox checkBoxstopflag; //停用标记
    /**
     * Set only after a successful stop-flag save, and passed to closeModalFragment when the back
     * button is pressed.
     */
    private boolean isModi = false; //标记是否修改数据

    @Override
    protected int layoutId() {
        return R.layout.fragment_clientinfo;
    }

    @Override
    protected void init() {
        setTitle("顾问详情");
        enableLeftButton("返回", 0);
        enableRightButton("收益", 0);
        // Built once here with a loading label. enableClient reuses it after changing its details
        // label, while disBindWeixin replaces it with a new instance.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");

        this.initView();
    }

    /**
     * Reports isModi to the host before the base class handles the back action.
     */
    protected void navLeftClicked() {
        getMainActivity().closeModalFragment(self, isModi);
        super.navLeftClicked();
    }

    @Override
    protected void navRightClicked()
    {
        getMainActivity().openClientInComeFragment(client);
    }

    private void initView()
    {
        TextView textNumber = getView().findViewById(R.id.textnumber);
        TextView textName = getView().findViewById(R.id.textname);
        TextView textUserType = getView().findViewById(R.id.textUserType);
        TextView textSex = getView().findViewById(R.id.textsex);
        TextView textMobile = getView().findViewById(R.id.textmobile);
        TextView textQq = getView().findViewById(R.id.textqq);
        TextView textwechat = getView().findViewById(R.id.textWeChat);
        TextView textNickname = getView().findViewById(R.id.textnickname);
        TextView textAddress = getView().findViewById(R.id.textAddress);
        TextView textRemark = getView().findViewById(R.id.textremark);
        TextView textCreateTime = getView().findViewById(R.id.textCreateTime);
        TextView textMobileManuf = getView().findViewById(R.id.textMobilemanuf);
        TextView textMobileModel = getView().findViewById(R.id.textmobiemodel);
        TextView textBank = getView().findViewById(R.id.textbank);
        TextView textAccount = getView().findViewById(R.id.textaccount);
        checkBoxstopflag = getView().findViewById(R.id.checkBoxstopflag);
        textNumber.setText(client.getString("number"));
        textName.setText(client.getString("name"));
        textUserType.setText(client.getString("userType"));
        textSex.setText(client.getString("sex"));
        textMobile.setText(client.getString("mobile"));
        textQq.setText(client.getString("qq"));
        textwechat.setText(client.getString("weChat"));
        textNickname.setText(client.getString("nickname"));
        textAddress.setText(client.getString("address"));
        textRemark.setText(client.getString("remark"));
        // getLongValue yields 0 when the key is missing, so a record without createTime is still
        // formatted rather than skipped.
        textCreateTime.setText(Utility.myConvertLongToDate(client.getLongValue("createTime"), "yyyy-MM-dd HH:mm:ss"));
        textMobileManuf.setText(client.getString("mobileManufacturer"));
        textMobileModel.setText(client.getString("mobileModel"));
        textBank.setText(client.getString("bank"));
        textAccount.setText(client.getString("account"));
        // The saved state is set before the listener is attached, so filling the view does not
        // start a save. Every later toggle calls enableClient, which sends the whole record.
        checkBoxstopflag.setChecked(client.getBooleanValue("stopFlag"));
        checkBoxstopflag.setOnCheckedChangeListener((buttonView, isChecked) -> enableClient());

        Button btnBindWx = getView().findViewById(R.id.checkbind);
        // When a unionId is present, the button turns red and asks for confirmation before calling
        // disBindWeixin. Otherwise it shows the unbound text and its click action is removed.
        if(!Utility.isObjectNull(client.getString("unionId")))
        {
            btnBindWx.setTextColor(context.getColor(R.color.red));
            btnBindWx.setText("解绑微信");
            btnBindWx.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    new MyAlertDialog(context)
                            .builder()
                            .setTitle("解绑顾问微信")
                            .setMsg("您将解绑此顾问绑定微信，解绑后，该顾问将不能使用系统。是否确定要解绑？")
                            .setPositiveButton("确认", view -> disBindWeixin())
                            .setNegativeButton("取消", view -> {

                            }).show();
                }
            });
        }
        else
        {
            btnBindWx.setTextColor(context.getColor(R.color.material_blue));
            btnBindWx.setText("未绑定微信");
            btnBindWx.setOnClickListener(null);
        }

        TextView textMobileType = getView().findViewById(R.id.textMobileType);
        TextView textappVersion = getView().findViewById(R.id.textappVersion);
        TextView textdeviceName = getView().findViewById(R.id.textdeviceName);
        TextView textregistrationCode = getView().findViewById(R.id.textregistrationCode);
        TextView textfirmwareRev = getView().findViewById(R.id.textfirmwareRev);
        TextView textsdkRev = getView().findViewById(R.id.textsdkRev);
        textMobileType.setText(client.getString("mobileType"));
        textappVersion.setText(client.getString("appVersion"));
        textdeviceName.setText(client.getString("mobileVersionName"));
        textregistrationCode.setText(client.getString("registrationCode"));
        textfirmwareRev.setText(client.getString("firmwareRev"));
        textsdkRev.setText(client.getString("sdkRev"));

        TextView textcityname = getView().findViewById(R.id.textcityname);
        TextView textcitycode = getView().findViewById(R.id.textcitycode);
        TextView textlong = getView().findViewById(R.id.textlong);
        TextView textlat = getView().findViewById(R.id.textlat);
        TextView textlastlogintime = getView().findViewById(R.id.textlastlogintime);
        TextView textlastloginip = getView().findViewById(R.id.textlastloginip);
        textcityname.setText(client.getString("cityName"));
        textcitycode.setText(client.getString("cityCode"));
        // getDoubleValue gives 0 for a missing coordinate, so these labels show 0.0 rather than
        // staying blank.
        textlong.setText(String.valueOf(client.getDoubleValue("longitude")));
        textlat.setText(String.valueOf(client.getDoubleValue("latitude")));
        // A lastloginDate of 0, or a missing one, counts as no recorded login. In that case the
        // whole login row is hidden instead of showing an empty time and IP.
        if(client.getLongValue("lastloginDate") > 0)
        {
            textlastlogintime.setText(Utility.myConvertLongToDate(client.getLongValue("lastloginDate"), "yyyy-MM-dd HH:mm:ss"));
            textlastloginip.setText(client.getString("lastLoginIp"));
        }
        else
        {
            getView().findViewById(R.id.lineLogin).setVisibility(View.GONE);
        }

        getView().findViewById(R.id.lineDevice).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                if(client == null) return;
                openEquipmentDetails(client.getString("registrationCode"));
            }
        });

        //查看登录位置
        getView().findViewById(R.id.lineLogin).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // Coordinates below 1 count as absent. For example, a missing latitude read as 0
                // shows the toast instead of opening the map. Otherwise the whole record goes to
                // the map screen as the obj extra.
                if(client == null || client.getDoubleValue("latitude") < 1 ||
                        client.getDoubleValue("longitude") < 1)
                {
                    ToastUtility.showShort("暂时没有该顾问的位置信息");
                    return;
                }
                Intent intent = new Intent(context, ObjLocationMapActivity.class);
                intent.putExtra("obj", client);
                startActivity(intent);
            }
        });

        getView().findViewById(R.id.btn_shopuser).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(client == null) return;
                getMainActivity().openShopUserFragment(client.getInteger("id"));
            }
        });

        getView().findViewById(R.id.btn_scheme).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(client == null) return;
                getMainActivity().openShopUserSchemeListFragment(client);
            }
        });

        getView().findViewById(R.id.btn_shoporder).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(client == null) return;
                getMainActivity().openShopOrderFragment(client.getString("number"));
            }
        });

        getView().findViewById(R.id.btn_order).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(client == null) return;
                getMainActivity().openOrderListFragment(client.getString("number"));
            }
        });

        getView().findViewById(R.id.btn_more).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(client == null) return;
                getMainActivity().openClientDetailFragment(client);
            }
        });

        getView().findViewById(R.id.btn_sendmsg).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                if(client == null) return;

                // Push is refused only when both the Android and iOS device ids are absent; either
                // one is enough to open the template dialog.
                if(Utility.isObjectNull(client.getString("androidDeviceId")) && Utility.isObjectNull(client.getString("iosDeviceId")))
                {
                    ToastUtility.showShort("该顾问拒绝接收推送信息");
                    return;
                }

                WeixinTemplateMsgFragment fragment = WeixinTemplateMsgFragment.newInstance(client,true);
                fragment.setTemplateContentListener((title, content) -> {

                    // Sends the title and content chosen in the dialog to this client, addressed
                    // by its number.
                    ClassFun.getInstance().PushNoticeToUser("Gy_Client", client.getString("number"),title, content, true);

                });
                fragment.show(fragmentManager, "WeixinTemplateMsgFragment");
            }
        });
    }

    /**
     * Requests a single page of size one for the device whose serial number and registering client
     * number both match, then opens the first hit. An empty list shows a not-found toast, and a
     * request error shows a failure toast. No request is made when the client has no number.
     */
    private void openEquipmentDetails(String registrationCode) {
        if (client == null || Utility.isObjectNull(client.getString("number"))) {
            return;
        }
        PagerFilter filter = new PagerFilter();
        // Each value is wrapped in # markers inside the where string. For example, code A1 and
        // number 1001 give SerialNo=#A1# and RegistClientNum=#1001#.
        filter.setStrWhere(String.format("SerialNo=#%s# and RegistClientNum=#%s#", registrationCode, client.getString("number")));
        filter.setPageSize(1);
        filter.setPageIndex(1);
        ApiUtils.getInstance().request("App_CustomerDevice", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                JSONObject json = JSONObject.parseObject(result.Data);
                List<JSONObject> equipments = json.getJSONArray("recordList").toJavaList(JSONObject.class);
                if (equipments != null && equipments.size() > 0) {
                    getMainActivity().openEquipmentDetail(equipments.get(0));
                } else {
                    ToastUtility.showShort("没有该设备的信息");
                }
            }

            @Override
            public void failure(ApiResult result) {
                ToastUtility.showShort("查询设备信息时发生错误");
            }
        });
    }


    /**
     * 解绑顾问微信
     */
    private void disBindWeixin()
    {
        // A new progress dialog replaces the shared one so it shows the unbinding text.
        // enableClient later sets its own details label on whichever instance is current.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在解绑微信...");
        hud.show();
        // The old binding values are kept so the failure branch can restore them. The record is
        // cleared in place because the PUT sends the whole client object.
        final Object unionId = client.get("unionId"), openId = client.get("openId");
        client.put("unionId", "");
        client.put("openId", "");

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Gy_Client", client, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("解绑顾问微信成功");
                // On success the screen closes at once with the changed flag set, so the unbound
                // record is not shown again here.
                getMainActivity().closeModalFragment(self, true);
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                client.put("unionId", unionId);
                client.put("openId", openId);
                ToastUtility.showShort("解绑顾问微信过程中发生错误");
            }
        });
    }

    /**
     * 启用或停用顾问
     */
    private void enableClient()
    {
        // When the listener fires, the checkbox already holds the new value, so that value is the
        // flag to save. msg picks the wording for both toasts.
        final boolean stopFlag = checkBoxstopflag.isChecked();
        final String msg = stopFlag ? "停用顾问" : "启用顾问";
        hud.setDetailsLabel("正在保存数据...");
        hud.show();
        client.put("stopFlag", stopFlag);

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Gy_Client", client, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort(msg + "成功");
                // Only a successful save marks the record as changed for the close callback.
                isModi = true;
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort(msg + "过程中发生错误");
                // 恢复保存前的状态，不再触发保存
                client.put("stopFlag", !stopFlag);
                checkBoxstopflag.setOnCheckedChangeListener(null);
                checkBoxstopflag.setChecked(!stopFlag);
                // The listener is reattached only after the box is reset, so later user toggles
                // save again. For example, a failed stop (stopFlag true) leaves the box unchecked
                // and the record's stopFlag false.
                checkBoxstopflag.setOnCheckedChangeListener((buttonView, isChecked) -> enableClient());
            }
        });
    }
}
