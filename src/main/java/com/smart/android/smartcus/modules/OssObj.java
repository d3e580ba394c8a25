package com.smart.android.smartcus.modules;

import android.os.Handler;
import android.os.Looper;

import com.smart.android.smartcus.api.ApiUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Objects of the storage service: PUT uploads and DELETE removes https://&lt;bucket&gt;.oss.example/&lt;key&gt;.
 * The public address of an object is the CDN host with the same key, so with the system property
 * {@value ApiUtils#BACKEND_PROPERTY} set, both reach the stand-in server at /&lt;key&gt;.
 * The callback runs on the main thread: onSuccess with the service's answer, onFailure with the reason.
 */
public class OssObj {

    public interface OssCallBack {
        void onSuccess(InputStream result);

        void onFailure(String error);
    }

    private static final OssObj instance = new OssObj();

    private final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static OssObj getInstance() {
        return instance;
    }

    public void uploadObjecctAsync(String bucket, String key, byte[] data, String mime, OssCallBack callBack) {
        send(new Request.Builder().url(address(bucket, key)).put(RequestBody.create(data, MediaType.parse(mime))).build(), callBack);
    }

    public void deleteObject(String bucket, String key, OssCallBack callBack) {
        send(new Request.Builder().url(address(bucket, key)).delete().build(), callBack);
    }

    private static HttpUrl address(String bucket, String key) {
        return ApiUtils.toBackend(new HttpUrl.Builder().scheme("https").host(bucket + ".oss.example").addPathSegments(key).build());
    }

    private void send(Request request, OssCallBack callBack) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callBack, null, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    byte[] body = r.body() == null ? new byte[0] : r.body().bytes();
                    if (r.isSuccessful()) deliver(callBack, new ByteArrayInputStream(body), null);
                    else deliver(callBack, null, "HTTP " + r.code());
                } catch (IOException e) {
                    deliver(callBack, null, e.getMessage());
                }
            }
        });
    }

    private void deliver(OssCallBack callBack, InputStream result, String error) {
        if (callBack == null) return;
        handler.post(() -> {
            if (result != null) callBack.onSuccess(result);
            else callBack.onFailure(error);
        });
    }
}
