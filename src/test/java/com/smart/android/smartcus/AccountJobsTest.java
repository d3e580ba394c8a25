/*
 * Drives the app under Robolectric through account flows and checks both the screens and the
 * Gy_Customer rows held by the test server. Each test starts MainActivity in one of three ways:
 * after consent via agreed, with saved credentials via startAs, or without consent so that the
 * consent screen is started. Helpers then wait for fragments by tag or type, search view trees for
 * a text and pick started intents by class. State is shared through StaticVariable, the shared
 * preferences and the server rows, which the assertions read before and after each action.
 */
package com.smart.android.smartcus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.smart.android.smartcus.activity.CustomerLocationActivity;
import com.smart.android.smartcus.activity.InfoProtectActivity;
import com.smart.android.smartcus.base.MyOneLineView;
import com.smart.android.smartcus.fragment.ClientFragment;
import com.smart.android.smartcus.fragment.MoreFragment;
import com.smart.android.smartcus.fragment.OrderFragment;
import com.smart.android.smartcus.fragment.ShopOrderFragment;
import com.smart.android.smartcus.fragment.ShopUserFragment;
import com.smart.android.smartcus.fragment.UserInfoFragment;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.StaticVariable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The user's own account: forgot password, log out, tabs and back key, profile, privacy page, start-up look-ups
 *  and the background upload. The account records are those of seed-account.json (ids 1001-1003). */
public class AccountJobsTest extends AppBase {

    /** Consent only: the start's SDKs are left out here, as their upload timer would send the profile being edited. */
    @Override
    protected void agreed() {
        // Without this flag, a start launches the consent screen instead, as
        // privacyPageOpensFromConsentAndFromMore shows. firstLogin is reached through a cast to
        // MyApp.
        ClassFun.getInstance().saveSharedPre(context, "agreeContact", "yes");
        ((MyApp) MyApp.getInstance()).firstLogin = false;
    }

    /**
     * Reads the row straight from the server table, so assertions see what was stored rather than
     * what the screen shows. get() throws NoSuchElementException when no row has this id.
     */
    private JSONObject customer(int id) {
        return server.table("Gy_Customer").stream().filter(r -> r.getIntValue("id") == id).findFirst().get();
    }

    /** The next start of a user who logged in before with this mobile and password. */
    private MainActivity startAs(String mobile, String password) throws InterruptedException {
        // agreed comes first so the start skips consent. The saved mobile and password then let
        // start log in by itself, and waiting for ShopUserFragment hands back an activity that is
        // already logged in.
        agreed();
        ClassFun.getInstance().saveSharedPre(context, "userLoginMobile", mobile);
        ClassFun.getInstance().saveSharedPre(context, "userLoginPassword", password);
        MainActivity main = start();
        waitForTop(main, ShopUserFragment.class);
        return main;
    }

    /**
     * Each step waits for its fragment to be on top, since the next click needs that fragment's
     * view.
     */
    private UserInfoFragment openProfile(MainActivity main) throws InterruptedException {
        click(main.findViewById(R.id.more_rb));
        click(waitForTop(main, MoreFragment.class).getView(), R.id.btn_userdetail);
        return waitForTop(main, UserInfoFragment.class);
    }

    /**
     * The fragment and its view both appear some time after the dialog is asked for, so getView is
     * read only once the wait sees both.
     */
    private View dialogView(String tag, MainActivity main) throws InterruptedException {
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The screen of this class that this one started (a start also asks for permissions). */
    private static Intent started(Activity from, Class<?> type) {
        // Drains the recorded started intents in order and discards the ones it skips. A second
        // call for the same class therefore finds only later starts, and it fails when none is
        // left.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) return i;
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** Taps the button with this text in the dialog on top. */
    private static void clickDialogButton(String text) {
        // Searches the latest dialog's whole decor view. The assertion fails the test when the
        // first match is not a Button, for example a message line with the same text.
        View button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertTrue(button instanceof Button);
        click(button);
    }

    private static View find(View view, String text) {
        // Depth-first search that checks the view itself, then each child in order. It returns the
        // first TextView whose text equals the string, or null. Buttons match too, since Button
        // extends TextView.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static MyOneLineView row(Fragment f, int id) {
        // Rows are looked up inside the fragment's view, which must already exist.
        return f.getView().findViewById(id);
    }

    /** The save button on the right of the screen's title bar. */
    private static void save(Fragment f) {
        // Child 2 of the toolbar is taken as the save button, so changing the order of the
        // toolbar's children changes what every save here taps.
        click(((ViewGroup) f.getView().findViewById(R.id.top_toolbar)).getChildAt(2));
    }

    @Test
    public void forgotPasswordSetsTheNewPasswordAndLogsIn() throws Exception {
        agreed();
        MainActivity main = start();
        click(dialogView("loginfragment", main), R.id.btn_ForgotPassword);
        View forgot = dialogView("passwordfragment", main);
        // Opening the password dialog removes the login dialog.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("loginfragment"));
        // Snapshot of the whole table as text, compared after the two refused attempts to show
        // that nothing was written.
        String before = server.table("Gy_Customer").toString();

        // An unregistered mobile, so confirming is refused with the not-registered toast.
        requestCode(forgot, "13810009999");
        type(forgot, R.id.textPwd, "new1003");
        click(forgot, R.id.btn_confirm);
        waitForToast("该手机号码没有注册");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the code button counts down a minute
        requestCode(forgot, "13810001003");
        // After requestCode, the code field holds the expected code. It is kept here before a
        // wrong one replaces it.
        String code = ((TextView) forgot.findViewById(R.id.textSms)).getText().toString();
        type(forgot, R.id.textSms, "000000");
        click(forgot, R.id.btn_confirm);
        waitForToast("手机验证码不正确");
        assertEquals(before, server.table("Gy_Customer").toString());
        // A wrong code must not log the user in.
        assertFalse(StaticVariable.getLoginState());

        type(forgot, R.id.textSms, code);
        click(forgot, R.id.btn_confirm);
        waitForToast("找回密码成功");
        waitForTop(main, ShopUserFragment.class);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("passwordfragment"));
        // The new password is stored, and the user is now record 1003 with number SC1003.
        assertEquals("new1003", customer(1003).getString("password"));
        assertEquals("SC1003", StaticVariable.getUserNum());

        StaticVariable.setLoginState(false); // the next start logs in with the new password
        MainActivity next = start();
        waitForTop(next, ShopUserFragment.class);
        assertTrue(StaticVariable.getLoginState());
        // The new password also replaced the saved one in preferences, and the next start logged
        // in with it.
        assertEquals("new1003", ClassFun.getInstance().readSharedPre(context, "userLoginPassword"));
    }

    @Test
    public void logOutForgetsTheLoginAndTheNextStartAsksForIt() throws Exception {
        MainActivity main = startLoggedIn();
        click(main.findViewById(R.id.more_rb));
        click(waitForTop(main, MoreFragment.class).getView(), R.id.btn_logout);
        // Confirming finishes the activity, clears the login state and blanks both saved
        // credentials, which read back as empty strings.
        clickDialogButton("确定");
        assertTrue(main.isFinishing());
        assertFalse(StaticVariable.getLoginState());
        assertEquals("", ClassFun.getInstance().readSharedPre(context, "userLoginMobile"));
        assertEquals("", ClassFun.getInstance().readSharedPre(context, "userLoginPassword"));

        // With no saved credentials, the next start shows the login dialog and stays logged out.
        MainActivity next = start();
        assertNotNull(dialogView("loginfragment", next));
        assertFalse(StaticVariable.getLoginState());
    }

    @Test
    public void tabsOpenTheirRootsBackClosesAndLeaves() throws Exception {
        MainActivity main = startLoggedIn();
        // Parallel arrays: each tab id is paired with the root fragment it opens, in the same
        // order.
        int[] tabs = {R.id.client_rb, R.id.equipment_rb, R.id.order_rb, R.id.more_rb, R.id.shopuser_rb};
        Class<?>[] roots = {ClientFragment.class, ShopOrderFragment.class, OrderFragment.class, MoreFragment.class, ShopUserFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            click(main.findViewById(tabs[i]));
            // asSubclass lets waitForTop take the entry as a Fragment class; an entry that is not
            // a fragment throws ClassCastException.
            waitForTop(main, roots[i].asSubclass(Fragment.class));
        }

        openProfile(main);
        back(main);
        waitForTop(main, MoreFragment.class);
        // After back returns to MoreFragment, tabFragments entry 4 is empty, so the profile was
        // removed from it rather than hidden.
        assertTrue(main.tabFragments.get(4).isEmpty());

        openProfile(main);
        click(main.findViewById(R.id.shopuser_rb));
        waitForTop(main, ShopUserFragment.class);
        click(main.findViewById(R.id.more_rb)); // the tab comes back with its screen open
        waitForTop(main, UserInfoFragment.class);
        main.findViewById(R.id.more_rb).performClick(); // a quick second tap
        waitForTop(main, MoreFragment.class);
        assertTrue(main.tabFragments.get(4).isEmpty());

        // The first back at a root only shows the exit hint; the second back finishes the
        // activity.
        back(main);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void profileShowsTheRecordChecksItAndSaves() throws Exception {
        MainActivity main = startAs("13810001001", "acc1001");
        UserInfoFragment info = openProfile(main);
        assertEquals("sc1001", row(info, R.id.textUserName).getEditContent());
        assertEquals("账户测试中心", row(info, R.id.textname).getEditContent());
        assertEquals("13810001001", row(info, R.id.textmobile).getEditContent());
        assertEquals("sc1001@example.com", row(info, R.id.textemail).getEditContent());
        // City and discount sit in child text views, so they are found by text inside the row
        // rather than through getEditContent.
        assertNotNull(find(row(info, R.id.textcityname), "深圳市"));
        assertNotNull(find(row(info, R.id.textdiscount), "80%"));
        // Kept as text to show that the refused saves below leave the row unchanged.
        String stored = customer(1001).toString();

        // Each entry holds a field id, a bad value and the toast the save must show. The field is
        // restored after each save, so only one check fails at a time.
        Object[][] checks = {
                {R.id.textname, "", "请输入真实姓名"}, {R.id.textUserName, "", "请输入用户名"},
                {R.id.textPassword, "", "请输入密码"}, {R.id.textmobile, "", "请输入手机号码"},
                {R.id.textmobile, "1381000", "联系电话格式不正确"}, {R.id.textemail, "sc1001@", "邮箱格式不正确"},
                {R.id.textbank, "", "请输入收款银行"}, {R.id.textaccount, "", "请输入收款帐号"}};
        for (Object[] check : checks) {
            MyOneLineView field = row(info, (Integer) check[0]);
            String kept = field.getEditContent();
            field.setEditContent((String) check[1]);
            save(info);
            waitForToast((String) check[2]);
            field.setEditContent(kept);
        }
        assertEquals(stored, customer(1001).toString());

        // sc1002 is already another record's user name, so the save is refused and 1001 keeps
        // sc1001.
        row(info, R.id.textUserName).setEditContent("sc1002");
        save(info);
        waitForToast("您输入的用户名已被其他用户占用！");
        assertEquals("sc1001", customer(1001).getString("userName"));

        row(info, R.id.textUserName).setEditContent("sc1001b");
        row(info, R.id.textname).setEditContent("账户测试中心二");
        row(info, R.id.textemail).setEditContent("b@example.com");
        save(info);
        waitForToast("更新用户信息成功");
        // A successful save returns to MoreFragment and updates StaticVariable's name as well as
        // the row.
        waitForTop(main, MoreFragment.class);
        JSONObject saved = customer(1001);
        assertEquals("sc1001b", saved.getString("userName"));
        assertEquals("账户测试中心二", saved.getString("name"));
        assertEquals("b@example.com", saved.getString("email"));
        assertEquals("账户测试中心二", StaticVariable.getUserName());
    }

    @Test
    public void salesAreaTakesAPointInTheUsersCity() throws Exception {
        MainActivity main = startAs("13810001001", "acc1001");
        UserInfoFragment info = openProfile(main);
        row(info, R.id.textmobile).setEditContent("1381000"); // not yet a whole number
        click(row(info, R.id.textcityname));
        // Robolectric only records started activities, so the area screen is built from the
        // recorded intent.
        Intent pick = started(main, CustomerLocationActivity.class);
        Activity area = Robolectric.buildActivity(CustomerLocationActivity.class, pick).setup().get();
        assertEquals("深圳市", ((TextView) area.findViewById(R.id.textcityname)).getText().toString());
        BaiduMap map = ((MapView) area.findViewById(R.id.bmapView)).getMap();
        TextView address = area.findViewById(R.id.textmapaddress);

        // This point resolves to another city than the user's, so confirming is refused and the
        // screen stays open.
        map.performMapClick(new LatLng(23.13, 113.26));
        waitFor(() -> "广州市".contentEquals(address.getText()));
        click(area.findViewById(R.id.btn_navi));
        waitForToast("您选择位置不在营销区域中");
        assertFalse(area.isFinishing());

        // This point resolves to the user's own city, so confirming finishes the screen with a
        // result.
        map.performMapClick(new LatLng(22.55, 114.06));
        waitFor(() -> "深圳市".contentEquals(address.getText()));
        click(area.findViewById(R.id.btn_navi));
        assertTrue(area.isFinishing());
        // Hands the area screen's result code and intent back to MainActivity, as the system
        // would.
        shadowOf(main).receiveResult(pick, shadowOf(area).getResultCode(), shadowOf(area).getResultIntent());
        // the area is saved with the profile, once the profile passes the save button's checks
        waitForToast("联系电话格式不正确");
        // The refused save left the stored mobile as it was.
        assertEquals("13810001001", customer(1001).getString("mobile"));
        row(info, R.id.textmobile).setEditContent("13810001001");
        save(info);
        waitForToast("更新用户信息成功");
        // The chosen point reaches the row only through this passing save.
        assertEquals(22.55, customer(1001).getDoubleValue("corpLatitude"), 1e-9);
        assertEquals(114.06, customer(1001).getDoubleValue("corpLongitude"), 1e-9);
    }

    @Test
    public void unbindWechatClearsTheIdsAndLeaves() throws Exception {
        MainActivity main = startAs("13810001001", "acc1001");
        UserInfoFragment info = openProfile(main);
        click(info.getView(), R.id.btn_disbind);
        clickDialogButton("确认");
        waitForToast("解绑服务中心用户微信成功");
        // Unbinding blanks both ids and leaves other fields, such as the name, alone.
        assertEquals("", customer(1001).getString("unionId"));
        assertEquals("", customer(1001).getString("openId"));
        assertEquals("账户测试中心", customer(1001).getString("name"));
        // A second confirmation dialog follows the success toast, and confirming it finishes the
        // activity.
        clickDialogButton("确认");
        assertTrue(main.isFinishing());
    }

    /**
     * Builds the started WebViewActivity from its intent, then checks its title and the last URL
     * its WebView was asked to load.
     */
    private static void assertPrivacyPage(Intent intent, String url) {
        Activity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("隐私政策", ((TextView) page.findViewById(R.id.nav_title)).getText().toString());
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void privacyPageOpensFromConsentAndFromMore() throws Exception {
        ClassFun.getInstance().saveSharedPre(context, "userLoginMobile", "13800000001");
        ClassFun.getInstance().saveSharedPre(context, "userLoginPassword", "123456");
        MainActivity main = start(); // logged in before the consent screen came
        // Saved credentials without consent still lead to the consent screen, which start
        // recorded.
        Intent consent = started(main, InfoProtectActivity.class);
        Activity info = Robolectric.buildActivity(InfoProtectActivity.class, consent).setup().get();
        click(info.findViewById(R.id.btn_privacy));
        // The consent screen's privacy link loads a different address from the one More's privacy
        // button loads below.
        assertPrivacyPage(started(info, WebViewActivity.class), "https://www.app-site.example/privacy.html");
        click(info.findViewById(R.id.btn_continute));
        // Delivering RESULT_OK for consent lets the app go on to ShopUserFragment.
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);

        waitForTop(main, ShopUserFragment.class);
        click(main.findViewById(R.id.more_rb));
        click(waitForTop(main, MoreFragment.class).getView(), R.id.btn_privacy);
        assertPrivacyPage(started(main, WebViewActivity.class), "https://www.appvendor.example/privacy.html");
    }

    @Test
    public void backgroundUploadSendsDeviceAndLocation() throws Exception {
        ClassFun.getInstance().saveSharedPre(context, "userLoginMobile", "13810001002");
        ClassFun.getInstance().saveSharedPre(context, "userLoginPassword", "acc1002");
        MainActivity main = start(); // logged in before the consent screen came: the SDKs start here
        waitForTop(main, ShopUserFragment.class);

        // the upload runs on a timer thread ten seconds after the start
        for (int i = 0; i < 300 && !"Android".equals(customer(1002).getString("mobileType")); i++) {
            // Up to 300 rounds of 100 ms, about 30 s in all, stopping once mobileType appears. The
            // sleep is needed because the timer thread counts real time, which idling the looper
            // does not advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        JSONObject sent = customer(1002);
        assertEquals("Android", sent.getString("mobileType"));
        assertEquals("127.0.0.1", sent.getString("lastLoginIp"));
        assertEquals(22.5487, sent.getDoubleValue("latitude"), 1e-9);
        assertEquals(114.0661, sent.getDoubleValue("longitude"), 1e-9);
        assertEquals("1.0.1", sent.getString("appVersion"));
        assertNotNull(sent.getString("mobileModel"));
        // The upload sets the device and location fields without replacing the record's name.
        assertEquals("账户另一中心", sent.getString("name"));
    }

    @Test
    public void startUpLooksUpTheAddressCityAndPoint() throws Exception {
        // Clears the look-up results first, so the wait and the assertions see only values found
        // during this start.
        StaticVariable.setLocalIp(null);
        StaticVariable.setCityNum(null);
        StaticVariable.setCityName(null);
        StaticVariable.setLatitude(0);
        StaticVariable.setLongitude(0);
        MainActivity main = start();
        // No consent is given, yet the look-ups below still run.
        started(main, InfoProtectActivity.class);
        // Waits on latitude, then expects the address, city code, city name and longitude to be
        // set as well.
        waitFor(() -> StaticVariable.getLatitude() != 0);
        assertEquals("127.0.0.1", StaticVariable.getLocalIp());
        assertEquals("440300", StaticVariable.getCityNum());
        assertEquals("深圳市", StaticVariable.getCityName());
        // The city name is also kept in preferences.
        assertEquals("深圳市", ClassFun.getInstance().readSharedPre(context, "cityName"));
        assertEquals(22.5487, StaticVariable.getLatitude(), 1e-9);
        assertEquals(114.0661, StaticVariable.getLongitude(), 1e-9);
    }
}
