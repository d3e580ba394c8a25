package com.smart.android.smartcus.modules;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A picked image (photo picker, document or content URI, or a file URI) as a file path that
 * BitmapFactory and ExifInterface can read. Content is copied to the app's cache, since a
 * document's own file is out of the app's reach; null when it cannot be read.
 */
public class AlbumPhoto {

    public static String handleImgeOnKitKat(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        File file = new File(context.getCacheDir(), "AlbumPhoto");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) return null;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
