package com.garleria.camera;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class FramesAdapter extends BaseAdapter {
    // Frame images among the assets; null stands for no frame.
    private static final String[] FRAMES = new String[] {
            null, "frames/frame1.png", "frames/frame2.png"
    };

    private int mSelection = 0;

    @Override
    public int getCount() {
        return FRAMES.length;
    }

    @Override
    public Object getItem(int position) {
        return FRAMES[position];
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
        return FiltersAdapter.itemView(parent, position == 0 ? "None" : "Frame " + position,
                position == mSelection);
    }
}
