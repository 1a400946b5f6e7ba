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
 * Starts a conversation on the forum module "ARG_MODULE_ID" with a recipient, a subject and a
 * message; finishes with result code 1 once the server has taken it.
 */
public class ForumNewConversationActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_conversation);
        setTitle(R.string.new_conversation);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        findViewById(R.id.send).setOnClickListener(v -> new SendTask(text(R.id.recipient), text(R.id.subject), text(R.id.message)).execute());
    }

    public final String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    public class SendTask extends AsyncJob<Void, Void, ForumRepository.ApiResponse<String>> {
        public String recipient;
        public String subject;
        public String message;

        public SendTask(String recipient, String subject, String message) {
            this.recipient = recipient;
            this.subject = subject;
            this.message = message;
        }

        @Override
        public ForumRepository.ApiResponse<String> doInBackground(Void... params) {
            return appContext.forumManager.newConversation(moduleId, recipient, subject, message);
        }

        @Override
        public void onPostExecute(ForumRepository.ApiResponse<String> result) {
            if (result.success) {
                setResult(RESULT_FIRST_USER);
                finish();
            } else {
                Toast.makeText(ForumNewConversationActivity.this, result.message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
