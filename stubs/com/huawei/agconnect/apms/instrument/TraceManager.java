// Stand-in for Huawei AGConnect APMS (not served here): starts an activity trace; records nothing.
package com.huawei.agconnect.apms.instrument;

public class TraceManager {

    public static void startActivityTrace(String activityName) {
    }
}
