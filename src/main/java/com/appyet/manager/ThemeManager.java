/*
 * Wraps the MetadataTheme taken from the app metadata, reports whether the theme is dark and
 * colours snackbars. The theme object is kept by reference, so later changes to its fields show
 * through.
 */
package com.appyet.manager;

import android.widget.TextView;

import app.core.util.ColorUtils;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

/**
 * The app's theme from the metadata: dark or light, and the bar and button colours.
 */
public class ThemeManager {
    private final MetadataTheme theme;

    public ThemeManager(MetadataTheme theme) {
        this.theme = theme;
    }

    public boolean isDarkTheme() {
        return theme.IsDarkTheme;
    }

    public MetadataTheme getTheme() {
        return theme;
    }

    /** Gives a snackbar the action bar colour and a text colour that reads on it. */
    public void styleSnackbar(Snackbar snackbar) {
        snackbar.getView().setBackgroundColor(ColorUtils.parseColor(theme.ActionBarBgColor));
        // The text and the action label share the one colour that ColorUtils derives from the same
        // action bar colour string.
        int textColor = ColorUtils.getContrastColor(theme.ActionBarBgColor);
        ((TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setTextColor(textColor);
        snackbar.setActionTextColor(textColor);
    }
}
