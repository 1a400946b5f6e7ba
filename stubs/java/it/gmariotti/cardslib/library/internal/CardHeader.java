package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for cardslib (not served by any registry): a card header. Its inner layout is inflated
 * by CardViewNative, which then calls setupInnerViewElements(parent, view) to fill it.
 */
public class CardHeader {
    public int innerLayout;
    public String mTitle;

    public CardHeader(Context context, int innerLayout) {
        this.innerLayout = innerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * The empty body leaves the inflated view as it is, so mTitle is never shown; cardslib's
     * header writes its title into that view.
     */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
