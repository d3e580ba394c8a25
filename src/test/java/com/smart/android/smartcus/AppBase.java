package com.smart.android.smartcus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.alibaba.fastjson.JSONObject;
import com.github.gzuliyujiang.wheelpicker.AddressPicker;
import com.github.gzuliyujiang.wheelview.widget.WheelView;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.fragment.ShopUserFragment;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.StaticVariable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** What the app's tests share: the backend stand-in started for each test and reached through the setting,
 *  the app started as a user starts it, and the user's taps and typing. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppBase {

    protected BackendServer server;
    protected Context context;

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

    /** Runs the main looper (and lets the backend answer) until done, for at most a minute. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    public static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A tap, past the double-tap guard of the one before. */
    public static void click(View root, int id) {
        click(root.findViewById(id));
    }

    public static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Asks for the SMS code, waits for the app to take the answer (its code button counts down), and types the
     *  code that the relay was given. */
    protected void requestCode(View screen, String mobile) throws InterruptedException {
        int before = server.relayed.size();
        type(screen, R.id.textMobile, mobile);
        click(screen, R.id.btnSms);
        waitFor(() -> ((TextView) screen.findViewById(R.id.btnSms)).getText().toString().endsWith("秒后获取"));
        JSONObject sms = server.relayed.get(before);
        assertEquals(mobile, sms.getString("mobile"));
        type(screen, R.id.textSms, JSONObject.parseObject(sms.getString("content")).getString("code"));
    }

    /** A start after consent was given: MyApp.onCreate has read agreeContact as "yes" and started the SDKs. */
    protected void agreed() {
        ClassFun.getInstance().saveSharedPre(context, "agreeContact", "yes");
        ((MyApp) MyApp.getInstance()).firstLogin = false;
        ((MyApp) MyApp.getInstance()).launchThirdSDK();
    }

    protected MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The next start of a user who logged in before (the seed's service centre): on the home-owners tab. */
    protected MainActivity startLoggedIn() throws InterruptedException {
        agreed();
        ClassFun.getInstance().saveSharedPre(context, "userLoginMobile", "13800000001");
        ClassFun.getInstance().saveSharedPre(context, "userLoginPassword", "123456");
        MainActivity main = start();
        // the owners' first page has come, so a tap that loads another page does not race it
        waitForSum(waitForTop(main, ShopUserFragment.class), R.id.textClientSum);
        return main;
    }

    /** Waits for a list screen's count line (共有 …), which it sets when a load's answer has come. */
    public static void waitForSum(Fragment list, int sum) throws InterruptedException {
        waitFor(() -> ((TextView) list.getView().findViewById(sum)).getText().toString().startsWith("共有"));
    }

    /** The fragment the user sees: the last added one that is shown. */
    public static Fragment top(MainActivity main) {
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f.isAdded() && !f.isHidden() && f.getView() != null && f.getTag() != null
                    && !f.getTag().equals("loginfragment")) return f;
        }
        return null;
    }

    /** Waits until a fragment of this class is the one the user sees. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T waitForTop(MainActivity main, Class<T> type) throws InterruptedException {
        waitFor(() -> type.isInstance(top(main)));
        return (T) top(main);
    }

    /** Picks a province and a city on a map's city picker (its title then names both) and confirms them. */
    public static void pickCity(View map, String province, String city) {
        ShadowToast.reset();
        click(map, R.id.textheader);
        AddressPicker picker = (AddressPicker) ShadowDialog.getLatestDialog();
        String[] names = {province, city};
        WheelView[] wheels = {picker.getFirstWheelView(), picker.getSecondWheelView()};
        for (int w = 0; w < wheels.length; w++)
            for (int i = 0; i < wheels[w].getAdapter().getCount(); i++)
                if (names[w].equals(wheels[w].formatItem(wheels[w].getAdapter().getItem(i)))) {
                    wheels[w].performItemClick(wheels[w].getAdapter().getView(i, null, wheels[w]), i, i);
                    break;
                }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(province + city, picker.getTitleView().getText().toString());
        ViewGroup bar = (ViewGroup) picker.getTitleView().getParent();
        for (int i = 0; i < bar.getChildCount(); i++)
            if ("确定".contentEquals(((TextView) bar.getChildAt(i)).getText())) click(bar.getChildAt(i));
    }

    public static void back(MainActivity main) {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
