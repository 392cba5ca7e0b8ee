/*
 * Feeds a strip of text items, one label per item, with the chosen item in yellow and the rest in
 * white. setSelection only records the position and notifies observers, so the owning list
 * rebuilds its items with the new colours; the adapter itself never applies a filter.
 */
package com.garleria.camera;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garleria.image.filter.GrayFilter;
import com.garleria.image.filter.IFilter;
import com.garleria.image.filter.VignetteFilter;

public class FiltersAdapter extends BaseAdapter {
    // null stands for no filter.
    public static final IFilter[] mFilters = new IFilter[] {
            null, new GrayFilter(), new VignetteFilter()
    };

    private final Object[] mItems;
    private int mSelection = 0;

    public FiltersAdapter() {
        this(mFilters);
    }

    /**
     * Package-private so a subclass can show other items with the same look; a position is an
     * index into these items.
     */
    FiltersAdapter(Object[] items) {
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Object getItem(int position) {
        return mItems[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Marks the item as the chosen one. */
    public void setSelection(int position) {
        mSelection = position;
        notifyDataSetChanged();
    }

    String getLabel(int position) {
        // Reads the filter list, not mItems, so a subclass with other items overrides this.
        IFilter filter = mFilters[position];
        return filter == null ? "Orignal" : filter.getName();
    }

    /** A strip item: its label, yellow when chosen. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = new TextView(parent.getContext());
        tv.setText(getLabel(position));
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(24, 0, 24, 0);
        tv.setTextColor(position == mSelection ? Color.YELLOW : Color.WHITE);
        return tv;
    }
}
