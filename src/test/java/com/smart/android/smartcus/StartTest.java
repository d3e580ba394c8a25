/*
 * Robolectric tests, built on AppBase helpers, that run MainActivity's start. They cover the
 * consent screen on a first start, the SMS-code login dialog and the order of its field checks,
 * push notifications and their tap intents, in-app message taps, and a start that logs in from
 * saved credentials. Several tests reach the login dialog through the fragment tagged
 * loginfragment, so that tag has to match the one MainActivity uses. Tests that need consent
 * already given call agreed() before start(), and tests that need a signed-in user call
 * startLoggedIn().
 */
package com.smart.android.smartcus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.huawei.agconnect.appmessaging.AGConnectAppMessaging;
import com.huawei.agconnect.appmessaging.AGConnectAppMessagingOnClickListener;
import com.huawei.agconnect.appmessaging.model.Action;
import com.huawei.agconnect.appmessaging.model.AppMessage;
import com.huawei.agconnect.appmessaging.model.PictureMessage;
import com.smart.android.smartcus.activity.InfoProtectActivity;
import com.smart.android.smartcus.fragment.ShopUserFragment;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.PushNotification;
import com.smart.android.smartcus.modules.StaticVariable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The app's start: consent, login with the SMS code, the login checks, and auto-login. */
public class StartTest extends AppBase {

    /**
     * Adding the fragment may happen after start() returns, so this waits for the tag before
     * reading the view. Reading it at once could meet a null fragment.
     */
    private View loginDialog(MainActivity main) throws InterruptedException {
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("loginfragment") != null);
        return main.getSupportFragmentManager().findFragmentByTag("loginfragment").getView();
    }

    @Test
    public void firstStartAsksConsentThenLogsInWithSmsCode() throws Exception {
        MainActivity main = start();

        // A first start is expected to launch InfoProtectActivity before anything else.
        // getNextStartedActivity pops the oldest intent that was launched.
        Intent consent = shadowOf(main).getNextStartedActivity();
        assertEquals(InfoProtectActivity.class.getName(), consent.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(InfoProtectActivity.class, consent).setup().get();
        click(info.findViewById(R.id.btn_continute));
        assertTrue(info.isFinishing());
        // Robolectric does not route the finished screen's result by itself, so the test hands
        // RESULT_OK back to MainActivity. MainActivity is then expected to store agreeContact as
        // yes.
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals("yes", ClassFun.getInstance().readSharedPre(context, "agreeContact"));

        // The code is requested before the login click because a login without a requested code is
        // refused, as the next test shows.
        View login = loginDialog(main);
        requestCode(login, "13800000001");
        type(login, R.id.textPwd, "123456");
        click(login, R.id.btn_MobileLogin);

        // A good login is expected to replace the dialog with ShopUserFragment, set the static
        // login state and user number, and save the mobile under userLoginMobile.
        waitForTop(main, ShopUserFragment.class);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("loginfragment"));
        assertTrue(StaticVariable.getLoginState());
        assertEquals("SC001", StaticVariable.getUserNum());
        assertEquals("13800000001", ClassFun.getInstance().readSharedPre(context, "userLoginMobile"));

        main.finish(); // opened again in the same process: consent is not asked again
        MainActivity next = start();
        // This drains every intent that the second start launched. None may be the consent screen,
        // because agreeContact is already yes.
        for (Intent i; (i = shadowOf(next).getNextStartedActivity()) != null; )
            assertFalse(String.valueOf(i.getComponent()).contains("InfoProtectActivity"));
    }

    @Test
    public void loginChecksStopAtTheFirstWrongField() throws Exception {
        // With consent preset, start() is expected to launch no activity and to show the login
        // dialog directly.
        agreed();
        MainActivity main = start();
        assertNull(shadowOf(main).getNextStartedActivity());
        View login = loginDialog(main);

        // Each click reports only the first wrong field, in this order: an empty mobile, then a
        // short mobile such as 1380000, then a missing code. The password typed first is therefore
        // not judged yet.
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
        // The toast for a wrong password is a fixed prefix followed by the server's reason, so
        // only the prefix is matched. The login state stays false and the dialog stays open.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("手机号码或密码错误："));
        assertEquals(false, StaticVariable.getLoginState());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("loginfragment"));

        // a code is six digits, each drawn on its own, so that digits may repeat
        List<String> codes = Stream.generate(ClassFun.getInstance()::getSmsRandomCode).limit(50).collect(Collectors.toList());
        // With six independent digits, one code has all digits distinct with odds 151200/1000000 ≈
        // 0.15. All fifty codes being distinct has odds ≈ 0.15^50, so a repeat is all but certain.
        assertTrue(codes.stream().allMatch(c -> c.matches("\\d{6}")));
        assertTrue(codes.stream().anyMatch(c -> c.chars().distinct().count() < 6));
    }

    @Test
    public void huaweiPushIsNotifiedAndItsTapOpensTheApp() throws Exception {
        // The Build brand is set before the app starts. The push broadcast then carries its text
        // in the msg extra, and idling the main looper delivers it.
        ShadowBuild.setBrand("huawei");
        startLoggedIn();
        context.sendBroadcast(new Intent("com.smartcus.apppush.action").putExtra("msg", "新订单已到"));
        shadowOf(Looper.getMainLooper()).idle();

        // The notification is expected under id 1, with a custom big view whose title is SmartCus
        // and whose content is the msg text.
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        View content = shown.bigContentView.apply(context, null);
        assertEquals("SmartCus|新订单已到", ((TextView) content.findViewById(R.id.notify_title)).getText() + "|"
                + ((TextView) content.findViewById(R.id.notify_content)).getText());
        // The tap intent is sent from outside any activity, so the launched MainActivity is read
        // from the Application's shadow after idling.
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aNotificationsTapCarriesItsOwnUrl() {
        // Both notifications use id 1, so the second replaces the first. Its tap intent must carry
        // the second url rather than extras kept from the first.
        PushNotification push = new PushNotification(context);
        push.sendNotification("SmartCus", "第一条", "app", "https://www.app-site.example/1");
        push.sendNotification("SmartCus", "第二条", "app", "https://www.app-site.example/2");
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("https://www.app-site.example/2", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void tapOnAnInAppMessageOfAnyKind() throws Exception {
        // The live listener list is captured before login, so the test can wait for the listener
        // this start adds and take the last one.
        List<AGConnectAppMessagingOnClickListener> listeners = AGConnectAppMessaging.getInstance().getOnClickListeners();
        int before = listeners.size();
        startLoggedIn();
        waitFor(() -> listeners.size() > before); // in-app messages start 5 s after the login
        AGConnectAppMessagingOnClickListener listener = listeners.get(listeners.size() - 1);
        // A plain message and a picture message are both clicked. The test passes as long as
        // neither click throws.
        listener.onMessageClick(new AppMessage(), new Action()); // a card or banner, not a picture
        listener.onMessageClick(new PictureMessage(new PictureMessage.Picture("https://shop.example/open")), new Action());
    }

    @Test
    public void nextStartLogsInFromSavedMobileAndPassword() throws Exception {
        // startLoggedIn ends with the saved mobile and password logging in at start, so no login
        // dialog remains.
        MainActivity main = startLoggedIn();
        assertTrue(StaticVariable.getLoginState());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("loginfragment"));
    }
}
