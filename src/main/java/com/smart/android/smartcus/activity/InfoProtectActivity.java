/*
 * Shows a full-screen privacy notice with three buttons. One opens the privacy policy in
 * WebViewActivity, one calls the app's no-argument finishActivity, and one finishes this screen
 * with RESULT_OK so the launching screen can tell the user chose to continue. Window flags are
 * applied before the base onCreate, and the toolbar view is hidden after the layout is set.
 */
package com.smart.android.smartcus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

import com.smart.android.smartcus.MyApp;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.WebViewActivity;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.base.BaseActivity;

public class InfoProtectActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window is switched to full screen before super.onCreate and setContentView, so the
        // layout is drawn without the status bar.
        setTranslucentStatus();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_infoprotect);
        findViewById(R.id.top_toolbar).setVisibility(View.GONE);
        initView();
    }

    private void setTranslucentStatus() {
        //需要设置Android窗口全屏显示，避免绘制到状态栏区域
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //隐藏actionbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        //隐藏导航栏，进入沉浸模式
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    }

    private void initView() {
        findViewById(R.id.btn_privacy).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                Intent intent = new Intent(InfoProtectActivity.this, WebViewActivity.class);
                // Passes the page address under the vrUrl key and the heading under title.
                intent.putExtra("vrUrl", "https://www.app-site.example/privacy.html");
                intent.putExtra("title", "隐私政策");
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_exit).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                MyApp.getInstance().finishActivity();
            }
        });

        findViewById(R.id.btn_continute).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                setResult(RESULT_OK);
                MyApp.getInstance().finishActivity(InfoProtectActivity.this);
            }
        });
    }
}
