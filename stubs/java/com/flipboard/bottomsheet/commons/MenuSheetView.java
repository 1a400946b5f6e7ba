package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

/**
 * Stand-in for the bottom-sheet menu view of a customised menu-sheet library that no registry
 * serves. A small working view: it lists the items of a menu resource, less the ids it is given,
 * one row each, and a tap on a row calls the listener.
 */
public class MenuSheetView extends LinearLayout {
    /** Menu presentation; only a list is drawn. */
    public enum MenuType {
        LIST, GRID
    }

    /** Called with the tapped item. */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final OnMenuItemClickListener listener;
    private final boolean darkTheme;

    /**
     * menuType is never read, so GRID also gives a one-column list, whereas the Flipboard
     * library's view lays GRID items out in a grid.
     */
    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener,
            boolean darkTheme) {
        super(context);
        this.listener = listener;
        this.darkTheme = darkTheme;
        setOrientation(VERTICAL);
        if (title != null) {
            addView(row(title));
        }
    }

    /**
     * Inflates menuRes and shows its visible items whose ids are not in hiddenIds.
     */
    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new android.view.MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible() || hiddenIds.contains(item.getItemId())) {
                continue;
            }
            TextView row = row(item.getTitle());
            row.setId(item.getItemId());
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMenuItemClick(item);
                }
            });
            addView(row);
        }
    }

    private TextView row(CharSequence text) {
        TextView row = new TextView(getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setTextColor(darkTheme ? Color.WHITE : Color.BLACK);
        row.setText(text);
        return row;
    }
}
