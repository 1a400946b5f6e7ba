/*
 * A BottomSheetBehavior subclass with only the (Context, AttributeSet) constructor, which is the
 * one used when a layout names the behavior.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The behavior of the main screen's bottom sheet (bottom_sheet_frame), set from the layout.
 */
public class BottomSheetBehaviorEx extends BottomSheetBehavior<View> {
    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
