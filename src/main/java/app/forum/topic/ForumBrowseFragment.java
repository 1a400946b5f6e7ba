/*
 * onCreate reads the arguments, and onViewCreated sets up the list and starts ForumLoadTask. The
 * task's background step makes sure the module's account session has its config, API keys and
 * forum data. Its post-execute step refills forums with the children of forumId and notifies the
 * adapter. ForumAdapter is built over that same forums list, so the list is only changed in place.
 * A tapped row goes to openForum, which picks the next fragment by scanning the session's whole
 * forum list.
 */
package app.forum.topic;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.ksa.news_today.R;

import java.util.ArrayList;
import java.util.List;

import app.core.common.types.DisplayMode;
import app.core.data.forum.SubForum;
import app.core.ui.forum.ForumTopicFragment;
import app.data.model.AccountSession;
import app.feed.helper.AsyncJob;
import app.feed.util.ErrorLogger;

/**
 * Lists the sub-forums of a forum ("ForumId"; the root forums when absent) of the module
 * ("ModuleId"). A forum with sub-forums, or one marked sub-only, opens another
 * ForumBrowseFragment; a leaf opens its topics in a ForumTopicFragment. Both go into the parent's
 * forum_browse_root_frame with back stack.
 */
public class ForumBrowseFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public ListView listView;
    /**
     * Shared with ForumAdapter, so it is cleared and refilled rather than replaced, and only on
     * the main thread.
     */
    public final List<SubForum> forums = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        // The default "-1" is later compared with parentId, so the root forums are the ones whose
        // parentId is "-1".
        forumId = getArguments().getString("ForumId", "-1");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.list);
        // Padding is added only inside MainActivity. clipToPadding false lets rows scroll up under
        // the bar.
        if (getActivity() instanceof MainActivity) {
            // Rows start below the bars that overlay the content.
            TypedValue actionBarSize = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, actionBarSize, true);
            listView.setPadding(0, TypedValue.complexToDimensionPixelSize(actionBarSize.data, getResources().getDisplayMetrics()), 0, 0);
            listView.setClipToPadding(false);
        }
        listView.setAdapter(new ForumAdapter(appContext, forums));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // No header view is added, so the click position indexes forums directly.
                openForum(forums.get(position));
            }
        });
        new ForumLoadTask().execute();
    }

    public void openForum(SubForum forum) {
        boolean hasChildren = false;
        // Any forum whose parentId equals this id marks it as having children; |= keeps the flag
        // once it is set.
        for (SubForum f : appContext.forumManager.getAccountSession(moduleId).forums) {
            hasChildren |= forum.id.equals(f.parentId);
        }
        Fragment fragment;
        String tag = "ForumBrowseFragment";
        Bundle args = new Bundle();
        // A sub-only forum opens another list even without children, which then shows the empty
        // view.
        if (forum.subOnly || hasChildren) {
            fragment = new ForumBrowseFragment();
            args.putLong("ModuleId", moduleId);
            args.putString("ForumId", forum.id);
        } else {
            fragment = new ForumTopicFragment();
            tag = "ForumTopicFragment";
            // ForumTopicFragment reads its own argument keys, different from the ones this class
            // uses.
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putString("ARG_FORUM_ID", forum.id);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
        }
        fragment.setArguments(args);
        // The transaction uses the parent fragment's child manager, so this fragment must be a
        // child of the fragment that holds forum_browse_root_frame.
        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.forum_browse_root_frame, fragment, tag);
        // Putting the tag on the back stack means Back returns to this list.
        transaction.addToBackStack(tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    public class ForumLoadTask extends AsyncJob<Void, Void, Boolean> {
        @Override
        public Boolean doInBackground(Void... voids) {
            try {
                AccountSession session = appContext.forumManager.getAccountSession(moduleId);
                // Config and forum data load only while missing, so later visits to the same
                // module reuse the session. The order is config, then keys, then forums.
                if (session.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                if (session.forumData == null) {
                    if (!appContext.forumManager.hasApiKeys()) {
                        // The keys are set once for the manager, from the config of whichever
                        // session first needs them.
                        appContext.forumManager.setApiKeys(appContext.moduleConfig.getClientKey(session), appContext.moduleConfig.getSecretKey(session));
                    }
                    appContext.forumManager.loadForums(moduleId);
                }
                return true;
            } catch (Exception e) {
                ErrorLogger.logException(e);
                // Any exception gives false; onPostExecute still fills the list from whatever the
                // session already holds.
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The task can end after the fragment is gone or its view destroyed, and then nothing
            // is touched.
            if (!isAdded() || getView() == null) {
                return;
            }
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
            forums.clear();
            for (SubForum f : appContext.forumManager.getAccountSession(moduleId).forums) {
                if (forumId.equals(f.parentId)) {
                    forums.add(f);
                }
            }
            ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
            // The empty view shows whenever no child forum matched, including after a failed load.
            getView().findViewById(R.id.empty).setVisibility(forums.isEmpty() ? View.VISIBLE : View.GONE);
            if (!result) {
                // The error toast is shown in addition to whatever the list displays.
                Toast.makeText(appContext, getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    public class ForumAdapter extends ArrayAdapter<SubForum> {
        public ForumAdapter(Context context, List<SubForum> items) {
            // The resource id is 0 because getView always inflates its own layout.
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean dark = appContext.themeManager.isDarkTheme();
            if (convertView == null) {
                // The layout is chosen by the theme when a row is first inflated; a reused row
                // keeps that layout and only gets its title and color rebound.
                convertView = LayoutInflater.from(getContext()).inflate(dark ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);
            }
            TextView title = convertView.findViewById(R.id.title);
            title.setText(getItem(position).name);
            title.setTextColor(getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title));
            return convertView;
        }
    }
}
