package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.ksa.news_today.R;

import app.core.service.ForumRepository;
import app.feed.helper.AsyncJob;

/**
 * Posts a new topic (subject and message) to the forum "ARG_FORUM_ID" of the module
 * "ARG_MODULE_ID"; ends with result code 1 when posted, shows the server's message when not.
 */
public class ForumNewTopicActivity extends AppCompatActivity {
    public ApplicationContext appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.forum_new_topic);
        findViewById(R.id.forum_post_button).setOnClickListener(v -> new PostTask().execute(
                ((EditText) findViewById(R.id.forum_subject)).getText().toString(),
                ((EditText) findViewById(R.id.forum_message)).getText().toString()));
    }

    public class PostTask extends AsyncJob<String, Void, ForumRepository.ApiResponse<String>> {
        @Override
        public ForumRepository.ApiResponse<String> doInBackground(String... text) {
            return appContext.forumManager.newTopic(getIntent().getLongExtra("ARG_MODULE_ID", 0),
                    getIntent().getStringExtra("ARG_FORUM_ID"), text[0], text[1]);
        }

        @Override
        public void onPostExecute(ForumRepository.ApiResponse<String> response) {
            if (!response.success) {
                Toast.makeText(appContext, response.message, Toast.LENGTH_LONG).show();
                return;
            }
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }
}
