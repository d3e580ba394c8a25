package com.smart.android.smartcus.base;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.smart.android.smartcus.R;

/**
 * Activity base with a title bar (layout_title_bar) above the content given to setContentView.
 * The bar stays gone until setTitle, showBackwardView or showShareView is called; it then takes
 * the place of the action bar.
 */
public class BaseActivity extends AppCompatActivity {
    private View titleBar;
    private TextView titleView;
    private TextView backwardView;
    private TextView shareView;

    @Override
    public void setContentView(int layoutResID) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        getLayoutInflater().inflate(R.layout.layout_title_bar, root, true);
        titleBar = root.findViewById(R.id.top_toolbar);
        titleView = titleBar.findViewById(R.id.nav_title);
        backwardView = titleBar.findViewById(R.id.nav_left);
        backwardView.setOnClickListener(v -> finish());
        // The activity sets its own click listener on btn_share.
        shareView = titleBar.findViewById(R.id.btn_share);
        getLayoutInflater().inflate(layoutResID, root, true);
        super.setContentView(root);
    }

    public void setTitle(String title) {
        super.setTitle(title);
        titleView.setText(title);
        showTitleBar();
    }

    /** A control on the left of the title bar that closes this activity. */
    public void showBackwardView(String text, boolean show) {
        backwardView.setText(text);
        backwardView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) showTitleBar();
    }

    /** An icon on the right of the title bar (id btn_share). */
    public void showShareView(int resId, boolean show) {
        shareView.setCompoundDrawablesRelativeWithIntrinsicBounds(resId, 0, 0, 0);
        shareView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) showTitleBar();
    }

    private void showTitleBar() {
        titleBar.setVisibility(View.VISIBLE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }
}
