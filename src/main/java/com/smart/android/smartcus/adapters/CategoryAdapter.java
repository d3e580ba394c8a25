package com.smart.android.smartcus.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter of sections: each section is a header row (getTitleView) followed by the rows of
 * its own adapter. getItem returns the Category for a header row and the section adapter's item
 * for the others. The rows of all sections share one view type, so their adapters should use the
 * same layout.
 */
public abstract class CategoryAdapter extends BaseAdapter {
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_ITEM = 1;
    private final List<Category> categories = new ArrayList<>();

    protected abstract View getTitleView(JSONObject title, int position, View convertView, ViewGroup parent);

    public void addCategory(JSONObject title, BaseAdapter adapter) {
        categories.add(new Category(title, adapter));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Category category : categories) {
            count += 1 + category.getAdapter().getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        for (Category category : categories) {
            if (position == 0) return category;
            int size = category.getAdapter().getCount();
            if (position <= size) return category.getAdapter().getItem(position - 1);
            position -= size + 1;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof Category ? TYPE_TITLE : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int rest = position;
        for (Category category : categories) {
            if (rest == 0) return getTitleView(category.getTitle(), position, convertView, parent);
            int size = category.getAdapter().getCount();
            if (rest <= size) return category.getAdapter().getView(rest - 1, convertView, parent);
            rest -= size + 1;
        }
        return convertView;
    }
}
