package i.a.a.a.e;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for cardslib (not served by any registry): a card header, under the name its callers
 * use. Its inner layout is inflated by CardViewNative, which then calls m(parent, view) to fill it.
 */
public class d_2 {
    public int innerLayout;
    public String f_4;

    public d_2(Context context, int innerLayout) {
        this.innerLayout = innerLayout;
    }

    public void h(String title) {
        f_4 = title;
    }

    public void m(ViewGroup parent, View view) {
    }
}
