/*
 * Hosts a StatisticsFragment under the statistics title and passes the launching intent's extras,
 * ARG_MODULE_ID among them, unchanged as the fragment's arguments.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ksa.news_today.R;

import app.forum.topic.StatisticsFragment;

/** Shows a forum module's statistics ("ARG_MODULE_ID") in a StatisticsFragment. */
public class ForumStatisticsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_account_frame);
        setTitle(R.string.statistics);
        // On recreation the restored fragment is kept, because adding another would duplicate it.
        if (savedInstanceState == null) {
            StatisticsFragment fragment = new StatisticsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.forum_account_frame, fragment).commit();
        }
    }
}
