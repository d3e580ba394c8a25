// Stand-in for Huawei HMS Analytics (not served here): the analytics instance; keeps its context, sends nothing.
package com.huawei.hms.analytics;

import android.content.Context;

public class HiAnalyticsInstance {
    private final Context context;

    HiAnalyticsInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
