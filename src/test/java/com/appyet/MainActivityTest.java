/*
 * Checks MainActivity's start-up: the managers exist, every module type is present, and the module
 * bar has one button per module in module order plus two more. A click opens the Twitter screen. A
 * second test checks that the application context adds FLAG_ACTIVITY_NEW_TASK to the activities it
 * starts.
 */
package com.appyet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import app.twitter.TwitterFragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.ksa.news_today.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The app starts with its managers, and the module bar holds one button per module of the metadata. */
    @Test
    public void startsAndReachesEveryModule() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
        assertNotNull(app.themeManager);
        assertNotNull(app.preferences);
        assertNotNull(app.barController);
        List<Module> modules = app.moduleManager.getModules();
        for (String type : new String[]{"Feed", "Media", "FeedGroup", "FeedQuery", "Twitter", "Forum"}) {
            assertTrue(type, modules.stream().anyMatch(m -> m.getType().equals(type)));
        }

        ViewGroup bar = activity.findViewById(R.id.module_bar_items);
        assertEquals(modules.size() + 2, bar.getChildCount()); // and the All articles and Downloads lists
        for (int i = 0; i < modules.size(); i++) {
            // Button i must carry module i's name; TwitterFragmentTest and AppLauncher rely on
            // this order to find a module's button.
            assertEquals(modules.get(i).getName(), ((Button) bar.getChildAt(i)).getText().toString());
        }
        int twitter = modules.indexOf(modules.stream().filter(m -> m.getType().equals("Twitter")).findFirst().get());
        bar.getChildAt(twitter).performClick();
        // The click's fragment transaction runs only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof TwitterFragment);
    }

    /** Screens start activities from the application context, which needs a new task. */
    @Test
    public void applicationStartsActivitiesInNewTask() {
        ApplicationContext app = (ApplicationContext) Robolectric.buildActivity(MainActivity.class).setup().get().getApplicationContext();
        // The intent built here carries no flags, so a NEW_TASK flag found below must have been
        // added by the application context.
        app.startActivity(new Intent(app, MainActivity.class));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
