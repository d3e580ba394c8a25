package com.smart.android.smartcus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.smartcus.activity.InfoProtectActivity;
import com.smart.android.smartcus.fragment.ShopUserFragment;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.StaticVariable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The app's start: consent, login with the SMS code, the login checks, and auto-login. */
public class StartTest extends AppBase {

    private View loginDialog(MainActivity main) throws InterruptedException {
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("loginfragment") != null);
        return main.getSupportFragmentManager().findFragmentByTag("loginfragment").getView();
    }

    /** Asks for the SMS code and reads it from what the relay was given. */
    private void requestCode(View login, String mobile) throws InterruptedException {
        int before = server.relayed.size();
        type(login, R.id.textMobile, mobile);
        click(login, R.id.btnSms);
        waitFor(() -> server.relayed.size() > before);
        JSONObject sms = server.relayed.get(before);
        assertEquals(mobile, sms.getString("mobile"));
        type(login, R.id.textSms, JSONObject.parseObject(sms.getString("content")).getString("code"));
    }

    @Test
    public void firstStartAsksConsentThenLogsInWithSmsCode() throws Exception {
        MainActivity main = start();

        Intent consent = shadowOf(main).getNextStartedActivity();
        assertEquals(InfoProtectActivity.class.getName(), consent.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(InfoProtectActivity.class, consent).setup().get();
        click(info.findViewById(R.id.btn_continute));
        assertTrue(info.isFinishing());
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals("yes", ClassFun.getInstance().readSharedPre(context, "agreeContact"));

        View login = loginDialog(main);
        requestCode(login, "13800000001");
        type(login, R.id.textPwd, "123456");
        click(login, R.id.btn_MobileLogin);

        waitForTop(main, ShopUserFragment.class);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("loginfragment"));
        assertTrue(StaticVariable.getLoginState());
        assertEquals("SC001", StaticVariable.getUserNum());
        assertEquals("13800000001", ClassFun.getInstance().readSharedPre(context, "userLoginMobile"));
    }

    @Test
    public void loginChecksStopAtTheFirstWrongField() throws Exception {
        agreed();
        MainActivity main = start();
        assertNull(shadowOf(main).getNextStartedActivity());
        View login = loginDialog(main);

        type(login, R.id.textPwd, "123456");
        click(login, R.id.btn_MobileLogin);
        waitForToast("请输入您的手机号码");
        type(login, R.id.textMobile, "1380000");
        click(login, R.id.btn_MobileLogin);
        waitForToast("您输入的手机号码不正确");
        type(login, R.id.textMobile, "13800000001");
        click(login, R.id.btn_MobileLogin);
        waitForToast("请先获取验证码");

        requestCode(login, "13800000001");
        type(login, R.id.textPwd, "wrong");
        click(login, R.id.btn_MobileLogin);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("手机号码或密码错误："));
        assertEquals(false, StaticVariable.getLoginState());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("loginfragment"));
    }

    @Test
    public void nextStartLogsInFromSavedMobileAndPassword() throws Exception {
        MainActivity main = startLoggedIn();
        assertTrue(StaticVariable.getLoginState());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("loginfragment"));
    }
}
