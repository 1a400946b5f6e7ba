/*
 * ForumRepository fills these fields: url when the session is created, config in loadConfig,
 * forums and forumData in loadForums, statistics in getStatistics, and user at sign-in and in
 * loadUser. Each supports* check reads one boolean flag from config and is false until config is
 * loaded, and also when the key is absent or not Boolean true.
 */
package app.data.model;

import app.core.data.forum.SubForum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The client state of one forum module: its address, the server's config and forum tree, and the
 * signed-in user (null when signed out).
 */
public class AccountSession {
    public long moduleId;
    public String url;
    public Map<String, Object> config;
    public Object[] forumData;
    /**
     * Starts empty, so getForum can scan it before loadForums has run.
     */
    public List<SubForum> forums = new ArrayList<>();
    public StatisticsCounts statistics;
    public ForumUser user;

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean supportsGuestSearch() {
        return supports("guest_search");
    }

    public boolean isUnreadSupported() {
        return supports("unread");
    }

    public boolean supportsSignUp() {
        return supports("sign_up");
    }

    public boolean supportsMessages() {
        return supports("messages");
    }

    public boolean supportsConversations() {
        return supports("conversations");
    }

    public boolean supportsPeople() {
        return supports("people");
    }

    public boolean supportsStatistics() {
        return supports("statistics");
    }

    private boolean supports(String key) {
        return config != null && Boolean.TRUE.equals(config.get(key));
    }
}
