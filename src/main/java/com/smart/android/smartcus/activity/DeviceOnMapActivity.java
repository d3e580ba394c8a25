/*
 * Opens the device map screen and reads an activeSegment value (default 0) from the launch extras.
 * With no extras it shows an error toast and closes before initView runs.
 */
package com.smart.android.smartcus.activity;

import android.os.Bundle;

import com.smart.android.smartcus.MyApp;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.base.BaseActivity;
import com.smart.android.smartcus.modules.ToastUtility;

public class DeviceOnMapActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deviceonmap);
        setTitle("设备地图");
        showBackwardView("返回", true);
        if (getIntent().getExtras() == null) {
            ToastUtility.showShort("参数错误");
            MyApp.getInstance().finishActivity(this);
            return;
        }
        int activeSegment = getIntent().getExtras().getInt("activeSegment", 0);
        initView();
    }

    private void initView() {

    }
}
