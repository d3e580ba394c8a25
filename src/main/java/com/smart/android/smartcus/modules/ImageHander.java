package com.smart.android.smartcus.modules;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.util.List;

/**
 * Bitmap work of the share pictures and the VR room: resizing, cropping, cutting out an area,
 * stacking layers and blending them with the light map and the material image.
 */
public class ImageHander {

    /** Widest picture kept for uploads and share pictures, in pixels. */
    private static final int MAX_WIDTH = 1080;

    /** The picture scaled down to at most MAX_WIDTH wide, keeping its proportions; null for null. */
    public static Bitmap ResizeImage(Bitmap bitmap) {
        if (bitmap == null) return null;
        if (bitmap.getWidth() <= MAX_WIDTH) return bitmap;
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * MAX_WIDTH / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, MAX_WIDTH, height, true);
    }

    /** The width x height part at x, y; null when the bitmap is null or the rectangle leaves it. */
    public static Bitmap ImageCropWithRect(Bitmap bitmap, int x, int y, int width, int height) {
        if (bitmap == null) return null;
        try {
            return Bitmap.createBitmap(bitmap, x, y, width, height);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Only the part of the bitmap inside the path (an area's polygon); transparent elsewhere. */
    public static Bitmap CreateMultiAnglePic(Bitmap bitmap, Path path) {
        if (bitmap == null || path == null) return null;
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawPath(path, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /** The layers drawn one over the other, in order, on a transparent width x height bitmap. */
    public static Bitmap DrawImage(List<Bitmap> bitmaps, int width, int height) {
        if (bitmaps == null || width <= 0 || height <= 0) return null;
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null) canvas.drawBitmap(bitmap, 0, 0, null);
        }
        return result;
    }

    /**
     * The colours multiplied with the light map (stretched to their size): the light's shading on
     * the coloured areas, transparent where the colours are.
     */
    public static Bitmap SetMultiply(Context context, Bitmap light, Bitmap colors) {
        if (light == null || colors == null) return null;
        Bitmap result = colors.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        canvas.drawBitmap(light, null, new Rect(0, 0, result.getWidth(), result.getHeight()), paint);
        return result;
    }

    /** The overlay (stretched to the image's size) drawn over a copy of the image. */
    public static Bitmap SetImageOverlay(Context context, Bitmap image, Bitmap overlay) {
        if (image == null || overlay == null) return null;
        Bitmap result = image.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(overlay, null, new Rect(0, 0, result.getWidth(), result.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
