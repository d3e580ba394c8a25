package com.smart.android.smartcus.base;

import android.widget.Toast;

/**
 * Base of the main activity: exit() leaves the app when back is pressed twice within two seconds.
 */
public class BaseUpdateActivity extends BaseActivity {
    private static final long EXIT_INTERVAL = 2000;
    private long lastExitTime;

    public void exit() {
        long now = System.currentTimeMillis();
        if (now - lastExitTime > EXIT_INTERVAL) {
            lastExitTime = now;
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
        } else {
            BaseApplication.getInstance().finishActivity();
        }
    }
}
