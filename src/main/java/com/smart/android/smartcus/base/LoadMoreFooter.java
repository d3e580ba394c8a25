package com.smart.android.smartcus.base;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.ConvertUtils;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.simple.SimpleComponent;

/**
 * The footer of the SmartRefreshLayout lists (set as their default in BaseApplication): a line of text under the
 * list while it is pulled up and while the next page loads. Without a footer the layout never starts loading more.
 */
public class LoadMoreFooter extends SimpleComponent implements RefreshFooter {
    private final TextView text;
    private boolean noMoreData;

    public LoadMoreFooter(Context context) {
        super(context, null, 0);
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setText("上拉加载更多");
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, ConvertUtils.dp2px(50)));
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout layout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        if (noMoreData) return;
        if (newState == RefreshState.Loading || newState == RefreshState.LoadReleased) text.setText("正在加载...");
        else if (newState == RefreshState.ReleaseToLoad) text.setText("释放立即加载");
        else text.setText("上拉加载更多");
    }

    @Override
    public boolean setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
        text.setText(noMoreData ? "没有更多数据了" : "上拉加载更多");
        return true;
    }
}
