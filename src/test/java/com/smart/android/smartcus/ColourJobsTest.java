/*
 * Drives the app's colour screens from a logged-in start, tapping through fragments the way a user
 * would and checking the text they show against rows of the backend's tables, which server.table
 * returns as live lists that a test may add to or delete from mid-run. Each test first reaches its
 * screen through fromMore (directly or via palette, card or match), which sets main; share,
 * allowStorage and every later waitForTop read main, so they only work after that. Expected counts
 * are computed from the same table lists the server answers from, with predicates like OURS, so
 * the assertions follow the records rather than fixed numbers. List rows are found by predicates
 * over adapter items, dialog buttons by their label, and ViewPager pages by their laid-out
 * position.
 */
package com.smart.android.smartcus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.*;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcus.activity.CoordinateHelpActivity;
import com.smart.android.smartcus.fragment.*;
import com.smart.android.smartcus.modules.StaticVariable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.*;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** The colour jobs (J32–J42) from the app's start, over the records of seed-colours.json. */
public class ColourJobsTest extends AppBase {

    /**
     * The tips line that share expects on the mini-program share sheet; it is compared with that
     * sheet's texttitle.
     */
    private static final String MINI = "扫描二维码查看内容，或直接微信分享";
    /**
     * Null until fromMore runs; every helper below that reads it needs fromMore (or palette, card,
     * match after it) to have run first in the same test.
     */
    private MainActivity main;


    /**
     * Waits up to the base class's minute; on timeout waitFor's assertTrue throws, and the catch
     * asserts once more with assertEquals so the failure names the expected and actual values
     * instead of a bare false.
     */
    private static <T> void waitEquals(T expected, Supplier<T> actual) throws InterruptedException {
        try {
            // expected must be non-null and of the same boxed type as the supplier's result: a
            // Long expected never equals an Integer getCount, which is why callers cast counts to
            // long.
            waitFor(() -> expected.equals(actual.get()));
        } catch (AssertionError e) {
            assertEquals(expected, actual.get());
        }
    }

    /** Starts logged in and taps a button of 更多. */
    private <T extends Fragment> T fromMore(int button, Class<T> screen) throws InterruptedException {
        // Leaves the app on the home-owners tab with its first page loaded, so the tap on more_rb
        // does not race that load.
        main = startLoggedIn();
        click(main.findViewById(R.id.more_rb));
        // click idles two seconds before tapping, so this second tap is not taken as a double tap
        // of the one on more_rb.
        click(waitForTop(main, MoreFragment.class).getView(), button);
        return waitForTop(main, screen);
    }

    /**
     * Taps the third child (index 2) of the title bar top_toolbar; the same button opens the
     * search box on list screens and the share sheet on detail screens.
     */
    private static void navRight(Fragment f) {
        click(((ViewGroup) f.getView().findViewById(R.id.top_toolbar)).getChildAt(2));
    }

    /** Opens the search box with the title-bar button, types and presses search. */
    private static void search(Fragment f, String keyword) {
        navRight(f);
        // The search field is the second child (index 1) of search_view; isShown fails the test if
        // the title-bar tap did not open the box.
        EditText edit = (EditText) ((ViewGroup) f.getView().findViewById(R.id.search_view)).getChildAt(1);
        assertTrue(edit.isShown());
        edit.setText(keyword);
        // Sends the keyboard's search action to the field so the screen's editor-action handling
        // runs; callers then wait on the list count or sum line for the answer.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Fragment f, int id) {
        return text(f.getView(), id);
    }

    private static <T extends View> T view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    /**
     * Returns the first adapter position whose item passes the predicate, or -1; with no adapter
     * yet it also gives -1, so callers can poll it inside waitFor before a list has loaded. Each
     * item is cast to a Map, so it only suits lists backed by map rows.
     */
    @SuppressWarnings("unchecked")
    private static int row(AdapterView<?> list, Predicate<Map<String, Object>> which) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (which.test((Map<String, Object>) list.getAdapter().getItem(i))) return i;
        return -1;
    }

    /**
     * Builds a fresh, detached row view through the adapter (no view to recycle), used to read a
     * row's texts or to click inside it.
     */
    private static View rowView(AdapterView<?> list, Predicate<Map<String, Object>> which) {
        return list.getAdapter().getView(row(list, which), null, list);
    }

    /**
     * Polls until the row exists, then looks its position up again rather than reusing the one
     * found, and passes that position with an id of 0 to the item-click listener.
     */
    private static void tapRow(AdapterView<?> list, Predicate<Map<String, Object>> which) throws InterruptedException {
        waitFor(() -> row(list, which) >= 0);
        list.performItemClick(rowView(list, which), row(list, which), 0);
    }

    /**
     * Compares string forms, so is("id", 6001) matches an item whose id is the Integer 6001, the
     * Long 6001 or the text "6001"; a missing key reads as "null".
     */
    private static Predicate<Map<String, Object>> is(String key, Object value) {
        return r -> String.valueOf(value).equals(String.valueOf(r.get(key)));
    }

    /** A button of a dialog on screen, null when none shows it. */
    private static View dialogButton(String label) {
        // Scans every dialog Robolectric recorded, skipping dismissed ones, and returns the first
        // Button labelled exactly so; a test clicks it, or asserts null to show no dialog still
        // offers it.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View b = d.isShowing() ? find(d.getWindow().getDecorView(), label) : null;
            if (b != null) return b;
        }
        return null;
    }

    /**
     * Depth-first search: the view itself first, then each child in order. Only Button instances
     * count, so a plain TextView with the same text is passed over.
     */
    private static View find(View v, String label) {
        if (v instanceof Button && label.equals(((Button) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /** The share sheet (tag qccode) shows its tips; WeChat is not installed here, it says so; then it is closed. */
    private void share(Class<?> type, String tips) throws InterruptedException {
        // A supplier, because the sheet's fragment appears asynchronously and must be looked up
        // again by its tag until it is gone.
        Supplier<Fragment> fm = () -> main.getSupportFragmentManager().findFragmentByTag("qccode");
        // The fragment can be added before its dialog exists, so both its class and a non-null
        // dialog are awaited before the sheet's views are read.
        waitFor(() -> type.isInstance(fm.get()) && ((DialogFragment) fm.get()).getDialog() != null);
        Dialog sheet = ((DialogFragment) fm.get()).getDialog();
        assertEquals(tips, text(sheet.getWindow().getDecorView(), R.id.texttitle));
        click(sheet.findViewById(R.id.btn_wx));
        // Robolectric has no such app installed, so tapping btn_wx ends in this toast rather than
        // a share.
        waitEquals("未安装微信，不能分享!", ShadowToast::getTextOfLatestToast);
        click(sheet.findViewById(R.id.btn_close));
        // Closing removes the fragment, so the lookup by tag turns null; the test then goes on
        // with the screen beneath it.
        waitFor(() -> fm.get() == null);
    }

    /**
     * Grants WRITE_EXTERNAL_STORAGE on the shadow application, so a check for it in the app
     * passes; each sharing test calls it before opening the share sheet.
     */
    private void allowStorage() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Uploads a PNG of a 40 × 30 bitmap to the backend at this path and expects status 200; tests
     * call it with a palette's or a colour feeling's image path before sharing, so the detail
     * screen finds an image there.
     */
    private void putImage(String path) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(png.toByteArray());
        // getResponseCode finishes sending the buffered body and reads the status line, so the
        // upload is complete before the test goes on.
        assertEquals(200, put.getResponseCode());
    }

    /**
     * Waits until the pager has laid out its current page, then returns that page's view.
     */
    private static View page(ViewPager vp) throws InterruptedException {
        waitFor(() -> current(vp) != null);
        return current(vp);
    }

    /**
     * A ViewPager's children are not in page order, so the current page is the child whose left
     * edge equals currentItem × pager width; with width 480 and item 2 that is the child at 960.
     * Before layout the width is 0 and null is returned, which keeps page waiting.
     */
    private static View current(ViewPager vp) {
        for (int i = 0; i < vp.getChildCount(); i++)
            if (vp.getWidth() > 0 && vp.getChildAt(i).getLeft() == vp.getCurrentItem() * vp.getWidth()) return vp.getChildAt(i);
        return null;
    }

    /**
     * Counts rows of a server table with the same filter a test assumes the app applies, giving
     * the size the screen should show.
     */
    private static long count(List<JSONObject> rows, Predicate<JSONObject> which) {
        return rows.stream().filter(which).count();
    }

    /**
     * Rows of organisation "01" and customer "SC001", the ones the tests expect the logged-in
     * account's list screens to show.
     */
    private static final Predicate<JSONObject> OURS = r -> "01".equals(r.getString("orgNum")) && "SC001".equals(r.getString("cusNum"));

    /** 更多 → 调色方案 → a palette (→ one of its colours). */
    private PaletteDetailFragment palette(String number) throws InterruptedException {
        // 更多 → btn_palette, then taps the palette grid item whose number matches and waits for its
        // detail screen.
        tapRow(view(fromMore(R.id.btn_palette, PaletteFragment.class), R.id.gridview), is("number", number));
        return waitForTop(main, PaletteDetailFragment.class);
    }

    /**
     * Inside the palette's detail, taps the colour whose sampleName matches and waits for the
     * colour card screen.
     */
    private ColorDetailFragment card(String palette, String name) throws InterruptedException {
        tapRow(view(palette(palette), R.id.gridview), is("sampleName", name));
        return waitForTop(main, ColorDetailFragment.class);
    }

    @Test
    public void colourCardDetailShowsTheCompensatedColourInEverySpace() throws Exception {
        // stored Lab 53.24 / 90.85 / 51.75: the light compensation (hue + 10.33) makes it sRGB red
        ColorDetailFragment card = card("P6001", "中国红");
        assertEquals("中国红 示例涂料 艺彩色卡  红 可打小样", text(card, R.id.textname) + " " + text(card, R.id.textbrand)
                + " " + text(card, R.id.textcardtype) + " " + text(card, R.id.textcantrial));
        // The colour values sit in linecolordetail, which only becomes visible after this tap on
        // linecolor.
        click(card.getView(), R.id.linecolor);
        assertEquals(View.VISIBLE, view(card, R.id.linecolordetail).getVisibility());
        // Read in this order: LRV, hex, Lab, HSB, RGB, CMYK, LCh, HSL; the expected string below
        // follows the same order.
        int[] ids = {R.id.textlrv, R.id.texthex, R.id.textlabl, R.id.textlaba, R.id.textlabb, R.id.texthsbh, R.id.texthsbs,
                R.id.texthsbb, R.id.textrgbr, R.id.textrgbg, R.id.textrgbb, R.id.textcmykc, R.id.textcmykm, R.id.textcmyky,
                R.id.textcmykk, R.id.textlchl, R.id.textlchc, R.id.textlchh, R.id.texthslh, R.id.texthsls, R.id.texthsll};
        StringBuilder shown = new StringBuilder();
        for (int id : ids) shown.append(text(card, id)).append(' ');
        // The stored a/b 90.85 / 51.75 have chroma 104.56 and hue 29.67°; turning the hue by 10.33
        // to 40.00 keeps the chroma and gives a = 104.55·cos 40° = 80.09 and b = 104.55·sin 40° =
        // 67.20, as shown.
        assertEquals("18 #FF0000 53.24 80.09 67.20 0 100.00 100.00 255 0 0 0 100 100 0 53.24 104.55 40.00 0 100.00 50.00 ", shown.toString());
    }

    @Test
    public void readingDetailShowsTheReadingLooksUpItsConsultantAndDeviceAndShares() throws Exception {
        // The reading's list is the history screen opened from 更多 → btn_history.
        tapRow(view(fromMore(R.id.btn_history, HistoryFragment.class), R.id.listview), is("id", 6001));
        ScanColorDetailFragment reading = waitForTop(main, ScanColorDetailFragment.class);
        // texttitle names where the reading came from; the LCh check that follows expects chroma
        // √(30² + 40²) = 50.00 and hue 360 − 53.13 + 10.33 = 317.20.
        assertEquals("从ColorReader读取", text(reading, R.id.texttitle));
        // the pen's 40 / 30 / -40 in LCh, the hue turned by the light compensation
        assertEquals("40.00 50.00 " + String.format("%.2f", 360 - Math.toDegrees(Math.atan2(40, 30)) + 10.33),
                text(reading, R.id.textlchl) + " " + text(reading, R.id.textlchc) + " " + text(reading, R.id.textlchh));
        click(reading.getView(), R.id.btn_client);
        waitForTop(main, ClientInfoFragment.class);
        // Back returns from the consultant's screen to the reading's detail, which is looked up
        // again before its device button is tapped.
        back(main);
        click(waitForTop(main, ScanColorDetailFragment.class).getView(), R.id.btn_device);
        EquipmentDetailFragment device = waitForTop(main, EquipmentDetailFragment.class);
        assertEquals("SN6001 周岚", text(device, R.id.textserialno) + " " + text(device, R.id.textclientname));
        back(main);

        // Granted here, before the share sheet first opens from the reading's title bar.
        allowStorage();
        navRight(waitForTop(main, ScanColorDetailFragment.class));
        share(ShareAsMiniProgramFragment.class, MINI);
        // once the login has lapsed, sharing is refused
        StaticVariable.setLoginState(false);
        // The same detail screen tried again after the login state was cleared: a toast instead of
        // a sheet.
        navRight(reading);
        waitForToast("未登录系统，不能分享");
        // No fragment under the sheet's tag means the refusal opened nothing.
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("qccode"));
    }

    /**
     * Needs the history screen on top. Opens the reading, taps btn_semi, and waits until the first
     * result row no longer shows the in-progress label, so its text is a result or the no-match
     * label.
     */
    private MeasureFragment match(int reading) throws InterruptedException {
        tapRow(view(waitForTop(main, HistoryFragment.class), R.id.listview), is("id", reading));
        click(waitForTop(main, ScanColorDetailFragment.class).getView(), R.id.btn_semi);
        MeasureFragment measure = waitForTop(main, MeasureFragment.class);
        waitFor(() -> !"正在匹配色卡".equals(text(measure, R.id.textname1)));
        return measure;
    }

    /**
     * The three result rows as "name delta" joined with " | ", so one assertion checks both order
     * and values.
     */
    private static String rows(MeasureFragment m) {
        return text(m, R.id.textname1) + " " + text(m, R.id.textdelta1) + " | " + text(m, R.id.textname2) + " "
                + text(m, R.id.textdelta2) + " | " + text(m, R.id.textname3) + " " + text(m, R.id.textdelta3);
    }

    @Test
    public void colourMatchListsTheCardsWithinTheDeltaNearestFirstAndWidensOnce() throws Exception {
        // Only opens the history screen and sets main; the fragment returned is not needed.
        fromMore(R.id.btn_history, HistoryFragment.class);
        // reading 40 / 30 / -40: cards at ΔE 1.06, 1.30, 2.67 match; one at 3.59 and another brand's at 0.42 do not
        MeasureFragment measure = match(6001);
        assertEquals("暮光蓝紫 ΔE：1.06    ΔCMC：0.62 | 霁青紫 ΔE：1.30    ΔCMC：1.48 | 薰衣草影 ΔE：2.67    ΔCMC：1.82", rows(measure));
        // The first card shows no can-trial label (GONE) while the second shows one, so the label
        // follows each card.
        assertEquals(View.GONE, view(measure, R.id.textcantrial1).getVisibility());
        assertEquals("支持小罐漆试用", text(measure, R.id.textcantrial2));
        click(measure.getView(), R.id.line2);
        assertEquals("霁青紫", text(waitForTop(main, ColorDetailFragment.class), R.id.textname));
        // Three backs: colour card → match screen → reading detail → history, leaving history on
        // top for the next match.
        for (int i = 0; i < 3; i++) back(main);

        // reading 60 / -20 / 10: none within 3.0, three within 6.0
        MeasureFragment widened = match(6002);
        assertEquals("没有相似的色卡", text(widened, R.id.textname1));
        // The no-match case offers a dialog with the widen button; tapping it repeats the match
        // with the larger ΔE.
        click(dialogButton("放大误差"));
        waitEquals("苔原绿", () -> text(widened, R.id.textname1));
        assertEquals("苔原绿 ΔE：3.14    ΔCMC：3.65 | 橄榄雾 ΔE：3.63    ΔCMC：4.26 | 春芽绿 ΔE：3.84    ΔCMC：1.88", rows(widened));
        // Two backs: match screen → reading detail → history.
        back(main);
        back(main);

        // reading 20 / -5 / -30: none within 6.0 either, and no second offer
        MeasureFragment none = match(6003);
        // The widen offer still comes once for this reading; after widening, nothing matches
        // either.
        click(dialogButton("放大误差"));
        // The latest dialog right after the tap; once it is dismissed the widened match has
        // answered, and no new widen offer must appear.
        Dialog matching = ShadowDialog.getLatestDialog();
        waitFor(() -> !matching.isShowing());
        assertEquals(null, dialogButton("放大误差"));
        assertEquals("没有相似的色卡", text(none, R.id.textname1));
    }

    @Test
    public void colourMatchSendsTheLabWithDecimalPointsUnderACommaLocale() throws Exception {
        // Under Locale.GERMANY, String.format writes 1.5 as "1,5"; the match must still return the
        // same first card as under the default locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            fromMore(R.id.btn_history, HistoryFragment.class);
            assertEquals("暮光蓝紫", text(match(6001), R.id.textname1));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void harmonyPagesDeriveFromTheCardAndOpenTheirColours() throws Exception {
        // 苔原绿 60 / -26 / 12: hue 155.22, shown turned by the light compensation (+10.33)
        click(card("P6002", "苔原绿").getView(), R.id.btn_coor);
        CoordinateColorFragment harmony = waitForTop(main, CoordinateColorFragment.class);
        ViewPager vp = view(harmony, R.id.vp);
        assertEquals("苔原绿", text(page(vp), R.id.textname));
        // top-left of 对比色 (hue + 180), 三分色 (+ 120), 邻近色 (+ 90), 相似色 (+ 30), opened as a reading
        int[] buttons = {R.id.toggleButtonCon, R.id.toggleButtonTril, R.id.toggleButtonRect, R.id.toggleButtonSimi};
        double[] turns = {180, 120, 90, 30};
        for (int i = 0; i < buttons.length; i++) {
            // An effectively final copy of i for the lambda passed to waitFor.
            int item = i;
            click(harmony.getView(), buttons[i]);
            waitFor(() -> vp.getCurrentItem() == item);
            click(page(vp), R.id.lab1);
            ScanColorDetailFragment colour = waitForTop(main, ScanColorDetailFragment.class);
            assertEquals("从协调色读取", text(colour, R.id.texttitle));
            // For 对比色 that is (155.22 + 180 + 10.33) mod 360 = 345.55; the tolerance of 1.5°
            // allows for the rounding of the shown hue.
            assertEquals((155.22 + turns[i] + 10.33) % 360, Double.parseDouble(text(colour, R.id.textlchh)), 1.5);
            back(main);
            waitForTop(main, CoordinateColorFragment.class);
        }
        // The fifth segment selects pager index 4, which is not opened further.
        click(harmony.getView(), R.id.toggleButtonRectangle);
        waitFor(() -> vp.getCurrentItem() == 4);

        click(harmony.getView(), R.id.btn_help);
        // getNextStartedActivity takes the intent the help button sent; Robolectric does not start
        // that activity itself, so the test builds it from the intent to read its title.
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(CoordinateHelpActivity.class.getName(), help.getComponent().getClassName());
        CoordinateHelpActivity helpScreen = Robolectric.buildActivity(CoordinateHelpActivity.class, help).setup().get();
        assertEquals("配色帮助", text(helpScreen.getWindow().getDecorView(), R.id.nav_title));
        // The pager's current page is still on screen beneath the help activity; its centre colour
        // opens the card screen.
        click(page(vp), R.id.linecenter);
        waitForTop(main, ColorDetailFragment.class);
    }

    @Test
    public void gradientShowsAFavouriteSchemeAndShares() throws Exception {
        // palette → its consultant → 更多 (activity) → 配色收藏 → 渐变
        PaletteDetailFragment detail = palette("P6001");
        // The consultant's name arrives with the palette's load, so it is awaited before
        // lineclient is tapped.
        waitEquals("周岚", () -> text(detail, R.id.textclientname));
        click(detail.getView(), R.id.lineclient);
        click(waitForTop(main, ClientInfoFragment.class).getView(), R.id.btn_more);
        ClientDetailFragment activity = waitForTop(main, ClientDetailFragment.class);
        click(activity.getView(), R.id.toggleButtonColourFav);
        ViewPager vp = view(activity, R.id.vp);
        // toggleButtonColourFav selects the consultant screen's fifth page (index 4), the
        // favourite schemes list.
        waitFor(() -> vp.getCurrentItem() == 4);
        AdapterView<?> schemes = page(vp).findViewById(R.id.listview);
        waitFor(() -> row(schemes, is("name", "森林渐变")) >= 0);
        // The click lands on btn_gradient inside a row view the adapter has just built, so it runs
        // whatever listener the adapter set on that button.
        click(rowView(schemes, is("name", "森林渐变")), R.id.btn_gradient);

        ColorGradientFragment gradient = waitForTop(main, ColorGradientFragment.class);
        // 1B3B2F read as hex bytes is 0x1B = 27, 0x3B = 59, 0x2F = 47, the RGB shown.
        assertEquals("森林渐变 1B3B2F RGB [27, 59, 47] D9E4C7", text(gradient, R.id.textcase_name) + " "
                + text(gradient, R.id.texthex1) + " " + text(gradient, R.id.texthex1rgb) + " " + text(gradient, R.id.texthex5));
        // Opening the mini program without the messaging app gives a toast; the share button below
        // goes through the share sheet instead.
        click(gradient.getView(), R.id.btn_openmini);
        waitForToast("该分享功能依赖于微信，请先安装微信再使用！");
        allowStorage();
        click(gradient.getView(), R.id.btn_share);
        share(ShareAsMiniProgramFragment.class, MINI);
    }

    @Test
    public void colourAnalysisComparesTheCardWithAnEnteredLab() throws Exception {
        click(card("P6001", "中国红").getView(), R.id.btn_colorinfo);
        View v = waitForTop(main, ColorAnalyseFragment.class).getView();
        assertEquals("中国红 L:53.24 a:90.85 b:51.75", text(v, R.id.textname) + " " + text(v, R.id.textlab));
        // With no Lab typed, analysing is refused with a toast.
        click(v, R.id.btn_analyse);
        waitForToast("请输入测量色的Lab值");
        // L = 120 is outside 0 to 100, so the range toast follows.
        type(v, R.id.editL, "120");
        type(v, R.id.editA, "0");
        type(v, R.id.editB, "0");
        click(v, R.id.btn_analyse);
        waitForToast("L的范围是0到100，a和b的范围是-128到127");
        // Only L is retyped; a and b keep the 0 typed before.
        type(v, R.id.editL, "50");
        click(v, R.id.btn_analyse);

        ColorAnalyseResultFragment result = waitForTop(main, ColorAnalyseResultFragment.class);
        // L 50 with a = b = 0 is a neutral grey; 0x77 = 119 in each channel.
        assertEquals("#777777 RGB [119, 119, 119]", text(result, R.id.testhex) + " " + text(result, R.id.testrgb));
        // The card's base colour is the red from the card, so its hex starts with #FF.
        assertTrue(text(result, R.id.basehex).startsWith("#FF"));
        // Tapping the measured colour's line returns to the analysis screen.
        click(result.getView(), R.id.linetest);
        waitForTop(main, ColorAnalyseFragment.class);
    }

    @Test
    public void readingHistoryPagesSearchesAndFollowsADevice() throws Exception {
        // a hundred older readings of another pen: the history then has a second page
        List<JSONObject> readings = server.table("App_ColorReaderHistory");
        // Ids 6101–6200, all of one customer's pen SN6009, so the readings exceed the first page
        // of 100.
        for (int i = 0; i < 100; i++)
            readings.add(JSONObject.parseObject("{id:" + (6101 + i) + ", orgNum:'01', cusNum:'SC001', clientNum:'CL6009',"
                    + " serialNo:'SN6009', source:'ColorReader', l:50, a:0, b:0, createTime:1716000000000}"));
        HistoryFragment history = fromMore(R.id.btn_history, HistoryFragment.class);
        AdapterView<?> list = view(history, R.id.listview);
        // The first page holds 100 rows; the load-more brings the rest, after which the list must
        // equal every OURS reading.
        waitFor(() -> list.getAdapter().getCount() == 100);
        ((RefreshLayout) view(history, R.id.refreshLayout)).autoLoadMore();
        // count returns a long, so the adapter count is cast to long for waitEquals to compare
        // equal boxed types.
        waitEquals(count(readings, OURS), () -> (long) list.getAdapter().getCount());
        View phone = rowView(list, is("id", 6004));
        assertEquals("手机取色 70.00", text(phone, R.id.textsource) + " " + text(phone, R.id.textr));

        search(history, "CL60#02"); // a # typed in the keyword is left out
        waitEquals(count(readings, OURS.and(r -> "CL6002".equals(r.getString("clientNum")) || "CL6002".equals(r.getString("serialNo")))),
                () -> (long) list.getAdapter().getCount());
        // The same keyword without the # must give the same count as the search before it.
        search(history, "CL6002");
        waitEquals(count(readings, OURS.and(r -> "CL6002".equals(r.getString("clientNum")) || "CL6002".equals(r.getString("serialNo")))),
                () -> (long) list.getAdapter().getCount());
        tapRow(list, is("id", 6004));
        ScanColorDetailFragment reading = waitForTop(main, ScanColorDetailFragment.class);
        assertEquals("从手机取色读取 70.00", text(reading, R.id.texttitle) + " " + text(reading, R.id.textlabl));
        // A phone reading has no device, so its detail hides the device button.
        assertEquals(View.GONE, view(reading, R.id.btn_device).getVisibility());
        back(main);
        // Two backs: reading detail → history → the 更多 screen the history was opened from.
        back(main);

        // 调色数据 → the pen SN6001 → 使用: that pen's readings
        click(waitForTop(main, MoreFragment.class).getView(), R.id.btn_colordata);
        // The device pager's pages are adapter views, so the current page is tapped as a list.
        tapRow((AdapterView<?>) page(view(waitForTop(main, EquipmentFragment.class), R.id.vp)), is("serialNo", "SN6001"));
        click(waitForTop(main, EquipmentDetailFragment.class).getView(), R.id.lineUse);
        AdapterView<?> pen = view(waitForTop(main, HistoryFragment.class), R.id.listview);
        long ofPen = count(readings, OURS.and(r -> "SN6001".equals(r.getString("serialNo"))));
        // At least three readings of SN6001, so matching the count shows the list was filtered to
        // that pen.
        assertTrue(ofPen >= 3);
        waitEquals(ofPen, () -> (long) pen.getAdapter().getCount());
    }

    @Test
    public void devicesFilterSearchUnbindWithAPushAndMap() throws Exception {
        List<JSONObject> devices = server.table("App_CustomerDevice");
        EquipmentFragment screen = fromMore(R.id.btn_colordata, EquipmentFragment.class);
        ViewPager vp = view(screen, R.id.vp);
        // Segments in pager order: all, unregistered (registTime 0), registered to a consultant
        // (registTime > 0).
        int[] buttons = {R.id.toggleButtonAll, R.id.toggleButtonNo, R.id.toggleButtonClient};
        String[] labels = {"全部(%d)", "未注册(%d)", "顾问(%d)"};
        // getLongValue gives 0 for a missing registTime, so a row without one counts as
        // unregistered.
        long[] counts = {count(devices, OURS), count(devices, OURS.and(d -> d.getLongValue("registTime") == 0)),
                count(devices, OURS.and(d -> d.getLongValue("registTime") > 0))};
        for (int i = 0; i < 3; i++) {
            int segment = i;
            click(screen.getView(), buttons[i]);
            waitFor(() -> vp.getCurrentItem() == segment);
            AdapterView<?> list = (AdapterView<?>) page(vp);
            // Before a segment's load the adapter may be null; it maps to −1 so the wait keeps
            // polling.
            waitEquals(counts[segment], () -> list.getAdapter() == null ? -1L : list.getAdapter().getCount());
            list.getAdapter().getView(0, null, list);
            // Each segment's button shows its count, e.g. "全部(5)" for five devices.
            assertEquals(String.format(labels[i], counts[i]), text(screen, buttons[i]));
        }
        // After the loop the pager is on the third segment, the registered devices.
        AdapterView<?> registered = (AdapterView<?>) page(vp);
        View used = rowView(registered, is("serialNo", "SN6001"));
        assertEquals("使用中 周岚", text(used, R.id.textstatus) + " " + text(used, R.id.textclientname));

        search(screen, "SN6#001"); // a # typed in the keyword is left out
        // Still on the registered segment, so the search counts only registered devices.
        waitFor(() -> current(vp) != null && ((AdapterView<?>) current(vp)).getAdapter().getCount() == 1);
        search(screen, "SN600");
        long found = count(devices, OURS.and(d -> d.getLongValue("registTime") > 0 && d.getString("serialNo").contains("SN600")));
        waitFor(() -> current(vp) != null && ((AdapterView<?>) current(vp)).getAdapter().getCount() == found);
        tapRow((AdapterView<?>) page(vp), is("serialNo", "SN6001"));
        EquipmentDetailFragment detail = waitForTop(main, EquipmentDetailFragment.class);
        click(detail.getView(), R.id.lineClient);
        waitForTop(main, ClientInfoFragment.class);
        back(main);
        waitForTop(main, EquipmentDetailFragment.class);

        // The relay list's size before the unbind, so the push it sends is the entry at that
        // index.
        int relayed = server.relayed.size();
        click(detail.getView(), R.id.btn_disbind);
        click(dialogButton("确认"));
        waitForToast("解绑设备成功！");
        EquipmentFragment again = waitForTop(main, EquipmentFragment.class); // back on the list
        JSONObject pen = devices.stream().filter(d -> d.getIntValue("id") == 6001).findFirst().get();
        // The backend's own record is checked: registTime 0 and an empty registClientNum give "0
        // ".
        assertEquals("0 ", pen.getLongValue("registTime") + " " + pen.getString("registClientNum"));
        waitFor(() -> server.relayed.size() > relayed);
        JSONObject push = server.relayed.get(relayed);
        assertEquals("pushnotice dev-cl6001 解绑设备通知", push.getString("action") + " " + push.getString("deviceid") + " " + push.getString("title"));

        // the map: the organisation's placed devices; a marker opens its device
        click(again.getView(), R.id.btn_map);
        // Markers are expected for devices of organisation "01" with both coordinates above 1,
        // whatever their customer.
        BaiduMap baidu = ((MapView) view(waitForTop(main, EquipmentsMapFragment.class), R.id.mapView)).getMap();
        waitEquals(count(devices, d -> "01".equals(d.getString("orgNum")) && d.getDoubleValue("latitude") > 1
                && d.getDoubleValue("longitude") > 1), () -> (long) baidu.getOverlays().size());
        // The marker placed at latitude 23.13 is found by exact comparison and tapped, which opens
        // its device.
        for (Overlay o : baidu.getOverlays())
            if (((Marker) o).getPosition().latitude == 23.13) baidu.performMarkerClick((Marker) o);
        EquipmentDetailFragment returned = waitForTop(main, EquipmentDetailFragment.class);
        assertEquals("SN6003 已退货 外壳破损", text(returned, R.id.textserialno) + " " + text(returned, R.id.textstatus)
                + " " + text(returned, R.id.textRejectedCause));
        // A returned device's detail hides the unbind button.
        assertEquals(View.GONE, view(returned, R.id.btn_disbind).getVisibility());

        // a city without devices leaves no markers to tap
        back(main);
        // Picking a city on the map reloads its markers; this one has none, so a toast comes and
        // the overlays are cleared.
        pickCity(waitForTop(main, EquipmentsMapFragment.class).getView(), "北京市", "北京市");
        waitForToast("没有相关记录");
        assertTrue(baidu.getOverlays().isEmpty());
    }

    @Test
    public void palettesSearchOpenLookUpShareAndTellADeletedOne() throws Exception {
        List<JSONObject> mains = server.table("App_PaletteMain");
        PaletteFragment palettes = fromMore(R.id.btn_palette, PaletteFragment.class);
        // The list leaves out stopped palettes and demo palettes; P6004 and P6005 are expected to
        // be among those left out.
        long listed = count(mains, OURS.and(p -> p.getIntValue("stopFlag") == 0 && p.getIntValue("isDemo") == 0));
        waitEquals("共有 " + listed + " 个调色板", () -> text(palettes, R.id.textPaletteSum));
        AdapterView<?> grid = view(palettes, R.id.gridview);
        assertTrue(row(grid, is("number", "P6004")) < 0 && row(grid, is("number", "P6005")) < 0);
        search(palettes, "暮#色"); // a # typed in the keyword is left out
        waitEquals("共有 1 个调色板", () -> text(palettes, R.id.textPaletteSum));
        search(palettes, "暮色");
        waitEquals("共有 1 个调色板", () -> text(palettes, R.id.textPaletteSum));
        tapRow(grid, is("number", "P6001"));

        PaletteDetailFragment detail = waitForTop(main, PaletteDetailFragment.class);
        AdapterView<?> items = view(detail, R.id.gridview);
        // The detail's colours load after the screen, so their count is awaited with a null
        // adapter read as 0.
        waitEquals(3, () -> items.getAdapter() == null ? 0 : items.getAdapter().getCount());
        assertEquals("书房与走廊 13960006001", text(detail, R.id.textremark) + " " + text(detail, R.id.textclientmobile));
        View red = rowView(items, is("sampleName", "中国红"));
        assertEquals("示例涂料-艺彩色卡 可打小样 主墙", text(red, R.id.textcardtype) + " " + text(red, R.id.texthex) + " " + text(red, R.id.textremark));
        click(detail.getView(), R.id.lineclient);
        waitForTop(main, ClientInfoFragment.class);
        back(main);

        // with its room image: a composed picture for the mini program
        putImage("/palette/P6001.jpg");
        allowStorage();
        navRight(waitForTop(main, PaletteDetailFragment.class));
        share(ShareAsMiniProgramFragment.class, MINI);
        back(main);

        // without one: the palette's page as a QR code
        waitForSum(waitForTop(main, PaletteFragment.class), R.id.textPaletteSum);
        search(waitForTop(main, PaletteFragment.class), "清晨");
        tapRow(view(waitForTop(main, PaletteFragment.class), R.id.gridview), is("number", "P6002"));
        PaletteDetailFragment plain = waitForTop(main, PaletteDetailFragment.class);
        waitEquals("清晨卧室", () -> text(plain, R.id.nav_title));
        navRight(plain);
        // Without an image the title-bar button opens the QR-code sheet with its own tips line.
        share(ShareAsQcCodeFragment.class, "扫描二维码查看调色板，或直接微信分享");
        back(main);

        // one deleted after the list was shown
        PaletteFragment again = waitForTop(main, PaletteFragment.class);
        search(again, "旧居");
        waitFor(() -> row(view(again, R.id.gridview), is("number", "P6003")) >= 0);
        // Deleted from the backend after it was listed, so the tap finds it on screen but not on
        // the server.
        mains.removeIf(p -> "P6003".equals(p.getString("number")));
        tapRow(view(again, R.id.gridview), is("number", "P6003"));
        waitForToast("该调色板可能已被删除！");
        // The toast leaves the user in the 更多 section rather than on a detail screen.
        assertTrue(((RadioButton) main.findViewById(R.id.more_rb)).isChecked());
    }

    @Test
    public void inspirationsListSearchDetailMatchShareAndConsultant() throws Exception {
        List<JSONObject> all = server.table("Palette");
        // Colour feelings are filtered by customer only, not by organisation.
        Predicate<JSONObject> ours = p -> "SC001".equals(p.getString("cusNum"));
        ColourFeelingListFragment library = fromMore(R.id.btn_cardlist, ColourFeelingListFragment.class);
        waitEquals("共有 " + count(all, ours) + " 个灵感", () -> text(library, R.id.textFeelingSum));
        AdapterView<?> grid = view(library, R.id.gridview);
        assertEquals("未发布", text(rowView(grid, is("id", 6002)), R.id.textsubcount));
        search(library, "森林");
        // A feeling counts when its name and nickname together contain the keyword.
        long forest = count(all, ours.and(p -> (p.getString("name") + p.getString("nickname")).contains("森林")));
        waitEquals("共有 " + forest + " 个灵感", () -> text(library, R.id.textFeelingSum));
        tapRow(grid, is("id", 6001));

        MyFeelingDetailFragment detail = waitForTop(main, MyFeelingDetailFragment.class);
        ViewGroup blocks = view(detail, R.id.result_color_holder);
        // The colour blocks are added after the detail loads; four are awaited before the first is
        // read.
        waitEquals(4, blocks::getChildCount);
        assertEquals("墙面 Hex #2E5E4E", ((TextView) blocks.getChildAt(0)).getText() + " " + text(detail, R.id.texthex));
        // Tapping the second block selects it: 8D B5 96 in hex is 141, 181, 150.
        click(blocks.getChildAt(1));
        assertEquals("RGB [141, 181, 150] Hex #8DB596", text(detail, R.id.textrgb) + " " + text(detail, R.id.texthex));
        click(detail.getView(), R.id.linecolor);
        // linecolor opens the match screen with the selected colour's hex as its filter.
        assertEquals("匹配颜色：#8DB596", text(waitForTop(main, MeasureFragment.class), R.id.textfilter));
        back(main);

        putImage("/feeling/6001.jpg");
        allowStorage();
        click(waitForTop(main, MyFeelingDetailFragment.class).getView(), R.id.btn_share);
        share(ShareAsMiniProgramFragment.class, MINI);
        click(detail.getView(), R.id.btn_client);
        waitForTop(main, ClientInfoFragment.class);
        back(main);
        // Two backs: consultant screen → feeling detail → feeling list.
        back(main);

        // one without colours or consultant
        ColourFeelingListFragment list = waitForTop(main, ColourFeelingListFragment.class);
        // The list reloads after back; its sum line is awaited before searching again.
        waitForSum(list, R.id.textFeelingSum);
        search(list, "未完成");
        tapRow(view(list, R.id.gridview), is("id", 6002));
        View empty = waitForTop(main, MyFeelingDetailFragment.class).getView();
        // With no colours, no consultant and nothing to share, each of the three taps gives its
        // own toast.
        click(empty, R.id.linecolor);
        waitForToast("请选择一种颜色！");
        click(empty, R.id.btn_share);
        waitForToast("没有可以分享的内容！");
        click(empty, R.id.btn_client);
        waitForToast("没有相关顾问信息");
    }
}
