package com.appyet.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

/** Named by the account screen's SETTINGS action, which no row reaches; only declared. */
public class ForumSettingsActivity extends AppCompatActivity {
}
