// Stand-in for the AndroidPicker library's WheelView (not served by any registry here): a single-choice list in place
// of a turning wheel; each entry is shown as formatItem() gives it.
package com.github.gzuliyujiang.wheelview.widget;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.github.gzuliyujiang.wheelpicker.entity.AddressEntity;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends ListView {

    private final List<Object> data = new ArrayList<>();

    public WheelView(Context context) {
        super(context);
        setChoiceMode(CHOICE_MODE_SINGLE);
    }

    /** Shows the entries and checks the one at {@code position} (none when out of range). */
    public void setData(List<?> list, int position) {
        data.clear();
        data.addAll(list);
        List<String> labels = new ArrayList<>();
        for (Object o : data) labels.add(formatItem(o));
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, labels));
        clearChoices();
        if (position >= 0 && position < data.size()) {
            setItemChecked(position, true);
            setSelection(position);
        }
    }

    /** The text of an entry: the name of a place, or the entry as a string ("" for none). */
    public String formatItem(Object item) {
        if (item == null) return "";
        if (item instanceof AddressEntity) return ((AddressEntity) item).getName();
        return item.toString();
    }

    public int getCurrentPosition() {
        return getCheckedItemPosition();
    }

    /** The checked entry, or null. */
    public Object getCurrentItem() {
        int position = getCheckedItemPosition();
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }
}
