// Stand-in for the AndroidPicker library (not served by any registry here): called with the entries checked in the
// three wheels (null where a wheel has none) each time the choice changes.
package com.github.gzuliyujiang.wheelpicker.contract;

public interface OnLinkageSelectedListener {
    void onLinkageSelected(Object first, Object second, Object third);
}
