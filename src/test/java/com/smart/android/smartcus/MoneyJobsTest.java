/*
 * Robolectric tests start the app logged in and walk the More tab's money screens, promotion
 * materials and share sheets against a test server whose tables the tests read and change
 * directly. The helpers at the top derive the expected figures from those tables: paid orders
 * times the centre's disCount, and pay-bill sums per accounting month. Assertions therefore follow
 * the seeded rows rather than fixed totals. A test that reads "this month" or "last month" must
 * call datedNow before starting the app, since that shifts the seeded dates into the current
 * months. The view helpers find and tap views by their text, read list rows through the adapters
 * and wait until asynchronous answers show. Each test follows one user path and checks both the
 * screen and the server rows it should change.
 */
package com.smart.android.smartcus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.smart.android.smartcus.fragment.*;
import com.smart.android.smartcus.view.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/** The service centre's money (J43–J47), its promotion materials (J48) and sharing (J49, J50), from the app's start. */
public class MoneyJobsTest extends AppBase {


    /** The Money records are dated June 2024 as "this month" (May as the last one): moves them to today's months. */
    private void datedNow() {
        // Counts the whole months between the month the seed data treats as current and the real
        // current month. If today is three months later, months is 3 and every date below moves
        // forward three months. Zero leaves the rows as they are.
        long months = ChronoUnit.MONTHS.between(YearMonth.of(2024, 6), YearMonth.now());
        // Only rows with ids 7000–7999 (see mine) are shifted, in the three tables the money
        // screens filter by month; other rows keep their dates.
        for (String table : List.of("Shop_order", "App_Settlement", "App_PayBill")) for (JSONObject row : mine(table)) {
            // Iterates over a copy of the keys, so the put calls below never run against the row's
            // live key set.
            for (String key : new ArrayList<>(row.keySet())) {
                Object v = row.get(key);
                // A key ending in "time", in any case, that holds a positive number is taken as
                // epoch milliseconds and moved by calendar months in the system zone. A day past
                // the target month's end is clamped to that month's last day. Zero times stay.
                // Only when this test fails can payTime reach the second branch, which parses it
                // as an ISO date text.
                if (key.toLowerCase().endsWith("time") && v instanceof Number && ((Number) v).longValue() > 0)
                    row.put(key, Instant.ofEpochMilli(((Number) v).longValue()).atZone(ZoneId.systemDefault()).plusMonths(months).toInstant().toEpochMilli());
                else if (key.equals("payTime")) row.put(key, LocalDate.parse((String) v).plusMonths(months).toString());
            }
            // Rows without kjYear have no accounting month to move, and kjMonth is read only when
            // kjYear is there.
            if (!row.containsKey("kjYear")) continue;
            // Shifting through YearMonth carries into the year: kjMonth 11 moved by 3 becomes 2,
            // with kjYear one higher.
            YearMonth kj = YearMonth.of(row.getIntValue("kjYear"), row.getIntValue("kjMonth")).plusMonths(months);
            row.put("kjYear", kj.getYear());
            row.put("kjMonth", kj.getMonthValue());
        }
    }

    /**
     * This class's seeded rows are those whose integer id divided by 1000 is 7, i.e. ids 7000 to
     * 7999. 7002 / 1000 = 7 qualifies; 8002 does not.
     */
    private List<JSONObject> mine(String table) {
        return server.table(table).stream().filter(r -> r.getIntValue("id") / 1000 == 7).collect(Collectors.toList());
    }

    /**
     * Returns the first row with this id, or null when there is none. Tests use the null to check
     * a deletion, and change the returned row directly to alter seeded data before the app reads
     * it.
     */
    private JSONObject record(String table, int id) {
        return server.table(table).stream().filter(r -> r.getIntValue("id") == id).findFirst().orElse(null);
    }

    /**
     * The discount factor of service centre SC001, multiplied into order sums to get the centre's
     * share; get() fails the test when SC001 is missing. At 0.9, an order of 1200.50 is worth
     * 1080.45.
     */
    private double disCount() {
        return server.table("Gy_Customer").stream().filter(c -> "SC001".equals(c.getString("number"))).findFirst().get().getDoubleValue("disCount");
    }

    /** SC001's paid orders, not cancelled or refunded, of one month (null: all). */
    private List<JSONObject> earning(YearMonth month) {
        // Counts order statuses 201, 300 and 301 only. When a month is given, each order's
        // add_time is converted in the system zone before the months are compared, so datedNow
        // must run first for the current month to match any order.
        return server.table("Shop_order").stream().filter(o -> "SC001".equals(o.getString("cusNum"))
                && Set.of(201, 300, 301).contains(o.getIntValue("order_status")) && (month == null || month.equals(
                YearMonth.from(Instant.ofEpochMilli(o.getLongValue("add_time")).atZone(ZoneId.systemDefault()))))).collect(Collectors.toList());
    }

    /** The sum of SC001's pay bills of a type in one accounting month (null: all). */
    private double paid(int payType, YearMonth m) {
        // Because && binds tighter than ||, a null month matches every bill; otherwise both kjYear
        // and kjMonth must equal the month's. The tests use payType 0 for the sales segment and 1
        // for the payments segment.
        return server.table("App_PayBill").stream().filter(b -> "SC001".equals(b.getString("cusNum")) && b.getIntValue("payType") == payType
                && (m == null || b.getIntValue("kjYear") == m.getYear() && b.getIntValue("kjMonth") == m.getMonthValue()))
                .mapToDouble(b -> b.getDoubleValue("payMoney")).sum();
    }

    /**
     * Sums actual_price; an empty list gives 0.0.
     */
    private static double sum(List<JSONObject> rows) {
        return rows.stream().mapToDouble(r -> r.getDoubleValue("actual_price")).sum();
    }

    /**
     * Two decimals between ¥ and 元, so 45.58 gives "¥45.58元".
     */
    private static String yuan(double v) {
        return String.format("¥%.2f元", v);
    }

    // --- what the user sees and taps

    private static List<String> texts(View view) {
        List<String> all = new ArrayList<>();
        // Builds a depth-first list of every visible TextView's text, parents before children. An
        // invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return all;
        if (view instanceof TextView) all.add(((TextView) view).getText().toString());
        // List views are not walked into, because their children are recycled; row() reads rows
        // through the adapter instead.
        if (view instanceof ViewGroup && !(view instanceof AbsListView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return all;
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // A match needs the type and, when text is non-null, exactly that text, so text may only
        // be passed for a TextView type. The first match in depth-first child order wins, and
        // hidden subtrees are skipped.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    private static void tap(View root, String text) {
        // Fails with the text as its message when no visible TextView shows exactly this text.
        click(Objects.requireNonNull(find(root, TextView.class, text), text));
    }

    private static String text(View root, int id) {
        // Casts the view with this id to TextView, so the id must name one under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void waitText(View root, int id, String expected) throws InterruptedException {
        // Waits until the field shows exactly the expected text, so asynchronous answers have
        // landed before the assertions run.
        waitFor(() -> expected.equals(text(root, id)));
    }

    private static List<String> texts(View root, int... ids) {
        // Returns the texts of the given ids in the given order, for a single list assertion.
        return Arrays.stream(ids).mapToObj(id -> text(root, id)).collect(Collectors.toList());
    }

    /** The texts of the list's row that shows this text (empty when none does). */
    private static List<String> row(AbsListView list, String text) {
        int i = rowWith(list, text);
        // Builds a fresh row view from the adapter instead of reading an on-screen child, so rows
        // scrolled out of sight are found too.
        return i < 0 ? List.of() : texts(list.getAdapter().getView(i, null, list));
    }

    private static int rowWith(AbsListView list, String text) {
        // Returns the index of the first adapter row whose visible texts include this exact text.
        // It returns -1 when no row does or when the list has no adapter yet.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        return -1;
    }

    private static void tapRow(AbsListView list, String text) {
        int i = rowWith(list, text);
        // Fires the item click with a freshly built row view and the adapter's item id. The row
        // must exist, because an index of -1 would fail inside the adapter.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        // Runs the main looper's pending work, so the screen the click opens is in place before
        // the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View dialog() {
        // Returns the decor view of the most recently created dialog, whether or not it is still
        // showing.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Picks an entry of the option picker that shows. */
    private static void pick(String entry) {
        View picker = dialog();
        // The picker's first visible ListView holds the entries, and the choice is confirmed with
        // its 确定 button.
        tapRow(find(picker, ListView.class, null), entry);
        tap(picker, "确定");
    }

    /** The right button of a screen's title bar. */
    private static View navRight(Fragment f) {
        // The title bar's right button is taken as child index 2 of the top toolbar.
        return ((ViewGroup) f.getView().findViewById(R.id.top_toolbar)).getChildAt(2);
    }

    private static void expectToast(Runnable action, String message) throws InterruptedException {
        // Clears earlier toasts first, so a message shown before the action can't satisfy the
        // wait.
        ShadowToast.reset();
        action.run();
        waitForToast(message);
    }

    private static View shown(MainActivity main, String tag) throws InterruptedException {
        // Waits for a dialog fragment with this tag, then returns its dialog's decor view for
        // reading and typing.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    /** The app started, on 更多, with this button tapped (none: 0). */
    private MainActivity more(int button) throws InterruptedException {
        // Switches to the 更多 tab through its radio button. button is an id on the More screen; 0
        // stays on that screen.
        MainActivity main = startLoggedIn();
        click(main.findViewById(R.id.more_rb));
        View more = waitForTop(main, MoreFragment.class).getView();
        if (button != 0) click(more, button);
        return main;
    }

    private static <T extends View> T page(MainActivity main, int segment, Class<T> type) throws InterruptedException {
        // The income screen's segment buttons switch the pages of a ViewPager. This waits until a
        // visible view of the requested type is there, then returns it.
        View income = waitForTop(main, CusInComeFragment.class).getView();
        click(income, segment);
        ViewPager pager = income.findViewById(R.id.vp);
        waitFor(() -> find(pager, type, null) != null);
        return find(pager, type, null);
    }

    // --- the jobs

    @Test
    public void incomeHeadlineAndThisMonthsOrderTransactions() throws Exception {
        // Dates come first, because the headline compares against this month's orders by real
        // time.
        datedNow();
        MainActivity main = more(0);
        List<JSONObject> orders = earning(YearMonth.now());
        // The expected headline is the total actual_price of this month's counted orders times
        // SC001's disCount, in the ¥…元 form.
        String money = yuan(sum(orders) * disCount());
        View more = top(main).getView();
        waitText(more, R.id.textachivement, money);

        // linename opens this month's order income list, whose header must show the same figure.
        click(more, R.id.linename);
        View income = waitForTop(main, CusOrderIncomeFragment.class).getView();
        ListView list = income.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(money, text(income, R.id.textmoney));
        // There must be exactly one row per counted order, so orders with other statuses must not
        // appear.
        assertEquals(orders.size(), list.getAdapter().getCount());
        for (JSONObject o : orders) assertTrue(rowWith(list, "订单号：" + o.getString("order_sn")) >= 0);
        // SO7001's row shows its price, consultant, profit (1200.50 × 0.9 = 1080.45) and settled
        // state; SO7002 has no settlement yet.
        assertTrue(row(list, "订单号：SO7001").containsAll(List.of("￥1200.50", "顾问：赵敏", "利润：￥1080.45", "已结算")));
        assertTrue(row(list, "订单号：SO7002").contains("未结算"));

        tapRow(list, "订单号：SO7001");
        View bill = waitForTop(main, CusOrderBillFragment.class).getView();
        waitText(bill, R.id.textorder_sn, "SO7001");
        // The order bill shows its status, its total and two goods lines.
        assertEquals(List.of("已收货", "￥1200.50"), texts(bill, R.id.textstatus, R.id.texttotal));
        assertEquals(2, ((ListView) bill.findViewById(R.id.listview)).getAdapter().getCount());
        tap(bill, "结算单");
        View settlement = waitForTop(main, CusSettlementBillFragment.class).getView();
        waitText(settlement, R.id.textorderno, "SO7001");
        // SO7001's settlement shows the centre's money, the 90% rate and an unpaid consultant. Its
        // pay button is gone here, unlike on the consultant settlement of SO7003 below.
        assertEquals(List.of("¥1080.45元", "90%", "未付款"), texts(settlement, R.id.textmoney, R.id.textdiscount, R.id.textpay));
        assertEquals(View.GONE, settlement.findViewById(R.id.btn_pay).getVisibility());
    }

    @Test
    public void orderBillClosedBeforeItsOrderCame() throws Exception {
        datedNow();
        MainActivity main = more(0);
        click(top(main).getView(), R.id.linename);
        ListView list = waitForTop(main, CusOrderIncomeFragment.class).getView().findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // the bill opens and is closed at once, before the looper runs the order's answer
        int i = rowWith(list, "订单号：SO7001");
        // The click opens the order bill, and executePendingTransactions commits its fragment
        // without idling the looper. The order's answer has not arrived, so the loading dialog is
        // still up.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        main.getSupportFragmentManager().executePendingTransactions();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Back is sent straight to the activity while the request is still in flight.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.getSupportFragmentManager().executePendingTransactions();
        // Once the late answer is handled, the loading dialog must be dismissed and the income
        // list must be back on top.
        waitFor(() -> !loading.isShowing());
        waitForTop(main, CusOrderIncomeFragment.class);
    }

    @Test
    public void achievementPerConsultantAndInAll() throws Exception {
        // No datedNow here, because the achievement figures cover every month and earning(null)
        // gives the expected values.
        MainActivity main = more(R.id.btn_achievement);
        View page = waitForTop(main, CusAchivementFragment.class).getView();
        List<JSONObject> orders = earning(null);
        // The consultant count is the number of distinct clientNum values among those orders,
        // shown as N人.
        long consultants = orders.stream().map(o -> o.getString("clientNum")).distinct().count();
        waitFor(() -> (consultants + "人").equals(text(page, R.id.textclientsum)));
        assertEquals(yuan(sum(orders) * disCount()), text(page, R.id.textallincome));
        ListView list = page.findViewById(R.id.listview);
        // 赵敏's figure is the sum of CL7001's orders times the discount.
        double zhao = sum(orders.stream().filter(o -> "CL7001".equals(o.getString("clientNum"))).collect(Collectors.toList()));
        assertTrue(row(list, "赵敏").contains(yuan(zhao * disCount())));

        tapRow(list, "赵敏");
        assertTrue(texts(waitForTop(main, ClientInfoFragment.class).getView()).contains("顾问详情"));
    }

    @Test
    public void incomeManagementSalesPaymentsAndTotals() throws Exception {
        datedNow();
        MainActivity main = more(R.id.btn_incomimg);
        YearMonth now = YearMonth.now(), last = now.minusMonths(1);
        // Picker entries are the year, 年, the month number without padding and 月; month 5 of year
        // Y is "Y年5月".
        String lastMonth = last.getYear() + "年" + last.getMonthValue() + "月";

        // The sales segment's header sums this month's payType 0 bills, and the history button
        // switches it to last month.
        OrderIncomingView sales = page(main, R.id.toggleButtonincoming, OrderIncomingView.class);
        ListView salesList = sales.findViewById(R.id.listview);
        waitText(sales, R.id.textmoney, String.format("\u00a5%.2f", paid(0, now)));
        click(sales, R.id.btn_history);
        pick(lastMonth);
        waitFor(() -> rowWith(salesList, "五月服务费 SO7006") >= 0);
        assertEquals(String.format("\u00a5%.2f", paid(0, last)), text(sales, R.id.textmoney));
        // Rows use the full-width ￥ while headers use ¥. These are different characters, so each
        // literal must keep its own sign.
        assertTrue(row(salesList, "五月服务费 SO7006").containsAll(List.of("跟单顾客：钱进", "￥899.91元")));
        tapRow(salesList, "五月服务费 SO7006");
        // A sales bill opens the received-payment screen with its number, payer and amount.
        View received = waitForTop(main, ClientPayBillFragment.class).getView();
        waitText(received, R.id.textPayBillNum, "PB7002");
        assertEquals(List.of("示例服务中心", "¥899.91元"), texts(received, R.id.textclientname, R.id.textPayMoney));
        // back returns to the income screen, so page() can switch to the next segment.
        back(main);

        // The payments segment works the same way with payType 1, and its bill screen also shows
        // the receiving bank.
        OrderCustomerPayView pay = page(main, R.id.toggleButtonpay, OrderCustomerPayView.class);
        ListView payList = pay.findViewById(R.id.listview);
        waitText(pay, R.id.textmoney, String.format("¥%.2f", paid(1, now)));
        click(pay, R.id.btn_history);
        pick(lastMonth);
        waitFor(() -> rowWith(payList, "五月奖励金 SO7006") >= 0);
        assertEquals(String.format("¥%.2f", paid(1, last)), text(pay, R.id.textmoney));
        tapRow(payList, "五月奖励金 SO7006");
        View bill = waitForTop(main, CusPayBillFragment.class).getView();
        waitText(bill, R.id.textPayBillNum, "PB7003");
        assertEquals(List.of("钱进", "¥99.99元", "招商银行"), texts(bill, R.id.textclientname, R.id.textPayMoney, R.id.textbank));
        back(main);

        OrderCustomerTotalView totals = page(main, R.id.toggleButtontotal, OrderCustomerTotalView.class);
        // The totals header covers every sales bill of any month. The body lists this month's and
        // last month's sales and payments in ¥…元 form.
        waitText(totals, R.id.textmoney, String.format("¥%.2f", paid(0, null)));
        assertTrue(texts(totals).containsAll(List.of("本月收益", yuan(paid(0, now)), "上月收益", yuan(paid(0, last)),
                "本月支付", yuan(paid(1, now)), "上月支付", yuan(paid(1, last)))));
    }

    @Test
    public void incomeOfAnotherMonthPagesOnAfterThisMonthEnded() throws Exception {
        datedNow();
        YearMonth last = YearMonth.now().minusMonths(1);
        JSONObject may = record("App_PayBill", 7002);
        // 55 copies of sales bill 7002 with new ids make 56 bills in last month's accounting
        // period, more than the 50 rows the list loads first.
        for (int i = 1; i <= 55; i++) {
            JSONObject bill = (JSONObject) may.clone();
            bill.put("id", 7100 + i);
            bill.put("name", "服务费 " + i);
            server.table("App_PayBill").add(bill);
        }
        MainActivity main = more(R.id.btn_incomimg);
        OrderIncomingView sales = page(main, R.id.toggleButtonincoming, OrderIncomingView.class);
        ListView list = sales.findViewById(R.id.listview);
        RefreshLayout refresh = sales.findViewById(R.id.refreshLayout);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // this month's one bill is all there is: a pull-up finds no more
        waitFor(() -> refresh.getState() == RefreshState.None);
        // The first pull-up is accepted and comes back empty. The second is refused, so the list
        // has recorded that this month has no more bills.
        assertTrue(refresh.autoLoadMore());
        waitFor(() -> refresh.getState() == RefreshState.None);
        assertFalse(refresh.autoLoadMore());

        // Switching month must reset that no-more state: last month shows 50 rows, and a pull-up
        // brings the other 6, including the original bill.
        click(sales, R.id.btn_history);
        pick(last.getYear() + "年" + last.getMonthValue() + "月");
        waitFor(() -> list.getAdapter().getCount() == 50);
        waitFor(() -> refresh.getState() == RefreshState.None);
        assertTrue(refresh.autoLoadMore());
        waitFor(() -> list.getAdapter().getCount() == 56);
        assertTrue(rowWith(list, "五月服务费 SO7006") >= 0);
    }

    @Test
    public void settlementListsAndPayingAConsultant() throws Exception {
        datedNow();
        MainActivity main = more(R.id.btn_settement);
        View page = waitForTop(main, CusSettementFragment.class).getView();
        ListView list = page.findViewById(R.id.listview);
        // The default segment lists counted orders with no settlement yet (settlementId 0 or
        // below), such as SO7002 but not the settled SO7001.
        long unsettled = earning(null).stream().filter(o -> o.getIntValue("settlementId") <= 0).count();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == unsettled);
        // SO7002's row shows its 860.00 price and the centre's share of it.
        assertTrue(row(list, "SO7002").containsAll(List.of("¥860.00元", yuan(860 * disCount()))));
        assertEquals(-1, rowWith(list, "SO7001"));
        // toggleButtoncus lists customer settlements, where SO7001 appears. toggleButtonclient
        // lists consultant settlements still to pay, such as SO7003.
        click(page, R.id.toggleButtoncus);
        waitFor(() -> rowWith(list, "SO7001") >= 0);
        assertTrue(row(list, "SO7001").contains("¥1080.45元"));
        assertEquals(-1, rowWith(list, "SO7003"));
        click(page, R.id.toggleButtonclient);
        waitFor(() -> rowWith(list, "SO7003") >= 0);
        assertTrue(row(list, "SO7003").contains("¥45.58元"));

        tapRow(list, "SO7003");
        View bill = waitForTop(main, CusSettlementBillFragment.class).getView();
        waitText(bill, R.id.textpay, "未付款");
        assertEquals(List.of("¥45.58元", "10%"), texts(bill, R.id.textmoney, R.id.textdiscount));
        click(bill, R.id.btn_pay);
        // The pay form's name is built from the consultant and the order, and the bank and account
        // fields start empty.
        View pay = shown(main, "PayToClientFragment");
        assertEquals("支付顾问：钱进订单(SO7003)奖励金", text(pay, R.id.textname));
        assertEquals(List.of("", ""), texts(pay, R.id.textbank, R.id.textaccount));
        int bills = server.table("App_PayBill").size();
        // Each entry holds a field id, the toast expected when only that field is empty, and the
        // value to put back; null means the field's current text is restored. After the loop the
        // form holds 40 and the typed bank details.
        Object[][] checks = {{R.id.textname, "请输入付款单名称", null}, {R.id.textpayname, "请输入付款方式", null},
                {R.id.textPayMoney, "请输入付款金额", "40"}, {R.id.textPayTime, "请输入付款时间", null},
                {R.id.textbank, "请输入收款银行", "工商银行"}, {R.id.textaccount, "请输入收款账号", "6212000000007002"}};
        for (Object[] check : checks) {
            int id = (int) check[0];
            String filled = check[2] != null ? (String) check[2] : text(pay, id);
            // Clears one field, saves, expects its message and then refills it, so every check
            // runs with all other fields filled.
            type(pay, id, "");
            expectToast(() -> click(pay, R.id.btn_save), (String) check[1]);
            type(pay, id, filled);
        }
        // 40 differs from the settlement's 45.58, so a 金额不一致 confirmation appears, and cancelling
        // it must not create a bill.
        click(pay, R.id.btn_save);
        assertTrue(texts(dialog()).contains("金额不一致"));
        tap(dialog(), "取消");
        assertEquals(bills, server.table("App_PayBill").size());
        // The matching amount and a pay bill number let the save go through.
        type(pay, R.id.textPayMoney, "45.58");
        type(pay, R.id.textPayBillNum, "WX7002");
        click(pay, R.id.btn_save);

        waitFor(() -> server.table("App_PayBill").size() == bills + 1);
        // The new bill is appended, so it sits at index bills. It names settlement 7002, payType
        // 1, consultant CL7002, and the typed bank and number.
        JSONObject made = server.table("App_PayBill").get(bills);
        assertEquals(List.of(7002, 1, "CL7002", "工商银行", "WX7002"), List.of(made.getIntValue("settlementId"),
                made.getIntValue("payType"), made.getString("clientNum"), made.getString("bank"), made.getString("payBillNum")));
        assertEquals(45.58, made.getDoubleValue("payMoney"), 0.001);
        // The settlement is marked as paid to the consultant, so SO7003 leaves the consultant list
        // while SO7001 stays.
        assertTrue(record("App_Settlement", 7002).getBooleanValue("isPayClient"));
        waitForTop(main, CusSettementFragment.class);
        waitFor(() -> rowWith(list, "SO7002") >= 0);
        click(page, R.id.toggleButtonclient);
        waitFor(() -> rowWith(list, "SO7001") >= 0);
        assertEquals(-1, rowWith(list, "SO7003"));

        // The payment then shows among the income screen's payments with the full-width amount.
        back(main);
        click(waitForTop(main, MoreFragment.class).getView(), R.id.btn_incomimg);
        ListView payments = page(main, R.id.toggleButtonpay, OrderCustomerPayView.class).findViewById(R.id.listview);
        waitFor(() -> row(payments, "支付顾问：钱进订单(SO7003)奖励金").contains("￥45.58元"));
    }

    @Test
    public void settlementSegmentPagesOnAfterAnotherReachedItsEnd() throws Exception {
        for (int i = 1; i <= 55; i++) // 客户结算: more than a page
            server.table("App_Settlement").add(((JSONObject) record("App_Settlement", 7001).clone())
                    .fluentPut("id", 7100 + i).fluentPut("order_sn", "SO" + (7100 + i)));
        // No datedNow here; the default segment has few enough rows for one page.
        View page = waitForTop(more(R.id.btn_settement), CusSettementFragment.class).getView();
        ListView list = page.findViewById(R.id.listview);
        RefreshLayout refresh = page.findViewById(R.id.refreshLayout);
        waitFor(() -> list.getAdapter() != null);
        assertTrue(refresh.autoLoadMore()); // 临时单据 fit one page: no more
        waitFor(() -> refresh.getState() == RefreshState.None);
        // Switching to 客户结算 must load a fresh page of 50 and still accept a pull-up, which adds
        // rows beyond 50.
        click(page, R.id.toggleButtoncus);
        waitFor(() -> list.getAdapter().getCount() == 50);
        assertTrue(refresh.autoLoadMore());
        waitFor(() -> list.getAdapter().getCount() > 50);
    }

    @Test
    public void payingAWholeAmountThenCancellingBeforeTheAnswer() throws Exception {
        datedNow();
        // The consultant's money is set to a whole 45, so the form's hint reads 45.00 and typing
        // 45 matches it.
        record("App_Settlement", 7002).put("clientMoney", 45);
        MainActivity main = more(R.id.btn_settement);
        View page = waitForTop(main, CusSettementFragment.class).getView();
        ListView list = page.findViewById(R.id.listview);
        click(page, R.id.toggleButtonclient);
        waitFor(() -> rowWith(list, "SO7003") >= 0);
        tapRow(list, "SO7003");
        View bill = waitForTop(main, CusSettlementBillFragment.class).getView();
        waitText(bill, R.id.textmoney, "¥45.00元");
        click(bill, R.id.btn_pay);
        View pay = shown(main, "PayToClientFragment");
        assertEquals("结算金额：45.00", ((EditText) pay.findViewById(R.id.textPayMoney)).getHint().toString());

        // saved, then the dialog is cancelled before the answer comes
        int bills = server.table("App_PayBill").size();
        // After typing, save and cancel are two direct performClick calls with no looper work run
        // between them. The form is therefore closed while the save's answer is still pending.
        type(pay, R.id.textPayMoney, "45");
        type(pay, R.id.textbank, "工商银行");
        type(pay, R.id.textaccount, "6212000000007002");
        pay.findViewById(R.id.btn_save).performClick();
        Dialog saving = ShadowDialog.getLatestDialog();
        pay.findViewById(R.id.btn_cancel).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // The form's fragment is gone at once, yet the bill is still created afterwards.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PayToClientFragment"));
        waitFor(() -> server.table("App_PayBill").size() == bills + 1);
        waitFor(() -> !saving.isShowing());
        // The same settlement bill view stays on top: the late answer neither opens nor rebuilds
        // another screen.
        assertSame(bill, waitForTop(main, CusSettlementBillFragment.class).getView());
    }

    @Test
    public void promotionMaterialsAddEditEnableDeleteAndPreview() throws Exception {
        // Grants the album, camera and storage permissions, so the picture flows don't stop at a
        // permission prompt.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = more(R.id.btn_shoppromotion);
        AbsListView grid = waitForTop(main, ShopPromotionFragment.class).getView().findViewById(R.id.gridview);
        // The grid should list the materials of org 01 that belong to SC001 or are system ones;
        // the other shop's 他店素材 is left out.
        long listed = server.table("App_PaletteShareTemplate").stream().filter(t -> "01".equals(t.getString("orgNum"))
                && ("SC001".equals(t.getString("cusNum")) || t.getBooleanValue("isSys"))).count();
        waitFor(() -> grid.getAdapter().getCount() == listed);
        // each seeded picture comes from the stand-in, not the app's nopic or loading image
        ImageView picture = grid.getChildAt(0).findViewById(R.id.imageView);
        // getCreatedFromResId() == -1 means the drawable was not made from a resource, i.e. a
        // loaded bitmap rather than one of the app's own images.
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable && shadowOf(picture.getDrawable()).getCreatedFromResId() == -1);
        // Of the seeded materials, one is stopped and one is not yet reviewed.
        assertTrue(row(grid, "夏日焕新季").contains("已停用"));
        assertTrue(row(grid, "新品推广").contains("未审核"));
        assertEquals(-1, rowWith(grid, "他店素材"));

        // a new one: each check's message, the picture from the album, saved with its link type
        click(navRight(top(main)));
        Fragment added = waitForTop(main, ShopPromotionDetailFragment.class);
        View detail = added.getView(), save = navRight(added);
        // The checks run in this order: name, then picture, then link.
        expectToast(() -> click(save), "素材名称不能为空");
        type(detail, R.id.textname, "开业大促");
        expectToast(() -> click(save), "必须上传图片");
        click(detail, R.id.btn_addpic);
        tap(dialog(), "从相册打开");
        // The album choice starts the system image picker for a result; answering with a file URI
        // acts as the user's pick.
        Intent album = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, album.getAction());
        File picked = new File(context.getCacheDir(), "album.jpg");
        Files.write(picked.toPath(), photo());
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        pictured(detail);
        expectToast(() -> click(save), "跳转网址不能为空");
        // Choosing 其他链接 makes the redirect URL required and checked as a link.
        click(detail, R.id.textqctype);
        pick("其他链接");
        type(detail, R.id.textQcRedirectUrl, "not a link");
        expectToast(() -> click(save), "跳转网址格式不正确");
        type(detail, R.id.textQcRedirectUrl, "https://shop.example/open");
        // Each entry holds a field, the toast the next save must show and the value then typed.
        // textmobile appears twice because 12345 is refused as a phone number. textfontsize
        // likewise refuses 0 before 30 is accepted.
        Object[][] checks = {{R.id.textqcPosX, "X位置只能是不为空整数", "40"}, {R.id.textqcPosY, "Y位置只能是不为空整数", "300"},
                {R.id.textqcSize, "二维码宽高只能是不为空整数", "120"}, {R.id.textUserTitle, "推广语不能为空", "开业送好礼"},
                {R.id.textcusName, "推广人名称不能为空", "赵经理"}, {R.id.textmobile, "加盟热线不能为空", "12345"},
                {R.id.textmobile, "您输入的电话号码格式不正确", "13800007001"}, {R.id.texttitlePosX, "推广语高度只能是不为空整数", "20"},
                {R.id.texttitlePosY, "推广语高度只能是不为空整数", "20"}, {R.id.textfontsize, "字体大小只能是不为空整数", "0"},
                {R.id.textfontsize, "字体大小只能是不为空整数", "30"},
                {R.id.textfontcolor, "字体颜色只能是16进制颜色", "#333333"}};
        for (Object[] check : checks) {
            expectToast(() -> click(save), (String) check[1]);
            type(detail, (int) check[0], (String) check[2]);
        }
        click(save);
        // The last save asks for confirmation before it stores anything.
        tap(dialog(), "确认");
        waitForToast("保存成功");
        JSONObject saved = server.table("App_PaletteShareTemplate").stream().filter(t -> "开业大促".equals(t.getString("name"))).findFirst().get();
        // The material is stored with qcLinkType 4 for 其他链接 and the typed URL, not signed and
        // stopped.
        assertEquals(List.of(4, "https://shop.example/open", false, true), List.of(saved.getIntValue("qcLinkType"),
                saved.getString("qcRedirectUrl"), saved.getBooleanValue("isSigned"), saved.getBooleanValue("stopFlag")));
        // Dropping the first 22 characters of imageFileUrl leaves the storage key. The key must
        // follow the org, Promotion and smartcus-SC001 naming with a 25-character word suffix, and
        // the upload must exist under it.
        String key = saved.getString("imageFileUrl").substring(22);
        assertTrue(key.matches("/SmartColor/01/Promotion/smartcus-SC001-\\w{25}\\.jpg"));
        assertNotNull(server.object(key));
        // saved, it shows the enable button, which answers
        expectToast(() -> click(detail, R.id.btn_enable), "素材未审核，不能启用");

        // opened again from the list it shows the link type it was saved with; deleted with its picture
        click(detail.findViewById(R.id.nav_left));
        // Back in the grid, the new material shows as not reviewed. Reopened, it keeps its link
        // type and URL.
        waitFor(() -> row(grid, "开业大促").contains("未审核"));
        tapRow(grid, "开业大促");
        View edited = waitForTop(main, ShopPromotionDetailFragment.class).getView();
        assertTrue(texts(edited).contains("其他链接"));
        assertEquals("https://shop.example/open", text(edited, R.id.textQcRedirectUrl));
        // Deleting removes the record and, later, its picture object.
        click(edited, R.id.btn_delete);
        tap(dialog(), "确认");
        waitForToast("删除素材成功！");
        waitFor(() -> server.object(key) == null);
        assertNull(record("App_PaletteShareTemplate", saved.getIntValue("id")));

        // an unsigned one can't be enabled; a signed one is enabled, previewed, and given a photo from the camera
        AbsListView left = waitForTop(main, ShopPromotionFragment.class).getView().findViewById(R.id.gridview);
        waitFor(() -> rowWith(left, "开业大促") < 0 && rowWith(left, "新品推广") >= 0); // the list has reloaded
        tapRow(left, "新品推广");
        View unsigned = waitForTop(main, ShopPromotionDetailFragment.class).getView();
        pictured(unsigned);
        // A material that is not reviewed refuses to be enabled.
        expectToast(() -> click(unsigned, R.id.btn_enable), "素材未审核，不能启用");
        back(main);
        AbsListView again = waitForTop(main, ShopPromotionFragment.class).getView().findViewById(R.id.gridview);
        waitFor(() -> rowWith(again, "夏日焕新季") >= 0);
        tapRow(again, "夏日焕新季");
        Fragment signed = waitForTop(main, ShopPromotionDetailFragment.class);
        View summer = signed.getView();
        // The signed material shows its link type, 智能配色.
        assertTrue(texts(summer).contains("智能配色"));
        pictured(summer);
        // Enabling turns the button into 停用素材 and clears stopFlag on the server.
        expectToast(() -> click(summer, R.id.btn_enable), "启用素材成功");
        assertEquals("停用素材", text(summer, R.id.btn_enable));
        assertFalse(record("App_PaletteShareTemplate", 7001).getBooleanValue("stopFlag"));

        while (shadowOf(main).getNextStartedActivity() != null) ;
        // Started activities were drained just above, so the activity peeked at next is the
        // preview's viewer.
        click(summer, R.id.btn_preview);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(List.of(Intent.ACTION_VIEW, "image/*"), List.of(viewer.getAction(), viewer.getType()));
        // The viewer gets an image URI, and the preview drawn there decodes to 480 by 640.
        Bitmap drawn = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(viewer.getData()));
        assertEquals(List.of(480, 640), List.of(drawn.getWidth(), drawn.getHeight()));

        // Keeps the current picture's key, to check that it is removed once replaced.
        String oldKey = record("App_PaletteShareTemplate", 7001).getString("imageFileUrl").substring(22);
        click(summer, R.id.btn_addpic);
        tap(dialog(), "拍照获取");
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        // A back-facing camera is registered at index 0 before the preview activity is built from
        // the camera intent.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Activity preview = Robolectric.buildActivity(CameraPreviewActivity.class, camera).setup().get();
        SurfaceView surface = preview.findViewById(R.id.surfaceView);
        // The surface callbacks are called by hand, since Robolectric creates no real surface; the
        // shot then finishes the preview.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(surface.getHolder());
        click(preview.findViewById(R.id.btn_take));
        assertTrue(preview.isFinishing());
        // The preview's result code and intent are handed to the main activity as the camera's
        // answer.
        shadowOf(main).receiveResult(camera, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        click(navRight(signed));
        tap(dialog(), "确认");
        waitForToast("保存成功");
        JSONObject changed = record("App_PaletteShareTemplate", 7001);
        String newKey = changed.getString("imageFileUrl").substring(22);
        // The save stores the picture under a new key and later removes the old one. The saved
        // record has qcLinkType 2 and is no longer signed.
        assertNotEquals(oldKey, newKey);
        assertNotNull(server.object(newKey));
        waitFor(() -> server.object(oldKey) == null);
        assertEquals(List.of(2, false), List.of(changed.getIntValue("qcLinkType"), changed.getBooleanValue("isSigned")));

    }

    @Test
    public void promotionPhotoPickedAndPreviewedIsSavedAndTheOldOneGoesOnlyOnceSaved() throws Exception {
        // This path needs only the album and storage permissions.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the FileProvider keeps the cache folder of the app of an earlier test (each test has its own): forgets it
        org.robolectric.util.ReflectionHelpers.<Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        MainActivity main = more(R.id.btn_shoppromotion);
        AbsListView grid = waitForTop(main, ShopPromotionFragment.class).getView().findViewById(R.id.gridview);
        waitFor(() -> rowWith(grid, "夏日焕新季") >= 0);
        tapRow(grid, "夏日焕新季");
        Fragment summer = waitForTop(main, ShopPromotionDetailFragment.class);
        View detail = summer.getView();
        pictured(detail);
        // Keeps the old picture's key, to see that it survives a failed save.
        String oldKey = record("App_PaletteShareTemplate", 7001).getString("imageFileUrl").substring(22);

        // a photo from the album, then a look at the preview
        click(detail, R.id.btn_addpic);
        tap(dialog(), "从相册打开");
        Intent album = shadowOf(main).getNextStartedActivityForResult().intent;
        File picked = new File(context.getCacheDir(), "album.jpg");
        Files.write(picked.toPath(), photo());
        // The picked 300 by 200 photo replaces the picture on screen only; nothing is stored yet.
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // The drain just above makes sure the activity peeked at is the new viewer.
        click(detail, R.id.btn_preview);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        // a save the server refuses (the record is gone meanwhile) leaves the old picture in place
        JSONObject stored = record("App_PaletteShareTemplate", 7001);
        // With the record removed, the server refuses the save, and the old picture object must
        // stay.
        server.table("App_PaletteShareTemplate").remove(stored);
        click(navRight(summer));
        tap(dialog(), "确认");
        waitForToast("保存失败");
        assertNotNull(server.object(oldKey));

        // saved again: the photo picked is the picture, and only now is the old one removed
        server.table("App_PaletteShareTemplate").add(stored);
        // With the record restored, the same save succeeds.
        click(navRight(summer));
        tap(dialog(), "确认");
        waitForToast("保存成功");
        byte[] uploaded = server.object(record("App_PaletteShareTemplate", 7001).getString("imageFileUrl").substring(22));
        Bitmap saved = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // The upload is the picked photo at its own 300 by 200 size, and only after this save is
        // the old object removed.
        assertEquals(List.of(300, 200), List.of(saved.getWidth(), saved.getHeight()));
        waitFor(() -> server.object(oldKey) == null);
    }

    @Test
    public void appDownloadQrCodeAndShareSheet() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The share button opens the qccode sheet, which shows a QR bitmap.
        MainActivity main = more(R.id.btn_share);
        View sheet = shown(main, "qccode");
        assertTrue(texts(sheet).contains("扫描二维码下载App，或直接微信分享"));
        assertTrue(((ImageView) sheet.findViewById(R.id.imageView_Qccode)).getDrawable() instanceof BitmapDrawable);
        // No WeChat app is installed in the test, so sharing only gives this toast.
        expectToast(() -> click(sheet, R.id.btn_wx), "未安装微信，不能分享!");
        click(sheet, R.id.btn_close);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("qccode") == null);

        // the share sheet of a colour reading (More → 选色历史 → a reading → 分享)
        click(top(main).getView(), R.id.btn_history);
        ListView history = waitForTop(main, HistoryFragment.class).getView().findViewById(R.id.listview);
        waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() > 0);
        // Opens the first history reading; its title bar's right button opens the content share
        // sheet, whose QR and no-WeChat toast are checked like the first sheet's.
        history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
        click(navRight(waitForTop(main, ScanColorDetailFragment.class)));
        View mini = shown(main, "qccode");
        assertTrue(texts(mini).contains("扫描二维码查看内容，或直接微信分享"));
        assertTrue(((ImageView) mini.findViewById(R.id.imageView_Qccode)).getDrawable() instanceof BitmapDrawable);
        expectToast(() -> click(mini, R.id.btn_time), "未安装微信，不能分享!");
    }

    // --- pictures

    private static void pictured(View detail) throws InterruptedException {
        // A picture counts as shown once the image view holds a bitmap drawable.
        waitFor(() -> ((ImageView) detail.findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable);
    }

    /** A picture in the phone's album. */
    private static byte[] photo() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a 300 by 200 all-black RGB JPEG with ImageIO on the test JVM; that size is
        // asserted again after upload.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }
}
