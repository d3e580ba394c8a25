package com.smart.android.smartcus.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Application base: gives the app instance to the rest of the code and keeps the activities that
 * are alive, so that one of them or all of them (to quit the app) can be finished.
 */
public class BaseApplication extends Application {
    private static final String TAG = "BaseApplication";
    private static BaseApplication instance;
    private final List<Activity> activities = new ArrayList<>();

    static {
        // the lists load their next page when pulled up, which needs a footer
        SmartRefreshLayout.setDefaultRefreshFooterCreator((context, layout) -> new LoadMoreFooter(context));
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { activities.add(activity); }
            @Override public void onActivityDestroyed(Activity activity) { activities.remove(activity); }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        });
    }

    /** Finishes every activity of the app, which leaves it. */
    public void finishActivity() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }

    public void finishActivity(Activity activity) {
        if (activity != null) {
            activities.remove(activity);
            activity.finish();
        }
    }

    // The start-up hooks below are stand-ins: the push, location and storage SDKs they would start
    // are not available in this build, so each one only logs what it would do.

    /** Stand-in: would ask the Huawei push service for this device's push token. */
    protected void getToken() {
        Log.i(TAG, "getToken: Huawei push is not available, no push token requested");
    }

    /** Stand-in: would register this device with the Ali cloud push channel. */
    protected void initCloudChannel(Context context) {
        Log.i(TAG, "initCloudChannel: Ali cloud push is not available, no push channel opened");
    }

    /** Stand-in: would start the Baidu location client that keeps the current position. */
    protected void initBaiDuLocation() {
        Log.i(TAG, "initBaiDuLocation: Baidu location is not available, no location started");
    }

    /** Stand-in: would create the Ali OSS client used for uploads. */
    protected void initOss() {
        Log.i(TAG, "initOss: Ali OSS is not available, no storage client created");
    }
}
