package app.menu;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.ksa.news_today.R;

import app.core.common.types.DisplayMode;
import app.forum.topic.ForumAccountFragment;
import app.forum.topic.ForumBrowseRootFragment;
import app.forum.topic.ForumTopicRootFragment;

/**
 * Acts on MainActivity's forum menu for the forum shown by the given root fragment: Browse opens
 * the forum tree, the other entries open that list in a ForumTopicRootFragment.
 */
public class ForumMenuListener implements MenuItem.OnMenuItemClickListener {
    public final MainActivity activity;
    public final Fragment fragment;

    public ForumMenuListener(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public long getModuleId() {
        if (fragment instanceof ForumTopicRootFragment) {
            return ((ForumTopicRootFragment) fragment).moduleId;
        }
        return ((ForumBrowseRootFragment) fragment).moduleId;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        Fragment next;
        Bundle args = new Bundle();
        if (id == R.id.forum_menu_browse) {
            next = new ForumBrowseRootFragment();
            args.putLong("ModuleId", getModuleId());
        } else if (id == R.id.forum_menu_account) {
            next = new ForumAccountFragment();
            args.putLong("ARG_MODULE_ID", getModuleId());
        } else {
            DisplayMode mode;
            if (id == R.id.forum_menu_subscribed) {
                mode = DisplayMode.Subscribed;
            } else if (id == R.id.forum_menu_unread) {
                mode = DisplayMode.Unread;
            } else if (id == R.id.forum_menu_participated) {
                mode = DisplayMode.Participated;
            } else if (id == R.id.forum_menu_timeline) {
                mode = DisplayMode.Timeline;
            } else if (id == R.id.forum_menu_started_by) {
                mode = DisplayMode.StartedBy;
            } else if (id == R.id.forum_menu_replied_by) {
                mode = DisplayMode.RepliedBy;
            } else {
                return false;
            }
            next = new ForumTopicRootFragment();
            args.putLong("ARG_MODULE_ID", getModuleId());
            args.putSerializable("ARG_DISPLAY_MODE", mode);
        }
        next.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, next)
                .setPrimaryNavigationFragment(next)
                .commit();
        return true;
    }
}
