// Stand-in for Huawei AGConnect App Messaging (not served here): what the user did on an in-app message.
package com.huawei.agconnect.appmessaging.model;

public class Action {
}
