/*
 * Robolectric tests that drive the owner-scheme screens end to end. Each test starts logged in,
 * reaches a screen by tapping views, and checks both what the screen shows and the records in the
 * server's tables. The helpers find views by walking the view tree, find adapter items by a JSON
 * field, and lay out list rows so their text can be read. An activity started for a result is
 * built by `started`, which also keeps its intent; `returned` then feeds that activity's result
 * back to the screen that started it, and must be called after that activity has finished.
 */
package com.smart.android.smartcus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;

import com.alibaba.fastjson.JSONObject;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcus.activity.PaletteColorHelpActivity;
import com.smart.android.smartcus.activity.ShopUserPaleteHelperActivity;
import com.smart.android.smartcus.activity.SpaceHelperActivity;
import com.smart.android.smartcus.activity.VRRoomConfigActivity;
import com.smart.android.smartcus.activity.VRRoomHelperActivity;
import com.smart.android.smartcus.adapters.Category;
import com.smart.android.smartcus.fragment.ClientFragment;
import com.smart.android.smartcus.fragment.ClientInfoFragment;
import com.smart.android.smartcus.fragment.MoreFragment;
import com.smart.android.smartcus.fragment.OderDetailFragment;
import com.smart.android.smartcus.fragment.ShopUserFragment;
import com.smart.android.smartcus.fragment.ShopUserGoodSumFragment;
import com.smart.android.smartcus.fragment.ShopUserInfoFragment;
import com.smart.android.smartcus.fragment.ShopUserProposalFragment;
import com.smart.android.smartcus.fragment.ShopUserSchemeFragment;
import com.smart.android.smartcus.fragment.ShopUserSchemeListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** The home-owners' decoration schemes (J16–J18): rooms, VR and space images, publishing and sharing, the paint
 *  estimate with its price comparison, and the scheme list. */
public class SchemeJobsTest extends AppBase {

    // ---- finding and tapping the screens' views ----

    private static <T extends View> List<T> all(View root, Class<T> type, Predicate<T> match) {
        // Depth-first and pre-order: a parent is tested before its children, so the list is in
        // tree order and callers that take `get(0)` get the first match in layout order.
        List<T> found = new ArrayList<>();
        // Testing `isInstance` before casting keeps the predicate from ever seeing a view of the
        // wrong type.
        if (type.isInstance(root) && match.test(type.cast(root))) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type, match));
        return found;
    }

    private static TextView withText(View root, String text) {
        // Only shown views count, so a hidden view with the same label elsewhere in the tree is
        // skipped. `contentEquals` compares characters whatever `CharSequence` the view holds.
        // With no match the test fails with "no <text>" rather than returning null.
        List<TextView> found = all(root, TextView.class, v -> v.isShown() && text.contentEquals(v.getText()));
        assertFalse("no " + text, found.isEmpty());
        return found.get(0);
    }

    /** The dialog with buttons the user sees last (not the progress spinner). */
    private static View dialog() throws InterruptedException {
        // The lambda cannot assign a local variable, so the match is passed out through a one-slot
        // array.
        View[] found = new View[1];
        waitFor(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Dialogs are searched from newest to oldest, so the most recent showing dialog wins.
            // A dialog with no visible `Button` (the progress spinner) is skipped. The assignment
            // in the return stores the decor view and evaluates to true, which ends the wait.
            for (int i = shown.size() - 1; i >= 0; i--) {
                View decor = shown.get(i).getWindow().getDecorView();
                if (shown.get(i).isShowing() && !all(decor, Button.class, View::isShown).isEmpty()) return (found[0] = decor) != null;
            }
            return false;
        });
        return found[0];
    }

    private static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    private static void inputDialog(String text, String button) throws InterruptedException {
        // The first `EditText` in tree order gets the text. `dialog()` is then called again to
        // find the button by its exact label in whichever dialog is on top at that moment.
        all(dialog(), EditText.class, v -> true).get(0).setText(text);
        click(withText(dialog(), button));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Predicate<Object> field(String name, Object value) {
        // Both sides go through `String.valueOf`, so `field("id", 3001)` matches an id stored
        // either as the number 3001 or as the string "3001". Items that are not `JSONObject`s,
        // such as `Category` headers or plain strings, never match.
        return o -> o instanceof JSONObject && String.valueOf(value).equals(String.valueOf(((JSONObject) o).get(name)));
    }

    /**
     * Linear scan of the adapter's items. Returns -1 when the adapter is not set yet or no item
     * matches, which the callers use as "not loaded yet".
     */
    private static int indexOf(AdapterView<?> list, Predicate<Object> match) {
        if (list.getAdapter() != null)
            for (int i = 0; i < list.getAdapter().getCount(); i++) if (match.test(list.getAdapter().getItem(i))) return i;
        return -1;
    }

    /**
     * After waiting, the index is looked up again because the adapter may have changed. A fresh
     * row view is built for the click, the position is passed as both position and id, and the
     * main looper is idled so work the click posts runs before the next step.
     */
    private static void tapItem(AdapterView<?> list, Predicate<Object> match) throws InterruptedException {
        waitFor(() -> indexOf(list, match) >= 0);
        int i = indexOf(list, match);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's row for the item, as laid out on the screen (null while the list lacks it). */
    private static View rowNow(ListView list, Predicate<Object> match) {
        int i = indexOf(list, match);
        if (i < 0) return null;
        // A list with no real window has no children, so it is measured and laid out at 1080×20000
        // px. The tall height lets many rows exist as children at once. `getChildAt` is offset by
        // the first visible position and gives null for a row outside the laid-out range.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    private static View row(ListView list, Predicate<Object> match) throws InterruptedException {
        waitFor(() -> indexOf(list, match) >= 0);
        return rowNow(list, match);
    }

    /**
     * Gives "" instead of null while the row is missing, so wait conditions can call `equals` or
     * `contains` on the result directly.
     */
    private static String rowText(ListView list, Predicate<Object> match, int id) {
        View row = rowNow(list, match);
        return row == null ? "" : text(row, id);
    }

    private static View navRight(View fragmentView) {
        // The right-hand toolbar button is taken as the top toolbar's third child, so this depends
        // on the order of that toolbar's children.
        return ((ViewGroup) fragmentView.findViewById(R.id.top_toolbar)).getChildAt(2);
    }

    /** The activity a screen started for its result, as the system starts it. */
    private static <T extends Activity> T started(Activity from, Class<T> type, Intent[] intent) throws InterruptedException {
        // Pending starts with no component are discarded until a start with a component is
        // pending. That start is then removed from the queue, its class is asserted, and a new
        // activity is built and set up from the same intent, so it reads its extras as a real
        // start would.
        waitFor(() -> {
            while (shadowOf(from).peekNextStartedActivityForResult() != null
                    && shadowOf(from).peekNextStartedActivityForResult().intent.getComponent() == null)
                shadowOf(from).getNextStartedActivityForResult(); // a permission request (location, at the start)
            return shadowOf(from).peekNextStartedActivityForResult() != null;
        });
        // The request intent is kept in the caller's slot because `returned` must pass this same
        // intent back to `receiveResult`.
        intent[0] = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    private static void returned(Activity from, Intent intent, Activity done) {
        // The started activity must already have finished itself. Its result code and data go to
        // `from`, and the looper is idled so the work of `onActivityResult` has run before the
        // test continues.
        assertTrue(done.isFinishing());
        shadowOf(from).receiveResult(intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- the ways in ----

    /** A start after consent, logged in: MyApp.onCreate has started the SDKs (image loader) as it does then. */
    private MainActivity begin() throws InterruptedException {
        return startLoggedIn();
    }

    /** 业主 tab → 全部 → the owner's row → 方案. */
    private ShopUserSchemeFragment openScheme(MainActivity main, int ownerId) throws InterruptedException {
        // Waits for the owner count before tapping 全部, then picks the owner by id and opens the
        // scheme screen from the owner's info screen.
        ShopUserFragment owners = waitForTop(main, ShopUserFragment.class);
        waitForSum(owners, R.id.textClientSum);
        click(owners.getView(), R.id.btn_all);
        tapItem(owners.getView().findViewById(R.id.listview), field("id", ownerId));
        click(waitForTop(main, ShopUserInfoFragment.class).getView(), R.id.btn_scheme);
        ShopUserSchemeFragment scheme = waitForTop(main, ShopUserSchemeFragment.class);
        // Returns only once the room list has an item, since `o -> true` matches anything. An
        // owner without rooms never satisfies this, so such an owner has to be reached without
        // this helper.
        waitFor(() -> indexOf(roomList(scheme), o -> true) >= 0);
        return scheme;
    }

    private static ListView roomList(ShopUserSchemeFragment scheme) {
        return scheme.getView().findViewById(R.id.listView);
    }

    private static View room(ShopUserSchemeFragment scheme, String name) throws InterruptedException {
        return row(roomList(scheme), field("name", name));
    }

    private JSONObject record(String table, int id) {
        // Returns null once the record is gone, which tests poll for after a delete.
        return server.table(table).stream().filter(r -> r.getIntValue("id") == id).findFirst().orElse(null);
    }

    private JSONObject roomOf(int ownerId, String name) {
        // Finds a room by owner and name together; `field` compares them as strings.
        return server.table("Shop_user_PaletteMain").stream().filter(field("shopuser_id", ownerId).and(field("name", name))::test).findFirst().orElse(null);
    }

    private List<JSONObject> coloursOf(int roomId) {
        return server.table("Shop_user_PaletteSub").stream().filter(field("mainId", roomId)::test).collect(Collectors.toList());
    }

    // ---- J16 ----

    @Test
    public void roomsAreAddedFromPalettesRenamedSizedAndRemoved() throws Exception {
        // Owner 3001 is the one whose rooms 主卧, 书房 and 客厅 are checked below.
        MainActivity main = begin();
        ShopUserSchemeFragment scheme = openScheme(main, 3001);
        assertEquals("林方方案", text(scheme.getView(), R.id.nav_title));

        // Slot that `started` fills with the request intent and that `returned` reads back.
        Intent[] pick = new Intent[1];
        click(scheme.getView(), R.id.btn_addpalette);
        ShopUserPaleteHelperActivity palettes = started(main, ShopUserPaleteHelperActivity.class, pick);
        // Confirming with nothing selected only shows a toast, and the picker stays open for the
        // next tap.
        click(palettes, R.id.btn_confirm);
        waitForToast("请选择调色板");
        tapItem(palettes.findViewById(R.id.gridview), field("number", "P3002"));
        click(palettes, R.id.btn_confirm);
        // The new room takes its name from palette P3002. Its record keeps that palette number and
        // gets two colour rows.
        returned(main, pick[0], palettes);
        View added = room(scheme, "清雅书房");
        JSONObject room = roomOf(3001, "清雅书房");
        assertEquals("P3002", room.getString("oldPaletteNum"));
        assertEquals(2, coloursOf(room.getIntValue("id")).size());

        // An empty name is refused with a toast. The accepted rename is then checked on the server
        // record with the same id.
        click(added.findViewById(R.id.btn_rename));
        inputDialog("", "确认");
        waitForToast("房间名称不能为空!");
        inputDialog("儿童房", "确认");
        waitFor(() -> "儿童房".equals(record("Shop_user_PaletteMain", room.getIntValue("id")).getString("name")));

        // Tapping the row header asks for the area. Values are refused in this order: empty, not a
        // number, zero. The test reopens the dialog before entering the valid 12, and the row text
        // and the stored area both become 12.
        click(room(scheme, "儿童房").findViewById(R.id.lineheader));
        inputDialog("", "确认");
        waitForToast("房间面积不能为空!");
        inputDialog("十二", "确认");
        waitForToast("房间面积只能是数字!");
        inputDialog("0", "确认");
        waitForToast("房间面积不能小于或等于零!");
        click(room(scheme, "儿童房").findViewById(R.id.lineheader));
        inputDialog("12", "确认");
        waitForToast("修改房间面积成功！");
        waitFor(() -> rowText(roomList(scheme), field("name", "儿童房"), R.id.textarea).equals("房间面积：12m²"));
        assertEquals(12, record("Shop_user_PaletteMain", room.getIntValue("id")).getIntValue("area"));

        // 主卧 is record 3001, which is locked: the delete is refused and the record stays.
        click(room(scheme, "主卧").findViewById(R.id.btn_del));
        click(withText(dialog(), "确定"));
        waitForToast("该房间已经被锁定，不能删除");
        assertNotNull(record("Shop_user_PaletteMain", 3001));

        // Deleting the added room removes its record, its list row and all its colour rows,
        // leaving the three seeded rooms.
        click(room(scheme, "儿童房").findViewById(R.id.btn_del));
        click(withText(dialog(), "确定"));
        waitFor(() -> record("Shop_user_PaletteMain", room.getIntValue("id")) == null);
        waitFor(() -> indexOf(roomList(scheme), field("name", "儿童房")) < 0);
        assertTrue(coloursOf(room.getIntValue("id")).isEmpty());
        assertEquals(3, roomList(scheme).getAdapter().getCount()); // 主卧, 书房, 客厅
    }

    @Test
    public void vrEffectImageIsConfiguredOnATemplateAndPriced() throws Exception {
        MainActivity main = begin();
        ShopUserSchemeFragment scheme = openScheme(main, 3001);
        // The goods summary is refused while any room, here 书房, has no VR image.
        click(scheme.getView(), R.id.btn_goodsum);
        waitForToast("书房未设置VR效果图");

        // One slot per nested start for a result: main starts the helper, the helper starts the
        // configuration, and the configuration starts the colour picker.
        Intent[] toHelper = new Intent[1], toConfig = new Intent[1], toColour = new Intent[1];
        click(room(scheme, "书房").findViewById(R.id.btn_vr));
        VRRoomHelperActivity helper = started(main, VRRoomHelperActivity.class, toHelper);
        AdapterView<?> templates = helper.findViewById(R.id.gridview);
        // Filter checks: space 卧室 shows VR3001 and hides templates whose spaceTypeNum is 04; style
        // 中式 hides VR3001; choosing 现代 brings it back.
        waitFor(() -> indexOf(templates, field("number", "VR3002")) >= 0);
        choose(helper.findViewById(R.id.SpaceSpinner), "卧室");
        waitFor(() -> indexOf(templates, field("number", "VR3001")) >= 0 && indexOf(templates, field("spaceTypeNum", "04")) < 0);
        choose(helper.findViewById(R.id.StyleSpinner), "中式");
        waitFor(() -> indexOf(templates, field("number", "VR3001")) < 0);
        choose(helper.findViewById(R.id.StyleSpinner), "现代");
        // With no template selected, the cancel button shows the same "choose a template" toast.
        click(helper, R.id.btn_cancel);
        waitForToast("请选择VR模版");
        tapItem(templates, field("number", "VR3001"));
        click(helper, R.id.btn_confirm);

        // The configuration screen is started by the helper, not by main, so its result goes back
        // to the helper.
        VRRoomConfigActivity config = started(helper, VRRoomConfigActivity.class, toConfig);
        ListView walls = config.findViewById(R.id.listview_sample);
        assertEquals("侧墙： 示例涂料(色卡编号：奶油白)", text(row(walls, field("name", "侧墙")), R.id.textremark));
        ImageView image = config.findViewById(R.id.imageView_room);
        // Waits until the picture is a bitmap that was not created from a resource id, that is,
        // the loaded template image rather than a resource drawable.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable && shadowOf(image.getDrawable()).getCreatedFromResId() == -1);
        // Coordinates are in the picture's own pixels; `tapPicture` maps them to the view.
        tapPicture(image, 400, 150); // the side wall, where the room's picture shows it
        PaletteColorHelpActivity colours = started(config, PaletteColorHelpActivity.class, toColour);
        // The colour picker is given the room's palette number P3001, so it offers that palette's
        // colours.
        assertEquals("P3001", toColour[0].getStringExtra("oldPaletteNum"));
        tapItem(colours.findViewById(R.id.gridview), field("sampleName", "雾霾蓝"));
        click(colours, R.id.btn_confirm);
        returned(config, toColour[0], colours);
        waitFor(() -> rowText(walls, field("name", "侧墙"), R.id.textremark).contains("雾霾蓝"));
        // the template's material image recoloured by wall and shaded with its light map, drawn at its own size
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 480);
        // shown scaled to the screen, a tap where the picture shows the side wall picks that wall
        tapPicture(image, 300, 150);
        // The second tap is checked only through its start intent: its `vrItem` extra is a map
        // whose name is 侧墙. No activity is built for it.
        assertEquals("侧墙", ((java.util.Map<?, ?>) shadowOf(config).getNextStartedActivityForResult().intent.getSerializableExtra("vrItem")).get("name"));

        // The chain unwinds in reverse order: configuration to helper, then helper to main.
        click(config, R.id.btn_confirm);
        returned(helper, toConfig[0], config);
        returned(main, toHelper[0], helper);
        waitForToast("生成效果图成功");
        View studio = room(scheme, "书房");
        assertEquals("预算价格：¥1410元", text(studio, R.id.textprice)); // 12 m² × 50 + 18 m² × 45
        // The painted area is the two walls' sum, 12 + 18 = 30 m², and is separate from the room's
        // 15 m² floor area below.
        assertEquals("涂刷面积：30m²", text(studio, R.id.textdecoarea));
        assertEquals("房间面积：15m²", text(studio, R.id.textarea));
        JSONObject stored = record("Shop_user_PaletteMain", 3002);
        assertEquals("VR3001", stored.getString("vrRoomNum"));
        // The stored price matches the price shown on the row.
        assertEquals(1410, stored.getIntValue("price"));
        List<JSONObject> items = coloursOf(3002);
        assertEquals(2, items.size());
        // Each colour row records its wall's name in `subRemark`, so 侧墙 carries the colour picked
        // by the tap.
        assertTrue(items.stream().anyMatch(i -> "侧墙".equals(i.getString("subRemark")) && "雾霾蓝".equals(i.getString("sampleName"))));

        // an image made before: 重新生成 opens its configuration, whose 重选效果图 goes back to the templates (once,
        // though the scheme screen was paused and resumed meanwhile, as when another screen was in front)
        main.getSupportFragmentManager().beginTransaction().setMaxLifecycle(scheme, Lifecycle.State.STARTED).commitNow();
        // `commitNow` applies each lifecycle change at once, so the fragment has paused and
        // resumed before the next click.
        main.getSupportFragmentManager().beginTransaction().setMaxLifecycle(scheme, Lifecycle.State.RESUMED).commitNow();
        click(room(scheme, "书房").findViewById(R.id.btn_vr));
        click(withText(dialog(), "重新生成"));
        VRRoomConfigActivity again = started(main, VRRoomConfigActivity.class, toConfig);
        click(withText(again.getWindow().getDecorView(), "重选效果图"));
        // The helper is started again by main. Once permission requests are drained, nothing else
        // may be pending, which proves only one start happened.
        started(main, VRRoomHelperActivity.class, toHelper);
        while (shadowOf(main).peekNextStartedActivityForResult() != null
                && shadowOf(main).peekNextStartedActivityForResult().intent.getComponent() == null)
            shadowOf(main).getNextStartedActivityForResult(); // a permission request (location, at the start)
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
    }

    @Test
    public void vrTemplatesThatFailToLoadAfterAFilterAreNotShown() throws Exception {
        // Templates are loaded once while the server is up. After `stop`, a filter change must
        // empty the grid rather than keep the earlier templates.
        MainActivity main = begin();
        ShopUserSchemeFragment scheme = openScheme(main, 3001);
        Intent[] toHelper = new Intent[1];
        click(room(scheme, "书房").findViewById(R.id.btn_vr));
        VRRoomHelperActivity helper = started(main, VRRoomHelperActivity.class, toHelper);
        AdapterView<?> templates = helper.findViewById(R.id.gridview);
        waitFor(() -> indexOf(templates, field("number", "VR3001")) >= 0);
        server.stop(); // the connection is lost
        choose(helper.findViewById(R.id.SpaceSpinner), "卧室");
        waitFor(() -> templates.getCount() == 0); // none left to tap
    }

    /** A tap on the room's picture where it shows this point of the picture (the view scales it to the screen). */
    private static void tapPicture(ImageView image, float x, float y) {
        // The image matrix maps picture pixels to content coordinates, and adding the padding
        // gives view coordinates. For example, at a scale of 0.5 and no padding, (400, 150)
        // becomes (200, 75). Only an `ACTION_DOWN` event is sent.
        float[] point = {x, y};
        image.getImageMatrix().mapPoints(point);
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point[0] + image.getPaddingLeft(), point[1] + image.getPaddingTop(), 0));
    }

    private static void choose(TextView spinner, String entry) throws InterruptedException {
        click(spinner);
        // The spinner opens a list popup; its entries are strings, and the one equal to `entry` is
        // tapped.
        tapItem(shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView(), entry::equals);
    }

    @Test
    public void spaceImageNeedsTheVrImageFirstThenIsStoredOnTheRoom() throws Exception {
        MainActivity main = begin();
        ShopUserSchemeFragment scheme = openScheme(main, 3001);
        // 书房 has no VR image, so the space image is refused. 客厅 is used next.
        click(room(scheme, "书房").findViewById(R.id.btn_space));
        waitForToast("请先生成VR效果图再生成空间图");

        Intent[] pick = new Intent[1];
        click(room(scheme, "客厅").findViewById(R.id.btn_space));
        SpaceHelperActivity spaces = started(main, SpaceHelperActivity.class, pick);
        click(spaces, R.id.btn_confirm);
        waitForToast("请选择空间");
        // Confirming with no space chosen is refused first; after SPACE3001 is picked, record 3003
        // stores its number and two space colours.
        tapItem(spaces.findViewById(R.id.gridview), field("number", "SPACE3001"));
        click(spaces, R.id.btn_confirm);
        returned(main, pick[0], spaces);
        waitForToast("生成效果图成功");
        JSONObject stored = record("Shop_user_PaletteMain", 3003);
        assertEquals("SPACE3001", stored.getString("spaceNum"));
        assertEquals(2, stored.getJSONArray("spaceColors").size());

        // On a room that already has a space image, the same button shows a dialog offering 查看效果图.
        click(room(scheme, "客厅").findViewById(R.id.btn_space));
        assertNotNull(withText(dialog(), "查看效果图"));
    }

    // ---- publishing and sharing ----

    @Test
    public void publishingChecksEveryRoomSharesAndUnpublishes() throws Exception {
        MainActivity main = begin();
        ShopUserSchemeFragment scheme = openScheme(main, 3002);
        // The share button is the toolbar's right-hand button. Sharing is refused until the scheme
        // is published.
        View share = navRight(scheme.getView());
        Button publish = scheme.getView().findViewById(R.id.btn_sharepalette);
        click(share);
        waitForToast("方案未发布，不能分享方案");

        // Each publish attempt reports the first room that blocks it. Deleting that room lets the
        // next check show, so the array lists the refusals in the order they are reported.
        String[][] refusals = {{"玄关", "玄关空间效果图未生成, 不能发布"}, {"厨房", "厨房VR效果图未生成, 不能发布"}, {"餐厅", "餐厅VR封面未上传, 不能发布"}};
        for (String[] refusal : refusals) {
            click(publish);
            waitForToast(refusal[1]);
            click(room(scheme, refusal[0]).findViewById(R.id.btn_del));
            click(withText(dialog(), "确定"));
            // Waits for both the server record and the list row to be gone before the next publish
            // attempt.
            waitFor(() -> roomOf(3002, refusal[0]) == null && indexOf(roomList(scheme), field("name", refusal[0])) < 0);
        }

        // The count is taken before publishing, so the message at this index is the first one
        // relayed after it.
        int relayed = server.relayed.size();
        click(publish);
        click(withText(dialog(), "确定"));
        waitForToast("发布方案成功");
        assertEquals("取消发布", publish.getText().toString());
        assertEquals(1, record("Shop_user", 3002).getIntValue("isSchemeShared"));
        waitFor(() -> server.relayed.size() > relayed);
        JSONObject message = server.relayed.get(relayed);
        assertEquals("装修方案完成", message.getString("title"));
        assertEquals(3002, message.getIntValue("user_id"));

        // Storage permission is granted before sharing, since the share sheet's QR image is
        // expected to exist as a file.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(share);
        // The share sheet is a dialog fragment tagged "qccode". Its arguments carry a local image
        // path and a mini URL that contains the owner id.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("qccode") != null);
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("qccode");
        assertTrue(new File(sheet.getArguments().getString("imageUrl")).isFile());
        assertTrue(sheet.getArguments().getString("miniUrl").contains("shopuser_id=3002"));
        assertNotNull(((ImageView) sheet.getDialog().findViewById(R.id.imageView_Qccode)).getDrawable());
        sheet.dismiss();

        // Unpublishing clears the shared flag, and sharing is refused again.
        click(publish);
        click(withText(dialog(), "确定"));
        waitForToast("取消发布成功");
        assertEquals(0, record("Shop_user", 3002).getIntValue("isSchemeShared"));
        click(share);
        waitForToast("方案未发布，不能分享方案");

        // published again, then its last room removed: unpublished, and nothing left to publish
        click(publish);
        click(withText(dialog(), "确定"));
        waitFor(() -> record("Shop_user", 3002).getIntValue("isSchemeShared") == 1);
        // 阳台 is the scheme's last room. Removing it unpublishes the scheme and resets the button
        // label, and publishing is then refused for lack of content.
        click(room(scheme, "阳台").findViewById(R.id.btn_del));
        click(withText(dialog(), "确定"));
        waitFor(() -> record("Shop_user", 3002).getIntValue("isSchemeShared") == 0);
        waitFor(() -> "发布方案".contentEquals(publish.getText()));
        click(publish);
        waitForToast("没有可以发布的内容");
    }

    @Test
    public void aPublishedSchemeWithoutRoomsHasNothingToShare() throws Exception {
        MainActivity main = begin();
        // Permission is granted first, so the refusal below comes from the missing rooms and not
        // from storage access.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShopUserFragment owners = waitForTop(main, ShopUserFragment.class);
        click(owners.getView(), R.id.btn_all);
        // Owner 2003 has no rooms, so the steps of `openScheme`, which waits for a room, are
        // repeated here by hand. The wait is only for the adapter to be set.
        tapItem(owners.getView().findViewById(R.id.listview), field("id", 2003)); // 何静: published, no rooms
        click(waitForTop(main, ShopUserInfoFragment.class).getView(), R.id.btn_scheme);
        ShopUserSchemeFragment scheme = waitForTop(main, ShopUserSchemeFragment.class);
        waitFor(() -> roomList(scheme).getAdapter() != null);
        View share = navRight(scheme.getView());
        click(share);
        waitForToast("没有可以分享的内容");
    }

    // ---- J17 ----

    @Test
    public void paintEstimateComparesGoodsAndOpensTheTintingOrder() throws Exception {
        MainActivity main = begin();
        // Owner 3004's scheme has no tinting order, so the colour button only shows a toast.
        click(openScheme(main, 3004).getView(), R.id.btn_goodsum);
        ShopUserGoodSumFragment noOrder = waitForTop(main, ShopUserGoodSumFragment.class);
        click(noOrder.getView(), R.id.btn_colour);
        waitForToast("\u8be5\u65b9\u6848\u6ca1\u6709\u8c03\u8272\u8ba2\u5355");
        // The test presses back three times before opening owner 3003 the same way.
        for (int i = 0; i < 3; i++) back(main);

        click(openScheme(main, 3003).getView(), R.id.btn_goodsum);
        ShopUserGoodSumFragment sum = waitForTop(main, ShopUserGoodSumFragment.class);
        ListView colours = sum.getView().findViewById(R.id.listView);
        // 客厅 (20 m² on a 15 m² template: walls 12 and 18 m² scaled by 4/3) and 卧室 (10 m², walls 10 and 8 m²)
        View white = row(colours, field("sampleName", "奶油白"));
        assertEquals("32 m²", text(white, R.id.textarea));
        assertEquals("7.7 KG", text(white, R.id.textweight));
        assertEquals("16 m²", text(row(colours, field("sampleName", "暖阳橙")), R.id.textarea));
        assertEquals("10 m²", text(row(colours, field("sampleName", "竹青")), R.id.textarea));
        assertTrue(text(sum.getView(), R.id.textroomarea).endsWith("30 m²"));
        assertTrue(text(sum.getView(), R.id.textsamplearea).endsWith("58 m²"));
        assertTrue(text(sum.getView(), R.id.textroomface).endsWith("13.9 KG"));
        assertTrue(text(sum.getView(), R.id.textroomback).endsWith("5.8 KG"));

        click(navRight(sum.getView()));
        ShopUserProposalFragment proposal = waitForTop(main, ShopUserProposalFragment.class);
        ListView goods = proposal.getView().findViewById(R.id.listView);
        View big = row(goods, field("id", 3002));
        // Goods are ordered by total: 1 × ¥799 = ¥799 comes before 3 × ¥299 = ¥897, so 3002 is at
        // index 0.
        assertEquals(0, indexOf(goods, field("id", 3002))); // 1 × ¥799 before 3 × ¥299
        assertEquals("1桶", text(big, R.id.textqty));
        assertEquals("¥799元", text(big, R.id.texttotal));
        assertEquals("¥897元", text(row(goods, field("id", 3001)), R.id.texttotal));
        // The toggle switches to the primer list. There 3003 needs 2 buckets for ¥318, and 3002 is
        // not listed at all.
        click(proposal.getView(), R.id.toggleButtonback);
        View primer = row(goods, field("id", 3003));
        assertEquals("2桶", text(primer, R.id.textqty));
        assertEquals("¥318元", text(primer, R.id.texttotal));
        assertEquals(-1, indexOf(goods, field("id", 3002)));

        // Going back to the goods summary, the colour button of this scheme opens the order
        // detail.
        back(main);
        click(waitForTop(main, ShopUserGoodSumFragment.class).getView(), R.id.btn_colour);
        waitForTop(main, OderDetailFragment.class);
    }

    // ---- J18 ----

    private static Set<Integer> owners(ListView list) {
        // Collects owner ids from the `Category` header items only; room items, which are plain
        // `JSONObject`s, are skipped.
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Category)
                ids.add(((Category) list.getAdapter().getItem(i)).getTitle().getIntValue("shopuser_id"));
        return ids;
    }

    private static void filter(ShopUserSchemeListFragment schemes, int button, Predicate<Set<Integer>> shown) throws InterruptedException {
        // Taps a filter button, then waits until the set of owners in the list satisfies `shown`.
        click(schemes.getView(), button);
        ListView list = schemes.getView().findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null && shown.test(owners(list)));
    }

    @Test
    public void schemeListFiltersSearchesGroupsByOwnerAndOpensTheScheme() throws Exception {
        MainActivity main = begin();
        click(main.findViewById(R.id.more_rb));
        click(waitForTop(main, MoreFragment.class).getView(), R.id.btn_scheme);
        ShopUserSchemeListFragment schemes = waitForTop(main, ShopUserSchemeListFragment.class);
        ListView list = schemes.getView().findViewById(R.id.listview);
        // The default list shows owners 3001, 3002 and 3004 but not 3003, whereas 全部 below
        // includes all four.
        waitFor(() -> list.getAdapter() != null && owners(list).containsAll(List.of(3001, 3002, 3004)));
        assertFalse(owners(list).contains(3003));
        // An owner's header row shows the owner's name, the client's name and the area. The rooms
        // follow as `JSONObject` rows carrying the owner id.
        View header = row(list, o -> o instanceof Category && ((Category) o).getTitle().getIntValue("shopuser_id") == 3002);
        assertEquals("周琳", text(header, R.id.textname));
        assertEquals("李华", text(header, R.id.textclientname));
        assertEquals("120m²", text(header, R.id.textarea));
        assertNotNull(row(list, field("name", "玄关").and(field("shopuser_id", 3002))));

        // Each filter is checked by which owners appear in the list and which are left out.
        filter(schemes, R.id.btn_shared, ids -> ids.contains(3003) && !ids.contains(3001) && !ids.contains(3004));
        filter(schemes, R.id.btn_lockscheme, ids -> ids.contains(3004) && !ids.contains(3001) && !ids.contains(3003));
        filter(schemes, R.id.btn_all, ids -> ids.containsAll(List.of(3001, 3002, 3003, 3004)));

        click(navRight(schemes.getView()));
        // The keyword field is the first `EditText` inside the search view, which appears after
        // the toolbar's right-hand button is tapped.
        EditText keyword = all(schemes.getView().findViewById(R.id.search_view), EditText.class, v -> true).get(0);
        keyword.setText("郑#"); // a # typed in the keyword is left out
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search with the # gives the same owners as the plain 郑 search that follows.
        waitFor(() -> owners(list).contains(3003) && !owners(list).contains(3001));
        click(navRight(schemes.getView()));
        keyword.setText("郑");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> owners(list).contains(3003) && !owners(list).contains(3001));
        // Every item, header or room, must contain 郑 in its real name, nickname or mobile number
        // joined together.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            JSONObject s = item instanceof Category ? ((Category) item).getTitle() : (JSONObject) item;
            assertTrue((s.getString("real_name") + s.getString("nickname") + s.getString("mobile")).contains("郑"));
        }
        // Tapping one of owner 3003's room rows opens that owner's scheme screen.
        tapItem(list, field("shopuser_id", 3003));
        assertEquals("郑好方案", text(waitForTop(main, ShopUserSchemeFragment.class).getView(), R.id.nav_title));

        // a consultant's schemes: 顾问 → 全部 → 李华 → 方案
        click(main.findViewById(R.id.client_rb));
        // Reached from a client instead, the list shows only client CL002's owners, and each room
        // row carries that client number.
        ClientFragment clients = waitForTop(main, ClientFragment.class);
        waitForSum(clients, R.id.textClientSum);
        click(clients.getView(), R.id.btn_all);
        tapItem(clients.getView().findViewById(R.id.listview), field("number", "CL002"));
        click(waitForTop(main, ClientInfoFragment.class).getView(), R.id.btn_scheme);
        ListView ofClient = waitForTop(main, ShopUserSchemeListFragment.class).getView().findViewById(R.id.listview);
        waitFor(() -> ofClient.getAdapter() != null && owners(ofClient).containsAll(List.of(3002, 3004)));
        assertFalse(owners(ofClient).contains(3001));
        for (int i = 0; i < ofClient.getAdapter().getCount(); i++)
            if (ofClient.getAdapter().getItem(i) instanceof JSONObject)
                assertEquals("CL002", ((JSONObject) ofClient.getAdapter().getItem(i)).getString("clientNum"));
    }

    @Test
    public void schemeListStaysWhereTheUserIsWhenItLoadsMore() throws Exception {
        // Before the app starts, 60 copies of the second room are added with ids 3101 to 3160 and
        // names 房间1 to 房间60, so the first load already holds more than 50 items.
        List<JSONObject> rooms = server.table("Shop_user_PaletteMain");
        for (int i = 1; i <= 60; i++)
            rooms.add(((JSONObject) rooms.get(1).clone()).fluentPut("id", 3100 + i).fluentPut("name", "房间" + i));
        MainActivity main = begin();
        click(main.findViewById(R.id.more_rb));
        click(waitForTop(main, MoreFragment.class).getView(), R.id.btn_scheme);
        ShopUserSchemeListFragment schemes = waitForTop(main, ShopUserSchemeListFragment.class);
        ListView list = schemes.getView().findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 50);
        int count = list.getAdapter().getCount();
        // Scrolls to the last item and idles, so the first visible position is past 0 before more
        // items are loaded.
        list.setSelection(count - 1);
        shadowOf(Looper.getMainLooper()).idle();
        int first = list.getFirstVisiblePosition();
        assertTrue(first > 0);
        ((RefreshLayout) schemes.getView().findViewById(R.id.refreshLayout)).autoLoadMore();
        // After the next page arrives, the first visible position must be the same as before the
        // load.
        waitFor(() -> list.getAdapter().getCount() > count);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, list.getFirstVisiblePosition());
    }
}
