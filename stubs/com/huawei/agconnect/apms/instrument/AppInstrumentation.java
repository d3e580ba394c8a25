// Stand-in for Huawei AGConnect APMS (not served here): activity lifecycle timing hooks; they record nothing.
package com.huawei.agconnect.apms.instrument;

public class AppInstrumentation {

    public static void onActivityCreateEnd() {
    }

    public static void onActivityRestartBegin(String activityName) {
    }

    public static void onActivityRestartEnd() {
    }

    public static void onActivityResumeBegin(String activityName) {
    }

    public static void onActivityResumeEnd() {
    }

    public static void onActivityStartBegin(String activityName) {
    }

    public static void onActivityStartEnd() {
    }
}
