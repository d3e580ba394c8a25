// Stand-in for the SwipeMenuListView library (not served by any registry here): fills the menu of a row.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
