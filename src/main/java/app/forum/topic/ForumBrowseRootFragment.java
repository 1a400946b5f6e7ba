/*
 * Hosts a forum browse screen by placing a ForumBrowseFragment inside its own frame. onCreateView
 * reads moduleId from the arguments. onActivityCreated then posts a task to the main-thread queue
 * that creates the child with that id, so the id is set by the time the child is built. The task
 * adds the child only when no child tagged "ForumBrowseFragment" exists. onResume gives
 * MainActivity a ForumMenuListener bound to this fragment.
 */
package app.forum.topic;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.ksa.news_today.R;

import app.menu.ForumMenuListener;
import app.feed.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {
    public long moduleId;
    public ApplicationContext appContext;

    public ForumBrowseRootFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Add the browse fragment once, unless it is already attached
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The fragment can be removed before the posted task runs, and
                    // getChildFragmentManager throws IllegalStateException on a fragment that is
                    // not attached.
                    if (!isAdded())
                        return;

                    if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
                        Fragment fragment = new ForumBrowseFragment();
                        Bundle args = new Bundle();
                        args.putLong("ModuleId", moduleId);
                        fragment.setArguments(args);
                        // Keeps the child instance across configuration changes, so on recreation
                        // the tag lookup above finds it and no second copy is added.
                        fragment.setRetainInstance(true);

                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.commit();
                    }
                }
            }, 0);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must be set; a missing "ModuleId" key yields 0 from getLong.
        moduleId = getArguments().getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);
            MainActivity activity = (MainActivity) getActivity();
            // A new listener is built on every resume, so it always refers to the current activity
            // instance.
            activity.setForumMenuListener(new ForumMenuListener(activity, this));
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }
}
