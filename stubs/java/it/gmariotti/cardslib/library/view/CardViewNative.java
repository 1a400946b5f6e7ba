package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;

/**
 * Stand-in for cardslib (not served by any registry): shows a card, its header's inner layout
 * first, then the card's content (the rows of a card with a list).
 */
public class CardViewNative extends LinearLayout {
    public Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return card;
    }

    /**
     * Header and rows go into this vertical LinearLayout, with no card frame; cardslib's
     * CardViewNative is a support-library CardView.
     */
    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        if (card.header != null) {
            View view = LayoutInflater.from(getContext()).inflate(card.header.innerLayout, this, false);
            addView(view);
            card.header.setupInnerViewElements(this, view);
        }
        card.setupContent(this);
    }

    /** Replaces the shown card with another one. */
    public void replaceCard(Card card) {
        setCard(card);
    }
}
