/*
 * Runs each touch through RecyclerView first, so the scroll has already moved, then hands it to a
 * DragTracker with the offset the layout manager computes. The touch result is returned unchanged.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that reports its scrolling and the direction of each drag to ObservableScrollViewCallbacks.
 */
public class ObservableRecyclerView extends RecyclerView {
    private final DragTracker tracker = new DragTracker();

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        // With null callbacks the tracker ignores every touch.
        tracker.callbacks = callbacks;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        tracker.onTouch(ev, computeVerticalScrollOffset());
        return handled;
    }
}
