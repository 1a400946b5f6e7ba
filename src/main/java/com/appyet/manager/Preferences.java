/*
 * Caches the user's settings from the private "preferences" SharedPreferences file in fields,
 * which load() fills and the getters return. The sort-order and hide-read setters update the field
 * and write the value with apply(), so the getter returns the new value at once while the disk
 * write happens in the background. Forum account names and ids are not cached: each call reads or
 * writes a key built from the session's module id.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import app.data.model.AccountSession;

/**
 * The user's settings, kept in SharedPreferences.
 */
public class Preferences {
    private final SharedPreferences prefs;
    private int sortOrder;
    private String defaultLayout;
    private boolean confirmMarkAllRead;
    private boolean hideRead;
    private boolean markUnreadOnStar;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Fills the fields at once, so the getters never return unset values; a key missing from
        // the file takes the default given in load().
        load();
    }

    /**
     * Rereads every cached setting, so calling it again picks up values written to the file after
     * construction.
     */
    public void load() {
        sortOrder = prefs.getInt("SortOrder", 0);
        defaultLayout = prefs.getString("DefaultLayout", "LIST");
        confirmMarkAllRead = prefs.getBoolean("ConfirmMarkAllRead", true);
        hideRead = prefs.getBoolean("HideRead", false);
        markUnreadOnStar = prefs.getBoolean("MarkUnreadOnStar", false);
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        prefs.edit().putInt("SortOrder", sortOrder).apply();
    }

    public String getDefaultLayout() {
        return defaultLayout;
    }

    public boolean isConfirmMarkAllRead() {
        return confirmMarkAllRead;
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    public boolean isMarkUnreadOnStar() {
        return markUnreadOnStar;
    }

    // The signed-in user of each forum module
    public String getForumUserName(AccountSession session) {
        // The key is the prefix followed by moduleId, so module 7 reads "ForumUserName7"; the
        // result is null when nothing was stored for that module.
        return prefs.getString("ForumUserName" + session.moduleId, null);
    }

    public void setForumUserName(AccountSession session, String userName) {
        prefs.edit().putString("ForumUserName" + session.moduleId, userName).apply();
    }

    public String getForumUserId(AccountSession session) {
        return prefs.getString("ForumUserId" + session.moduleId, null);
    }

    public void setForumUserId(AccountSession session, String userId) {
        prefs.edit().putString("ForumUserId" + session.moduleId, userId).apply();
    }
}
