/*
 * Drives the home-owner screens under Robolectric against the test backend `server`, whose tables
 * each test edits before or after logging in. The first group of helpers reads the screen by
 * walking view trees into "|"-joined text, and acts like a user: tapping rows, typing into search
 * boxes, confirming dialogs, and dragging lists to refresh or load more. The second group reads
 * backend tables and the messages handed to `server.relayed`. Most expected values are counts or
 * fields computed from those same tables, so screen and data are compared directly. Each test
 * starts with startLoggedIn, opens a screen, waits with waitFor until a condition holds, then
 * checks both the screen and the stored records.
 */
package com.smart.android.smartcus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.smart.android.smartcus.activity.ClientHelperActivity;
import com.smart.android.smartcus.activity.ObjLocationMapActivity;
import com.smart.android.smartcus.fragment.*;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.view.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

/** The home-owner jobs (J9-J15, J19): list, swipe stop, map, detail, consultant, activity pages, favourites, feedback. */
public class OwnerJobsTest extends AppBase {

    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000), used to place register and login times
     * relative to now.
     */
    private static final long DAY = 86400000L;


    // ---- what the user sees and does

    /** The texts shown in a view, each followed by "|". */
    private static String texts(View v) {
        // A view that is INVISIBLE or GONE adds nothing, and neither do its children, so the
        // result only holds text a user could see; a hidden button's label is absent.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Only TextView and its subclasses (buttons, edit boxes) add text; an empty TextView still
        // adds a lone "|", so an empty field shows up as "||" in the joined string.
        StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        // Children are visited depth-first in index order, so texts come out in layout order; for
        // a plain View the loop condition fails at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /** The views in v (v included) that pass the test, in order. */
    private static List<View> find(View v, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        // The root is tested before its children, so results are in pre-order and callers taking
        // get(0) get the outermost, earliest match.
        if (test.test(v)) found.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            found.addAll(find(((ViewGroup) v).getChildAt(i), test));
        return found;
    }

    /**
     * Builds a fresh view for every adapter position with a null convertView, so it reads all
     * rows, including those scrolled off screen; a list with no adapter yet gives an empty list.
     */
    private static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) rows.add(texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    private static String row(AdapterView<?> list, String text) {
        // Matches by substring and takes the first such row, so callers pass text that is
        // distinctive enough; on failure the message lists every row.
        return rows(list).stream().filter(r -> r.contains(text)).findFirst().orElseThrow(() -> new AssertionError(text + " not in " + rows(list)));
    }

    private static void tapRow(AdapterView<?> list, String text) {
        // The index is found by comparing whole row texts, so if two rows read exactly alike the
        // first one is tapped.
        int i = rows(list).indexOf(row(list, text));
        // performItemClick runs the list's item click listener; idling the main looper afterwards
        // lets posted work, such as fragment transactions, finish before the caller looks at the
        // screen.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The third child (index 2) of the top toolbar serves as the right-hand title button, so this
     * depends on the toolbar's child order.
     */
    private static View titleRight(Fragment f) {
        return ((ViewGroup) f.getView().findViewById(R.id.top_toolbar)).getChildAt(2);
    }

    /** Types into a search box and presses the keyboard's search key. */
    private static void search(View searchView, String keyword) {
        // Uses the first EditText found inside the search view.
        EditText box = (EditText) find(searchView, EditText.class::isInstance).get(0);
        box.setText(keyword);
        // setText alone does not start a search; the editor action with IME_ACTION_SEARCH triggers
        // the box's action listener as the keyboard key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Taps the button of the latest dialog that shows this text. */
    private static void dialogButton(String label) {
        // Matches the label exactly (contentEquals, not substring) inside the most recently shown
        // dialog, and taps the first such view.
        click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof TextView && label.contentEquals(((TextView) v).getText())).get(0));
    }

    /** Taps a button, confirms in the dialog it opens (when label is given) and waits for the toast. */
    private static void confirm(View screen, int button, String label, String toast) throws InterruptedException {
        // With a null label no dialog is expected, as when a button shows a validation toast
        // straight away.
        click(screen, button);
        if (label != null) dialogButton(label);
        waitForToast(toast);
    }

    private static View dialog(MainActivity main, String tag) throws InterruptedException {
        // The dialog fragment is added through a transaction that may not have run yet, so the
        // code waits until the tag can be found before taking its view.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** Pulls the list down at its top (dy &gt; 0: refresh) or up at its end (dy &lt; 0: load more). */
    private static void pull(View refreshLayout, AdapterView<?> list, int dy) throws InterruptedException {
        // Waits until the refresh layout is idle, so a new drag is not swallowed by a refresh or
        // load still running.
        waitFor(() -> ((RefreshLayout) refreshLayout).getState() == RefreshState.None);
        ((ListView) list).setSelection(dy < 0 ? list.getAdapter().getCount() - 1 : 0);
        // The setSelection above brings the last row (pull up) or first row (pull down) into view;
        // idling 500 ms of looper time lets that scroll and layout settle before the touch starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        long t = SystemClock.uptimeMillis();
        // The gesture starts horizontally centred, 10 px inside the top edge for a pull down or 10
        // px above the bottom for a pull up; with dy = 300 it runs from y = 10 to y = 310.
        int x = refreshLayout.getWidth() / 2, y = dy > 0 ? 10 : refreshLayout.getHeight() - 10;
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten MOVE events 16 ms apart each add dy/10; with dy = -300 every step moves 30 px up,
        // and the float division keeps fractions when dy is not a multiple of 10. The UP at 200 ms
        // lands at the full distance.
        for (int k = 1; k <= 10; k++)
            refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 16, MotionEvent.ACTION_MOVE, x, y + k * dy / 10f, 0));
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + dy, 0));
        // Runs whatever the release posted to the main looper before the caller starts waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a segment button of a paged screen and waits until the list of that page shows n rows. */
    private static AdapterView<?> tab(View screen, int button, Class<? extends View> page, int listId, long n) throws InterruptedException {
        // Two waits: first until a view of the page class is attached anywhere under the screen,
        // then until its list shows exactly n rows, n being computed by the caller from the
        // backend.
        click(screen, button);
        waitFor(() -> !find(screen, page::isInstance).isEmpty());
        AdapterView<?> list = find(screen, page::isInstance).get(0).findViewById(listId);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n);
        return list;
    }

    /** Taps a goods row: the mini program needs WeChat, which is not installed. */
    private static void tapToWechat(AdapterView<?> list, String text) throws InterruptedException {
        // The toast count is taken before the tap so an earlier toast with the same text cannot
        // satisfy the wait; both a new toast and a matching latest text are required.
        int shown = ShadowToast.shownToastCount();
        tapRow(list, text);
        waitFor(() -> ShadowToast.shownToastCount() > shown && "该分享功能依赖于微信，请先安装微信再使用！".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- what the backend holds

    private JSONObject record(String table, int id) {
        // Gives null when no row has that id; callers that chain put or getString on the result
        // rely on the id existing.
        return server.table(table).stream().filter(r -> r.getIntValue("id") == id).findFirst().orElse(null);
    }

    /**
     * Counts matching rows straight from the backend table, giving the numbers the screens are
     * checked against.
     */
    private long count(String table, Predicate<JSONObject> test) {
        return server.table(table).stream().filter(test).count();
    }

    private static boolean ours(JSONObject r) {
        // Rows with cusNum SC001 are the ones the lists are expected to show; other rows in the
        // tables must stay out of every count.
        return "SC001".equals(r.getString("cusNum"));
    }

    private static String fields(JSONObject r, String... keys) {
        StringBuilder s = new StringBuilder();
        // Each key's value is read with getString and followed by "|", so booleans read "true|"
        // and a missing key reads "null|"; after a stop, fields(r, "stopFlag", "islock_scheme")
        // gives "true|true|".
        for (String k : keys) s.append(r.getString(k)).append('|');
        return s.toString();
    }

    /** The first message of this action the relay was given since the from-th. */
    private JSONObject relayed(String action, int from) throws InterruptedException {
        // Callers pass as from the size of server.relayed taken just before acting, so skip(from)
        // looks only at messages relayed after that point.
        Predicate<JSONObject> of = m -> action.equals(m.getString("action"));
        waitFor(() -> server.relayed.stream().skip(from).anyMatch(of));
        return server.relayed.stream().skip(from).filter(of).findFirst().get();
    }

    // ---- the owners list

    /** The owners list with this filter button tapped (0: none), once it shows the service centre's owners that pass. */
    private AdapterView<?> owners(MainActivity main, int button, Predicate<JSONObject> which, String... shown) throws InterruptedException {
        // Button 0 leaves the current filter and keyword as they are.
        View screen = top(main).getView();
        if (button != 0) click(screen, button);
        // The expected total uses the same predicate as the screen's filter, restricted to the
        // SC001 owners.
        long total = count("Shop_user", r -> ours(r) && which.test(r));
        AdapterView<?> list = screen.findViewById(R.id.listview);
        // Waits until the summary reads the total and the list holds min(total, 50) rows, the
        // first page being 50 at most; e.g. with 63 owners the label shows 63 and the list 50
        // rows. Each given string must also appear in some row.
        waitFor(() -> text(screen, R.id.textClientSum).equals("共有 " + total + " 位用户") && list.getAdapter().getCount() == Math.min(total, 50)
                && Arrays.stream(shown).allMatch(s -> rows(list).toString().contains(s)));
        return list;
    }

    private ShopUserInfoFragment openOwner(MainActivity main, String name) throws InterruptedException {
        // Switches to the all filter first so the named owner is reachable whatever filter the
        // screen was on.
        tapRow(owners(main, R.id.btn_all, r -> true), name);
        return waitForTop(main, ShopUserInfoFragment.class);
    }

    @Test
    public void ownerListFiltersSearchRefreshAndMore() throws Exception {
        // week is the cut-off seven days back used by the default (recent login) and near (new
        // registration) filters.
        long now = System.currentTimeMillis(), week = now - 7 * DAY;
        // Times are set before login so the first load already sees owners inside the week.
        record("Shop_user", 2001).put("register_time", now - 2 * DAY);
        record("Shop_user", 2001).put("last_login_time", now - DAY);
        record("Shop_user", 2003).put("last_login_time", now - 3 * 3600000L);
        MainActivity main = startLoggedIn();

        // With no button tapped, the list is expected to hold owners who logged in within the
        // week.
        owners(main, 0, r -> r.getLongValue("last_login_time") > week, "何静", "林小满");
        AdapterView<?> list = owners(main, R.id.btn_near, r -> r.getLongValue("register_time") > week, "林小满");
        assertFalse(rows(list).toString().contains("何静"));
        owners(main, R.id.btn_need, r -> r.getString("pushmessage") != null && !r.getString("pushmessage").isEmpty(),
                "待回复：想看看客厅的配色方案", "待回复：客厅的墙面颜色想再调一下");
        // Owners whose promoter_id matches no consultant record count as unassigned, and their
        // rows carry the unassigned label.
        owners(main, R.id.btn_cus, r -> record("Gy_Client", r.getIntValue("promoter_id")) == null, "林小满|未指派顾问", "老周|未指派顾问");
        // The same list view is reused across filters, so this checks the rows after the
        // consultant filter.
        assertFalse(rows(list).toString().contains("何静"));
        owners(main, R.id.btn_all, r -> true);
        assertTrue(row(list, "梁峰").contains("已停用") && row(list, "何静").contains("|孙悦|"));

        // the search box: nickname or mobile from its start
        Fragment screen = top(main);
        // The right title button is tapped before each search so the search box is shown for
        // typing.
        click(titleRight(screen));
        search(screen.getView().findViewById(R.id.search_view), "老");
        // String.valueOf turns a missing nickname or mobile into the text "null", so the predicate
        // does not throw on owners lacking a field.
        owners(main, 0, r -> String.valueOf(r.getString("nickname")).startsWith("老") || String.valueOf(r.getString("mobile")).startsWith("老"), "老周");
        click(titleRight(screen));                                   // a # typed in the keyword is left out
        search(screen.getView().findViewById(R.id.search_view), "静#");
        // The expected set uses the keyword without its "#".
        owners(main, 0, r -> String.valueOf(r.getString("nickname")).startsWith("静"), "何静");

        // more owners arrive: pull to refresh, then pull up for the next page of 50
        owners(main, R.id.btn_all, r -> true);
        // Adds 60 owners, ids 2100 to 2159, with the mobile zero-padded to five digits (i = 7
        // gives 13721000007); with the existing owners this makes more than one page of 50.
        for (int i = 0; i < 60; i++)
            server.table("Shop_user").add(JSONObject.parseObject(String.format("{id:%d, cusNum:'SC001', nickname:'新业主%d', mobile:'137210%05d',"
                    + " register_time:%d, last_login_time:%d, stopFlag:0, islock_scheme:0}", 2100 + i, i, i, now, now)));
        View refresh = screen.getView().findViewById(R.id.refreshLayout);
        // A pull down reloads the first page; owners then checks the new total in the label and
        // that this added owner is in the first 50 rows.
        pull(refresh, list, 300);
        owners(main, 0, r -> true, "新业主59");
        long all = count("Shop_user", OwnerJobsTest::ours);
        // A pull up loads the next page, after which every SC001 owner must be listed.
        pull(refresh, list, -300);
        waitFor(() -> list.getAdapter().getCount() == all);
        assertTrue(rows(list).toString().contains("新业主0|"));

        tapRow(list, "新业主59");
        assertEquals("新业主59", text(waitForTop(main, ShopUserInfoFragment.class).getView(), R.id.textnickname));
    }

    @Test
    public void swipeMenuStopsAnOwner() throws Exception {
        MainActivity main = startLoggedIn();
        AdapterView<?> list = owners(main, R.id.btn_all, r -> true);
        // The row index is found from the adapter's rows, independent of what is on screen.
        int i = rows(list).indexOf(row(list, "老周"));
        ((ListView) list).setSelection(i);
        // After scrolling to the row, its on-screen view is child i minus the first visible
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ViewGroup row = (ViewGroup) list.getChildAt(i - list.getFirstVisiblePosition());
        list.getOnItemLongClickListener().onItemLongClick(list, row, i, list.getItemIdAtPosition(i)); // a long press
        // Child 1 of the row view is the swipe menu, hidden until the long press.
        assertEquals(View.VISIBLE, row.getChildAt(1).getVisibility());
        click(((ViewGroup) row.getChildAt(1)).getChildAt(0));
        dialogButton("确认");
        waitForToast("停用业主成功");
        // Stopping also sets the archive flag in the backend.
        assertEquals("true|true|", fields(record("Shop_user", 2002), "stopFlag", "islock_scheme"));
        waitFor(() -> rows(list).stream().anyMatch(r -> r.contains("老周") && r.contains("已停用")));
    }

    @Test
    public void mapShowsOwnersOfTheCityAndOpensOne() throws Exception {
        // Coarse location is granted before the map screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = startLoggedIn();
        owners(main, R.id.btn_all, r -> true);
        click(top(main).getView(), R.id.btn_map);
        View map = waitForTop(main, ShopUserMapFragment.class).getView();
        BaiduMap baidu = ((MapView) map.findViewById(R.id.mapView)).getMap();
        waitFor(() -> !baidu.getOverlays().isEmpty());
        assertEquals("深圳市", text(map, R.id.textcity));

        pickCity(map, "广东省", "广州市");
        // Only owners with a latitude above 1 are counted, so those with no stored position
        // (fastjson reads a missing value as 0) get no marker.
        long inCity = count("Shop_user", r -> ours(r) && "440100".equals(r.getString("cityCode")) && r.getDoubleValue("latitude") > 1);
        waitFor(() -> baidu.getOverlays().size() == inCity);
        assertEquals("广州市", text(map, R.id.textcity));

        // Tapping a marker opens that owner's info page, whose city code must match the picked
        // city.
        baidu.performMarkerClick((Marker) baidu.getOverlays().get(0));
        assertEquals("440100", text(waitForTop(main, ShopUserInfoFragment.class).getView(), R.id.textcitycode));

        // a city without owners leaves no markers; back on the list, its rows are its own
        back(main);
        waitForTop(main, ShopUserMapFragment.class);
        // A city with no owners must give the no-records toast and clear the markers.
        pickCity(map, "北京市", "北京市");
        waitForToast("没有相关记录");
        assertTrue(baidu.getOverlays().isEmpty());
        back(main);
        waitForTop(main, ShopUserFragment.class);
        // Back on the list, the owners helper checks the label and rows against all SC001 owners.
        owners(main, 0, r -> true);

        // a city whose owners cannot be loaded (the connection is lost) leaves no markers of the city before
        click(top(main).getView(), R.id.btn_map);
        View again = waitForTop(main, ShopUserMapFragment.class).getView();
        BaiduMap shown = ((MapView) again.findViewById(R.id.mapView)).getMap();
        waitFor(() -> !shown.getOverlays().isEmpty());
        // With the backend stopped, the next city query fails; the markers of the previous city
        // must still be cleared.
        server.stop();
        pickCity(again, "广东省", "广州市");
        waitForToast("查询数据发生错误");
        assertTrue(shown.getOverlays().isEmpty());
    }

    @Test
    public void ownerDetailProjectStopArchiveLookupsLocation() throws Exception {
        record("Shop_user", 2002).remove("islock_scheme"); // stored without the archive flag: not archived
        MainActivity main = startLoggedIn();
        View v = openOwner(main, "老周").getView();
        // Without the archive flag, the button offers archiving.
        assertEquals("归档业主", text(v, R.id.btn_lockscheme));
        assertEquals("未设置", text(v, R.id.textproject));
        click(v, R.id.textproject);
        View project = dialog(main, "ShopUserProjectFragment");
        // Saving with nothing typed must stop at the first validation toast; the label is null
        // because no dialog opens.
        confirm(project, R.id.btn_save, null, "\u8bf7\u8f93\u5165\u9879\u76ee\u6237\u578b");
        type(project, R.id.textproject, "三房两厅");
        type(project, R.id.textarea, "约95");
        // An area holding non-digits is rejected, and nothing is written to the backend.
        confirm(project, R.id.btn_save, null, "\u9879\u76ee\u9762\u79ef\u53ea\u80fd\u662f\u6570\u5b57!");
        assertEquals("", record("Shop_user", 2002).getString("project"));
        type(project, R.id.textarea, "95");
        type(project, R.id.textaddress, "深圳市福田区景田小区2栋");
        confirm(project, R.id.btn_save, null, "设置业主项目成功！");
        assertEquals("三房两厅|95|深圳市福田区景田小区2栋|", fields(record("Shop_user", 2002), "project", "area", "address"));
        // The info page shows the saved area with its unit.
        assertEquals("95 m\u00B2", text(v, R.id.textarea));

        // The archive button toggles: the first press archives, the second unarchives, each after
        // a dialog.
        confirm(v, R.id.btn_lockscheme, "确定", "归档业主成功");
        assertTrue(record("Shop_user", 2002).getBooleanValue("islock_scheme"));
        confirm(v, R.id.btn_lockscheme, "确定", "业主解档成功");
        assertFalse(record("Shop_user", 2002).getBooleanValue("islock_scheme"));
        // Stopping sets both flags and hides the detail button while the owner is stopped.
        confirm(v, R.id.btn_stop, "确认", "停用业主成功！");
        assertEquals("true|true|", fields(record("Shop_user", 2002), "stopFlag", "islock_scheme"));
        assertEquals(View.GONE, v.findViewById(R.id.btn_detail).getVisibility());
        // Starting a stopped owner again needs no dialog.
        confirm(v, R.id.btn_stop, null, "启用业主成功！");
        assertFalse(record("Shop_user", 2002).getBooleanValue("stopFlag"));
        assertEquals("停用业主", text(v, R.id.btn_stop));

        click(v, R.id.lineLogin);
        // The tap only starts an activity through an intent, so the test builds that activity from
        // the captured intent to check it.
        Activity located = Robolectric.buildActivity(ObjLocationMapActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("老周位置信息", located.getTitle().toString());
        assertEquals("老周", ((Marker) ((MapView) located.findViewById(R.id.bmapView)).getMap().getOverlays().get(0)).getTitle());
        back(main);
        // An owner without a stored position gives a toast instead of the map.
        click(openOwner(main, "梁峰").getView(), R.id.lineLogin);
        waitForToast("暂时没有该业主的位置信息");
        back(main);

        // the consultant, and the real-name record of the owner
        v = openOwner(main, "何静").getView();
        assertEquals("孙悦", text(v, R.id.textpromotioner));
        click(v, R.id.textpromotioner);
        // The consultant page must show the consultant's mobile.
        assertTrue(texts(waitForTop(main, ClientInfoFragment.class).getView()).contains("13920002002"));
        back(main);
        // Going back shows the same fragment view instance, not a rebuilt one.
        assertEquals(v, waitForTop(main, ShopUserInfoFragment.class).getView());
        assertEquals(View.VISIBLE, v.findViewById(R.id.linereal).getVisibility());
        click(v, R.id.textisreal);
        assertTrue(texts(waitForTop(main, ClientInfoFragment.class).getView()).contains("13720002003"));
    }

    private ClientHelperActivity consultants(MainActivity main, ShopUserInfoFragment owner) {
        // The right title button must read as assigning before it is tapped to open the picker.
        assertEquals("指派", ((TextView) titleRight(owner)).getText().toString());
        click(titleRight(owner));
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(ClientHelperActivity.class.getName(), pick.getComponent().getClassName());
        // The picker is started by intent; the test builds it from that intent so the test can
        // drive it.
        return Robolectric.buildActivity(ClientHelperActivity.class, pick).setup().get();
    }

    private void choose(MainActivity main, ClientHelperActivity helper, String name) throws InterruptedException {
        AdapterView<?> list = helper.findViewById(R.id.listview);
        waitFor(() -> rows(list).toString().contains(name));
        tapRow(list, name);
        click(helper.findViewById(R.id.btn_confirm));
        // Confirming with a consultant chosen finishes the picker.
        assertTrue(helper.isFinishing());
        // The result is handed to the main activity by hand, as a real return would deliver it.
        shadowOf(main).receiveResult(helper.getIntent(), Activity.RESULT_OK, shadowOf(helper).getResultIntent());
    }

    @Test
    public void assigningAConsultantNotifiesOwnerAndConsultant() throws Exception {
        MainActivity main = startLoggedIn();
        ShopUserInfoFragment owner = openOwner(main, "林小满");
        ClientHelperActivity helper = consultants(main, owner);
        AdapterView<?> list = helper.findViewById(R.id.listview);
        // Active consultants: SC001, org 01, not stopped.
        Predicate<JSONObject> active = c -> ours(c) && "01".equals(c.getString("orgNum")) && c.getIntValue("stopFlag") == 0;
        // The picker's first page is capped at 50 rows.
        waitFor(() -> list.getAdapter().getCount() == Math.min(count("Gy_Client", active), 50));
        // Confirming with no consultant chosen gives a toast and keeps the picker open.
        confirm(helper.getWindow().getDecorView(), R.id.btn_confirm, null, "请选择一个顾问");
        click(helper.findViewById(R.id.btn_share));
        search(helper.findViewById(R.id.search_view), "孙");
        waitFor(() -> list.getAdapter().getCount() == count("Gy_Client", c -> active.test(c)
                && (String.valueOf(c.getString("name")).startsWith("孙") || String.valueOf(c.getString("mobile")).startsWith("孙"))));
        // Relay size before choosing, so the later lookups only see messages from this assignment.
        int sent = server.relayed.size();
        choose(main, helper, "孙悦");

        waitForToast("指派顾问给业主成功");
        // Owner 2001 is stored with promoter id 2002 and its name.
        assertEquals("2002|孙悦|", fields(record("Shop_user", 2001), "promoter_id", "promoter_name"));
        assertEquals("孙悦", text(owner.getView(), R.id.textpromotioner));
        // The owner's message carries the owner's own formid and points at the centre's mini
        // program page with cusnum SC001.
        assertEquals("formid-2001|孙悦|已为您分配专属装修顾问|电话：13920002002|page/index/index?cusnum=SC001|",
                fields(relayed("ReplyWxMsgToClient", sent), "formid", "sender", "title", "message", "page"));
        assertEquals("dev-cl2002|公司为您分配了一个潜在业主|", fields(relayed("pushnotice", sent), "deviceid", "title"));

        // an owner who never subscribed to WeChat messages: only the consultant is told
        back(main);
        // A second owner, who never subscribed to WeChat messages.
        owner = openOwner(main, "老周");
        sent = server.relayed.size();
        choose(main, consultants(main, owner), "孙悦");
        waitForToast("该业主没有订阅信息, 通知业主失败");
        // The assignment itself still succeeds; only the message to the owner fails.
        assertTrue(ShadowToast.showedToast("指派顾问给业主成功"));
        assertEquals("2002|", fields(record("Shop_user", 2002), "promoter_id"));
        assertEquals("dev-cl2002", relayed("pushnotice", sent).getString("deviceid"));
        // No message to the owner is relayed after the snapshot.
        assertFalse(server.relayed.stream().skip(sent).anyMatch(m -> "ReplyWxMsgToClient".equals(m.getString("action"))));
    }

    @Test
    public void activityPagesOfAnOwner() throws Exception {
        MainActivity main = startLoggedIn();
        click(openOwner(main, "何静").getView(), R.id.btn_detail);
        View v = waitForTop(main, ShopUserDetailFragment.class).getView();
        waitFor(() -> !find(v, ShopUserReqView.class::isInstance).isEmpty());
        View req = find(v, ShopUserReqView.class::isInstance).get(0);
        // The request card shows the latest push message and the subscription state.
        assertEquals("客厅的墙面颜色想再调一下|业主已订阅微信消息|", text(req, R.id.textpushmessage) + "|" + text(req, R.id.textsubscribe) + "|");
        click(req, R.id.btn_reply);
        View msg = dialog(main, "shopUser");
        confirm(msg, R.id.btn_send, null, "请输入标题");
        type(msg, R.id.textTitle, "配色已更新");
        type(msg, R.id.textContent, "请在小程序里查看新的客厅配色方案");
        // A content longer than the limit given in the toast is rejected before sending.
        confirm(msg, R.id.btn_send, null, "信息内容不能大于10个字");
        type(msg, R.id.textContent, "请查看新的客厅配色");
        int sent = server.relayed.size();
        confirm(msg, R.id.btn_send, null, "回复业主微信信息成功");
        // The sender is the logged-in user's name from StaticVariable.
        assertEquals("formid-2003|" + StaticVariable.getUserName() + "|配色已更新|请查看新的客厅配色|page/index/index?cusnum=SC001|",
                fields(relayed("ReplyWxMsgToClient", sent), "formid", "sender", "title", "message", "page"));

        // Expected rows are all feedback of user 2003, whatever its cusNum.
        AdapterView<?> list = tab(v, R.id.toggleButtonFeedback, ClientFeedbackFavView.class, R.id.listView,
                count("Shop_feedback", f -> f.getIntValue("user_id") == 2003));
        assertTrue(row(list, "乳胶漆的色号能再确认一下吗").contains("未回复"));
        tapRow(list, "方案里的卧室颜色偏暗");
        String detail = texts(dialog(main, "ShopUserFeedbackFragment"));
        assertTrue(detail, detail.contains("|类型|产品建议|来源|家居装修设计|内容|方案里的卧室颜色偏暗|") && detail.contains("|回复内容|已调整为更明亮的米白色|"));

        // orders (each a header, then its goods lines), cart, footprints by day, favourites: goods open the mini program
        AdapterView<?> orders = tab(v, R.id.toggleButtonOrder, ShopUserOrderView.class, R.id.listView, 5);
        // Orders are shown as a header row followed by its goods rows, five rows in all.
        List<String> lines = rows(orders);
        assertTrue(lines.toString(), lines.get(0).contains("|订单已发货|合计:￥128.00|") && lines.get(1).contains("木器清漆 1L|透明|￥128.00|x1|")
                && lines.get(2).contains("订单已付款|") && lines.get(3).contains("净味内墙乳胶漆 5L|米白|￥399.00|x2|"));
        tapToWechat(orders, "木器清漆 1L");
        AdapterView<?> cart = tab(v, R.id.toggleButtonGoods, ShopUserGoodsView.class, R.id.listView, 1);
        assertTrue(rows(cart).toString(), rows(cart).get(0).contains("外墙防水涂料 18L|耐候防水|￥880.00|"));
        tapToWechat(cart, "外墙防水涂料 18L");
        AdapterView<?> steps = tab(v, R.id.toggleButtonFootprint, ShopUserFootprintView.class, R.id.listView, 5);
        // Day headings are formatted in the JVM's default time zone, so the expected text follows
        // the zone the test runs in.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        lines = rows(steps);
        // The footprint list starts with a day heading row, then that day's goods.
        assertEquals(day.format(new Date(1717395000000L)) + "|", lines.get(0));
        assertTrue(lines.toString(), lines.get(1).contains("净味内墙乳胶漆 5L|净味抗甲醛|被浏览2次|"));
        assertEquals(day.format(new Date(1717200000000L)) + "|", lines.get(3));
        tapToWechat(steps, "木器清漆 1L");
        AdapterView<?> kept = tab(v, R.id.toggleButtonFaviries, ShopUserFavoriesView.class, R.id.listView, 2);
        assertTrue(rows(kept).get(0).contains("木器清漆 1L|") && rows(kept).get(1).contains("外墙防水涂料 18L|"));
        tapToWechat(kept, "外墙防水涂料 18L");

        // Switching back to orders waits for its five rows again; tapping a header opens the order
        // bill.
        tapRow(tab(v, R.id.toggleButtonOrder, ShopUserOrderView.class, R.id.listView, 5), "订单已发货");
        waitForTop(main, ClientOrderBillFragment.class);
    }

    @Test
    public void cartLoadsItsNextPageBelowWhereTheUserIs() throws Exception {
        for (int i = 1; i <= 60; i++) { // 林小满's cart: more than a page of 50
            JSONObject goods = new JSONObject(true);
            // Ids 2101 to 2160, all in owner 2001's cart for the same goods.
            goods.put("id", 2100 + i);
            goods.put("user_id", 2001);
            goods.put("goods_id", 2002);
            goods.put("name", "外墙防水涂料 " + i);
            goods.put("goods_brief", "耐候防水");
            goods.put("retail_price", 880);
            goods.put("primary_pic_url", "");
            server.table("Shop_user_goods").add(goods);
        }
        MainActivity main = startLoggedIn();
        click(openOwner(main, "林小满").getView(), R.id.btn_detail);
        View v = waitForTop(main, ShopUserDetailFragment.class).getView();
        // The cart's first page shows 50 of the 60 items.
        AdapterView<?> cart = tab(v, R.id.toggleButtonGoods, ShopUserGoodsView.class, R.id.listView, 50);
        pull(find(v, ShopUserGoodsView.class::isInstance).get(0).findViewById(R.id.refreshLayout), cart, -300);
        waitFor(() -> cart.getAdapter().getCount() == 60);
        // Lets any scroll after the load settle before the position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(cart.getFirstVisiblePosition() > 0); // still at the end of the first page, not back at the top
    }

    @Test
    public void favouritesAndInspirationsOfAnOwner() throws Exception {
        MainActivity main = startLoggedIn();
        ShopUserInfoFragment owner = openOwner(main, "何静");
        assertEquals("更多", ((TextView) titleRight(owner)).getText().toString());
        click(titleRight(owner));
        View v = waitForTop(main, ShopUserFavFragment.class).getView();
        // The owner's own palettes are matched by unionId within SC001.
        long own = count("Palette", p -> ours(p) && "wx-union-2003".equals(p.getString("unionId")));
        AdapterView<?> grid = tab(v, R.id.toggleButtonFeeling, ShopUserFeelingView.class, R.id.gridview, own);
        assertTrue(row(grid, "暖阳客厅").contains("静静|已发布|") && row(grid, "清新卧室").contains("静静|未发布|"));
        assertEquals("北欧客厅|张明|共有2个色卡|", rows(tab(v, R.id.toggleButtonPalette, ClientPaletteFavView.class, R.id.gridview, 1)).get(0));
        assertEquals("森林书房|孙悦|已发布|", rows(tab(v, R.id.toggleButtonFeelingFav, ClientFeelingFavView.class, R.id.gridview, 1)).get(0));
        String scheme = rows(tab(v, R.id.toggleButtonColourFav, ClientColourFavView.class, R.id.listview, 1)).get(0);
        // A saved scheme row lists its name followed by its colour codes.
        assertTrue(scheme, scheme.startsWith("海边清晨|") && scheme.contains("|EAE9E1|") && scheme.contains("|2F4858|"));
        AdapterView<?> colours = tab(v, R.id.toggleButtonColorFav, ClientColorFavView.class, R.id.gridview, 2);
        // A colour row shows the hex code and its RGB triple; EAE9E1 splits into EA, E9, E1,
        // giving 234, 233, 225.
        assertTrue(rows(colours).toString(), rows(colours).get(0).contains("EAE9E1|") && rows(colours).get(0).contains("234,233,225|"));
        tapRow(colours, "93ADC4");
        waitForTop(main, ScanColorDetailFragment.class);

        back(main);
        // Going back shows the same favourites view, with its tabs still in place.
        assertEquals(v, waitForTop(main, ShopUserFavFragment.class).getView());
        tapRow(tab(v, R.id.toggleButtonFeeling, ShopUserFeelingView.class, R.id.gridview, own), "暖阳客厅");
        waitForTop(main, MyFeelingDetailFragment.class);
    }

    @Test
    public void feedbackListFiltersAndPages() throws Exception {
        long now = System.currentTimeMillis();
        // Adds 20 unanswered feedback items (status 0) from owner 2001, ids 2900 to 2919, each one
        // minute older than the last.
        for (int i = 0; i < 20; i++)
            server.table("Shop_feedback").add(JSONObject.parseObject(String.format("{id:%d, cusNum:'SC001', user_id:2001, user_name:'林小满',"
                    + " clientName:'', add_time:%d, status:0, content:'第%d条反馈'}", 2900 + i, now - i * 60000L, i)));
        MainActivity main = startLoggedIn();
        click(main.findViewById(R.id.more_rb));
        click(waitForTop(main, MoreFragment.class).getView(), R.id.btn_feedback);
        View v = waitForTop(main, ShopUserFeedbackListFragment.class).getView();
        AdapterView<?> list = v.findViewById(R.id.listView);
        long open = count("Shop_feedback", f -> ours(f) && f.getIntValue("status") == 0);
        // The feedback list's first page holds at most 15 rows, while the label shows the full
        // count.
        waitFor(() -> text(v, R.id.textClientSum).equals("共有 " + open + " 个反馈信息") && list.getAdapter().getCount() == Math.min(open, 15));
        pull(v.findViewById(R.id.refreshLayout), list, -300);
        // A pull up adds the second page of 15, up to 30 rows.
        waitFor(() -> list.getAdapter().getCount() == Math.min(open, 30));
        assertTrue(row(list, "第19条反馈|").contains("未回复"));

        // The answered filter shows feedback with status 1 only.
        click(v, R.id.btn_yes);
        long answered = count("Shop_feedback", f -> ours(f) && f.getIntValue("status") == 1);
        waitFor(() -> text(v, R.id.textClientSum).equals("共有 " + answered + " 个反馈信息") && list.getAdapter().getCount() == Math.min(answered, 15));
        assertTrue(rows(list).stream().allMatch(r -> r.contains("已回复")));
        tapRow(list, "方案里的卧室颜色偏暗");
        assertTrue(texts(dialog(main, "ShopUserFeedbackFragment")).contains("|回复内容|已调整为更明亮的米白色|"));

        // The all filter drops the status condition, counting every SC001 feedback.
        click(v, R.id.btn_all);
        long all = count("Shop_feedback", OwnerJobsTest::ours);
        waitFor(() -> text(v, R.id.textClientSum).equals("共有 " + all + " 个反馈信息") && list.getAdapter().getCount() == Math.min(all, 15));
    }
}
