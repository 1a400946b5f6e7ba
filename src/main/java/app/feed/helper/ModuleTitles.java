/*
 * Static lookup of a display title for a module name.
 */
package app.feed.helper;

import com.appyet.context.ApplicationContext;

/**
 * The title shown for a module: the app's string resource of that name when there is one, else the name itself.
 */
public class ModuleTitles {
    public static String localize(ApplicationContext context, String name) {
        if (name == null) {
            return "";
        }
        // Each run of other characters becomes one underscore, e.g. "Feed Query!" gives
        // "feed_query_"; getIdentifier answers 0 when no such string exists.
        String key = name.toLowerCase().replaceAll("[^a-z0-9]+", "_");
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? name : context.getString(id);
    }
}
