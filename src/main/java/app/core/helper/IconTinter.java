/*
 * Recolours a menu item's icon from a colour resource, doing nothing when the item has no icon.
 */
package app.core.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Tints the icon of a menu item with a colour resource.
 */
public class IconTinter {
    public static void tint(Context context, MenuItem item, @ColorRes int color) {
        Drawable icon = item.getIcon();
        if (icon == null) {
            return;
        }
        // mutate keeps the tint from reaching other drawables that share this resource's state,
        // and wrap lets the compat tint work on older platforms.
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, color));
        // wrap may return a different drawable, so the item must be given it back.
        item.setIcon(icon);
    }
}
