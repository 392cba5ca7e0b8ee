/*
 * Rebuilds every item from the adapter on each layout pass, places them side by side at the view's
 * full height, and scrolls the whole row with the view's scroll offset. A gesture detector turns
 * drags into clamped scrolling and single taps into item clicks. The adapter's change
 * notifications request a new layout, which recreates the items. Child index equals adapter
 * position, which the tap handler relies on.
 */
package com.garleria.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/** Lays all of its adapter's items out left to right at its own height; dragged sideways. */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter;
    private int mContentWidth;
    private final GestureDetector mGesture;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx is the finger's travel since the last event, positive when it moves left.
                // Example: content 900 wide in a 600-wide view caps the scroll at 300, so 250 plus
                // 80 stops at 300.
                int max = Math.max(mContentWidth - getWidth(), 0);
                scrollTo(Math.min(Math.max(getScrollX() + (int) dx, 0), max), 0);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Adding the scroll offset turns the touch into content coordinates, where the
                // children are laid out.
                int x = (int) e.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()) {
                        return performItemClick(child, i, mAdapter.getItemId(i));
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGesture.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Nothing is recycled: each pass drops all children and asks the adapter for fresh views.
        removeAllViewsInLayout();
        mContentWidth = 0;
        if (mAdapter == null) {
            return;
        }
        int height = bottom - top;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View child = mAdapter.getView(i, null, this);
            // Passing true keeps this add from requesting another layout during the pass.
            addViewInLayout(child, -1, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT), true);
            // The width is unconstrained, so each item takes its own text width; the height is
            // exactly the view's.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            child.layout(mContentWidth, 0, mContentWidth + child.getMeasuredWidth(), height);
            mContentWidth += child.getMeasuredWidth();
        }
        invalidate();
    }
}
