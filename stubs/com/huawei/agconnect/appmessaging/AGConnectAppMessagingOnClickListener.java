// Stand-in for Huawei AGConnect App Messaging (not served here): told when the user taps an in-app message.
package com.huawei.agconnect.appmessaging;

import com.huawei.agconnect.appmessaging.model.Action;
import com.huawei.agconnect.appmessaging.model.AppMessage;

public interface AGConnectAppMessagingOnClickListener {
    void onMessageClick(AppMessage appMessage, Action action);
}
