package com.smart.android.smartcus.adapters;

import android.widget.BaseAdapter;

import com.alibaba.fastjson.JSONObject;

/** One section of a CategoryAdapter: its header data and the adapter of its rows. */
public class Category {
    private final JSONObject title;
    private final BaseAdapter adapter;

    public Category(JSONObject title, BaseAdapter adapter) {
        this.title = title;
        this.adapter = adapter;
    }

    public JSONObject getTitle() {
        return title;
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }
}
