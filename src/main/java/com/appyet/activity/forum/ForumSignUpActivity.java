/*
 * Registers a new forum user. The sign-up button reads name, e-mail and password through text, and
 * a SignUpTask sends them to forumManager.signUp in the background. On the main thread a success
 * stores the returned user under the module's account session and ends with RESULT_OK, while a
 * failure shows the server's message as a toast.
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
 * Registers a user (name, e-mail, password) on the forum module "ARG_MODULE_ID", stores the user
 * as signing in does, and finishes with RESULT_OK.
 */
public class ForumSignUpActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_up);
        setTitle(R.string.sign_up);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        // Values are taken when the button is pressed, and each press starts a separate task.
        findViewById(R.id.sign_up).setOnClickListener(v -> new SignUpTask(text(R.id.user_name), text(R.id.email), text(R.id.password)).execute());
    }

    /**
     * Returns the EditText's content with surrounding white space trimmed, so leading or trailing
     * spaces in the password are dropped too. An empty field gives an empty string.
     */
    public final String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    public class SignUpTask extends AsyncJob<Void, Void, ForumRepository.ApiResponse<ForumUser>> {
        public String userName;
        public String email;
        public String password;

        public SignUpTask(String userName, String email, String password) {
            this.userName = userName;
            this.email = email;
            this.password = password;
        }

        @Override
        public ForumRepository.ApiResponse<ForumUser> doInBackground(Void... params) {
            return appContext.forumManager.signUp(moduleId, userName, email, password);
        }

        @Override
        public void onPostExecute(ForumRepository.ApiResponse<ForumUser> result) {
            if (result.success) {
                // Storage works as for signing in: the returned name and id go under this module's
                // account session, so both screens leave the preferences in the same shape.
                AccountSession session = appContext.forumManager.getAccountSession(moduleId);
                appContext.preferences.setForumUserName(session, result.data.userName);
                appContext.preferences.setForumUserId(session, result.data.userId);
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(ForumSignUpActivity.this, result.message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
