package com.smart.android.smartcus.base;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of a form or a menu: icon, text, then either a text on the right or an edit field, and
 * an arrow. One of the init methods sets the row up.
 */
public class MyOneLineView extends LinearLayout {
    private final ImageView iconView;
    private final TextView textView;
    private final EditText editText;
    private final TextView rightTextView;
    private final TextView arrowView;

    public MyOneLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(dp(48));
        setPadding(dp(12), 0, dp(12), 0);

        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(dp(24), dp(24)));

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setPadding(dp(8), 0, dp(8), 0);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        editText = new EditText(context);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        editText.setSingleLine(true);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        rightTextView = new TextView(context);
        rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        rightTextView.setGravity(Gravity.END);
        addView(rightTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        arrowView = new TextView(context);
        arrowView.setText(">");
        arrowView.setPadding(dp(8), 0, 0, 0);
        addView(arrowView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Icon and text, with the arrow. */
    public void init(int iconRes, String text) {
        initMine(iconRes, text, "", true);
    }

    /** Icon, text and a text on the right; the arrow if showArrow. */
    public void initMine(int iconRes, String text, String rightText, boolean showArrow) {
        setRow(iconRes, text, false);
        rightTextView.setText(rightText);
        showArrow(showArrow);
    }

    /** Icon, text and an edit field with this hint, no arrow. */
    public void initItemWidthEdit(int iconRes, String text, String hint) {
        setRow(iconRes, text, true);
        editText.setHint(hint);
        showArrow(false);
    }

    private void setRow(int iconRes, String text, boolean withEdit) {
        if (iconRes != 0) iconView.setImageResource(iconRes);
        iconView.setVisibility(iconRes != 0 ? View.VISIBLE : View.GONE);
        textView.setText(text);
        editText.setVisibility(withEdit ? View.VISIBLE : View.GONE);
        rightTextView.setVisibility(withEdit ? View.GONE : View.VISIBLE);
    }

    public void showArrow(boolean show) {
        arrowView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setRightText(String text) {
        rightTextView.setText(text);
    }

    /** colorRes is a colour resource id. */
    public void setRightTextColor(int colorRes) {
        rightTextView.setTextColor(getContext().getColor(colorRes));
    }

    public void setEditContent(String content) {
        editText.setText(content);
    }

    public String getEditContent() {
        return editText.getText().toString();
    }

    /** A click anywhere on the row calls listener; tag tells the rows apart (View.getTag()). */
    public void setOnRootClickListener(View.OnClickListener listener, int tag) {
        setTag(tag);
        setOnClickListener(listener);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
