/*
 * Runs ApiUtils against a BackendServer that is started on a free port before each test and
 * stopped after it. ApiUtils finds the server through the BACKEND_PROPERTY system property. Most
 * requests go through call(), which passes a callback, idles the main looper until an answer
 * arrives, checks that the answer came on the main thread, and records success or failure in the
 * shared succeeded field. The tests cover paging and sorting, create, update and delete, server
 * refusals, a stopped server, requests to fixed external addresses answered by the local server,
 * and the double-click guard.
 */
package com.smart.android.smartcus.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.smart.android.smartcus.api.ApiUtils.RequestMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import backend.BackendServer;

/** ApiUtils against the stand-in backend, started here and reached through the smartcus.backend setting. */
@RunWith(RobolectricTestRunner.class)
public class ApiUtilsTest {

    /**
     * A test that stops the server itself sets this to null, so stopBackend does not stop it a
     * second time.
     */
    private BackendServer server;
    /**
     * The callback in call() writes this field. Tests read it after a call to tell success from
     * failure, since the ApiResult is the same type either way.
     */
    private boolean succeeded;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the server pick a free port, which is read back through port(). The seed
        // file supplies the starting tables.
        server = BackendServer.start(0, "stubs/backend/seed.json");
        System.setProperty(ApiUtils.BACKEND_PROPERTY, "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopBackend() {
        // Clearing the property keeps a later test from reaching this test's stopped port.
        System.clearProperty(ApiUtils.BACKEND_PROPERTY);
        if (server != null) server.stop();
    }

    /** Sends a request and waits (idling the main looper) for its callback, which must run on the main thread. */
    private ApiResult call(Consumer<ApiUtils.ApiCallBack> request) throws InterruptedException {
        // Single-element arrays let the anonymous callback hand values back to this method.
        ApiResult[] got = new ApiResult[1];
        boolean[] onMain = new boolean[1];
        request.accept(new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) { answer(result, true); }

            @Override
            public void failure(ApiResult result) { answer(result, false); }

            private void answer(ApiResult result, boolean success) {
                // ApiUtils is expected to post ApiCallBack results to the main thread, and the
                // assert below fails otherwise.
                onMain[0] = Looper.myLooper() == Looper.getMainLooper();
                succeeded = success;
                got[0] = result;
            }
        });
        // This runs up to 500 rounds of 10 ms, about 5 s in all. Idling runs any callback posted
        // to the main looper, and the sleep gives the HTTP thread time to answer.
        for (int i = 0; i < 500 && got[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no answer", got[0]);
        assertTrue("callback off the main thread", onMain[0]);
        return got[0];
    }

    private static PagerFilter filter(String strWhere, String sortField, int direction, int size, int index) {
        PagerFilter f = new PagerFilter();
        f.setStrWhere(strWhere);
        f.setSortField(sortField);
        f.setSortDirection(direction);
        f.setPageSize(size);
        f.setPageIndex(index);
        return f;
    }

    private static String names(ApiResult r) {
        StringBuilder s = new StringBuilder();
        // The rows in recordList come back with lower-case keys, so the field read is name, not
        // Name.
        for (Object o : JSONObject.parseObject(r.Data).getJSONArray("recordList")) s.append(((JSONObject) o).getString("name"));
        return s.toString();
    }

    @Test
    public void sortsAndPages() throws Exception {
        // Five clients r0 to r4 get CreateTime 30, 10, 50, 20 and 40, and RegistTime 0, 1, 0, 1, 0
        // by index parity.
        long[] created = {30, 10, 50, 20, 40};
        for (int i = 0; i < created.length; i++) {
            JSONObject client = new JSONObject();
            client.put("CusNum", "T-PAGE");
            client.put("Name", "r" + i);
            client.put("CreateTime", created[i]);
            client.put("RegistTime", i % 2);
            assertEquals(0, call(cb -> ApiUtils.getInstance().request(RequestMethod.POST, "Gy_Client", client, cb)).Errno);
        }
        // Direction 1 sorts CreateTime descending: r2(50) r4(40) r0(30) r3(20) r1(10). Page 2 of
        // size 2 is r0r3, and total still counts all 5 rows.
        ApiResult page = call(cb -> ApiUtils.getInstance().request("Gy_Client", "ListExtend",
                filter("CusNum=#T-PAGE#", "CreateTime", 1, 2, 2), cb));
        assertTrue(succeeded);
        assertEquals(5, JSONObject.parseObject(page.Data).getIntValue("total"));
        assertEquals("r0r3", names(page));
        // A leading space in the table name and a lower-case cusnum are both accepted. Direction 0
        // sorts ascending by RegistTime, then CreateTime: r0(0,30) r4(0,40) r2(0,50) r1(1,10)
        // r3(1,20).
        page = call(cb -> ApiUtils.getInstance().request(" Gy_Client", filter("cusnum=#T-PAGE#", "RegistTime, CreateTime", 0, 10, 1), cb));
        assertEquals("r0r4r2r1r3", names(page));
        // A filter with only strWhere set is expected to list the records in reverse order of
        // insertion.
        PagerFilter defaults = new PagerFilter();
        defaults.setStrWhere("CusNum=#T-PAGE#");
        assertEquals("r4r3r2r1r0", names(call(cb -> ApiUtils.getInstance().request("Gy_Client", defaults, cb))));
    }

    @Test
    public void createsUpdatesAndDeletesARecord() throws Exception {
        JSONObject template = new JSONObject();
        // An id of 0 leaves the server to assign one. The returned record must carry a positive id
        // and echo the name under a lower-case key.
        template.put("id", 0);
        template.put("Name", "T-CRUD");
        template.put("CusNum", "SC001");
        ApiResult created = call(cb -> ApiUtils.getInstance().request(RequestMethod.POST, "App_PaletteShareTemplate", template, cb));
        assertTrue(succeeded);
        JSONObject record = JSONObject.parseObject(created.Data);
        int id = record.getIntValue("id");
        assertTrue(id > 0);
        assertEquals("T-CRUD", record.getString("name"));

        record.put("name", "T-CRUD-2");
        // The PUT passes a null callback, so there is nothing to wait on. The loop instead
        // re-reads the record up to 100 times until the new name shows.
        ApiUtils.getInstance().request(RequestMethod.PUT, "App_PaletteShareTemplate", record, null);
        PagerFilter byId = filter("id=" + id, "ID", 1, 1, 1);
        String name = null;
        for (int i = 0; i < 100 && !"T-CRUD-2".equals(name); i++) {
            JSONArray rows = JSONObject.parseObject(call(cb -> ApiUtils.getInstance().request("App_PaletteShareTemplate", byId, cb)).Data)
                    .getJSONArray("recordList");
            name = rows.getJSONObject(0).getString("name");
        }
        assertEquals("T-CRUD-2", name);

        // After DELETE the same id filter finds 0 rows. A PUT of the deleted record must then
        // reach failure, with a message that names id=<id>.
        call(cb -> ApiUtils.getInstance().request(RequestMethod.DELETE, "App_PaletteShareTemplate", record, cb));
        assertTrue(succeeded);
        ApiResult after = call(cb -> ApiUtils.getInstance().request("App_PaletteShareTemplate", byId, cb));
        assertEquals(0, JSONObject.parseObject(after.Data).getIntValue("total"));
        ApiResult again = call(cb -> ApiUtils.getInstance().request(RequestMethod.PUT, "App_PaletteShareTemplate", record, cb));
        assertFalse(succeeded);
        assertTrue(again.Errmsg, again.Errmsg.contains("id=" + id));
    }

    @Test
    public void refusalsReachFailureWithTheServersMessage() throws Exception {
        // An unknown table must reach failure with the server's NOT_FOUND errno and its message
        // unchanged. A where clause that cannot be read, "Name like", gives BAD_REQUEST.
        ApiResult r = call(cb -> ApiUtils.getInstance().request("No_such_table", new PagerFilter(), cb));
        assertFalse(succeeded);
        assertEquals(BackendServer.NOT_FOUND, r.Errno);
        assertEquals("未知的表：No_such_table", r.Errmsg);
        r = call(cb -> ApiUtils.getInstance().request("Gy_Client", "ListExtend", filter("Name like", "ID", 1, 5, 1), cb));
        assertFalse(succeeded);
        assertEquals(BackendServer.BAD_REQUEST, r.Errno);
        // With the server stopped, the request cannot connect. ApiUtils must still call failure,
        // with a nonzero Errno and a message.
        server.stop();
        server = null;
        r = call(cb -> ApiUtils.getInstance().request("Gy_Client", new PagerFilter(), cb));
        assertFalse(succeeded);
        assertTrue(r.Errno != 0 && r.Errmsg != null);
    }

    @Test
    public void namedAddressesGoToTheStandInKeepingTheirPaths() throws Exception {
        // This SMS request names an external host, yet the local server is expected to receive it
        // and keep its body in relayed.
        Map<String, Object> sms = new HashMap<>();
        sms.put("templatecode", "SMS_116305047");
        sms.put("mobile", "13800000001");
        sms.put("content", "{\"code\":\"123456\"}");
        call(cb -> ApiUtils.getInstance().request("https://api.colorapp.example/api/AliClound", RequestMethod.POST, "sendsms", sms, cb));
        assertTrue(succeeded);
        assertEquals("13800000001", server.relayed.get(0).getString("mobile"));

        String[] body = new String[1];
        // A plain GET to an external address must also be answered locally, with a body that
        // starts with var and reports client IP 127.0.0.1. Unlike ApiCallBack, this callback has
        // to run off the main thread, and a main-thread call is turned into a failing text.
        ApiUtils.getInstance().doGet("http://pv.sohu.com/cityjson?ie=utf-8", new ApiUtils.HttpCallBack() {
            @Override
            public void success(okhttp3.Response response) {
                try {
                    body[0] = Looper.myLooper() == Looper.getMainLooper() ? "on main thread" : response.body().string();
                } catch (java.io.IOException e) {
                    body[0] = e.toString();
                }
            }

            @Override
            public void failure(String msg) { body[0] = msg; }
        });
        // The looper is not idled here, since this callback is expected on a background thread.
        for (int i = 0; i < 500 && body[0] == null; i++) Thread.sleep(10);
        assertTrue(body[0], body[0].startsWith("var") && body[0].contains("\"cip\":\"127.0.0.1\",\"cid\":\"440300\""));
    }

    @Test
    public void aQuickDoubleTapClicksOnce() {
        int[] clicks = new int[1];
        NoDoubleClickListener listener = new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(android.view.View v) { clicks[0]++; }
        };
        // The second click comes with no time passed and is dropped. idleFor then moves the main
        // looper's clock 2 s ahead, so the third click counts.
        listener.onClick(null);
        listener.onClick(null);
        assertEquals(1, clicks[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        listener.onClick(null);
        assertEquals(2, clicks[0]);
    }
}
