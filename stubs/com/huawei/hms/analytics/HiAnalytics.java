// Stand-in for Huawei HMS Analytics (not served here): hands out an analytics instance for the context.
package com.huawei.hms.analytics;

import android.content.Context;

public class HiAnalytics {

    public static HiAnalyticsInstance getInstance(Context context) {
        return new HiAnalyticsInstance(context);
    }
}
