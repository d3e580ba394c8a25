// Stand-in for Huawei AGConnect (not served here): the SDK instance, made by initialize; keeps the context, sends nothing.
package com.huawei.agconnect;

import android.content.Context;

public class AGConnectInstance {
    private static AGConnectInstance instance;

    private final Context context;

    private AGConnectInstance(Context context) {
        this.context = context;
    }

    public static AGConnectInstance getInstance() {
        return instance;
    }

    public static void initialize(Context context) {
        instance = new AGConnectInstance(context);
    }

    public Context getContext() {
        return context;
    }
}
