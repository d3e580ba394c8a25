/*
 * Robolectric tests drive the consultants tab of MainActivity through its shown views: filtering,
 * search, paging and deletion, adding with validation, the city map, the invitation QR code, the
 * detail page's actions, the activity pages, and income and settlement. The view helpers walk the
 * shown view tree depth first, read texts as "|"-joined strings and tap rows, toolbar buttons and
 * picker entries. The record helpers read the server's tables, so expected counts follow from the
 * seeded data rather than fixed numbers. Tests that change records do it before startLoggedIn, so
 * the first load already sees the change.
 */
package com.smart.android.smartcus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.*;
import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.smart.android.smartcus.activity.ObjLocationMapActivity;
import com.smart.android.smartcus.fragment.*;
import com.smart.android.smartcus.view.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.function.Predicate;

/** Consultants (tab 1): list, delete, add, map, invitation QR code, detail, activity pages, income and settlement. */
public class ConsultantJobsTest extends AppBase {

    // ---- what the user sees and taps

    /** The shown views under root that pass the test, depth first. */
    private static List<View> find(View root, Predicate<View> test) {
        // Recursion stops at any view that is not VISIBLE, so a hidden subtree is never searched.
        // AdapterView children are skipped because rows() reads rows through the adapter instead.
        // A parent is checked before its children, so get(0) on the result is the first match in
        // layout order.
        List<View> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return found;
        if (test.test(root)) found.add(root);
        if (root instanceof ViewGroup && !(root instanceof AdapterView))
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), test));
        return found;
    }

    /** Every shown text under root, joined by "|". */
    private static String shown(View root) {
        StringBuilder out = new StringBuilder();
        // TextView subclasses such as Button, EditText and CheckBox count too. Every text is
        // followed by '|', so an empty text adds just "|" and each result ends with a bar; checks
        // like "钱小二|" rely on that bar to match a whole text rather than a prefix.
        for (View v : find(root, v -> v instanceof TextView)) out.append(((TextView) v).getText()).append('|');
        return out.toString();
    }

    /** The view of this text in a dialog. */
    private static View button(Dialog d, String text) {
        // contentEquals compares against the CharSequence whether it is a String or styled text.
        // get(0) throws when no shown view has exactly this text, which fails the test.
        return find(d.getWindow().getDecorView(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())).get(0);
    }

    /** The rows of a list or grid as the user reads them. */
    private static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<>();
        // Passing a null convertView makes the adapter build a fresh row for each position, so
        // rows scrolled off screen are read too. A list whose adapter is still null gives an empty
        // list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            rows.add(shown(list.getAdapter().getView(i, null, (ViewGroup) list)));
        return rows;
    }

    /**
     * Index of the first row containing text. A missing text runs past the end and throws, so a
     * bare call serves as an assertion that the row is present.
     */
    private static int rowOf(AdapterView<?> list, String text) {
        int i = 0;
        while (!rows(list).get(i).contains(text)) i++;
        return i;
    }

    private static void tapRow(AdapterView<?> list, String text) {
        int i = rowOf(list, text);
        // Position and id are both i. Idling the main looper lets work posted by the item
        // listener, such as a fragment transaction, run before the caller looks at the screen.
        list.performItemClick(list.getAdapter().getView(i, null, (ViewGroup) list), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the title bar's right button (保存, 收益, 结算, the search icon…). */
    private static void nav(Fragment f) {
        // Child 2 of top_toolbar is taken as the right-hand button, so this depends on the order
        // of that layout's children.
        click(((ViewGroup) f.getView().findViewById(R.id.top_toolbar)).getChildAt(2));
    }

    /** Checks this entry of a picker's n-th wheel. */
    private static void choose(Dialog picker, int wheel, String entry) {
        // wheel counts the dialog's shown ListViews in depth-first order; in the city picker, 北京市
        // is on wheel 0 and 广州市 on wheel 1. Entries are compared through String.valueOf, and an
        // absent entry runs past the adapter and throws.
        ListView w = (ListView) find(picker.getWindow().getDecorView(), v -> v instanceof ListView).get(wheel);
        int i = 0;
        while (!entry.equals(String.valueOf(w.getAdapter().getItem(i)))) i++;
        w.performItemClick(null, i, i);
    }

    /** The latest picker: this entry, then 确定. */
    private static void pick(String entry) {
        // Only wheel 0 is set, so this suits single-wheel pickers such as sex, user type and
        // month.
        Dialog picker = ShadowDialog.getLatestDialog();
        choose(picker, 0, entry);
        click(button(picker, "确定"));
    }

    private static String text(View root, int id) {
        // Throws ClassCastException when the id is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void waitForText(View root, int id, String text) throws InterruptedException {
        // Waits for an exact match of the whole text, not a substring.
        waitFor(() -> text.equals(text(root, id)));
    }

    private static EditText edit(View root, int id) {
        // The id may be a container; this returns the first shown EditText inside it, or the view
        // itself if it is one.
        return (EditText) find(root.findViewById(id), v -> v instanceof EditText).get(0);
    }

    private static View page(ViewPager pages, Class<?> type) {
        // The first shown view of this class inside the pager; it throws when no such page is
        // shown.
        return find(pages, type::isInstance).get(0);
    }

    // ---- the records

    private JSONObject record(String table, String field, Object value) {
        // Matches on the string form, so a numeric id such as 4001 matches the stored "4001". The
        // tests change the returned record in place with fluentPut.
        for (JSONObject r : server.table(table)) if (String.valueOf(value).equals(r.getString(field))) return r;
        // No match fails the test, naming the table and value.
        throw new AssertionError(table + " " + value);
    }

    private JSONObject client(String number) {
        return record("Gy_Client", "number", number);
    }

    /** How many of the service centre's consultants pass the test. */
    private int consultants(Predicate<JSONObject> test) {
        // Counts only consultants of service centre SC001 with orgNum "01". Constants sit on the
        // left of equals, so a missing field counts as no match instead of throwing.
        int n = 0;
        for (JSONObject c : server.table("Gy_Client"))
            if ("SC001".equals(c.getString("cusNum")) && "01".equals(c.getString("orgNum")) && test.test(c)) n++;
        return n;
    }

    private static boolean stopped(JSONObject c) {
        // getBooleanValue yields false when stopFlag is absent, so a record without it counts as
        // active.
        return c.getBooleanValue("stopFlag");
    }

    /** The consultants tab, its list loaded. */
    private ClientFragment consultantsTab(MainActivity main) throws InterruptedException {
        // Tap the tab, wait for its fragment, then for its sum line, so the first load has arrived
        // before any check.
        click(main.findViewById(R.id.client_rb));
        ClientFragment list = waitForTop(main, ClientFragment.class);
        waitForSum(list, R.id.textClientSum);
        return list;
    }

    private void filter(ClientFragment list, int button, int count) throws InterruptedException {
        // count is the total the server should report. The adapter holds at most one 50-row page,
        // so a count of 70 means waiting for "共有 70 位顾问" and 50 rows. Waiting on both keeps the
        // previous filter's rows from being read.
        click(list.getView(), button);
        ListView rows = list.getView().findViewById(R.id.listview);
        waitFor(() -> text(list.getView(), R.id.textClientSum).equals("共有 " + count + " 位顾问")
                && rows.getAdapter().getCount() == Math.min(count, 50));
    }

    /** From the start to a consultant's detail: 全部, its row. */
    private ClientInfoFragment detail(MainActivity main, String name) throws InterruptedException {
        ClientFragment list = consultantsTab(main);
        // The 全部 count has no stopFlag test, so stopped consultants are included.
        filter(list, R.id.btn_all, consultants(c -> true));
        tapRow(list.getView().findViewById(R.id.listview), name);
        return waitForTop(main, ClientInfoFragment.class);
    }

    // ---- J20, J21

    @Test
    public void listFiltersSearchesPagesAndDeletes() throws Exception {
        // Taken once, so every seeded time is relative to the same instant.
        long now = System.currentTimeMillis();
        // CL4004 is registered 500 ms ago and logs in 100 ms later. That gap is under a minute, so
        // it fails the 一周登录 rule below even though it logged in this week.
        client("CL4004").fluentPut("createTime", now - 500).put("lastloginDate", now - 400); // registered today
        client("CL4001").put("lastloginDate", now - 3600000);                                    // in this week
        // 51 copies of CL4003 get ids 4101–4151, numbers CL4101…, mobiles 13940044101… and
        // creation times i seconds ago. Together with the other registrations of today, that is
        // more than one 50-row page. The copies keep CL4003's other fields, cusNum included.
        for (int i = 1; i <= 51; i++)                                                               // more than a page
            server.table("Gy_Client").add(((JSONObject) client("CL4003").clone()).fluentPut("id", 4100 + i)
                    .fluentPut("number", "CL" + (4100 + i)).fluentPut("name", "新顾问" + i)
                    .fluentPut("mobile", "1394004" + (4100 + i)).fluentPut("createTime", now - i * 1000L));
        MainActivity main = startLoggedIn();
        ClientFragment list = consultantsTab(main);
        View v = list.getView();
        ListView listView = v.findViewById(R.id.listview);

        // 今天注册, the first filter: 50 a page, the next when the user pulls up
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Expected 今天注册 count: active consultants created after local midnight.
        int today = consultants(c -> !stopped(c) && c.getLongValue("createTime") > midnight);
        waitForText(v, R.id.textClientSum, "共有 " + today + " 位顾问");
        waitFor(() -> listView.getAdapter().getCount() == 50);
        assertTrue(rows(listView).get(0).contains("李四海"));
        ((SmartRefreshLayout) v.findViewById(R.id.refreshLayout)).autoLoadMore();
        // autoLoadMore fetches the second page; waiting for the full count shows that page was
        // appended, not swapped in.
        waitFor(() -> listView.getAdapter().getCount() == today);

        // 一周登录: logged in this week, later than a minute after registering; 真人, 停用, 全部
        filter(list, R.id.btn_near, consultants(c -> !stopped(c) && c.getLongValue("lastloginDate") > now - 604800000L
                && c.getLongValue("lastloginDate") - c.getLongValue("createTime") > 60000));
        assertTrue(rows(listView).get(0).contains("赵一鸣"));
        assertFalse(rows(listView).toString().contains("李四海"));
        // 真人 keeps active consultants whose is_real is 1.
        filter(list, R.id.btn_real, consultants(c -> !stopped(c) && c.getIntValue("is_real") == 1));
        assertTrue(rows(listView).toString().contains("赵一鸣") && !rows(listView).toString().contains("钱小二"));
        filter(list, R.id.btn_stop, consultants(ConsultantJobsTest::stopped));
        assertTrue(rows(listView).toString().contains("钱小二|"));
        filter(list, R.id.btn_all, consultants(c -> true));
        assertFalse(rows(listView).toString().contains("周五福")); // another service centre's

        // search (in 全部) by the start of a mobile number
        nav(list);
        EditText keyword = edit(v, R.id.search_view);
        // With the '#' left out, the keyword becomes 13940044, which matches the 51 copies'
        // mobiles (13940044101…). The expected count has no stopFlag test because the search runs
        // within 全部.
        keyword.setText("1394004#4");                                // a # typed in the keyword is left out
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForText(v, R.id.textClientSum, "共有 " + consultants(c -> c.getString("mobile").startsWith("13940044")) + " 位顾问");
        // Each search starts with another tap on the title bar's search button.
        nav(list);
        // 139400040 matches the seeded mobiles such as 13940004001, not the copies.
        keyword.setText("139400040");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForText(v, R.id.textClientSum, "共有 " + consultants(c -> c.getString("mobile").startsWith("139400040")) + " 位顾问");

        // J21: scrolled to the row, its menu (a long press), 删除, 确认: stopped, the list reloaded
        int row = rowOf(listView, "孙三娘");
        // Scrolling to the row and idling a second gives the list time to lay it out. Only then
        // can getChildAt find it, at the offset from the first visible position.
        listView.setSelection(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup rowView = (ViewGroup) listView.getChildAt(row - listView.getFirstVisiblePosition());
        listView.getOnItemLongClickListener().onItemLongClick(listView, rowView, row, row);
        // The long press shows the row's second child, the menu; its first child is 删除.
        assertEquals(View.VISIBLE, rowView.getChildAt(1).getVisibility());
        click(((ViewGroup) rowView.getChildAt(1)).getChildAt(0));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(shown(confirm.getWindow().getDecorView()).contains("删除顾问后，数据将不可恢复"));
        click(button(confirm, "确认"));
        waitForToast("删除顾问成功");
        // Deleting sets stopFlag instead of removing the record, so the row stays in 全部 marked 已停用
        // and moves to the 停用 filter.
        assertTrue(stopped(client("CL4003")));
        waitFor(() -> rows(listView).stream().anyMatch(r -> r.contains("孙三娘") && r.contains("已停用")));
        filter(list, R.id.btn_stop, consultants(ConsultantJobsTest::stopped));
        rowOf(listView, "孙三娘");
    }

    // ---- J22

    @Test
    public void addChecksEachFieldInOrderThenAddsTheConsultant() throws Exception {
        MainActivity main = startLoggedIn();
        ClientFragment list = consultantsTab(main);
        click(list.getView(), R.id.btn_add);
        ClientUserAddFragment add = waitForTop(main, ClientUserAddFragment.class);
        View form = add.getView();
        // The table size before saving; a new record is expected at that index.
        int clients = server.table("Gy_Client").size();

        // each check's message, then the field filled in (a picker for sex and user type)
        Object[][] steps = {{"真实姓名不能为空", R.id.textname, "吴新"}, {"请选择顾问性别", R.id.textsex, "女"},
                {"手机号码不能为空", R.id.textmobile, "1394000"}, {"手机号码格式不正确", R.id.textmobile, "13940004002"},
                {"登录密码不能为空", R.id.textpassword, "abc123"}, {"请选择用户类型", R.id.textusettype, "室内设计师"},
                {"地址不能为空", R.id.textaddress, "深圳市龙华区"}};
        for (Object[] step : steps) {
            nav(add);
            waitForToast((String) step[0]);
            int field = (Integer) step[1];
            // Sex and user type are set through a picker dialog rather than typed.
            if (field == R.id.textsex || field == R.id.textusettype) {
                click(form, field);
                pick((String) step[2]);
                assertTrue(shown(form.findViewById(field)).contains((String) step[2]));
            } else {
                edit(form, field).setText((String) step[2]);
            }
        }
        // 13940004002 from the steps belongs to 钱小二, so this save must be refused.
        nav(add); // with 钱小二's mobile
        waitForToast("您输入的电话号码已被其他顾问占用！");
        // Refused: no record added, and the form stays on top.
        assertEquals(clients, server.table("Gy_Client").size());
        assertSame(add, top(main));

        edit(form, R.id.textmobile).setText("13940004999");
        nav(add);
        waitForToast("新增顾问成功！");
        // The new consultant is appended at the end of the table.
        JSONObject added = server.table("Gy_Client").get(clients);
        // cusNum comes from the logged-in service centre, and remark is a fixed text marking a
        // manual addition.
        assertEquals("吴新|女|13940004999|abc123|室内设计师|深圳市龙华区|SC001|服务中心手工添加", String.join("|",
                added.getString("name"), added.getString("sex"), added.getString("mobile"), added.getString("password"),
                added.getString("userType"), added.getString("address"), added.getString("cusNum"), added.getString("remark")));
        Set<String> numbers = new HashSet<>(); // a number of its own
        // Set.add returns false for a repeated value, so each number in the table must be unique,
        // including the new one.
        for (JSONObject c : server.table("Gy_Client")) assertTrue(numbers.add(c.getString("number")));
        // back on the list (今天注册), reloaded with the new consultant
        waitForTop(main, ClientFragment.class);
        waitFor(() -> rows(list.getView().findViewById(R.id.listview)).toString().contains("吴新"));
    }

    // ---- J23

    private static Set<String> markers(BaiduMap map) {
        // One "lat,lng" string per overlay, sorted; the cast assumes every overlay is a Marker.
        Set<String> at = new TreeSet<>();
        for (Overlay o : map.getOverlays()) at.add(((Marker) o).getPosition().latitude + "," + ((Marker) o).getPosition().longitude);
        return at;
    }

    /**
     * Expected markers: SC001 consultants of the city whose coordinates both exceed 1.
     * getDoubleValue gives 0 when a field is absent, so those consultants get no marker. Unlike
     * consultants(), stopFlag and orgNum are not tested here. Both sides build the strings with
     * Double's toString, so equal positions give equal strings.
     */
    private Set<String> positions(String cityCode) {
        Set<String> at = new TreeSet<>();
        for (JSONObject c : server.table("Gy_Client"))
            if ("SC001".equals(c.getString("cusNum")) && cityCode.equals(c.getString("cityCode"))
                    && c.getDoubleValue("latitude") > 1 && c.getDoubleValue("longitude") > 1)
                at.add(c.getDoubleValue("latitude") + "," + c.getDoubleValue("longitude"));
        return at;
    }

    @Test
    public void mapShowsTheConsultantsOfACityAndOpensOne() throws Exception {
        // Coarse location is granted before start, so the map page can open without a permission
        // prompt.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = startLoggedIn();
        ClientFragment list = consultantsTab(main);
        ListView rows = list.getView().findViewById(R.id.listview);
        // Row count before the map, compared with the list after returning.
        int shown = rows.getAdapter().getCount();
        click(list.getView(), R.id.btn_map);
        ClientMapFragment map = waitForTop(main, ClientMapFragment.class);
        BaiduMap baidu = ((MapView) map.getView().findViewById(R.id.mapView)).getMap();

        // the service centre's city first, then the one picked
        Set<String> shenzhen = positions("440300");
        waitFor(() -> markers(baidu).equals(shenzhen));
        assertEquals("深圳市", text(map.getView(), R.id.textcity));
        click(map.getView(), R.id.textheader);
        Dialog cities = ShadowDialog.getLatestDialog();
        choose(cities, 1, "广州市");
        click(button(cities, "确定"));
        Set<String> guangzhou = positions("440100");
        waitFor(() -> markers(baidu).equals(guangzhou));
        assertEquals("广州市", text(map.getView(), R.id.textcity));

        // Exact double comparison with the seeded position of CL4003; only that marker is clicked,
        // and it opens CL4003's detail.
        for (Overlay o : baidu.getOverlays())
            if (((Marker) o).getPosition().latitude == 23.1291 && ((Marker) o).getPosition().longitude == 113.2644)
                baidu.performMarkerClick((Marker) o);
        assertEquals("CL4003", text(waitForTop(main, ClientInfoFragment.class).getView(), R.id.textnumber));

        // a city without consultants leaves no markers; back on the list, its rows are its own
        back(main);
        // map is reused, so its view must still be the map page after going back.
        waitForTop(main, ClientMapFragment.class);
        click(map.getView(), R.id.textheader);
        Dialog beijing = ShadowDialog.getLatestDialog();
        choose(beijing, 0, "北京市");
        click(button(beijing, "确定"));
        // A city with no consultants shows a toast and clears every overlay rather than keeping
        // the previous city's markers.
        waitForToast("没有相关记录");
        assertTrue(baidu.getOverlays().isEmpty());
        back(main);
        // The list fragment builds a new view, so rows are read through again.getView(); the count
        // must equal the count before the map.
        ClientFragment again = waitForTop(main, ClientFragment.class); // set again: a new view
        waitForSum(again, R.id.textClientSum);
        assertEquals(shown, ((ListView) again.getView().findViewById(R.id.listview)).getAdapter().getCount());
    }

    // ---- J24

    private static String decode(Bitmap qr) throws Exception {
        // The ARGB pixels feed an RGBLuminanceSource, HybridBinarizer and QRCodeReader; decode
        // throws when no code is found, which fails the test.
        int w = qr.getWidth(), h = qr.getHeight();
        int[] pixels = new int[w * h];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    private static Dialog invitation(MainActivity main, ClientFragment list) throws InterruptedException {
        // Idling lets the dialog fragment's transaction run, so the fragment tagged shopqccode and
        // its dialog exist before lookup.
        click(list.getView(), R.id.btn_myqccode);
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("shopqccode")).getDialog();
    }

    @Test
    public void invitationQrCodeSharesAndSaves() throws Exception {
        MainActivity main = startLoggedIn();
        ClientFragment list = consultantsTab(main);
        Dialog share = invitation(main, list);
        Bitmap qr = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.imageView_Qccode)).getDrawable()).getBitmap();
        // The code carries the apply link with the service centre's cusnum.
        assertEquals("https://color.example/applysales?cusnum=SC001", decode(qr));

        // no WeChat on the phone: each button says so, the dialog stays
        for (int button : new int[]{R.id.btn_wx, R.id.btn_time, R.id.btn_fav}) {
            ShadowToast.reset();
            click(share.findViewById(button));
            waitForToast("未安装微信，不能分享!");
            assertTrue(share.isShowing());
        }

        // with WeChat: the QR code into the gallery
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature("3082")};
        shadowOf(context.getPackageManager()).installPackage(weChat);
        ShadowToast.reset();
        click(share.findViewById(R.id.btn_fav));
        // Waits for any toast, then checks its exact text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
        assertFalse(share.isShowing());
        // the moments picture, the mini program: drawn and handed to the WeChat SDK (which refuses this signature)
        for (int button : new int[]{R.id.btn_time, R.id.btn_wx}) {
            Dialog again = invitation(main, list);
            ShadowToast.reset();
            click(again.findViewById(button));
            assertFalse(again.isShowing());
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }

    // ---- J25

    @Test
    @SuppressWarnings("unchecked")
    public void detailEnablesLinksPushesAndUnbinds() throws Exception {
        MainActivity main = startLoggedIn();
        View v = detail(main, "赵一鸣").getView();
        // Number, name, mobile, registration code and city of the seeded consultant.
        assertEquals("CL4001|赵一鸣|13940004001|SN4001|深圳市", String.join("|", text(v, R.id.textnumber), text(v, R.id.textname),
                text(v, R.id.textmobile), text(v, R.id.textregistrationCode), text(v, R.id.textcityname)));

        // Each tap on the checkbox flips stopFlag in the server record, once each way.
        click(v, R.id.checkBoxstopflag);
        waitForToast("停用顾问成功");
        assertTrue(stopped(client("CL4001")));
        click(v, R.id.checkBoxstopflag);
        waitForToast("启用顾问成功");
        assertFalse(stopped(client("CL4001")));

        // the device line: its device; the login line: its place on the map
        click(v, R.id.lineDevice);
        assertTrue(shown(waitForTop(main, EquipmentDetailFragment.class).getView()).contains("SN4001"));
        back(main);
        waitForTop(main, ClientInfoFragment.class);
        click(v, R.id.lineLogin);
        // getNextStartedActivity reads the intent the shadow recorded, so the map activity only
        // has to be requested, not shown.
        assertEquals(ObjLocationMapActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // its owners (全部), tinting orders, schemes and mall orders
        click(v, R.id.btn_shopuser);
        ShopUserFragment owners = waitForTop(main, ShopUserFragment.class);
        waitForSum(owners, R.id.textClientSum);
        click(owners.getView(), R.id.btn_all);
        // 全部 is tapped first, so the count covers all of this consultant's owners.
        waitForText(owners.getView(), R.id.textClientSum, "共有 1 位用户"); // its one (seed 4001)
        rowOf(owners.getView().findViewById(R.id.listview), "吴业主|赵一鸣|");
        back(main);
        click(waitForTop(main, ClientInfoFragment.class).getView(), R.id.btn_order);
        AdapterView<?> orders = waitForTop(main, OrderFragment.class).getView().findViewById(R.id.listview);
        waitFor(() -> rows(orders).toString().contains("吴业主"));
        // Every tinting order row must name the consultant, so another consultant's orders would
        // fail here.
        for (String r : rows(orders)) assertTrue(r.contains("赵一鸣"));
        back(main);
        // Schemes and mall orders are only checked to open the right page; link[1] needs the
        // unchecked cast.
        for (Object[] link : new Object[][]{{R.id.btn_scheme, ShopUserSchemeListFragment.class}, {R.id.btn_shoporder, ShopOrderFragment.class}}) {
            click(waitForTop(main, ClientInfoFragment.class).getView(), (Integer) link[0]);
            waitForTop(main, (Class<? extends Fragment>) link[1]);
            back(main);
        }
        waitForTop(main, ClientInfoFragment.class);

        // a push message, through the relay to its phone
        click(v, R.id.btn_sendmsg);
        // The message form is found by its tag.
        View msg = main.getSupportFragmentManager().findFragmentByTag("WeixinTemplateMsgFragment").getView();
        type(msg, R.id.textTitle, "本周培训");
        type(msg, R.id.textContent, "周六上午门店新品培训");
        // The relay log size before sending; the new push is read at that index.
        int sent = server.relayed.size();
        click(msg, R.id.btn_send);
        waitForToast("推送信息成功！");
        JSONObject push = server.relayed.get(sent);
        // The push goes to the consultant's device id with the typed title.
        assertEquals("pushnotice|dev-cl4001|本周培训", push.getString("action") + "|" + push.getString("deviceid") + "|" + push.getString("title"));

        // 解绑微信, back to the list
        click(v, R.id.checkbind);
        click(button(ShadowDialog.getLatestDialog(), "确认"));
        waitForToast("解绑顾问微信成功");
        // String concatenation would print "null" for a missing field, so "|" means both unionId
        // and openId are now empty strings.
        assertEquals("|", client("CL4001").getString("unionId") + "|" + client("CL4001").getString("openId"));
        ListView reloaded = waitForTop(main, ClientFragment.class).getView().findViewById(R.id.listview);
        // Unbinding returns to the list, still on 全部 from detail(), so the reload shows one page
        // of all consultants.
        waitFor(() -> reloaded.getAdapter().getCount() == Math.min(consultants(c -> true), 50)); // its reload has come

        // one with no device of its own, no WeChat and no phone for pushes
        View other = detail(main, "孙三娘").getView();
        assertEquals("未绑定微信", text(other, R.id.checkbind));
        click(other, R.id.lineDevice);
        waitForToast("没有该设备的信息");
        click(other, R.id.btn_sendmsg);
        waitForToast("该顾问拒绝接收推送信息");
        // The refusal leaves no message form behind.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("WeixinTemplateMsgFragment"));
    }

    // ---- J26

    @Test
    public void activityPagesShowHistoryPalettesInspirationsAndFavourites() throws Exception {
        MainActivity main = startLoggedIn();
        click(detail(main, "赵一鸣").getView(), R.id.btn_more);
        ClientDetailFragment activity = waitForTop(main, ClientDetailFragment.class);
        ViewPager pages = activity.getView().findViewById(R.id.vp);

        AdapterView<?> readings = (AdapterView<?>) page(pages, ClientHistoryView.class).findViewById(R.id.listview);
        // The history page's list holds the consultant's two readings.
        waitFor(() -> readings.getAdapter().getCount() == 2); // its two readings (seed 4001, 4002)
        // Values appear with their a and b labels, the latest reading first.
        assertTrue(rows(readings).get(0).contains("48.50|a|-8.50|b|16.25|")); // latest first
        assertTrue(rows(readings).get(1).contains("61.50|a|12.25|b|-20.75|"));

        // each page: its rows (the consultant's own: seed 4001…), what they show
        Object[][] tabs = {{R.id.toggleButtonpalette, ClientPaletteView.class, 1, "一鸣的书房|"}, // not the stopped one
                {R.id.toggleButtonFeeling, ClientFeelingView.class, 2, "一鸣的灵感|一鸣|已发布", "一鸣的草稿|一鸣|未发布"},
                {R.id.toggleButtonFeelingFav, ClientFeelingFavView.class, 1, "湖畔餐厅|阿湖"},
                {R.id.toggleButtonColourFav, ClientColourFavView.class, 1, "秋日麦田|", "|C4A35A|"},
                {R.id.toggleButtonColorFav, ClientColorFavView.class, 1, "C4A35A|"}};
        for (Object[] tab : tabs) {
            click(activity.getView(), (Integer) tab[0]);
            // The first shown AbsListView in the page, whether a ListView or a GridView.
            AdapterView<?> grid = (AdapterView<?>) find(page(pages, (Class<?>) tab[1]), v -> v instanceof AbsListView).get(0);
            waitFor(() -> grid.getAdapter().getCount() == (Integer) tab[2]);
            // The rows are the failure message, so a missing text shows what was there.
            for (int i = 3; i < tab.length; i++) assertTrue(rows(grid).toString(), rows(grid).toString().contains((String) tab[i]));
        }

        // a reading opens its colour
        click(activity.getView(), R.id.toggleButtonHistoy);
        tapRow(readings, "61.50");
        waitForTop(main, ScanColorDetailFragment.class);
    }

    // ---- J27

    @Test
    public void incomeByMonthTotalsPayBillAndSettlements() throws Exception {
        LocalDate now = LocalDate.now(), last = now.minusMonths(1);
        for (String table : new String[]{"App_Settlement", "App_PayBill"}) {
            // Records 4001 go to this month and 4002 to last month in both tables, before login,
            // so the income pages load them.
            record(table, "id", 4001).fluentPut("kjYear", now.getYear()).put("kjMonth", now.getMonthValue());
            record(table, "id", 4002).fluentPut("kjYear", last.getYear()).put("kjMonth", last.getMonthValue());
        }
        MainActivity main = startLoggedIn();
        // The detail page's title bar button opens the income page.
        nav(detail(main, "赵一鸣"));
        ClientInComeFragment income = waitForTop(main, ClientInComeFragment.class);
        ViewPager pages = income.getView().findViewById(R.id.vp);

        // the payments to the consultant: this month's, then last month's, one of them opened
        View pay = page(pages, OrderClientPayView.class);
        waitForText(pay, R.id.textmoney, "¥30.00");
        assertEquals("[本月佣金|跟单顾客：赵一鸣|￥30.00元|]", rows(pay.findViewById(R.id.listview)).toString());
        click(pay, R.id.btn_history);
        // The picker entry is the year, 年, the month number without a leading zero, then 月,
        // matching the String.format here.
        pick(String.format("%s年%s月", last.getYear(), last.getMonthValue()));
        waitForText(pay, R.id.textmoney, "¥12.50");
        assertEquals("[上月佣金|跟单顾客：赵一鸣|￥12.50元|]", rows(pay.findViewById(R.id.listview)).toString());
        tapRow(pay.findViewById(R.id.listview), "上月佣金");
        View bill = waitForTop(main, ClientPayBillFragment.class).getView();
        // Opening last month's payment shows its bill, PB4002.
        waitForText(bill, R.id.textPayBillNum, "PB4002");
        assertEquals("SO4002|赵一鸣|¥12.50元|微信转账|四月结清", String.join("|", text(bill, R.id.textorderno),
                text(bill, R.id.textclientname), text(bill, R.id.textPayMoney), text(bill, R.id.textPayName), text(bill, R.id.textremark)));
        back(main);
        waitForTop(main, ClientInComeFragment.class);

        // the totals: all commission, this and last month's
        click(income.getView(), R.id.toggleButtontotal);
        View total = page(pages, OrderClientTotalView.class);
        // The months show ¥30.00 and ¥12.50, which add up to ¥42.50, so the ¥49.50 total is not
        // just these two months added.
        waitForText(total, R.id.textmoney, "¥49.50");
        assertTrue(shown(total.findViewById(R.id.textmoth)).contains("本月收益|¥30.00元"));
        assertTrue(shown(total.findViewById(R.id.textlastmoth)).contains("上月收益|¥12.50元"));

        // 结算: the consultant's unsettled documents (外协, 客户), one opened
        nav(income);
        View settlements = waitForTop(main, ClientSettementFragment.class).getView();
        ListView docs = settlements.findViewById(R.id.listview);
        waitFor(() -> docs.getAdapter() != null); // its first load has come
        // Switching only after the first load means the rows checked next come from the 客户 tab.
        click(settlements, R.id.toggleButtonclient);
        waitFor(() -> rows(docs).toString().contains("SO4001"));
        assertEquals(1, rows(docs).size());
        // The single row shows the order amount and the consultant's commission.
        assertTrue(rows(docs).get(0).contains("¥300.00元|") && rows(docs).get(0).contains("¥30.00元|"));
        click(settlements, R.id.toggleButtoncus);
        // The 外协 tab shows the same order with ¥60.00.
        waitFor(() -> rows(docs).toString().contains("¥60.00元"));
        // Tapped in the 外协 tab, SO4001 opens the settlement bill with ¥60.00, unpaid.
        tapRow(docs, "SO4001");
        View settlement = waitForTop(main, ClientSettlementBillFragment.class).getView();
        waitForText(settlement, R.id.textorderno, "SO4001");
        assertEquals("¥60.00元|未付款|一鸣的第一单", text(settlement, R.id.textmoney) + "|"
                + text(settlement, R.id.textpay) + "|" + text(settlement, R.id.textremark));
    }

    @Test
    public void paymentsOfAnEarlierMonthPageOnAfterThisMonthEnded() throws Exception {
        LocalDate now = LocalDate.now(), last = now.minusMonths(1);
        // One payment this month, then 51 copies for last month with ids 4201–4251, more than one
        // 50-row page.
        JSONObject paid = record("App_PayBill", "id", 4001).fluentPut("kjYear", now.getYear()).fluentPut("kjMonth", now.getMonthValue());
        for (int i = 1; i <= 51; i++) // last month: more than a page
            server.table("App_PayBill").add(((JSONObject) paid.clone()).fluentPut("id", 4200 + i)
                    .fluentPut("kjYear", last.getYear()).fluentPut("kjMonth", last.getMonthValue()));
        MainActivity main = startLoggedIn();
        nav(detail(main, "赵一鸣"));
        View pay = page(waitForTop(main, ClientInComeFragment.class).getView().findViewById(R.id.vp), OrderClientPayView.class);
        ListView list = pay.findViewById(R.id.listview);
        SmartRefreshLayout refresh = pay.findViewById(R.id.refreshLayout);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // autoLoadMore returns true when the load is started. With one row and no more pages, the
        // state then goes back to None.
        assertTrue(refresh.autoLoadMore()); // this month's one payment: no more
        waitFor(() -> refresh.getState() == RefreshState.None);
        click(pay, R.id.btn_history);
        pick(String.format("%s年%s月", last.getYear(), last.getMonthValue()));
        // After picking last month, the list starts again from a first 50-row page, and loading
        // more brings the 51st row.
        waitFor(() -> list.getAdapter().getCount() == 50);
        assertTrue(refresh.autoLoadMore());
        waitFor(() -> list.getAdapter().getCount() == 51);
    }
}
