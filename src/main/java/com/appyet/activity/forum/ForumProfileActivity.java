/*
 * Shows the topics one forum user started. onCreate builds a ForumTopicFragment in StartedBy mode
 * from the launching intent's extras. The fragment then calls back onTopicSelected, which hands
 * the module, forum and topic ids to MainActivity.openTopic.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.activity.MainActivity;
import com.ksa.news_today.R;

import app.core.common.types.DisplayMode;
import app.core.ui.forum.ForumTopicFragment;

/**
 * A forum user's profile: titled with the user name ("ARG_USER_NAME"), it lists the topics the user
 * started ("ARG_USER_ID") in a ForumTopicFragment; a topic opens its web address.
 */
public class ForumProfileActivity extends AppCompatActivity implements ForumTopicFragment.TopicSelectListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_account_frame);
        setTitle(getIntent().getStringExtra("ARG_USER_NAME"));
        // This runs only on a first start. After recreation the fragment manager restores the
        // fragment itself, and adding it again would stack a second list in the frame.
        if (savedInstanceState == null) {
            // Every extra passes through, so ARG_USER_ID and the rest reach the fragment
            // unchanged, with the display mode added on top.
            Bundle args = new Bundle(getIntent().getExtras());
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.StartedBy);
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.forum_account_frame, fragment).commit();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        MainActivity.openTopic(this, moduleId, forumId, topicId);
    }
}
