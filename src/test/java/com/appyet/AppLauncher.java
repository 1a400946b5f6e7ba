/*
 * Runs the whole app once under Robolectric as a launcher and asserts nothing. It starts both
 * local servers, builds MainActivity, syncs every feed and polls until no sync runs. It then
 * clicks the chosen module, waits for the screen to settle and captures it. The screen is fixed at
 * 400 by 720 dp, and native graphics mode makes draw() paint real pixels into the bitmap.
 */
package com.appyet;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.ksa.news_today.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.feed.server.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stub.forum.ForumServer;

/**
 * The start command (see README): opens the module named by -Dmodule (default: the first), lets it load, prints
 * the visible texts and writes target/screen-&lt;button&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        FeedServer feedServer = new FeedServer();
        feedServer.start();
        ForumServer forumServer = new ForumServer();
        forumServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
        // Fetch the feeds from the stand-in server first, as a pull to refresh does
        app.syncManager.syncAll(true);
        // The first poll comes after 200 ms, so syncs not yet counted as running don't end the
        // wait at once.
        Thread.sleep(200);
        while (app.getRunningSyncCount() > 0) {
            Thread.sleep(100);
        }
        // The first module is the default; a module whose name equals -Dmodule, ignoring case,
        // replaces it, and with several matches the last one wins.
        Module module = app.moduleManager.getModules().get(0);
        String name = System.getProperty("module", "");
        ViewGroup moduleBar = activity.findViewById(R.id.module_bar_items);
        for (Module m : app.moduleManager.getModules()) {
            if (m.getName().equalsIgnoreCase(name)) {
                module = m;
            }
        }
        // Buttons follow module order, so the module's index is also its button's. The scan below
        // overrides it with any button whose own label matches, which also reaches the two extra
        // buttons.
        int index = app.moduleManager.getModules().indexOf(module);
        for (int i = 0; i < moduleBar.getChildCount(); i++) {
            // The module bar also offers "All articles" and "Downloads"
            if (((TextView) moduleBar.getChildAt(i)).getText().toString().equalsIgnoreCase(name)) {
                index = i;
            }
        }
        moduleBar.getChildAt(index).performClick();
        String label = ((TextView) moduleBar.getChildAt(index)).getText().toString();
        idleUntilLoaded(activity.getWindow().getDecorView());
        // -Dmenu="Account": then chooses that entry of the options menu (the forum's account screen).
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            // Only a visible item whose title equals -Dmenu, ignoring case, is chosen. Without
            // -Dmenu no titled item matches, and the module's screen stays.
            if (menu.getItem(i).isVisible() && menu.getItem(i).getTitle().toString().equalsIgnoreCase(System.getProperty("menu", ""))) {
                label += " " + menu.getItem(i).getTitle();
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                idleUntilLoaded(activity.getWindow().getDecorView());
                break;
            }
        }

        System.out.println("== " + label);
        printTexts(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Each run of non-word characters becomes one underscore, so "Forum Account" is saved as
        // screen-Forum_Account.png. The target folder must already exist, or FileOutputStream
        // throws.
        File png = new File("target/screen-" + label.replaceAll("\\W+", "_") + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen: " + png.getAbsolutePath());
        feedServer.stop();
        forumServer.stop();
    }

    private static void idleUntilLoaded(View root) throws InterruptedException {
        int quiet = 0;
        // The loop runs up to 600 rounds of 25 ms, about 15 s. It ends early once 20 rounds in a
        // row, about 0.5 s, find no progress bar on screen; any visible one resets the count.
        for (int i = 0; i < 600 && quiet < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = loading(root) ? 0 : quiet + 1;
            Thread.sleep(25);
        }
    }

    private static boolean loading(View view) {
        if (view instanceof ProgressBar && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (loading(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void printTexts(View view) {
        // Buttons are TextViews too, so the module bar's labels are printed along with the
        // screen's texts, in tree order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
