package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.ksa.news_today.R;

import app.core.service.ForumRepository;
import app.data.model.ForumMessage;
import app.feed.helper.AsyncJob;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the signed-in user's inbox, or the messages of the conversation given as
 * "ARG_CONVERSATION_ID", of the forum module "ARG_MODULE_ID".
 */
public class ForumMessageActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public String conversationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_conversation_box);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        conversationId = getIntent().getStringExtra("ARG_CONVERSATION_ID");
        setTitle(conversationId == null ? R.string.messages : R.string.conversations);
        new LoadMessagesTask().execute();
    }

    public class LoadMessagesTask extends AsyncJob<Void, Void, ForumRepository.ApiResponse<List<ForumMessage>>> {
        @Override
        public ForumRepository.ApiResponse<List<ForumMessage>> doInBackground(Void... params) {
            if (conversationId == null)
                return appContext.forumManager.getInbox(moduleId);
            return appContext.forumManager.getConversationMessages(moduleId, conversationId);
        }

        @Override
        public void onPostExecute(ForumRepository.ApiResponse<List<ForumMessage>> result) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            List<String> rows = new ArrayList<>();
            if (result.success) {
                for (ForumMessage message : result.data)
                    rows.add(message.authorName + ": " + message.subject + "\n" + message.body);
            } else {
                Toast.makeText(ForumMessageActivity.this, result.message, Toast.LENGTH_LONG).show();
            }
            ListView list = findViewById(R.id.list);
            list.setAdapter(new ArrayAdapter<>(ForumMessageActivity.this, android.R.layout.simple_list_item_1, rows));
            list.setEmptyView(findViewById(R.id.empty));
        }
    }
}
