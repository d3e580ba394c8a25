// Stand-in for the AndroidPicker library's OptionPicker (not served by any registry here): a list to pick one entry
// from; OK hands the checked position and entry to the listener.
package com.github.gzuliyujiang.wheelpicker;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.gzuliyujiang.dialog.ModalDialog;
import com.github.gzuliyujiang.wheelpicker.contract.OnOptionPickedListener;
import com.github.gzuliyujiang.wheelview.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

public class OptionPicker extends ModalDialog {

    private final WheelView wheel;
    private List<?> data = new ArrayList<>();
    private OnOptionPickedListener listener;

    public OptionPicker(Activity activity) {
        super(activity);
        wheel = new WheelView(activity);
        body.addView(wheel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setData(List<?> data) {
        this.data = data;
        wheel.setData(data, 0);
    }

    public void setDefaultPosition(int position) {
        wheel.setData(data, position);
    }

    public void setOnOptionPickedListener(OnOptionPickedListener l) {
        listener = l;
    }

    @Override
    protected void onOk() {
        if (listener != null && wheel.getCurrentItem() != null) listener.onOptionPicked(wheel.getCurrentPosition(), wheel.getCurrentItem());
    }
}
