package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for cardslib (not served by any registry): a card with a list of rows. init() builds
 * the header (initCardHeader), the card (initCard) and the rows (initChildren); each row is
 * inflated from getChildLayoutId(), bound through setupChildView(..), and a tap on it calls the
 * row's listener.
 */
public abstract class CardWithList extends Card {
    public List<ListObject> children = new ArrayList<>();

    public CardWithList(Context context) {
        super(context);
    }

    public abstract CardHeader initCardHeader();

    public abstract void initCard();

    public abstract List<ListObject> initChildren();

    public abstract int getChildLayoutId();

    public abstract View setupChildView(int position, ListObject object, View convertView, ViewGroup parent);

    public void init() {
        header = initCardHeader();
        initCard();
        children = initChildren();
    }

    @Override
    public void setupContent(ViewGroup parent) {
        final LinearListView list = new LinearListView(context);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        for (int i = 0; i < children.size(); i++) {
            final int position = i;
            final ListObject object = children.get(i);
            View row = setupChildView(i, object, inflater.inflate(getChildLayoutId(), list, false), list);
            if (object instanceof DefaultListObject && ((DefaultListObject) object).listener != null) {
                row.setOnClickListener(v -> ((DefaultListObject) object).listener.onItemClick(list, v, position, object));
            }
            list.addView(row);
        }
        parent.addView(list);
    }

    /** A row of the list. */
    public interface ListObject {
    }

    /** A plain row that belongs to a card and may have a tap listener. */
    public static class DefaultListObject implements ListObject {
        public OnItemClickListener listener;

        /**
         * The card is ignored here; cardslib keeps it as the object's parent card.
         */
        public DefaultListObject(Card card) {
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }

    /** Called when a row is tapped. */
    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }
}
