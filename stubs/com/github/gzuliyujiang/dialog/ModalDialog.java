// Stand-in for the AndroidPicker library's ModalDialog (not served by any registry here): a dialog with a top bar
// (cancel, title, OK) over a body that the pickers fill; OK calls onOk() and closes it, cancel only closes it.
package com.github.gzuliyujiang.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class ModalDialog extends Dialog {

    private final TextView titleView;
    /** Where the pickers put their wheels, below the top bar. */
    protected final LinearLayout body;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

    public ModalDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView cancel = button(activity, bar, "取消", DialogConfig.dialogColor.cancelTextColor, pad);
        cancel.setOnClickListener(v -> dismiss());
        titleView = new TextView(activity);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(16);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView ok = button(activity, bar, "确定", DialogConfig.dialogColor.okTextColor, pad);
        ok.setOnClickListener(v -> {
            onOk();
            dismiss();
        });
        root.addView(bar);

        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setGravity(DialogConfig.dialogStyle == 0 ? Gravity.BOTTOM : Gravity.CENTER);
    }

    private static TextView button(Activity activity, LinearLayout bar, String text, int color, int pad) {
        TextView t = new TextView(activity);
        t.setText(text);
        t.setTextColor(color);
        t.setTextSize(15);
        t.setPadding(pad, pad, pad, pad);
        bar.addView(t);
        return t;
    }

    /** Runs when OK is tapped, before the dialog closes. */
    protected abstract void onOk();

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public TextView getTitleView() {
        return titleView;
    }

    /** Height of the whole dialog in pixels. */
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
    }
}
