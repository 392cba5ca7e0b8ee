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

    private int mSelection = 0;

    @Override
    public int getCount() {
        return mFilters.length;
    }

    @Override
    public Object getItem(int position) {
        return mFilters[position];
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IFilter filter = mFilters[position];
        return itemView(parent, filter == null ? "Orignal" : filter.getName(),
                position == mSelection);
    }

    /** A strip item: its label, yellow when chosen. */
    static TextView itemView(ViewGroup parent, String label, boolean selected) {
        TextView tv = new TextView(parent.getContext());
        tv.setText(label);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(24, 0, 24, 0);
        tv.setTextColor(selected ? Color.YELLOW : Color.WHITE);
        return tv;
    }
}
