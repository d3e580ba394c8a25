package com.smart.android.smartcus.api;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's way to its backend. Tables and their actions live under {@link #ROOT} (ROOT/table[/action]);
 * a plain list is a GET of ROOT/table with the filter as query parameters, a list by action a POST of the filter.
 * Records and parameters go as a JSON body (as query parameters for GET). The answer is the envelope
 * {Errno, Errmsg, Data}: Errno 0 reaches success, anything else, a network error or an unreadable answer
 * reaches failure. ApiCallBack runs on the main thread; requests may be made from any thread.
 * <p>
 * The system property {@value #BACKEND_PROPERTY} (e.g. http://127.0.0.1:8088) sends every request, absolute
 * addresses and doGet included, to that server with its path and query kept; without it the named addresses stand.
 */
public class ApiUtils {

    public static final String BACKEND_PROPERTY = "smartcus.backend";

    private static final String ROOT = "https://api.colorapp.example/api";
    private static final int NETWORK_ERROR = -1;
    private static final int BAD_ANSWER = -2;
    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");
    /** Screens put EditText contents (Editable) into their parameters: they go as text. */
    private static final ValueFilter AS_TEXT = (object, name, value) -> value instanceof CharSequence ? value.toString() : value;

    private static final ApiUtils instance = new ApiUtils();

    private final OkHttpClient client = new OkHttpClient();

    public enum RequestMethod { GET, POST, PUT, DELETE }

    public interface ApiCallBack {
        void success(ApiResult result);

        void failure(ApiResult result);
    }

    /** Raw answers of doGet, on a background thread; the response is closed after success returns. */
    public interface HttpCallBack {
        void success(Response response);

        void failure(String msg);
    }

    public static ApiUtils getInstance() {
        return instance;
    }

    /** A page of a table: Data = {total, recordList}. */
    public void request(String table, PagerFilter filter, ApiCallBack callBack) {
        send(RequestMethod.GET, ROOT + "/" + table.trim(), filterParams(filter), callBack);
    }

    /** A page of a table through a named list action (ListExtend, PaletteMainList, ...). */
    public void request(String table, String action, PagerFilter filter, ApiCallBack callBack) {
        send(RequestMethod.POST, ROOT + "/" + table.trim() + "/" + action, filterParams(filter), callBack);
    }

    /** Creates (POST), updates (PUT, whole record by id) or deletes (DELETE) a record of a table. */
    public void request(RequestMethod method, String table, Map<String, Object> data, ApiCallBack callBack) {
        send(method, ROOT + "/" + table.trim(), data, callBack);
    }

    /** A named action of a table (Gy_Customer/CustomerPay, Shop_user/OrderList, ...). */
    public void request(RequestMethod method, String table, String action, Map<String, Object> data, ApiCallBack callBack) {
        send(method, ROOT + "/" + table.trim() + "/" + action, data, callBack);
    }

    /** An action of a service at an absolute address (url/action, or url itself when action is null). */
    public void request(String url, RequestMethod method, String action, Map<String, Object> data, ApiCallBack callBack) {
        send(method, action == null ? url : url + "/" + action, data, callBack);
    }

    public void doGet(String url, HttpCallBack callBack) {
        Request request;
        try {
            request = build(RequestMethod.GET, url, null);
        } catch (IllegalArgumentException e) {
            if (callBack != null) callBack.failure(e.getMessage());
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callBack != null) callBack.failure(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (callBack != null) callBack.success(r);
                }
            }
        });
    }

    private static Map<String, Object> filterParams(PagerFilter filter) {
        if (filter == null) filter = new PagerFilter();
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("strWhere", filter.getStrWhere());
        params.put("sortField", filter.getSortField());
        params.put("sortDirection", filter.getSortDirection());
        params.put("pageSize", filter.getPageSize());
        params.put("pageIndex", filter.getPageIndex());
        return params;
    }

    private void send(RequestMethod method, String url, Map<String, Object> data, ApiCallBack callBack) {
        Request request;
        try {
            request = build(method, url, data);
        } catch (IllegalArgumentException e) {
            deliver(callBack, result(NETWORK_ERROR, e.getMessage()));
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callBack, result(NETWORK_ERROR, "网络连接失败：" + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    deliver(callBack, read(r));
                }
            }
        });
    }

    private static Request build(RequestMethod method, String url, Map<String, Object> data) {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) throw new IllegalArgumentException("无效的地址：" + url);
        HttpUrl.Builder address = toBackend(parsed).newBuilder();
        RequestBody body = null;
        if (method == RequestMethod.GET) {
            if (data != null) {
                for (Map.Entry<String, Object> e : data.entrySet()) {
                    if (e.getValue() != null) address.addQueryParameter(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        } else {
            String json = JSON.toJSONString(data == null ? new JSONObject() : data, AS_TEXT,
                    SerializerFeature.DisableCircularReferenceDetect);
            body = RequestBody.create(json, JSON_TYPE);
        }
        return new Request.Builder().url(address.build()).method(method.name(), body).build();
    }

    /** The address on the server named by {@value #BACKEND_PROPERTY}, when it is set. */
    public static HttpUrl toBackend(HttpUrl url) {
        String backend = System.getProperty(BACKEND_PROPERTY);
        if (backend == null || backend.isEmpty()) return url;
        HttpUrl server = HttpUrl.parse(backend);
        if (server == null) throw new IllegalArgumentException("无效的 " + BACKEND_PROPERTY + "：" + backend);
        return url.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build();
    }

    private static ApiResult read(Response response) {
        try {
            JSONObject answer = JSON.parseObject(response.body().string());
            if (answer != null && answer.containsKey("Errno")) {
                Object data = answer.get("Data");
                ApiResult result = result(answer.getIntValue("Errno"), answer.getString("Errmsg"));
                result.Data = data == null || data instanceof String ? (String) data
                        : JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect);
                return result;
            }
        } catch (IOException | RuntimeException ignored) {
            // falls through to the unreadable answer
        }
        return result(BAD_ANSWER, "服务器应答无法识别（HTTP " + response.code() + "）");
    }

    private static ApiResult result(int errno, String errmsg) {
        ApiResult result = new ApiResult();
        result.Errno = errno;
        result.Errmsg = errmsg;
        return result;
    }

    private static void deliver(ApiCallBack callBack, ApiResult result) {
        if (callBack == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (result.Errno == 0) callBack.success(result);
            else callBack.failure(result);
        });
    }
}
