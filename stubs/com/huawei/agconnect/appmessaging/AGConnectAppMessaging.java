// Stand-in for Huawei AGConnect App Messaging (not served here): in-app messages that are never fetched or shown;
// keeps its switches, the events triggered and the click listeners.
package com.huawei.agconnect.appmessaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AGConnectAppMessaging {
    private static final AGConnectAppMessaging instance = new AGConnectAppMessaging();

    private boolean fetchMessageEnable;
    private boolean displayEnable;
    private final List<String> triggeredEvents = new ArrayList<>();
    private final List<AGConnectAppMessagingOnClickListener> onClickListeners = new ArrayList<>();

    private AGConnectAppMessaging() {
    }

    public static AGConnectAppMessaging getInstance() {
        return instance;
    }

    public void setFetchMessageEnable(boolean enable) {
        fetchMessageEnable = enable;
    }

    public boolean isFetchMessageEnable() {
        return fetchMessageEnable;
    }

    public void setDisplayEnable(boolean enable) {
        displayEnable = enable;
    }

    public boolean isDisplayEnable() {
        return displayEnable;
    }

    /**
     * This stub only records the event id. In App Messaging itself, trigger asks for any in-app
     * message tied to that event to be shown.
     */
    public void trigger(String eventId) {
        triggeredEvents.add(eventId);
    }

    public List<String> getTriggeredEvents() {
        return Collections.unmodifiableList(triggeredEvents);
    }

    public void addOnClickListener(AGConnectAppMessagingOnClickListener listener) {
        onClickListeners.add(listener);
    }

    public List<AGConnectAppMessagingOnClickListener> getOnClickListeners() {
        return Collections.unmodifiableList(onClickListeners);
    }
}
