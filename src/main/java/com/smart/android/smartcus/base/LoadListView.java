package com.smart.android.smartcus.base;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that asks its listener for more rows when it is scrolled to its last row. It asks
 * again only after loadComplete().
 */
public class LoadListView extends ListView implements AbsListView.OnScrollListener {
    private ILoadListener2 listener;
    private boolean isLoading;

    public LoadListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public void setInterface(ILoadListener2 listener) {
        this.listener = listener;
    }

    public void loadComplete() {
        isLoading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && !isLoading && listener != null
                && getCount() > 0 && getLastVisiblePosition() == getCount() - 1) {
            isLoading = true;
            listener.onLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public interface ILoadListener2 {
        void onLoad();
    }
}
