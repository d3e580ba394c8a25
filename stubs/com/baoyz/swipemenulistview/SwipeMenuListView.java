// Stand-in for the SwipeMenuListView library (not served by any registry here): a ListView whose rows carry the menu
// made by the SwipeMenuCreator at their right end. A long press on a row shows or hides its menu (no swipe
// animation); tapping a menu item calls OnMenuItemClickListener with the row's position and the item's index.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Wraps the caller's adapter so that each row is a horizontal LinearLayout holding the adapter's
 * view and then a menu strip, which is built from the creator once per newly made row. It keeps a
 * single open position. A long press toggles it, a data change resets it, and each row's tag, its
 * position, is compared with it to show or hide the strip.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /** Return true to keep the menu open; false closes it. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    /** The row whose menu is shown (one at a time), or -1. */
    private int openPosition = -1;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unlike the library, which opens a menu by a horizontal swipe, this stub uses the list's
        // long-click listener. A caller that sets its own long-click listener therefore removes
        // the only way to open a menu.
        setOnItemLongClickListener((parent, view, position, id) -> {
            if (((ViewGroup) view).getChildCount() < 2) return false;
            openPosition = openPosition == position ? -1 : position;
            for (int i = 0; i < getChildCount(); i++) showMenu((ViewGroup) getChildAt(i));
            return true;
        });
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openPosition = -1;
        if (adapter != null) adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                openPosition = -1; // the rows may now be others
            }
        });
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /** A row: the adapter's own view, then (hidden until a long press) the menu's item views. */
    private View menuRow(int position, View convertView, ViewGroup parent, ListAdapter inner) {
        LinearLayout row = (LinearLayout) convertView;
        View old = row == null ? null : row.getChildAt(0);
        View content = inner.getView(position, old, parent);
        if (row == null) {
            row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            if (menuCreator != null) row.addView(menuView(row), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (content != old) {
            if (old != null) row.removeViewAt(0);
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            int height = lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height;
            row.addView(content, 0, new LinearLayout.LayoutParams(0, height, 1));
        }
        row.setTag(position);
        showMenu(row);
        return row;
    }

    private void showMenu(ViewGroup row) {
        if (row.getChildCount() > 1) row.getChildAt(1).setVisibility(row.getTag().equals(openPosition) ? VISIBLE : GONE);
    }

    private View menuView(LinearLayout row) {
        SwipeMenu menu = new SwipeMenu();
        menuCreator.create(menu);
        LinearLayout menuLayout = new LinearLayout(getContext());
        menuLayout.setVisibility(GONE);
        for (int i = 0; i < menu.items.size(); i++) {
            SwipeMenuItem item = menu.items.get(i);
            ImageView button = new ImageView(getContext());
            button.setScaleType(ImageView.ScaleType.CENTER);
            button.setBackground(item.background);
            if (item.icon != 0) button.setImageResource(item.icon);
            int index = i;
            button.setOnClickListener(v -> {
                boolean keepOpen = menuItemClickListener != null
                        && menuItemClickListener.onMenuItemClick((Integer) row.getTag(), menu, index);
                if (!keepOpen) {
                    openPosition = -1;
                    showMenu(row);
                }
            });
            menuLayout.addView(button, new LinearLayout.LayoutParams(
                    item.width > 0 ? item.width : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        menuLayout.setGravity(Gravity.CENTER_VERTICAL);
        return menuLayout;
    }

    /** Hands the adapter's rows out inside menu rows; everything else is the adapter's. */
    private class MenuAdapter implements ListAdapter {
        private final ListAdapter inner;

        MenuAdapter(ListAdapter inner) {
            this.inner = inner;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            return menuRow(position, convertView, parent, inner);
        }
        @Override public void registerDataSetObserver(DataSetObserver observer) { inner.registerDataSetObserver(observer); }
        @Override public void unregisterDataSetObserver(DataSetObserver observer) { inner.unregisterDataSetObserver(observer); }
        @Override public int getCount() { return inner.getCount(); }
        @Override public Object getItem(int position) { return inner.getItem(position); }
        @Override public long getItemId(int position) { return inner.getItemId(position); }
        @Override public boolean hasStableIds() { return inner.hasStableIds(); }
        @Override public int getItemViewType(int position) { return inner.getItemViewType(position); }
        @Override public int getViewTypeCount() { return inner.getViewTypeCount(); }
        @Override public boolean isEmpty() { return inner.isEmpty(); }
        @Override public boolean areAllItemsEnabled() { return inner.areAllItemsEnabled(); }
        @Override public boolean isEnabled(int position) { return inner.isEnabled(position); }
    }
}
