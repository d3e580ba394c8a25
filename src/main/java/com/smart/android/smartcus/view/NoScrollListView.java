/*
 * Makes the ListView measure to the full height of its rows by replacing the parent's height limit
 * with a very large AT_MOST bound.
 */
package com.smart.android.smartcus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NoScrollListView extends ListView {

    public NoScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NoScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollListView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //设置MeasureSpec.AT_MOST 为系统尽可以去的大，配合getChildMeasureSpec使用
        int heightMs = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

        // The size is Integer.MAX_VALUE shifted right by 2 because MeasureSpec keeps the mode in
        // the top two bits.
        super.onMeasure(widthMeasureSpec, heightMs);
    }
}
