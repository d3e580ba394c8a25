/*
 * A static help screen: it shows its layout, sets a title and adds the back view, and holds no
 * state or logic of its own.
 */
package com.smart.android.smartcus.activity;

import android.os.Bundle;

import com.smart.android.smartcus.R;
import com.smart.android.smartcus.base.BaseActivity;

/**
 * Explains the colour schemes of CoordinateColorFragment.
 */
public class CoordinateHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coordinate_help);
        setTitle("配色帮助");
        showBackwardView("返回", true);
    }
}
