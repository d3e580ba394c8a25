// Stand-in for the AndroidPicker library (not served by any registry here): what OptionPicker calls on OK.
package com.github.gzuliyujiang.wheelpicker.contract;

public interface OnOptionPickedListener {
    void onOptionPicked(int position, Object item);
}
