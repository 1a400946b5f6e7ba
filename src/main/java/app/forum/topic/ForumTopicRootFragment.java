/*
 * Shows the forum topic list for one module by hosting a child fragment inside its own layout
 * frame. onCreateView copies the module id and display mode from the arguments into fields. A
 * zero-delay runnable posted from onActivityCreated later reads those fields to build the child,
 * so they must be set first. Whenever the menu becomes visible, including on each resume,
 * setMenuVisibility attaches a forum menu listener to the hosting MainActivity.
 */
package app.forum.topic;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.core.common.types.DisplayMode;
import app.core.ui.forum.ForumTopicFragment;
import app.menu.ForumMenuListener;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.ksa.news_today.R;

public class ForumTopicRootFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    public DisplayMode displayMode;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The Handler is created on the calling main thread, so a zero delay still defers the
        // child transaction until after this lifecycle callback has returned.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been removed before the posted runnable runs, and then no
                // child should be created for it.
                if (!isAdded()) {
                    return;
                }

                // After a recreation the child manager may already have restored the tagged child,
                // and this lookup stops a second copy from being added.
                Fragment frag = getChildFragmentManager().findFragmentByTag("ForumTopicFragment");
                if (frag == null) {
                    frag = new ForumTopicFragment();

                    Bundle bundle = new Bundle();
                    // The child receives the same argument keys this fragment read in
                    // onCreateView.
                    bundle.putLong("ARG_MODULE_ID", moduleId);
                    bundle.putSerializable("ARG_DISPLAY_MODE", displayMode);
                    frag.setArguments(bundle);
                    frag.setRetainInstance(true);

                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    // The same tag is used here and in the lookup above, so both must change
                    // together.
                    fragmentTransaction.replace(R.id.forum_topic_root_frame, frag, "ForumTopicFragment");
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    fragmentTransaction.commit();
                }
            }
        }, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // These fields are read later by the posted runnable, which depends on onCreateView
        // running before onActivityCreated.
        moduleId = arguments.getLong("ARG_MODULE_ID");
        displayMode = (DisplayMode) arguments.getSerializable("ARG_DISPLAY_MODE");

        return inflater.inflate(R.layout.forum_topic_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible && getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                // Each call with true builds a new listener and hands it to the activity, tied to
                // this fragment.
                activity.setForumMenuListener(new ForumMenuListener(activity, this));
            }
        }
    }
}
