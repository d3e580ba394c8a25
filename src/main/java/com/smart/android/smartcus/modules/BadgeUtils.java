package com.smart.android.smartcus.modules;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * The number on the app's launcher icon, through the Huawei/Honor launcher's badge provider.
 * Elsewhere the call fails and nothing happens.
 */
public class BadgeUtils {

    public static void setCount(int count, Context context) {
        try {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch == null || launch.getComponent() == null) return;
            Bundle extra = new Bundle();
            extra.putString("package", context.getPackageName());
            extra.putString("class", launch.getComponent().getClassName());
            extra.putInt("badgenumber", count);
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                    "change_badge", null, extra);
        } catch (Exception e) {
            // not a Huawei launcher, or badges are not allowed
        }
    }
}
