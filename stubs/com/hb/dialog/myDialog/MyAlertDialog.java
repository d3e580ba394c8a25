// Stand-in for the hb BaseDialog library's MyAlertDialog (not served by any registry here): a dialog with a title,
// a message and up to two buttons; a button runs its listener, then closes the dialog.
package com.hb.dialog.myDialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyAlertDialog {

    protected final Context context;
    protected final Dialog dialog;
    /** Title, message (or, in subclasses, another field) and the button row, top to bottom. */
    protected final LinearLayout content;
    private final TextView title;
    private final TextView msg;
    private final Button positive;
    private final Button negative;
    /** Whether a button closes the dialog after its listener ran. */
    protected boolean closeOnClick = true;

    public MyAlertDialog(Context context) {
        this.context = context;
        float dp = context.getResources().getDisplayMetrics().density;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * dp);
        content.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(8 * dp);
        content.setBackground(bg);

        title = new TextView(context);
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.BLACK);
        content.addView(title);
        msg = new TextView(context);
        msg.setTextSize(15);
        msg.setTextColor(Color.DKGRAY);
        msg.setPadding(0, pad / 2, 0, pad / 2);
        content.addView(msg);

        LinearLayout buttons = new LinearLayout(context);
        negative = button(buttons);
        positive = button(buttons);
        content.addView(buttons);

        dialog.setContentView(content, new ViewGroup.LayoutParams((int) (280 * dp), ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private Button button(LinearLayout row) {
        Button b = new Button(context);
        b.setVisibility(View.GONE);
        row.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return b;
    }

    private void bind(Button b, String text, View.OnClickListener listener) {
        b.setText(text);
        b.setVisibility(View.VISIBLE);
        b.setOnClickListener(v -> {
            if (listener != null) listener.onClick(v);
            if (closeOnClick) dialog.dismiss();
        });
    }

    public MyAlertDialog builder() {
        return this;
    }

    public MyAlertDialog setTitle(String text) {
        title.setText(text);
        return this;
    }

    public MyAlertDialog setMsg(String text) {
        msg.setText(text);
        return this;
    }

    public MyAlertDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public MyAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        bind(positive, text, listener);
        return this;
    }

    public MyAlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        bind(negative, text, listener);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
