package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import i.a.a.a.e.a_2;

/**
 * Stand-in for cardslib (not served by any registry): shows a card, its header's inner layout
 * first, then the card's content (the rows of a card with a list).
 */
public class CardViewNative extends LinearLayout {
    public a_2 card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public a_2 getCard() {
        return card;
    }

    public void setCard(a_2 card) {
        this.card = card;
        removeAllViews();
        if (card.header != null) {
            View view = LayoutInflater.from(getContext()).inflate(card.header.innerLayout, this, false);
            addView(view);
            card.header.m(this, view);
        }
        card.setupContent(this);
    }

    /** Replaces the shown card with another one. */
    public void m(a_2 card) {
        setCard(card);
    }
}
