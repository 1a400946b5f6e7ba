/*
 * Runs a forum search. The query from the intent titles the screen and, together with the module
 * id and the Search display mode, becomes the arguments of a ForumTopicFragment. A picked topic
 * goes to MainActivity.openTopic.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.ksa.news_today.R;

import app.core.common.types.DisplayMode;
import app.core.ui.forum.ForumTopicFragment;

/**
 * Lists the topics of the module's forum ("ARG_MODULE_ID") that match "ARG_SEARCH_QUERY".
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.TopicSelectListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_search);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        // This is skipped on recreation, when the fragment manager has already restored the tagged
        // fragment.
        if (savedInstanceState == null) {
            Fragment fragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            // Unlike the profile screen, only these three arguments are passed, and a missing
            // module id becomes 0.
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            fragment.setArguments(args);
            // replace rather than add clears anything already in the frame, and the fragment is
            // registered under the tag "ForumTopicFragment".
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_search_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        MainActivity.openTopic(this, moduleId, forumId, topicId);
    }
}
