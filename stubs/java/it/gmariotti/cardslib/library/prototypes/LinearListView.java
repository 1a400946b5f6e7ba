package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for cardslib (not served by any registry): the vertical view that holds a card's rows.
 */
public class LinearListView extends LinearLayout {
    /**
     * Rows are added as plain children; cardslib's LinearListView builds them from an adapter.
     */
    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
