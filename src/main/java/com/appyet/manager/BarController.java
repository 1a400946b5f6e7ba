/*
 * Holds the one bar view given to attach and toggles its visibility. Before attach, or with a null
 * bar, hide and show do nothing.
 */
package com.appyet.manager;

import android.view.View;

/**
 * Hides and shows the module bar of the main screen (while scrolling content).
 */
public class BarController {
    private View bar;

    public void attach(View bar) {
        this.bar = bar;
    }

    public void hide() {
        if (bar != null) {
            bar.setVisibility(View.GONE);
        }
    }

    public void show() {
        if (bar != null) {
            bar.setVisibility(View.VISIBLE);
        }
    }
}
