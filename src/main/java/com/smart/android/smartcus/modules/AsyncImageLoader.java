package com.smart.android.smartcus.modules;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.EncryptUtils;
import com.smart.android.smartcus.api.ApiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.Response;

/**
 * Downloads an image on a background thread (through ApiUtils, so the backend setting applies) and
 * hands it, or null when it cannot be had, with the caller's tag to the callback on the main thread.
 * With cache set, the image is kept in the app's cache folder and read from there next time.
 */
public class AsyncImageLoader {

    public interface ImageCallback {
        void onImageLoaded(Bitmap bitmap, int tag);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AsyncImageLoader(Context context) {
        this.context = context;
    }

    public void downloadImage(String url, int tag, boolean cache, ImageCallback callback) {
        if (url == null || url.isEmpty()) {
            deliver(null, tag, callback);
            return;
        }
        File file = new File(new File(context.getCacheDir(), "images"), EncryptUtils.encryptMD5ToString(url));
        if (cache && file.isFile()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) {
                deliver(bitmap, tag, callback);
                return;
            }
        }
        ApiUtils.getInstance().doGet(url, new ApiUtils.HttpCallBack() {
            @Override
            public void success(Response response) {
                Bitmap bitmap = null;
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        byte[] bytes = response.body().bytes();
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        if (bitmap != null && cache) save(file, bytes);
                    }
                } catch (IOException e) {
                    bitmap = null;
                }
                deliver(bitmap, tag, callback);
            }

            @Override
            public void failure(String msg) {
                deliver(null, tag, callback);
            }
        });
    }

    private static void save(File file, byte[] bytes) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            file.delete();
        }
    }

    private void deliver(Bitmap bitmap, int tag, ImageCallback callback) {
        if (callback != null) handler.post(() -> callback.onImageLoaded(bitmap, tag));
    }
}
