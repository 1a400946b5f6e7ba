/*
 * Thin BottomSheetDialog subtype that only passes the context and theme resource to the library
 * constructor, adding no behaviour.
 */
package app.feed.dialog;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Bottom sheet that holds a row's action menu.
 */
public class MenuBottomSheetDialog extends BottomSheetDialog {
    public MenuBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
