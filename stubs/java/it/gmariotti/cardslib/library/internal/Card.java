package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Stand-in for cardslib (not served by any registry): a card.
 * It holds its context and an optional header; CardViewNative shows the header, then the content.
 */
public class Card {
    public Context context;
    public CardHeader header;

    public Card(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Adds the card's own views below the header; a plain card has none. */
    public void setupContent(ViewGroup parent) {
    }
}
