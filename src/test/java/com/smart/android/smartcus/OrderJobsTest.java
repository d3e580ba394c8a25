/*
 * Robolectric tests that drive the app's mall-order and tinting-order screens and check each
 * screen against the backend tables held by `server`. One group of helpers computes the expected
 * order ids straight from those tables. Another group reads, finds and taps rows through the list
 * adapters. Each test starts logged in, switches tab with a bottom radio button, waits for the
 * fragment on top, then waits until the shown ids equal the computed ones. Taps and pull-ups idle
 * the main looper around them, and a pull-up first waits for the refresh layout to settle, so each
 * step sees the previous load finished.
 */
package com.smart.android.smartcus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.smart.android.smartcus.adapters.Category;
import com.smart.android.smartcus.fragment.ClientFragment;
import com.smart.android.smartcus.fragment.ClientInfoFragment;
import com.smart.android.smartcus.fragment.ClientOrderBillFragment;
import com.smart.android.smartcus.fragment.ClientSettlementBillFragment;
import com.smart.android.smartcus.fragment.ColorDetailFragment;
import com.smart.android.smartcus.fragment.CusOrderBillFragment;
import com.smart.android.smartcus.fragment.CusSettementFragment;
import com.smart.android.smartcus.fragment.CusSettlementBillFragment;
import com.smart.android.smartcus.fragment.MoreFragment;
import com.smart.android.smartcus.fragment.OderDetailFragment;
import com.smart.android.smartcus.fragment.OrderColouredFragment;
import com.smart.android.smartcus.fragment.OrderFragment;
import com.smart.android.smartcus.fragment.ScanColorDetailFragment;
import com.smart.android.smartcus.fragment.ShopOrderFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Orders: the mall's orders and their detail, the tinting orders, their shipping, rejection and colour lines. */
public class OrderJobsTest extends AppBase {

    // ---- what the backend holds

    /** The service centre's mall orders of a status (-1: all), of one consultant (null: all), newest first. */
    private List<Integer> mallOrders(String clientNum, int status) {
        // Keeps only centre SC001's rows, with a null `clientNum` meaning any consultant and -1
        // meaning any status. The whole comparator is reversed, so later `add_time` comes first
        // and equal times put the higher id first: two orders with the same time, 5003 and 5007,
        // come out as 5007, 5003.
        return server.table("Shop_order").stream()
                .filter(o -> "SC001".equals(o.getString("cusNum")) && (clientNum == null || clientNum.equals(o.getString("clientNum")))
                        && (status == -1 || o.getIntValue("order_status") == status))
                .sorted(Comparator.comparingLong((JSONObject o) -> o.getLongValue("add_time")).thenComparingInt(o -> o.getIntValue("id")).reversed())
                .map(o -> o.getIntValue("id")).collect(Collectors.toList());
    }

    /** The service centre's tinting orders of a pay status matching a filter, newest id first. */
    private List<Integer> tintingOrders(int payStatus, Predicate<JSONObject> also) {
        // Unlike the mall orders, these are ordered by id alone, highest first, and `also` narrows
        // the service-centre and pay-status match further; the search below passes a name or
        // mobile prefix test here.
        return server.table("App_ColouredOrder").stream()
                .filter(o -> "SC001".equals(o.getString("cusNum")) && o.getIntValue("pay_status") == payStatus && also.test(o))
                .map(o -> o.getIntValue("id")).sorted(Comparator.reverseOrder()).collect(Collectors.toList());
    }

    /**
     * Returns null when no row has the id, which the rejection check uses to prove an order was
     * deleted.
     */
    private JSONObject record(String table, int id) {
        return server.table(table).stream().filter(r -> r.getIntValue("id") == id).findFirst().orElse(null);
    }

    // ---- what the user sees and does

    private static String text(View root, int id) {
        // Casts the found view, so an id missing from `root` fails with a NullPointerException and
        // a non-text view with a ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The mall orders a grouped list shows (its header rows), top to bottom. */
    private static List<Integer> headers(ListView list) {
        List<Integer> ids = new ArrayList<>();
        // A list with no adapter yet gives an empty list, so a `waitFor` comparing against it
        // simply keeps waiting for the first load. Goods lines are skipped; each `Category` title
        // is the order record, and its id is collected.
        if (list.getAdapter() != null) for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Category) ids.add(((Category) list.getAdapter().getItem(i)).getTitle().getIntValue("id"));
        return ids;
    }

    /** The records a plain list shows. */
    private static List<Integer> rows(AdapterView<?> list) {
        // Every item is cast to a record, so this suits only the flat lists, not the grouped mall
        // list whose items mix headers and goods.
        List<Integer> ids = new ArrayList<>();
        if (list.getAdapter() != null) for (int i = 0; i < list.getAdapter().getCount(); i++)
            ids.add(((JSONObject) list.getAdapter().getItem(i)).getIntValue("id"));
        return ids;
    }

    /**
     * Returns the first matching adapter position; the AssertionError fails the test instead of
     * letting a tap go to an invalid position.
     */
    private static int position(AdapterView<?> list, Predicate<Object> item) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (item.test(list.getAdapter().getItem(i))) return i;
        throw new AssertionError("not in the list");
    }

    /**
     * Binds a fresh row through the adapter with no recycled view, so its content can be read
     * whether or not the row is scrolled into view.
     */
    private static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Idling before the click lets pending adapter updates land; idling after runs the screen
     * change the click posts, so the caller's next `waitForTop` sees it.
     */
    private static void tapRow(AdapterView<?> list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(row(list, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Locates the header whose title record has the order id, then taps it like any row.
     */
    private static void tapHeader(ListView list, int orderId) {
        tapRow(list, position(list, i -> i instanceof Category && ((Category) i).getTitle().getIntValue("id") == orderId));
    }

    /**
     * Taps the flat-list row whose record has the given id.
     */
    private static void tapRecord(AdapterView<?> list, int id) {
        tapRow(list, position(list, i -> ((JSONObject) i).getIntValue("id") == id));
    }

    /** The title bar's right button (it has no id of its own). */
    private static TextView navRight(Fragment f) {
        // Takes the first toolbar child without an id, so any other child added without an id
        // ahead of the right button would be returned instead.
        ViewGroup bar = f.getView().findViewById(R.id.top_toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) if (bar.getChildAt(i).getId() == View.NO_ID) return (TextView) bar.getChildAt(i);
        throw new AssertionError("no right button");
    }

    /**
     * Searches depth-first in child order and returns the first EditText found, or null when the
     * tree has none.
     */
    private static EditText edit(View root) {
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) root).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    private static View button(View root, String label) {
        // The label must match exactly and the view must be shown, so a hidden view with the same
        // text is passed over and the search goes on.
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText()) && root.isShown()) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View b = button(((ViewGroup) root).getChildAt(i), label);
            if (b != null) return b;
        }
        return null;
    }

    /** A pull-up, once the list has settled from the one before. */
    private static void loadMore(Fragment f) throws InterruptedException {
        // Looks up the pull-to-refresh layout that wraps the list on this screen.
        RefreshLayout refresh = f.getView().findViewById(R.id.refreshLayout);
        // A refresh or load still running would take this pull-up's place, so it waits until the
        // layout is idle.
        waitFor(() -> refresh.getState() == RefreshState.None);
        // `autoLoadMore` reports whether a load was actually started; a refused pull-up fails
        // here.
        assertTrue(refresh.autoLoadMore());
    }


    // ---- the jobs

    @Test
    public void mallOrdersByStatusPagedWithGoodsAndByConsultant() throws Exception {
        MainActivity main = startLoggedIn();
        click(main.findViewById(R.id.equipment_rb));
        ShopOrderFragment orders = waitForTop(main, ShopOrderFragment.class);
        View v = orders.getView();
        ListView list = v.findViewById(R.id.listView);

        // These three arrays run in parallel by index: the toggle, the `order_status` it should
        // list, and the status text each header should show.
        int[] buttons = {R.id.toggleButtonPreConsign, R.id.toggleButtonPreRecieve, R.id.toggleButtonFinish, R.id.toggleButtonCancel,
                R.id.toggleButtonPrepay, R.id.toggleButtonAll};
        int[] statuses = {201, 300, 301, 101, 0, -1};
        // The null for the all-status toggle skips the label check, since its headers mix
        // statuses.
        String[] labels = {"等待发货", "已发货", "已收货", "已取消", "待付款", null};
        // The screen opens on the unpaid status (0) and shows at most its first ten orders.
        List<Integer> unpaid = mallOrders(null, 0);
        waitFor(() -> headers(list).equals(unpaid.subList(0, Math.min(10, unpaid.size()))));
        for (int s = 0; s < buttons.length; s++) {
            click(v, buttons[s]);
            List<Integer> expected = mallOrders(null, statuses[s]);
            // Each toggle reloads from the first page, so only the first ten expected ids are
            // compared.
            waitFor(() -> headers(list).equals(expected.subList(0, Math.min(10, expected.size()))));
            // The sum counts every matching order, not just the page shown.
            assertEquals("共有 " + expected.size() + " 份订单", text(v, R.id.textOrderSum));
            // With a null label the loop condition is false at once, so nothing is checked for
            // that toggle.
            for (int i = 0; labels[s] != null && i < list.getAdapter().getCount(); i++)
                if (list.getAdapter().getItem(i) instanceof Category) assertEquals(labels[s], text(row(list, i), R.id.textstatus));
        }
        // 全部: the first page of 10, then the next ones as the user pulls up
        List<Integer> all = mallOrders(null, -1);
        // More than one page is needed for the paging loop below to run.
        assertTrue(all.size() > 10);
        // Each pull-up adds ten: with 23 orders, the first pass expects 20 headers and the second
        // all 23, then the loop ends.
        for (int shown = 10; shown < all.size(); shown += 10) {
            List<Integer> next = all.subList(0, Math.min(shown + 10, all.size()));
            list.setSelection(list.getAdapter().getCount() - 1); // the user has scrolled to the end
            shadowOf(Looper.getMainLooper()).idle();
            loadMore(orders);
            waitFor(() -> headers(list).equals(next));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(list.getFirstVisiblePosition() > 0); // the next page comes below, the list stays where the user is
        }

        // an order's header and its goods lines
        JSONObject order = record("Shop_order", 5008);
        // Every page is loaded by now, so 5008's header is in the adapter.
        int pos = position(list, i -> i instanceof Category && ((Category) i).getTitle().getIntValue("id") == 5008);
        View header = row(list, pos);
        assertEquals("已发货", text(header, R.id.textstatus));
        assertEquals(String.format("合计:￥%.2f", order.getDouble("actual_price")), text(header, R.id.texttotal));
        assertEquals("收货人：" + order.getString("consignee"), text(header, R.id.textuser));
        // The consultant name and settlement mark come from the seeded data for this order.
        assertEquals("跟单顾问：周岚", text(header, R.id.textclientname));
        assertEquals("已结算", text(header, R.id.textsettlement));
        // The goods lines are expected directly under the header, in the table's own order.
        List<JSONObject> goods = server.table("Shop_order_goods").stream().filter(g -> g.getIntValue("order_id") == 5008).collect(Collectors.toList());
        for (int g = 0; g < goods.size(); g++) {
            View line = row(list, pos + 1 + g);
            assertEquals(goods.get(g).getString("goods_name"), text(line, R.id.textname));
            assertEquals("x" + goods.get(g).getIntValue("number"), text(line, R.id.textsum));
        }
        // What follows the last goods line must be the end of the list or the next order's header,
        // so no extra line belongs to 5008.
        assertTrue(pos + 1 + goods.size() == list.getAdapter().getCount() || list.getAdapter().getItem(pos + 1 + goods.size()) instanceof Category);

        // from a consultant's detail: that consultant's orders only
        click(main.findViewById(R.id.client_rb));
        // The consultant tab's list is filled only after its total appears and the all toggle is
        // chosen.
        ClientFragment clients = waitForTop(main, ClientFragment.class);
        waitForSum(clients, R.id.textClientSum);
        click(clients.getView(), R.id.btn_all);
        AdapterView<?> clientList = clients.getView().findViewById(R.id.listview);
        waitFor(() -> clientList.getAdapter() != null && rows(clientList).contains(5001));
        tapRecord(clientList, 5001);
        ClientInfoFragment client = waitForTop(main, ClientInfoFragment.class);
        click(client.getView(), R.id.btn_shoporder);
        ShopOrderFragment his = waitForTop(main, ShopOrderFragment.class);
        ListView hisList = his.getView().findViewById(R.id.listView);
        // `CL5001` is the client number of the consultant whose detail row has id 5001.
        List<Integer> hisUnpaid = mallOrders("CL5001", 0), hisAll = mallOrders("CL5001", -1);
        // Compared whole rather than as a first page, so this consultant's unpaid orders must fit
        // on one page.
        waitFor(() -> headers(hisList).equals(hisUnpaid));
        assertEquals("共有 " + hisUnpaid.size() + " 份订单", text(his.getView(), R.id.textOrderSum));
        click(his.getView(), R.id.toggleButtonAll);
        waitFor(() -> headers(hisList).equals(hisAll));
        // A strictly smaller list shows the consultant filter was applied.
        assertTrue(hisAll.size() < all.size());
    }

    /**
     * Opens a shipped mall order's detail, follows it to its settlement, checks that an unsettled
     * order has no such link, then reaches the same order from the consultant's settlement on the
     * service-centre side.
     */
    @Test
    public void mallOrderDetailWithItsSettlement() throws Exception {
        MainActivity main = startLoggedIn();
        click(main.findViewById(R.id.equipment_rb));
        ShopOrderFragment orders = waitForTop(main, ShopOrderFragment.class);
        ListView list = orders.getView().findViewById(R.id.listView);
        waitForSum(orders, R.id.textOrderSum);
        // Order 5008 is shipped (300), so the list is switched to that status before tapping it.
        click(orders.getView(), R.id.toggleButtonPreRecieve);
        waitFor(() -> headers(list).contains(5008));
        tapHeader(list, 5008);

        ClientOrderBillFragment bill = waitForTop(main, ClientOrderBillFragment.class);
        JSONObject order = record("Shop_order", 5008);
        // The order number is filled in only after the detail load returns, so the other fields
        // are read after it.
        waitFor(() -> order.getString("order_sn").equals(text(bill.getView(), R.id.textorder_sn)));
        assertTrue(bill.getView().findViewById(R.id.linecontent).isShown());
        assertEquals("已发货", text(bill.getView(), R.id.textstatus));
        assertEquals(order.getString("address"), text(bill.getView(), R.id.textaddress));
        assertEquals(order.getString("mobile"), text(bill.getView(), R.id.textmobile));
        assertEquals("周岚", text(bill.getView(), R.id.textclientname));
        assertEquals(String.format("￥%.2f", order.getDouble("actual_price")), text(bill.getView(), R.id.texttotal));
        ListView goods = bill.getView().findViewById(R.id.listview);
        assertEquals(server.table("Shop_order_goods").stream().filter(g -> g.getIntValue("order_id") == 5008).count(), goods.getAdapter().getCount());
        // The right button links to the settlement for this settled order.
        assertEquals("结算单", navRight(bill).getText().toString());
        click(navRight(bill));
        CusSettlementBillFragment settlement = waitForTop(main, ClientSettlementBillFragment.class);
        waitFor(() -> order.getString("order_sn").equals(text(settlement.getView(), R.id.textorderno)));

        // an order not yet settled has no 结算单
        back(main);
        back(main);
        ShopOrderFragment again = waitForTop(main, ShopOrderFragment.class);
        ListView list2 = again.getView().findViewById(R.id.listView);
        List<Integer> unpaid = mallOrders(null, 0); // set again, from its first page
        waitFor(() -> headers(list2).equals(unpaid.subList(0, Math.min(10, unpaid.size()))));
        // 5006 is awaiting shipment and not yet settled.
        click(again.getView(), R.id.toggleButtonPreConsign);
        waitFor(() -> headers(list2).contains(5006));
        tapHeader(list2, 5006);
        ClientOrderBillFragment open = waitForTop(main, ClientOrderBillFragment.class);
        waitFor(() -> "SO5006".equals(text(open.getView(), R.id.textorder_sn)));
        // Without a settlement the right button is hidden rather than given another label.
        assertFalse(navRight(open).isShown());

        // the service centre's view of it, from the consultant's settlement
        click(main.findViewById(R.id.more_rb));
        MoreFragment more = waitForTop(main, MoreFragment.class);
        click(more.getView(), R.id.btn_settement);
        CusSettementFragment settle = waitForTop(main, CusSettementFragment.class);
        ListView settlements = settle.getView().findViewById(R.id.listview);
        // The client toggle is clicked only after the first load has set an adapter.
        waitFor(() -> settlements.getAdapter() != null); // its first load has come
        click(settle.getView(), R.id.toggleButtonclient);
        waitFor(() -> rows(settlements).contains(5001));
        tapRecord(settlements, 5001);
        CusSettlementBillFragment consultant = waitForTop(main, CusSettlementBillFragment.class);
        waitFor(() -> order.getString("order_sn").equals(text(consultant.getView(), R.id.textorderno)));
        click(navRight(consultant));
        CusOrderBillFragment cusBill = waitForTop(main, CusOrderBillFragment.class);
        waitFor(() -> order.getString("order_sn").equals(text(cusBill.getView(), R.id.textorder_sn)));
        assertEquals(order.getString("consignee"), text(cusBill.getView(), R.id.textconsignee));
        assertEquals("结算单", navRight(cusBill).getText().toString());
        click(navRight(cusBill));
        // The order bill's right button opens a new settlement page on top rather than returning
        // to the one it came from.
        waitFor(() -> top(main) instanceof CusSettlementBillFragment && top(main) != consultant);
    }

    /**
     * Checks the tinting-order list by pay status, its paging of twenty, and the search by contact
     * name or mobile.
     */
    @Test
    public void tintingOrdersByStatusPagedAndSearched() throws Exception {
        MainActivity main = startLoggedIn();
        click(main.findViewById(R.id.order_rb));
        OrderFragment orders = waitForTop(main, OrderFragment.class);
        View v = orders.getView();
        ListView list = v.findViewById(R.id.listview);

        // Pay status 2 is the list's opening status, shown as awaiting shipment.
        List<Integer> waiting = tintingOrders(2, o -> true);
        // More than twenty are needed, since a page here holds twenty rather than the mall's ten.
        assertTrue(waiting.size() > 20);
        waitFor(() -> rows(list).equals(waiting.subList(0, 20)));
        assertEquals("共有 " + waiting.size() + " 份订单", text(v, R.id.textOrderSum));
        JSONObject first = record("App_ColouredOrder", waiting.get(0));
        // Contact and mobile are joined with two spaces, and the same for the consultant.
        assertEquals(first.getString("contactName") + "  " + first.getString("mobile"), text(row(list, 0), R.id.textaddress));
        assertEquals(first.getString("clientName") + "  " + first.getString("clientMobile"), text(row(list, 0), R.id.textclientname));
        assertEquals("等待发货", text(row(list, 0), R.id.textpay_status));
        loadMore(orders);
        // After one pull-up, up to forty rows are expected.
        waitFor(() -> rows(list).equals(waiting.subList(0, Math.min(40, waiting.size()))));

        // The yes toggle lists status 3 (shipped, to be confirmed) and the all toggle status 4
        // (completed), each compared whole.
        click(v, R.id.btn_yes);
        waitFor(() -> rows(list).equals(tintingOrders(3, o -> true)));
        assertEquals("已发货, 待确认", text(row(list, 0), R.id.textpay_status));
        click(v, R.id.btn_all);
        waitFor(() -> rows(list).equals(tintingOrders(4, o -> true)));
        assertEquals("已完成", text(row(list, 0), R.id.textpay_status));

        // search 待发货 by the contact's name, then by mobile
        click(v, R.id.btn_no);
        // Returning to status 2 reloads its first page of twenty.
        waitFor(() -> rows(list).equals(waiting.subList(0, 20)));
        // The first two keywords must give the same rows, since the # is dropped before the match.
        for (String keyword : new String[]{"欧#阳", "欧阳", "1361234"}) { // a # typed in the keyword is left out
            click(navRight(orders));
            View search = v.findViewById(R.id.search_view);
            assertTrue(search.isShown());
            edit(search).setText(keyword);
            edit(search).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            shadowOf(Looper.getMainLooper()).idle();
            String typed = keyword.replace("#", "");
            // A row is expected when the contact name or the mobile starts with the keyword, among
            // status 2 orders only.
            List<Integer> found = tintingOrders(2, o -> o.getString("contactName").startsWith(typed) || o.getString("mobile").startsWith(typed));
            assertFalse(found.isEmpty());
            waitFor(() -> rows(list).equals(found));
            assertEquals("共有 " + found.size() + " 份订单", text(v, R.id.textOrderSum));
            // Submitting the search hides the search bar again.
            assertFalse(search.isShown());
        }
    }

    /**
     * Opens a waiting tinting order, checks its colour lines, ships it with its notices, then
     * rejects another order with a reason.
     */
    @Test
    public void tintingOrderDetailColoursShipAndReject() throws Exception {
        MainActivity main = startLoggedIn();
        click(main.findViewById(R.id.order_rb));
        OrderFragment orders = waitForTop(main, OrderFragment.class);
        ListView list = orders.getView().findViewById(R.id.listview);
        // 5020 is needed later for the rejection, so both must be loaded before leaving the list.
        waitFor(() -> rows(list).contains(5021) && rows(list).contains(5020));
        tapRecord(list, 5021);
        OderDetailFragment detail = waitForTop(main, OderDetailFragment.class);
        View d = detail.getView();
        JSONObject order = record("App_ColouredOrder", 5021);
        assertEquals("CO5021", text(d, R.id.textnumber));
        assertEquals(order.getString("contactName"), text(d, R.id.textContactName));
        assertEquals(order.getString("address"), text(d, R.id.textAddress));
        assertEquals("等待发货", text(d, R.id.textpay_status));
        // `delivery_mode` indexes these three labels, so only 0 to 2 are expected.
        assertEquals(new String[]{"自提", "快递", "物流"}[order.getIntValue("delivery_mode")], text(d, R.id.textdelivery_mode));
        // The ship and reject buttons are shown for an order awaiting shipment.
        assertTrue(d.findViewById(R.id.lineopt).isShown());

        // 详细: the colour lines as swatches; a tap opens the card, a stopped one its reading detail
        assertEquals("详细", navRight(detail).getText().toString());
        click(navRight(detail));
        OrderColouredFragment colours = waitForTop(main, OrderColouredFragment.class);
        AdapterView<?> grid = colours.getView().findViewById(R.id.gridview);
        List<JSONObject> lines = server.table("App_ColouredOrderDetail").stream().filter(l -> l.getIntValue("mainId") == 5021).collect(Collectors.toList());
        // One swatch per colour line whose `mainId` is this order.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == lines.size());
        assertEquals(order.getString("remark"), text(colours.getView(), R.id.textremark));
        for (int i = 0; i < lines.size(); i++) {
            View swatch = row(grid, i);
            assertEquals(lines.get(i).getString("sampleName"), text(swatch, R.id.textname));
            assertEquals("示例涂料-经典色卡", text(swatch, R.id.textcardtype));
            String hex = text(swatch, R.id.texthex);
            // The hex text must be six upper-case hex digits after the #.
            assertTrue(hex, hex.matches("#[0-9A-F]{6}"));
            // Both colours are ORed with 0xFF000000, so only the RGB parts are compared whatever
            // alpha each carries.
            assertEquals(Color.parseColor(hex) | 0xFF000000, ((ColorDrawable) swatch.findViewById(R.id.imagecolor).getBackground()).getColor() | 0xFF000000);
        }
        tapRecord(grid, 5001);
        waitForTop(main, ColorDetailFragment.class);
        back(main);
        waitForTop(main, OrderColouredFragment.class);
        tapRecord(grid, 5002);
        waitForToast("该色卡可能已被停用，只能查看信息！");
        waitForTop(main, ScanColorDetailFragment.class);
        back(main);
        back(main);
        // The detail view is looked up again after the two backs rather than reused from before.
        d = waitForTop(main, OderDetailFragment.class).getView();

        // ship: the two checks, then the order saved as shipped, the consultant's push and the buyer's SMS
        click(d, R.id.btn_consign);
        // The ship dialog is found by its fragment tag.
        DialogFragment consign = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("orderconsign");
        assertNotNull(consign);
        Dialog dialog = consign.getDialog();
        // The company is checked before the bill number, so each empty field gets its own toast in
        // turn.
        click(dialog.findViewById(R.id.btn_save));
        waitForToast("请输入物流公司名称");
        edit(dialog.findViewById(R.id.delivery_com)).setText("顺丰速运");
        click(dialog.findViewById(R.id.btn_save));
        waitForToast("请输入物流单号");
        edit(dialog.findViewById(R.id.delivery_billnum)).setText("SF998877");
        // Relayed messages are counted first so the two new ones can be awaited.
        int relayed = server.relayed.size();
        click(dialog.findViewById(R.id.btn_save));
        waitForToast("保存发货状态成功");
        ListView reloaded = waitForTop(main, OrderFragment.class).getView().findViewById(R.id.listview);
        JSONObject shipped = record("App_ColouredOrder", 5021);
        // Status 3 is shipped; the other fields keep their values.
        assertEquals(3, shipped.getIntValue("pay_status"));
        assertEquals("顺丰速运", shipped.getString("delivery_com"));
        assertEquals("SF998877", shipped.getString("delivery_billnum"));
        assertEquals(order.getString("contactName"), shipped.getString("contactName"));
        // A push to the consultant and an SMS to the buyer, in either order.
        waitFor(() -> server.relayed.size() >= relayed + 2);
        // Takes the first push relayed in the whole run.
        JSONObject push = server.relayed.stream().filter(m -> "pushnotice".equals(m.getString("action"))).findFirst().get();
        assertEquals("dev-cl5001", push.getString("deviceid"));
        assertEquals("调色订单发货通知", push.getString("title"));
        assertTrue(push.getString("content").contains("SF998877"));
        JSONObject sms = server.relayed.stream().filter(m -> "sendsms".equals(m.getString("action"))).findFirst().get();
        assertEquals("SMS_170515821", sms.getString("templatecode"));
        assertEquals(order.getString("mobile"), sms.getString("mobile"));
        // The SMS content is itself a JSON string of template fields.
        JSONObject content = JSONObject.parseObject(sms.getString("content"));
        assertEquals(order.getString("contactName"), content.getString("name"));
        assertEquals("顺丰速运", content.getString("delivery_com"));
        assertEquals("SF998877", content.getString("delivery_billnum"));
        assertEquals("13800000001", content.getString("cusmobile"));
        // The reloaded list still shows status 2, so the shipped order drops out.
        waitFor(() -> rows(reloaded).contains(5020) && !rows(reloaded).contains(5021));

        // reject: an empty reason is refused; the order and its colour lines are gone, the consultant told why
        tapRecord(reloaded, 5020);
        OderDetailFragment other = waitForTop(main, OderDetailFragment.class);
        click(other.getView(), R.id.btn_reject);
        // The reject prompt is taken as the latest dialog shown.
        Dialog ask = ShadowDialog.getLatestDialog();
        click(button(ask.getWindow().getDecorView(), "确认"));
        waitForToast("请输入拒绝订单原因!");
        // An empty reason leaves the prompt open.
        assertTrue(ask.isShowing());
        edit(ask.getWindow().getDecorView()).setText("颜色缺货");
        int before = server.relayed.size();
        click(button(ask.getWindow().getDecorView(), "确认"));
        waitForToast("拒绝订单成功!");
        assertFalse(ask.isShowing());
        ListView after = waitForTop(main, OrderFragment.class).getView().findViewById(R.id.listview);
        // Rejection deletes the order row and its colour lines.
        assertNull(record("App_ColouredOrder", 5020));
        assertTrue(server.table("App_ColouredOrderDetail").stream().noneMatch(l -> l.getIntValue("mainId") == 5020));
        waitFor(() -> server.relayed.size() > before);
        // The first message relayed after the count is the rejection notice.
        JSONObject told = server.relayed.get(before);
        assertEquals("订单被拒绝", told.getString("title"));
        assertTrue(told.getString("content").contains("颜色缺货"));
        List<Integer> left = tintingOrders(2, o -> true);
        // The list reloads from its first page of twenty.
        waitFor(() -> rows(after).equals(left.subList(0, Math.min(20, left.size()))));
    }
}
