// Stand-in for the NiceSpinner library (not served by any registry here): a TextView that, when tapped, drops down
// the list given by attachDataSource; picking an entry shows it and calls the item-selected listener.
package org.angmarch.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NiceSpinner extends TextView {

    private final List<Object> items = new ArrayList<>();
    private OnSpinnerItemSelectedListener listener;

    public NiceSpinner(Context context) {
        this(context, null);
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(v -> showDropDown());
    }

    private void showDropDown() {
        ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setAnchorView(this);
        popup.setModal(true);
        popup.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
        popup.setOnItemClickListener((parent, view, position, id) -> {
            setText(String.valueOf(items.get(position)));
            popup.dismiss();
            if (listener != null) listener.onItemSelected(this, view, position, id);
        });
        popup.show();
    }

    /** The entries of the drop-down list. */
    public <T> void attachDataSource(List<T> list) {
        items.clear();
        items.addAll(list);
    }

    public void setOnSpinnerItemSelectedListener(OnSpinnerItemSelectedListener l) {
        listener = l;
    }
}
