// Stand-in for the SwipeMenuListView library (not served by any registry here): the menu of a row, the items the
// SwipeMenuCreator adds.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

    final List<SwipeMenuItem> items = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }
}
