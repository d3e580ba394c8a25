/*
 * A dialog for resetting a password: a code is sent by SMS, the user types it back, and the new
 * password is saved and logged in. sendSms makes the code on the device and remembers the number
 * once the SMS has gone out. resetPassword checks the input against smsCode and smsMobile, finds
 * the Gy_Customer record by mobile, and passes it to updatePassword, which PUTs the record and
 * then logs in. The one hud spans the lookup, the update and the login, and every ending branch
 * dismisses it. context comes from onAttach, which runs before onCreateView builds the hud.
 */
package com.smart.android.smartcus;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.IMapCallBack;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.wxapi.WXLogin;

import java.util.List;
import java.util.Map;

/**
 * 找回密码: the mobile's SMS code sets a new password for that service centre, which is then
 * logged in. The listener hears true after the login, false when the user goes back to log in.
 */
public class ForgotPasswordFragment extends DialogFragment {
    /**
     * Set in onAttach; used to build both huds and to write shared preferences.
     */
    private Context context;
    /**
     * Cleared in onDetach, so results that arrive after detaching reach no listener.
     */
    private onGetPassworListener mListener;
    private View view;
    private EditText textMobile;
    private EditText textSms;
    private EditText textPwd;
    private Button btnSms;
    /**
     * Made on the device in sendSms and compared with the typed code in resetPassword. A new tap
     * replaces it even if that send fails.
     */
    private String smsCode;
    /**
     * Set only after an SMS succeeds; null means no code has gone out yet.
     */
    private String smsMobile;
    private KProgressHUD hud;

    public static ForgotPasswordFragment newInstance() {
        return new ForgotPasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        initView();
        // The hud is built here, shown by resetPassword, and dismissed by each ending branch and
        // by onDestroy.
        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在修改密码...");
        return view;
    }

    private void initView() {
        textMobile = view.findViewById(R.id.textMobile);
        textSms = view.findViewById(R.id.textSms);
        textPwd = view.findViewById(R.id.textPwd);
        btnSms = view.findViewById(R.id.btnSms);

        btnSms.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                sendSms();
            }
        });

        view.findViewById(R.id.btn_confirm).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                resetPassword();
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                if (mListener != null)
                    mListener.getPasswordResult(false);
                // Dismissing with state loss allowed avoids the exception that dismiss throws
                // after the host has saved its state.
                dismissAllowingStateLoss();
            }
        });
    }

    private void sendSms() {
        if (textMobile.getText().length() == 0) {
            ToastUtility.showShort("请输入您的常用手机号码");
            return;
        }
        if (!RegexUtils.isMobileExact(textMobile.getText().toString())) {
            ToastUtility.showShort("您输入的手机号码不正确");
            return;
        }

        // Once a new code is made, a code from an earlier SMS no longer matches, even if this send
        // fails.
        smsCode = ClassFun.getInstance().getSmsRandomCode();
        JSONObject param = new JSONObject();
        param.put("code", smsCode);

        KProgressHUD smsHud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在发送验证码...");
        smsHud.show();

        ClassFun.getInstance().SendSmsToUser("SMS_116305047", textMobile.getText().toString(), param, new IMapCallBack() {
            @Override
            public void success(Map map) {
                smsHud.dismiss();
                // Starts LoginFragment.TimeCount on btnSms with 60000 and 1000 ms.
                new LoginFragment.TimeCount(btnSms, 60000, 1000).start();
                // The number is taken when the send succeeds. If the user edits the field
                // afterwards, resetPassword reports a mismatch.
                smsMobile = textMobile.getText().toString();
            }

            @Override
            public void failure(String error) {
                smsHud.dismiss();
                ToastUtility.showShort("获取验证码短信失败");
            }
        });
    }

    private void resetPassword() {
        String mobile = textMobile.getText().toString();
        String password = textPwd.getText().toString();
        if (mobile.length() == 0) {
            ToastUtility.showLong("请输入您的手机号码");
            return;
        }
        if (!RegexUtils.isMobileExact(mobile)) {
            ToastUtility.showLong("您输入的手机号码不正确");
            return;
        }
        // Checks run in order, so a user who never asked for a code sees "请先获取验证码" before any
        // complaint about the code itself.
        if (smsMobile == null) {
            ToastUtility.showShort("请先获取验证码");
            return;
        }
        if (textSms.getText().length() == 0) {
            ToastUtility.showShort("请输入手机收到的验证码");
            return;
        }
        if (!textSms.getText().toString().equals(smsCode)) {
            ToastUtility.showShort("手机验证码不正确");
            return;
        }
        if (!mobile.equals(smsMobile)) {
            ToastUtility.showShort("手机号码与验证码手机不一致");
            return;
        }
        if (password.length() == 0) {
            ToastUtility.showLong("请输入新密码");
            return;
        }
        // A password containing # is refused before any request is made.
        if (password.contains("#")) {
            ToastUtility.showLong("密码不能包含#");
            return;
        }

        hud.show();

        // The filter is an anonymous subclass filled by an initializer block. It asks for one
        // record on page 1 with strWhere Mobile=#<mobile>#.
        PagerFilter filter = new PagerFilter() {{
            setStrWhere("Mobile=#" + mobile + "#");
            setPageSize(1);
            setPageIndex(1);
        }};
        ApiUtils.getInstance().request("Gy_Customer", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                List<JSONObject> users = JSONObject.parseObject(result.Data).getJSONArray("recordList").toJavaList(JSONObject.class);
                // No record means the number is not registered, and the flow stops here with the
                // hud dismissed.
                if (users == null || users.size() == 0) {
                    hud.dismiss();
                    ToastUtility.showLong("该手机号码没有注册");
                    return;
                }
                JSONObject user = users.get(0);
                // The whole record found by the lookup is sent back with only its password
                // changed, because a PUT replaces the whole record by its id.
                user.put("password", password);
                updatePassword(user, mobile, password);
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showLong("查询用户失败：" + result.Errmsg);
            }
        });
    }

    /**
     * Runs only after the lookup. The login uses the new password, and only a successful login
     * saves it and reports true.
     */
    private void updatePassword(JSONObject user, String mobile, String password) {
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Gy_Customer", user, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                WXLogin.getInstance().getUserInfoByMobile(WXLogin.loginByMobileAction.login, mobile, password, new IMapCallBack() {
                    @Override
                    public void success(Map map) {
                        hud.dismiss();
                        // The mobile and password are stored under userLoginMobile and
                        // userLoginPassword, and only after the login has succeeded.
                        ClassFun.getInstance().saveSharedPre(context, "userLoginMobile", mobile);
                        ClassFun.getInstance().saveSharedPre(context, "userLoginPassword", password);
                        if (mListener != null)
                            mListener.getPasswordResult(true);
                        dismissAllowingStateLoss();
                    }

                    @Override
                    public void failure(String error) {
                        hud.dismiss();
                        ToastUtility.showLong("登录系统失败：" + error);
                    }
                });
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showLong("修改密码失败：" + result.Errmsg);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Covers a screen that is destroyed while a request is still running.
        hud.dismiss();
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * true after a login with the new password; false when cancelled.
     */
    public interface onGetPassworListener {
        void getPasswordResult(Boolean getResult);
    }

    public void setGetPassworListener(onGetPassworListener listener) {
        this.mListener = listener;
    }
}
