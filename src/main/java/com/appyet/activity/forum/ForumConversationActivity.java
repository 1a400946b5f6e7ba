package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ksa.news_today.R;

import app.forum.topic.ForumConversationBoxFragment;

/**
 * Lists a forum module's conversations ("ARG_MODULE_ID") in a ForumConversationBoxFragment; a
 * conversation opens its messages in ForumMessageActivity.
 */
public class ForumConversationActivity extends AppCompatActivity implements ForumConversationBoxFragment.OnConversationSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_account_frame);
        setTitle(R.string.conversations);
        if (savedInstanceState == null) {
            ForumConversationBoxFragment fragment = new ForumConversationBoxFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.forum_account_frame, fragment).commit();
        }
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        Intent intent = new Intent(this, ForumMessageActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId.longValue());
        intent.putExtra("ARG_CONVERSATION_ID", conversationId);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment starts the new conversation through this activity (code 8): hand the result on.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.forum_account_frame);
        if (requestCode == 8 && fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
