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
import app.data.model.ForumUser;
import app.feed.helper.AsyncJob;

import java.util.ArrayList;
import java.util.List;

/** Lists the users online on the forum module "ARG_MODULE_ID". */
public class ForumPeopleActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_conversation_box);
        setTitle(R.string.people);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        new LoadPeopleTask().execute();
    }

    public class LoadPeopleTask extends AsyncJob<Void, Void, ForumRepository.ApiResponse<List<ForumUser>>> {
        @Override
        public ForumRepository.ApiResponse<List<ForumUser>> doInBackground(Void... params) {
            return appContext.forumManager.getOnlineUsers(moduleId);
        }

        @Override
        public void onPostExecute(ForumRepository.ApiResponse<List<ForumUser>> result) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            List<String> names = new ArrayList<>();
            if (result.success) {
                for (ForumUser user : result.data)
                    names.add(user.userName);
            } else {
                Toast.makeText(ForumPeopleActivity.this, result.message, Toast.LENGTH_LONG).show();
            }
            ListView list = findViewById(R.id.list);
            list.setAdapter(new ArrayAdapter<>(ForumPeopleActivity.this, android.R.layout.simple_list_item_1, names));
            list.setEmptyView(findViewById(R.id.empty));
        }
    }
}
