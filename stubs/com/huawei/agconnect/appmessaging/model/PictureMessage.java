// Stand-in for Huawei AGConnect App Messaging (not served here): an in-app message showing a picture with a link.
package com.huawei.agconnect.appmessaging.model;

public class PictureMessage extends AppMessage {

    public static class Picture {
        private final String actionUrl;

        public Picture(String actionUrl) {
            this.actionUrl = actionUrl;
        }

        public String getActionUrl() {
            return actionUrl;
        }
    }

    private final Picture picture;

    public PictureMessage(Picture picture) {
        this.picture = picture;
    }

    public Picture getPicture() {
        return picture;
    }
}
