/*
 * Runs the login dialog, which asks for a mobile number, a password and an SMS code. Requesting a
 * code makes a random code on the device, sends it by SMS and records which number it went to. A
 * 60-second countdown on the button blocks a new request during that time. Login first checks that
 * the typed code and number match that record, then calls WXLogin; on success it saves the
 * credentials, reports true to the listener and dismisses. Cancel finishes the activity through
 * MyApp. Forgot-password sends a broadcast limited to this package and closes the dialog.
 */
package com.smart.android.smartcus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.api.IMapCallBack;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.view.CircleImageView;
import com.smart.android.smartcus.wxapi.WXLogin;

import java.util.Map;

public class LoginFragment extends DialogFragment {
    private Context context;
    /**
     * Set through setLoginStatusListener and cleared in onDetach; the code here only ever reports
     * true to it.
     */
    private onLoginStatusListener mListener; //登录设置监听器
    private View view;
    private CircleImageView avtImageView;
    private EditText textMobile;
    private EditText textPwd;
    private EditText textSms;
    private Button btnSms;
    /**
     * Made on the device in btn_sendSms and compared with the typed code at login; null until a
     * code has been requested.
     */
    private String smsCode;
    /**
     * Set only when the SMS send succeeds, so null means no code was sent and login is refused.
     */
    private String smsMobile;
    private KProgressHUD hud;

    /**
     * The same action string that MainActivity's PasswordReceiver filters on.
     */
    private static final String FORGOTPASSWORD_ACTION = "com.smart.smartcus.forgotpws.action";

    public LoginFragment() {
        // Required empty public constructor
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_login, container, false);
        initView();

        // context is already set because onAttach runs before onCreateView. This HUD is reused by
        // btnMobileLogin, but btn_sendSms replaces the field with a new instance, so login resets
        // the label before showing it.
        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在登录系统中...");

        return view;
    }

    private void initView() {
        avtImageView = view.findViewById(R.id.avtImageView);
        textMobile = view.findViewById(R.id.textMobile);
        textPwd = view.findViewById(R.id.textPwd);
        textSms = view.findViewById(R.id.textSms);
        btnSms = view.findViewById(R.id.btnSms);

        textSms.setOnEditorActionListener(mOnEditorActionListener);

        view.findViewById(R.id.btn_cancel).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {

                KeyboardUtils.hideSoftInput(v);

                new MyAlertDialog(context).builder()
                        .setTitle("取消登录")
                        .setMsg("是否取消登录，取消登录将自动退出系统？")
                        .setPositiveButton("确认", view -> {

                            // Only the positive button acts; the negative one just closes the
                            // confirmation dialog.
                            MyApp.getInstance().finishActivity();
                        }).setNegativeButton("取消", view -> {


                }).show();

            }
        });

        view.findViewById(R.id.btn_ForgotPassword).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {

                KeyboardUtils.hideSoftInput(v);

                Intent intent =new Intent(FORGOTPASSWORD_ACTION);
                // Limiting the intent to this package means only receivers inside the app get it.
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);

                // Dismisses even if the host's state has already been saved, where a plain dismiss
                // would throw.
                dismissAllowingStateLoss();

            }
        });

        view.findViewById(R.id.btn_MobileLogin).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {

                KeyboardUtils.hideSoftInput(v);

                btnMobileLogin();

            }
        });


        //点击获取手机验证码
        btnSms.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {

                KeyboardUtils.hideSoftInput(v);

                btn_sendSms();

            }
        });

        avtImageView.setImageResource(R.mipmap.noperson);

    }

    private void btn_sendSms() {
        if (textMobile.getText().length() == 0) {
            ToastUtility.showShort("请输入您的常用手机号码");
            return;
        }
        if(!RegexUtils.isMobileExact(textMobile.getText().toString())) {
            ToastUtility.showShort("您输入的手机号码不正确");
            return;
        }

        // The random code is put under "code" in the SMS parameters. The same code is kept in
        // smsCode for the local comparison at login.
        smsCode = ClassFun.getInstance().getSmsRandomCode();
        JSONObject param = new JSONObject();
        param.put("code", smsCode);

        // Replaces the HUD from onCreateView, so onDestroy dismisses this newer instance.
        hud= KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在发送验证码...");
        hud.show();

        ClassFun.getInstance().SendSmsToUser("SMS_116305047",textMobile.getText().toString(), param, new IMapCallBack() {
            @Override
            public void success(Map map) {
                hud.dismiss();
                countDown();
                // Reads the field when the reply arrives, so the recorded number is whatever the
                // field holds at that moment.
                smsMobile = textMobile.getText().toString();
            }

            @Override
            public void failure(String error) {
                hud.dismiss();
                ToastUtility.showShort("获取验证码短信失败");
            }
        });
    }

    private void countDown() {
        // Runs for 60000 ms and ticks every 1000 ms. For example, with 42500 ms left the button
        // shows 42 and stays unclickable.
        TimeCount timeCount = new TimeCount(btnSms, 60000, 1000);
        timeCount.start();
    }

    //处理EditText回车键事件
    private final TextView.OnEditorActionListener mOnEditorActionListener =
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    // Any editor action on the SMS field, such as Done or Enter, starts login;
                    // returning true consumes the event.
                    KeyboardUtils.hideSoftInput(view);

                    btnMobileLogin();
                    return true;
                }
            };



    /**
     * Checks are made in a fixed order and each failure shows a toast and returns. The order is:
     * number present and valid, password present, a code already sent, code entered and equal to
     * smsCode, and finally the number unchanged since the send.
     */
    private void btnMobileLogin() {
        if (textMobile.getText().length() == 0) {
            ToastUtility.showLong("请输入您的手机号码");
            return;
        }
        if (!RegexUtils.isMobileExact(textMobile.getText())) {
            ToastUtility.showLong("您输入的手机号码不正确");
            return;
        }
        if (textPwd.getText().length() == 0) {
            ToastUtility.showLong("请输入密码");
            return;
        }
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
        // For example, if the code went to one number and the user then types another, the code
        // check still passes but this check rejects the login.
        if (!textMobile.getText().toString().equals(smsMobile)) {
            ToastUtility.showShort("手机号码与验证码手机不一致");
            return;
        }

        KeyboardUtils.hideSoftInput(getView());

        // The label is reset because a send may have replaced the HUD with one showing the SMS
        // text.
        hud.setDetailsLabel("正在登录系统中...");
        hud.show();

        WXLogin.getInstance()
                .getUserInfoByMobile(WXLogin.loginByMobileAction.login, textMobile.getText().toString(), textPwd.getText().toString(), new IMapCallBack() {
                    @Override
                    public void success(Map maps) {
                        hud.dismiss();

                        // Both values are read from the fields again and stored under fixed
                        // shared-preference keys.
                        ClassFun.getInstance().saveSharedPre(context, "userLoginMobile", textMobile.getText().toString());
                        ClassFun.getInstance().saveSharedPre(context, "userLoginPassword", textPwd.getText().toString());

                        // Reports success only while a listener is attached; onDetach sets it to
                        // null.
                        if (mListener != null)
                            mListener.loginStatus(true);
                        dismissAllowingStateLoss();
                    }

                    @Override
                    public void failure(String error) {
                        hud.dismiss();
                        ToastUtility.showLong("手机号码或密码错误：" + error);

                    }
                });
    }


    @Override
    public void onDestroy() {
        // Relies on onCreateView having run, since that is where hud is first created.
        hud.dismiss();
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for building HUDs and dialogs, sending broadcasts and writing preferences.
        this.context = context;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so a login that finishes after detach does not call back into the host.
        mListener = null;

    }

    @Override
    public void onResume() {
        super.onResume();


    }

    /**
     * @description 当前fragment监听器接口
     */
    public interface onLoginStatusListener {
        void loginStatus(Boolean loginSuccess);
    }

    /**
     * @param listener 登录状态变化监听器接口
     * @description 设置当前fragment类的登录监听器
     */
    public void setLoginStatusListener(onLoginStatusListener listener) {
        this.mListener = listener;
    }

    /**
     * Holds only the button, so the timer keeps no reference to the fragment.
     */
    static class TimeCount extends CountDownTimer {
        private final Button button;

        public TimeCount(Button button, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
            this.button = button;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division turns the remaining milliseconds into whole seconds and keeps the
            // button blocked.
            setButtonInfo(millisUntilFinished / 1000 + "秒后获取",false);
        }


        @Override
        public void onFinish() {//计时完毕时触发
            // Re-enables the button so a new code can be requested.
            setButtonInfo("重新获取",true);
        }

        private void setButtonInfo(String info,boolean clickable) {
            button.setText(info);
            button.setClickable(clickable);
        }
    }

}
