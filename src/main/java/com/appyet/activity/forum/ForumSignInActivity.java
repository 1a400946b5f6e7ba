/*
 * Signs a user in to one forum module. The button starts a SignInTask with the typed name and
 * password, and the task calls forumManager.signIn in doInBackground. Back in onPostExecute, a
 * refusal shows the server message; a success saves the user under the module's account session
 * and closes the screen with RESULT_OK. The module id read in onCreate is shared with the task
 * through the outer instance.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.ksa.news_today.R;

import app.core.service.ForumRepository;
import app.data.model.AccountSession;
import app.data.model.ForumUser;
import app.feed.helper.AsyncJob;

/**
 * Signs in to the module's forum ("ARG_MODULE_ID") with a user name and password, stores the user's
 * name and id and ends with RESULT_OK; a refused sign-in shows the server's message.
 */
public class ForumSignInActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    /**
     * The module the sign-in targets; it is 0 when the intent has no ARG_MODULE_ID.
     */
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_sign_in);
        // Both fields are read untrimmed at the moment of the click, and every click starts a new
        // task.
        findViewById(R.id.forum_sign_in_button).setOnClickListener(v -> new SignInTask(
                ((EditText) findViewById(R.id.forum_user_name)).getText().toString(),
                ((EditText) findViewById(R.id.forum_password)).getText().toString()).execute());
    }

    public class SignInTask extends AsyncJob<Void, Void, ForumRepository.ApiResponse<ForumUser>> {
        public final String userName;
        public final String password;

        public SignInTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        public ForumRepository.ApiResponse<ForumUser> doInBackground(Void... voids) {
            return appContext.forumManager.signIn(moduleId, userName, password);
        }

        @Override
        public void onPostExecute(ForumRepository.ApiResponse<ForumUser> response) {
            if (!response.success) {
                Toast.makeText(appContext, response.message, Toast.LENGTH_LONG).show();
                return;
            }
            // The returned name and id are filed under this module's account session.
            AccountSession session = appContext.forumManager.getAccountSession(moduleId);
            appContext.preferences.setForumUserName(session, response.data.userName);
            appContext.preferences.setForumUserId(session, response.data.userId);
            setResult(RESULT_OK);
            finish();
        }
    }
}
