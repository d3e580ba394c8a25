/*
 * Shows the signed-in user's profile as editable rows, validates the rows and posts the edited
 * record to the server. init reads the global user record into userInfo and, only when one exists,
 * wires the toolbar buttons and calls initView, which binds the rows and fills them from userInfo.
 * Saving runs navRightClicked's checks and then saveUserInfo, which copies the rows into userInfo,
 * sends it, and on success replaces the global record with the server's copy. Picking a sales
 * region replaces userInfo with the record returned by the location screen and saves straight
 * away. A separate button clears the WeChat binding and then exits the app.
 */
package com.smart.android.smartcus.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.MyApp;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.activity.CustomerLocationActivity;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.base.MyOneLineView;
import com.smart.android.smartcus.modules.AsyncImageLoader;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;
import com.smart.android.smartcus.view.CircleImageView;

import java.util.Map;

public class UserInfoFragment extends BaseFragment {
    /**
     * Shared by saveUserInfo and disBind; each call builds a new HUD into this field, and the
     * callbacks dismiss whichever HUD the field holds at that moment.
     */
    private KProgressHUD hud;
    /**
     * The record being edited: taken from StaticVariable in init, replaced by a location-picker
     * result, and overwritten field by field in saveUserInfo just before it is posted.
     */
    private JSONObject userInfo;

    /**
     * The eight editable rows are bound in initView, so they stay null when init returns early
     * because nobody is signed in.
     */
    private MyOneLineView textUserName;
    private MyOneLineView textPassword;
    private MyOneLineView textname;
    private MyOneLineView textmobile;
    private MyOneLineView textwechat;
    private MyOneLineView textemail;
    private MyOneLineView textbank;
    private MyOneLineView textaccount;

    /**
     * 回调函数，
     */
    private final ActivityResultLauncher<Intent> launcher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null && result.getData().getExtras() != null) {
                        // The picker returns the whole user record as a serializable Map under
                        // "userInfo"; serializing it to a JSON string and parsing it back turns it
                        // into a JSONObject so later put/getString calls work.
                        Map obj = (Map) result.getData().getExtras().getSerializable("userInfo");
                        userInfo = JSONObject.parseObject(JSON.toJSONString(obj));
                        //与保存按钮相同的检查后提交
                        navRightClicked();
                    }
                }
            });

    @Override
    protected int layoutId() {
        return R.layout.fragment_userinfo;
    }

    @Override
    protected void init() {
        //设置标题栏
        setTitle("用户信息");

        //获取全局用户信息
        userInfo = StaticVariable.getUserInfo();
        // Without a record no toolbar buttons are enabled and initView never runs, so the rows
        // stay unbound.
        if (userInfo == null) {
            ToastUtility.showShort("请先登录系统");
            return;
        }

        //设置右侧导航按钮
        enableRightButton("", R.mipmap.icon_save);

        //设置左侧导航按钮
        enableLeftButton("返回", 0);

        //初始化界面控件
        initView();
    }

    @Override
    protected void navRightClicked() {
        //提交信息
        if (userInfo == null) {
            ToastUtility.showLong("获取用户信息错误，不能保存用户信息");
            return;
        }
        // Checks run in this order, and only the first one that fails shows its toast; WeChat is
        // never checked and may be empty.
        if (textname.getEditContent().length() == 0) {
            ToastUtility.showShort("请输入真实姓名");
            return;
        }
        if (textUserName.getEditContent().length() == 0) {
            ToastUtility.showLong("请输入用户名");
            return;
        }
        if (textPassword.getEditContent().length() == 0) {
            ToastUtility.showLong("请输入密码");
            return;
        }

        if (textmobile.getEditContent().length() == 0) {
            ToastUtility.showShort("请输入手机号码");
            return;
        }
        // An exact mobile-number pattern, so a value with spaces or a country prefix fails even
        // though the row is not empty.
        if (!RegexUtils.isMobileExact(textmobile.getEditContent())) {
            ToastUtility.showShort("联系电话格式不正确");
            return;
        }
        // Email is optional: an empty row passes, and only a non-empty value must match the email
        // pattern.
        if (textemail.getEditContent().length() > 0 && !RegexUtils.isEmail(textemail.getEditContent())) {
            ToastUtility.showShort("邮箱格式不正确");
            return;
        }

        if (textbank.getEditContent().length() == 0) {
            ToastUtility.showShort("请输入收款银行");
            return;
        }
        if (textaccount.getEditContent().length() == 0) {
            ToastUtility.showShort("请输入收款帐号");
            return;
        }
        saveUserInfo();
    }

    private void initView() {
        //设置头像
        CircleImageView avatar = getView().findViewById(R.id.avtImageView);
        String uri = userInfo.getString("avatarUrl");
        // Both a missing URL and a failed download (null bitmap) end with the same placeholder
        // image.
        if (!Utility.isObjectNull(uri)) {
            AsyncImageLoader asyncImageLoader = new AsyncImageLoader(context);
            asyncImageLoader.downloadImage(uri, 0, false, (bitmap, tag) -> {
                if (bitmap != null) {
                    avatar.setImageBitmap(bitmap);
                } else {
                    avatar.setImageResource(R.mipmap.noperson);
                }
            });
        } else {
            avatar.setImageResource(R.mipmap.noperson);
        }

        textUserName = getView().findViewById(R.id.textUserName);
        textPassword = getView().findViewById(R.id.textPassword);
        textname = getView().findViewById(R.id.textname);
        textmobile = getView().findViewById(R.id.textmobile);
        textwechat = getView().findViewById(R.id.textwechat);
        textemail = getView().findViewById(R.id.textemail);
        MyOneLineView textdiscount = getView().findViewById(R.id.textdiscount);
        MyOneLineView textpaydiscount = getView().findViewById(R.id.textpaydiscount);
        MyOneLineView textcityname = getView().findViewById(R.id.textcityname);
        textbank = getView().findViewById(R.id.textbank);
        textaccount = getView().findViewById(R.id.textaccount);

        //初始化控件
        textUserName.initItemWidthEdit(R.mipmap.icon_register, "用户名", "请输入用户名");
        textPassword.initItemWidthEdit(R.mipmap.icon_register, "密码", "请输入密码");
        textname.initItemWidthEdit(R.mipmap.icon_name, "姓名", "请输入真实姓名");
        textmobile.initItemWidthEdit(R.mipmap.icon_phone, "手机", "请输入手机号码");
        textwechat.initItemWidthEdit(R.mipmap.icon_wechat, "微信", "请输入微信号码");
        textemail.initItemWidthEdit(R.mipmap.icon_address, "邮箱", "请输入邮箱");
        textbank.initItemWidthEdit(R.mipmap.icon_address, "银行", "请输入收款银行");
        textaccount.initItemWidthEdit(R.mipmap.icon_address, "帐号", "请输入收款帐号");

        // Region and both commission rates are display-only rows; they have no edit row, so
        // saveUserInfo sends them back exactly as they are in userInfo.
        textcityname.initMine(R.mipmap.icon_device, "营销区域", userInfo.getString("cityName"), true);
        textcityname.setRightTextColor(R.color.material_blue);
        // Tapping the region row opens the location picker, whose result is handled by launcher
        // above.
        textcityname.setOnRootClickListener(view -> setLocation(), 1);
        // Stored as fractions and shown as whole percentages: 0.3 becomes 30.000000000000004,
        // which "%.0f%%" prints as "30%"; a missing key reads as 0 and shows "0%".
        textdiscount.initMine(R.mipmap.icon_device, "销售总提成比例", String.format("%.0f%%", userInfo.getDoubleValue("disCount") * 100), true);
        textpaydiscount.initMine(R.mipmap.icon_device, "顾问提成比例", String.format("%.0f%%", userInfo.getDoubleValue("payDiscount") * 100), true);
        textdiscount.setRightTextColor(R.color.material_red);
        textpaydiscount.setRightTextColor(R.color.material_red);

        //显示
        textUserName.setEditContent(userInfo.getString("userName"));
        textPassword.setEditContent(userInfo.getString("password"));
        textname.setEditContent(userInfo.getString("name"));
        textmobile.setEditContent(userInfo.getString("mobile"));
        textwechat.setEditContent(userInfo.getString("wechat"));
        textemail.setEditContent(userInfo.getString("email"));
        textbank.setEditContent(userInfo.getString("bank"));
        textaccount.setEditContent(userInfo.getString("account"));

        Button btnDisbind = getView().findViewById(R.id.btn_disbind);
        // The binding is read from the global record rather than userInfo; the unbind button is
        // shown only when that record has a non-empty unionId.
        String unionId = StaticVariable.getUserInfo().getString("unionId");
        if (!Utility.isObjectNull(unionId)) {
            btnDisbind.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    new MyAlertDialog(context).builder()
                            .setTitle("解绑微信")
                            .setMsg("绑定微信后，您将不能继续使用本系统。是否确定要解绑？")
                            .setPositiveButton("确认", (view -> {
                                //正常的解绑流程
                                disBind();
                            }))
                            .setNegativeButton("取消", view -> {})
                            .show();
                }
            });
        } else {
            btnDisbind.setVisibility(View.GONE);
        }
    }


    private void setLocation() {
        Intent intent = new Intent(context, CustomerLocationActivity.class);
        // launcher must already be registered, which the field initializer guarantees before any
        // click can happen.
        launcher.launch(intent);
    }

    private void saveUserInfo() {
        //更新JSON对象
        userInfo.put("userName", textUserName.getEditContent());
        userInfo.put("password", textPassword.getEditContent());
        userInfo.put("name", textname.getEditContent());
        userInfo.put("mobile", textmobile.getEditContent());
        userInfo.put("wechat", textwechat.getEditContent());
        userInfo.put("email", textemail.getEditContent());
        userInfo.put("bank", textbank.getEditContent());
        userInfo.put("account", textaccount.getEditContent());

        //显示
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在保存数据...");
        hud.show();

        //提交给服务器
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Customer", "AddCustomer", this.userInfo, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult data) {
                hud.dismiss();
                // The server's copy of the record, not the local userInfo, becomes the new global
                // record; this local variable shadows the field.
                JSONObject userInfo = JSONObject.parseObject(data.Data);
                StaticVariable.setUserInfo(userInfo);
                // The global display name follows the saved "name" key, which is the real-name
                // row, not the user-name row.
                StaticVariable.setUserName(userInfo.getString("name"));
                ToastUtility.showShort("更新用户信息成功");
                // The fragment closes only on success; on failure it stays open with the edits
                // still in the rows.
                getMainActivity().closeModalFragment(self, true);
            }

            @Override
            public void failure(ApiResult data) {
                hud.dismiss();
                //更新用户信息时发现系统中已经存在相同的用户。
                if (data.Errno == 50003) {
                    ToastUtility.showShort("您输入的用户名已被其他用户占用！");
                } else {
                    ToastUtility.showShort("更新用户信息时发生错误！");
                }
            }
        });
    }

    private void disBind() {
        //显示
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在解绑微信...");
        hud.show();

        // Both ids are blanked on the object returned by StaticVariable.getUserInfo() before the
        // PUT is sent, and the failure path does not put them back.
        JSONObject userInfo = StaticVariable.getUserInfo();
        userInfo.put("unionId", "");
        userInfo.put("openId", "");

        //提交给服务器
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Gy_Customer", userInfo, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult data) {
                hud.dismiss();
                ToastUtility.showShort("解绑服务中心用户微信成功");

                //退出App
                new MyAlertDialog(context).builder()
                        .setTitle("解绑服务中心用户")
                        .setMsg("解绑服务中心用户微信成功，系统将自动退出App？")
                        .setPositiveButton("确认", (view -> {
                            MyApp.getInstance().finishActivity();
                        }))
                        .show();
            }

            @Override
            public void failure(ApiResult data) {
                // The app stays open after a failed unbind; the user only sees a toast.
                hud.dismiss();
                ToastUtility.showShort("解绑服务中心用户微信过程中发生错误");
            }
        });
    }
}
