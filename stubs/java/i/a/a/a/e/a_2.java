package i.a.a.a.e;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Stand-in for cardslib (not served by any registry): a card, under the name its callers use.
 * It holds its context and an optional header; CardViewNative shows the header, then the content.
 */
public class a_2 {
    public Context context;
    public d_2 header;

    public a_2(Context context) {
        this.context = context;
    }

    public Context q() {
        return context;
    }

    /** Adds the card's own views below the header; a plain card has none. */
    public void setupContent(ViewGroup parent) {
    }
}
