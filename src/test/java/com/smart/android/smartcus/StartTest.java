package com.smart.android.smartcus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.smartcus.activity.InfoProtectActivity;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.fragment.ShopUserFragment;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.StaticVariable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** The app's start under Robolectric against the backend stand-in: consent, login and auto-login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private BackendServer server;
    private Context context;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start(0, "stubs/backend/seed.json");
        System.setProperty(ApiUtils.BACKEND_PROPERTY, "http://127.0.0.1:" + server.port());
        context = ApplicationProvider.getApplicationContext();
        StaticVariable.setLoginState(false);
    }

    @After
    public void stopBackend() {
        System.clearProperty(ApiUtils.BACKEND_PROPERTY);
        server.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void click(Fragment f, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the double-tap guard
        f.getView().findViewById(id).performClick();
    }

    static void type(Fragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
    }

    /** A start after consent was given: MyApp.onCreate has read agreeContact as "yes". */
    private void agreed() {
        ClassFun.getInstance().saveSharedPre(context, "agreeContact", "yes");
        ((MyApp) MyApp.getInstance()).firstLogin = false;
    }

    private MainActivity start() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private Fragment loginDialog(MainActivity main) throws InterruptedException {
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("loginfragment") != null);
        return main.getSupportFragmentManager().findFragmentByTag("loginfragment");
    }

    /** Asks for the SMS code and reads it from what the relay was given. */
    private void requestCode(Fragment login, String mobile) throws InterruptedException {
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
        info.findViewById(R.id.btn_continute).performClick();
        assertTrue(info.isFinishing());
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals("yes", ClassFun.getInstance().readSharedPre(context, "agreeContact"));

        Fragment login = loginDialog(main);
        requestCode(login, "13800000001");
        type(login, R.id.textPwd, "123456");
        click(login, R.id.btn_MobileLogin);

        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("loginfragment") == null
                && main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ShopUserFragment));
        assertTrue(StaticVariable.getLoginState());
        assertEquals("SC001", StaticVariable.getUserNum());
        assertEquals("13800000001", ClassFun.getInstance().readSharedPre(context, "userLoginMobile"));
    }

    @Test
    public void loginChecksStopAtTheFirstWrongField() throws Exception {
        agreed();
        MainActivity main = start();
        assertNull(shadowOf(main).getNextStartedActivity());
        Fragment login = loginDialog(main);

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
        agreed();
        ClassFun.getInstance().saveSharedPre(context, "userLoginMobile", "13800000001");
        ClassFun.getInstance().saveSharedPre(context, "userLoginPassword", "123456");
        MainActivity main = start();

        waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ShopUserFragment));
        assertTrue(StaticVariable.getLoginState());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("loginfragment"));
    }
}
