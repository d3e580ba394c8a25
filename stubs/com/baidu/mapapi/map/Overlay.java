// Stand-in for the Baidu map SDK (not served here): something added to a BaiduMap, with its extra-info Bundle.
package com.baidu.mapapi.map;

import android.os.Bundle;

public abstract class Overlay {
    private final Bundle extraInfo;

    Overlay(Bundle extraInfo) {
        this.extraInfo = extraInfo;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }
}
