/*
 * Copies the activity's configuration and display metrics into the application context's
 * resources, which are shared by the whole process.
 */
package app.feed.core;

import android.app.Activity;

/**
 * Keeps the application's resources in step with the activity after a configuration change, so
 * that values read through the application context (tablet flag, sizes) follow the new screen.
 */
public class ConfigurationHelper {
    public static void update(Activity activity) {
        activity.getApplicationContext().getResources().updateConfiguration(
                activity.getResources().getConfiguration(), activity.getResources().getDisplayMetrics());
    }
}
