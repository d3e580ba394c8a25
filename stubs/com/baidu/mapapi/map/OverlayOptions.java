// Stand-in for the Baidu map SDK (not served here): the description of an overlay, from which BaiduMap makes it.
package com.baidu.mapapi.map;

import android.os.Bundle;

public abstract class OverlayOptions {
    Bundle extraInfo;

    public OverlayOptions extraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
        return this;
    }

    abstract Overlay createOverlay();
}
