// Stand-in for Huawei AGConnect App Messaging (not served here): an in-app message.
package com.huawei.agconnect.appmessaging.model;

public class AppMessage {
}
