package com.smart.android.smartcus.modules;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.Utils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Share pictures: QR codes, watermarks and text on bitmaps, views as bitmaps, and saving or showing
 * them. Paddings and text sizes given to the watermark and text helpers are in dp.
 */
public class ImageUtil {

    /** Side of the QR code of getQcCodePic, in pixels; the picture in its middle is a fifth of it. */
    private static final int QC_SIZE = 500;

    /** The view as it is drawn on screen. */
    public static Bitmap convertViewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A QR code of the url with the picture in its middle; null when the url cannot be encoded. */
    public static Bitmap getQcCodePic(Context context, String url, Bitmap picture) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, QC_SIZE, QC_SIZE, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int width = matrix.getWidth(), height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (picture != null) {
            int side = width / 5;
            int left = (width - side) / 2, top = (height - side) / 2;
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(picture, null, new Rect(left, top, left + side, top + side), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return bitmap;
    }

    /** Saves the bitmap as name.jpg in the app's cache folder: its path, or null when it cannot be saved. */
    public static String saveImageToLocal(Bitmap bitmap, String name) {
        if (bitmap == null) return null;
        File file = new File(Utils.getApp().getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) return null;
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /** Adds the bitmap to the phone's gallery and says whether it worked. */
    public static void saveImageToGallery(Context context, Bitmap bitmap) {
        String uri = null;
        try {
            uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                    "SmartCus" + System.currentTimeMillis(), null);
        } catch (RuntimeException e) {
            // no gallery to write to
        }
        Toast.makeText(context, uri != null ? "图片已保存到相册" : "保存图片失败", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the image: a web address in the browser, a file of the app in the phone's image viewer,
     * handed over through the app's FileProvider, authority &lt;package&gt;.fileprovider.
     */
    public static void viewBigImage(Context context, String path) {
        if (path == null || path.isEmpty()) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (path.startsWith("http://") || path.startsWith("https://")) {
            intent.setData(Uri.parse(path));
        } else {
            intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path)), "image/*");
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以查看图片的应用", Toast.LENGTH_SHORT).show();
        }
    }

    /** The width of the text in the paint's size, rounded up. */
    public static int getTextWidth(Paint paint, String text) {
        return text == null ? 0 : (int) Math.ceil(paint.measureText(text));
    }

    /** A copy of src with the watermark paddingLeft, paddingTop dp from its top-left corner. */
    public static Bitmap createWaterMaskLeftTop(Context context, Bitmap src, Bitmap watermark, int paddingLeft, int paddingTop) {
        return createWaterMask(src, watermark, ConvertUtils.dp2px(paddingLeft), ConvertUtils.dp2px(paddingTop));
    }

    /** A copy of src with the watermark paddingRight, paddingTop dp from its top-right corner. */
    public static Bitmap createWaterMaskRightTop(Context context, Bitmap src, Bitmap watermark, int paddingRight, int paddingTop) {
        return createWaterMask(src, watermark,
                src.getWidth() - watermark.getWidth() - ConvertUtils.dp2px(paddingRight), ConvertUtils.dp2px(paddingTop));
    }

    private static Bitmap createWaterMask(Bitmap src, Bitmap watermark, int left, int top) {
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(result).drawBitmap(watermark, left, top, null);
        return result;
    }

    /** A copy of the bitmap with the text (size in dp) paddingRight, paddingBottom dp from its bottom-right corner. */
    public static Bitmap drawTextToRightBottom(Context context, Bitmap bitmap, String text, int size, int color,
                                               int paddingRight, int paddingBottom) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(ConvertUtils.dp2px(size));
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(result).drawText(text, result.getWidth() - getTextWidth(paint, text) - ConvertUtils.dp2px(paddingRight),
                result.getHeight() - ConvertUtils.dp2px(paddingBottom), paint);
        return result;
    }

    /** The bitmap scaled to the given width, keeping its proportions. */
    public static Bitmap scaleWithWidth(Bitmap bitmap, double width) {
        int height = Math.max(1, (int) Math.round(bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, (int) width, height, true);
    }
}
