/*
 * Passes every touch to the ListView first and then to a DragTracker with an estimated scroll
 * offset. The list's own result is returned unchanged.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that reports its scrolling and the direction of each drag to ObservableScrollViewCallbacks.
 */
public class ObservableListView extends ListView {
    private final DragTracker tracker = new DragTracker();

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        tracker.callbacks = callbacks;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        View first = getChildAt(0);
        // The offset is the first visible position times the first row's height, minus that row's
        // top, so it is exact only when all rows share one height. Position 3, height 100 and top
        // -40 give 340; an empty list gives 0.
        tracker.onTouch(ev, first == null ? 0 : getFirstVisiblePosition() * first.getHeight() - first.getTop());
        return handled;
    }
}
