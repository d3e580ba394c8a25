// Stand-in for the KProgressHUD library (not served by any registry here): a progress dialog with a spinner,
// a label and a details text on a rounded panel.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {

    public enum Style { SPIN_INDETERMINATE }

    private final Dialog dialog;
    private final GradientDrawable panel = new GradientDrawable();
    private final TextView label;
    private final TextView details;

    private KProgressHUD(Context context) {
        float dp = context.getResources().getDisplayMetrics().density;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = (int) (16 * dp);
        root.setPadding(pad, pad, pad, pad);
        panel.setCornerRadius(10 * dp);
        panel.setColor(0xB0000000);
        root.setBackground(panel);
        root.addView(new ProgressBar(context));
        label = text(context, root, 16);
        details = text(context, root, 13);

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private static TextView text(Context context, LinearLayout root, int sp) {
        TextView t = new TextView(context);
        t.setTextColor(Color.WHITE);
        t.setTextSize(sp);
        t.setGravity(Gravity.CENTER);
        t.setVisibility(TextView.GONE);
        root.addView(t);
        return t;
    }

    private static void setText(TextView t, String s) {
        t.setText(s);
        t.setVisibility(s == null || s.isEmpty() ? TextView.GONE : TextView.VISIBLE);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /** Only the spinner style exists. */
    public KProgressHUD setStyle(Style style) {
        // The style argument is ignored in this stub and the spinner always shows, unlike the real
        // library, which also offers determinate pie, annulus and bar styles.
        return this;
    }

    public KProgressHUD setLabel(String text) {
        setText(label, text);
        return this;
    }

    public KProgressHUD setDetailsLabel(String text) {
        setText(details, text);
        return this;
    }

    /** Colour of the panel behind the spinner and texts. */
    public KProgressHUD setBackgroundColor(int color) {
        panel.setColor(color);
        return this;
    }

    public KProgressHUD show() {
        if (!dialog.isShowing()) dialog.show();
        return this;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        if (dialog.isShowing()) dialog.dismiss();
    }
}
