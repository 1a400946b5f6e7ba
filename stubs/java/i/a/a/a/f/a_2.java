package i.a.a.a.f;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.prototypes.LinearListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for cardslib (not served by any registry): a card with a list of rows, under the names
 * its callers use. L() builds the header (N), the card (M) and the rows (O); each row is inflated
 * from E(), bound through V(..), and a tap on it calls the row's listener.
 */
public abstract class a_2 extends i.a.a.a.e.a_2 {
    public List<d_2> children = new ArrayList<>();

    public a_2(Context context) {
        super(context);
    }

    public abstract i.a.a.a.e.d_2 N();

    public abstract void M();

    public abstract List<d_2> O();

    public abstract int E();

    public abstract View V(int position, d_2 object, View convertView, ViewGroup parent);

    public void L() {
        header = N();
        M();
        children = O();
    }

    @Override
    public void setupContent(ViewGroup parent) {
        final LinearListView list = new LinearListView(context);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        for (int i = 0; i < children.size(); i++) {
            final int position = i;
            final d_2 object = children.get(i);
            View row = V(i, object, inflater.inflate(E(), list, false), list);
            if (object instanceof b_2 && ((b_2) object).listener != null) {
                row.setOnClickListener(v -> ((b_2) object).listener.a(list, v, position, object));
            }
            list.addView(row);
        }
        parent.addView(list);
    }

    /** A row of the list. */
    public interface d_2 {
    }

    /** A plain row that belongs to a card and may have a tap listener. */
    public static class b_2 implements d_2 {
        public e listener;

        public b_2(i.a.a.a.e.a_2 card) {
        }

        public void b(e listener) {
            this.listener = listener;
        }
    }

    /** Called when a row is tapped. */
    public interface e {
        void a(LinearListView parent, View view, int position, d_2 object);
    }
}
