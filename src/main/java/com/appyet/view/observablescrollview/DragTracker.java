/*
 * Keeps the state of one touch gesture. The host view passes each event together with its current
 * scroll offset, and the tracker turns down, move and up or cancel into the three callback calls.
 */
package com.appyet.view.observablescrollview;

import android.view.MotionEvent;

/**
 * Follows one touch gesture of a scrolling view and reports it to the callbacks.
 */
class DragTracker {
    ObservableScrollViewCallbacks callbacks;
    private float downY;
    private float lastY;
    private boolean dragging;
    private boolean firstScroll;

    void onTouch(MotionEvent ev, int scrollY) {
        if (callbacks == null) {
            return;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                dragging = false;
                firstScroll = true;
                callbacks.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves that leave the finger at the same Y are ignored, and only the first
                // reported move carries firstScroll true.
                if (ev.getY() != lastY) {
                    dragging = true;
                    lastY = ev.getY();
                    callbacks.onScrollChanged(scrollY, firstScroll, dragging);
                    firstScroll = false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The direction comes from the whole gesture's net travel: down at 600 and up at
                // 200 gives -400, which is reported as UP.
                float dy = ev.getY() - downY;
                dragging = false;
                callbacks.onUpOrCancelMotionEvent(dy < 0 ? ScrollState.UP : dy > 0 ? ScrollState.DOWN : ScrollState.STOP);
                break;
            default:
                break;
        }
    }
}
