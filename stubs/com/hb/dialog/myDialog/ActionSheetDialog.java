// Stand-in for the hb BaseDialog library's ActionSheetDialog (not served by any registry here): a sheet at the bottom
// of the screen with a title, a list of items and a cancel item; tapping an item closes the sheet and calls its
// listener with the item's 1-based position.
package com.hb.dialog.myDialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionSheetDialog {

    /** Item text colours; the callers pass only null (the default colour). */
    public enum SheetItemColor { }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    private final Context context;
    private final Dialog dialog;
    private final LinearLayout items;
    private final TextView title;

    public ActionSheetDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        title = item("");
        title.setTextColor(Color.GRAY);
        title.setVisibility(TextView.GONE);
        root.addView(title);
        items = new LinearLayout(context);
        items.setOrientation(LinearLayout.VERTICAL);
        root.addView(items);
        TextView cancel = item("取消");
        cancel.setOnClickListener(v -> dialog.dismiss());
        root.addView(cancel);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private TextView item(String text) {
        TextView t = new TextView(context);
        int pad = (int) (14 * context.getResources().getDisplayMetrics().density);
        t.setPadding(pad, pad, pad, pad);
        t.setGravity(Gravity.CENTER);
        t.setTextSize(17);
        t.setTextColor(Color.BLACK);
        t.setText(text);
        return t;
    }

    public ActionSheetDialog builder() {
        return this;
    }

    public ActionSheetDialog setTitle(String text) {
        title.setText(text);
        title.setVisibility(TextView.VISIBLE);
        return this;
    }

    public ActionSheetDialog addSheetItem(String text, SheetItemColor color, OnSheetItemClickListener listener) {
        int which = items.getChildCount() + 1;
        TextView t = item(text);
        t.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) listener.onClick(which);
        });
        items.addView(t);
        return this;
    }

    public void show() {
        dialog.show();
    }
}
