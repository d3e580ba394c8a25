// Stand-in for Huawei AGConnect APMS (not served here): performance monitoring that keeps its switch and the custom
// traces made, and sends nothing.
package com.huawei.agconnect.apms;

import com.huawei.agconnect.apms.custom.CustomTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class APMS {
    private static final APMS instance = new APMS();

    private boolean collectionEnabled;
    private final List<CustomTrace> customTraces = new ArrayList<>();

    private APMS() {
    }

    public static APMS getInstance() {
        return instance;
    }

    public void enableCollection(boolean enabled) {
        collectionEnabled = enabled;
    }

    public boolean isCollectionEnabled() {
        return collectionEnabled;
    }

    public CustomTrace createCustomTrace(String name) {
        CustomTrace trace = new CustomTrace(name);
        customTraces.add(trace);
        return trace;
    }

    public List<CustomTrace> getCustomTraces() {
        return Collections.unmodifiableList(customTraces);
    }
}
