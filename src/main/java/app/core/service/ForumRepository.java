/*
 * Builds a new XML-RPC client for every request in call, sending the API keys as basic-auth
 * credentials, and maps the returned structs into SubForum, TopicInfo, ForumUser and message
 * objects through the to* and text helpers. Most requests carry the signed-in user's id, or an
 * empty string when signed out, so the session's user shapes what the server returns. The session
 * user, the serverUserIds entry and the subscribed-topic cache are changed together by sign-in,
 * loadUser, signOut and the subscribe calls. Only getAccountSession is synchronized; the other
 * maps are plain HashMaps.
 */
package app.core.service;

import app.core.data.forum.SubForum;
import app.core.data.forum.TopicInfo;
import app.data.model.AccountSession;
import app.data.model.ConversationPage;
import app.data.model.ForumConversation;
import app.data.model.ForumMessage;
import app.data.model.ForumUser;
import app.data.model.StatisticsCounts;

import com.appyet.context.ApplicationContext;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The XML-RPC client of the forums named by the forum modules' metadata. It keeps one
 * AccountSession per module; the session of the module called last is the current one, which
 * logIn, isLoggedIn and reset act on. Lists come back empty when there is nothing; a failed call
 * throws with the server's message, or comes back as an ApiResponse/SubscribeResult holding it.
 */
public class ForumRepository {
    /**
     * Outcome of a call whose failure is caught: success true with data, or success false with
     * message set to the exception text and data left null, or for the list methods an empty list.
     */
    public static class ApiResponse<T> {
        public boolean success;
        public T data;
        public String message;
    }

    /**
     * Like ApiResponse without data; message is set only on failure.
     */
    public static class SubscribeResult {
        public boolean success;
        public String message;
    }

    /**
     * Source of each module's forum address, read once when the module's session is created.
     */
    public final ApplicationContext appContext;
    /**
     * Sessions are created lazily by getAccountSession and never removed, so a session outlives
     * sign-out and reset.
     */
    private final Map<Long, AccountSession> sessions = new HashMap<>();
    /**
     * The whole subscribed-topic list per module, paged locally; entries are removed by
     * clearSubscribedTopics, the subscribe calls, signOut and reset.
     */
    private final Map<Long, List<TopicInfo>> subscribedTopics = new HashMap<>();
    /**
     * Filled only by refreshSubscribedForums; getSubscribedForums reads it without making a
     * request.
     */
    private final Map<Long, List<SubForum>> subscribedForums = new HashMap<>();
    /**
     * Set by every request to the module it reaches; null before the first request and after
     * reset.
     */
    private AccountSession current;
    /** The user the server holds signed in, per module: sign-out reaches it after the session's user is cleared. */
    private final Map<Long, String> serverUserIds = new HashMap<>();
    /**
     * Sent as the basic-auth user name, with secretKey as the password, on every request;
     * hasApiKeys checks only this one.
     */
    private String clientKey;
    private String secretKey;

    public ForumRepository(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** The web address of a topic, derived from the forum's XML-RPC address. */
    public static String getTopicUrl(AccountSession session, String topicId, String title, String forumId, boolean announcement) {
        // Cuts the XML-RPC address at its last slash, so an address ending in /api/rpc gives a
        // site ending in /api; with no slash at all, lastIndexOf is -1 and substring throws.
        String site = session.url.substring(0, session.url.lastIndexOf('/'));
        // Announcements get a path without the forum id.
        if (announcement)
            return site + "/announcement/" + topicId;
        return site + "/topic/" + topicId + "?f=" + forumId;
    }

    /**
     * Synchronized so two threads asking for the same new module do not create two sessions; the
     * address is read from the module config only when the session is created.
     */
    public synchronized AccountSession getAccountSession(long moduleId) {
        AccountSession session = sessions.get(moduleId);
        if (session == null) {
            session = new AccountSession();
            session.moduleId = moduleId;
            session.url = appContext.moduleConfig.getForumUrl(moduleId);
            sessions.put(moduleId, session);
        }
        return session;
    }

    /**
     * Scans the session's loaded forum tree and returns null when no id matches, which includes
     * every call before loadForums, because forums starts empty.
     */
    public SubForum getForum(Long moduleId, String forumId) {
        for (SubForum forum : getAccountSession(moduleId).forums) {
            if (forum.id.equals(forumId))
                return forum;
        }
        return null;
    }

    public boolean hasApiKeys() {
        return clientKey != null;
    }

    public void setApiKeys(String clientKey, String secretKey) {
        this.clientKey = clientKey;
        this.secretKey = secretKey;
    }

    public void loadConfig(long moduleId) throws XmlRpcException {
        // The config decides the supports* flags of AccountSession, all of which read false until
        // it is loaded.
        getAccountSession(moduleId).config = (Map<String, Object>) call(moduleId, "forum.config");
    }

    public void loadForums(long moduleId) throws XmlRpcException {
        AccountSession session = getAccountSession(moduleId);
        // The forum tree depends on the user id sent, so loading it signed in and signed out can
        // give different trees.
        Object[] data = (Object[]) call(moduleId, "forum.forums", userId(session));
        List<SubForum> forums = new ArrayList<>();
        for (Object o : data)
            forums.add(toForum((Map<String, Object>) o));
        // Both fields are replaced only after every entry has mapped, so a failed request or cast
        // leaves the old tree in place.
        session.forums = forums;
        session.forumData = data;
    }

    /** kind: "ANN" announcements, "TOP" stickies, "" the other topics. */
    public List<TopicInfo> getTopics(long moduleId, String forumId, int page, int pageSize, String kind) throws XmlRpcException {
        // Pages start at 0, so page 2 with pageSize 20 asks for 20 topics from offset 40; kind is
        // passed to the server unchanged.
        return topics(call(moduleId, "forum.topics", forumId, kind, page * pageSize, pageSize, userId(getAccountSession(moduleId))));
    }

    /** The subscribed topics are fetched once and kept until clearSubscribedTopics. */
    public List<TopicInfo> getSubscribedTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
        List<TopicInfo> all = subscribedTopics.get(moduleId);
        if (all == null) {
            // The first request fetches up to 1000 topics in one go, and every later page is cut
            // from that cached list without another request.
            all = topics(call(moduleId, "forum.subscribedTopics", userId(getAccountSession(moduleId)), 0, 1000));
            subscribedTopics.put(moduleId, all);
        }
        // from is clamped so a page past the end gives an empty list instead of throwing: with 45
        // topics and pageSize 20, page 2 is entries 40 to 44 and page 3 is empty.
        int from = Math.min(page * pageSize, all.size());
        // The copy keeps callers from holding a view into the cached list.
        return new ArrayList<>(all.subList(from, Math.min(from + pageSize, all.size())));
    }

    public void clearSubscribedTopics(long moduleId) {
        subscribedTopics.remove(moduleId);
    }

    public void refreshSubscribedForums(long moduleId) throws XmlRpcException {
        List<SubForum> forums = new ArrayList<>();
        for (Object o : (Object[]) call(moduleId, "forum.subscribedForums", userId(getAccountSession(moduleId))))
            forums.add(toForum((Map<String, Object>) o));
        // The stored list is replaced only after the request and all mapping succeed; a failure
        // throws and keeps the previous list.
        subscribedForums.put(moduleId, forums);
    }

    public List<SubForum> getSubscribedForums(long moduleId) {
        List<SubForum> forums = subscribedForums.get(moduleId);
        // Modules never refreshed get a new empty list; otherwise the stored list itself is
        // returned, so changes the caller makes alter it.
        return forums == null ? new ArrayList<>() : forums;
    }

    /** Without a user name and id, the signed-in user's topics. */
    public List<TopicInfo> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws XmlRpcException {
        // user() supplies the signed-in user when neither name nor id is given, and empty strings
        // for any missing half otherwise.
        ForumUser user = user(moduleId, userName, userId);
        return topics(call(moduleId, "forum.participated", user.userName, user.userId, page * pageSize, pageSize));
    }

    public List<TopicInfo> getUnreadTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
        return topics(call(moduleId, "forum.unread", userId(getAccountSession(moduleId)), page * pageSize, pageSize));
    }

    public List<TopicInfo> getTimelineTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
        // Unlike forum.unread, forum.latest takes the user id after the paging values.
        return topics(call(moduleId, "forum.latest", page * pageSize, pageSize, userId(getAccountSession(moduleId))));
    }

    /** Without a user name and id, the signed-in user's topics. */
    public ApiResponse<List<TopicInfo>> getUserTopics(long moduleId, String userName, String userId) {
        ForumUser user = user(moduleId, userName, userId);
        // Sends the target user's name and id and, last, the viewer's own id; no paging values are
        // sent, so the server decides how many topics come back.
        return topicResponse(moduleId, "forum.userTopics", user.userName, user.userId, userId(getAccountSession(moduleId)));
    }

    /** Without a user name and id, the topics the signed-in user replied to. */
    public ApiResponse<List<TopicInfo>> getUserReplies(long moduleId, String userName, String userId) {
        ForumUser user = user(moduleId, userName, userId);
        return topicResponse(moduleId, "forum.userReplies", user.userName, user.userId, userId(getAccountSession(moduleId)));
    }

    public List<TopicInfo> searchTopics(long moduleId, int page, int pageSize, String query) throws XmlRpcException {
        // The query is passed unchanged; paging works as in getTopics.
        return topics(call(moduleId, "forum.search", query, page * pageSize, pageSize, userId(getAccountSession(moduleId))));
    }

    public SubscribeResult subscribeTopic(long moduleId, String topicId) {
        // subscribeResult drops the cached subscribed topics on success, so the next page request
        // fetches them again.
        return subscribeResult(moduleId, "forum.subscribe", topicId);
    }

    public SubscribeResult unsubscribeTopic(long moduleId, String topicId) {
        return subscribeResult(moduleId, "forum.unsubscribe", topicId);
    }

    /** Signs in on the server; on success the module's session holds the user. */
    public ApiResponse<ForumUser> signIn(long moduleId, String userName, String password) {
        // On success the returned user also becomes the session's user, and its id is recorded so
        // signOut can reach the server.
        return userResponse(moduleId, "forum.login", userName, password);
    }

    /** Registers a new user, who is then signed in. */
    public ApiResponse<ForumUser> signUp(long moduleId, String userName, String email, String password) {
        return userResponse(moduleId, "forum.register", userName, email, password);
    }

    public boolean isLoggedIn() {
        // Looks only at the current session, so after a request to another module it answers for
        // that module.
        return current != null && current.user != null;
    }

    /** Restores the current session's user from a stored name and id; loadUser checks it. */
    public void logIn(String userName, String userId) {
        // Does nothing before any request has set current, or when userId is null; serverUserIds
        // is not set here, so signOut skips the server until loadUser confirms the user, and the
        // avatar stays unset until then.
        if (current != null && userId != null) {
            current.user = new ForumUser();
            current.user.userName = userName;
            current.user.userId = userId;
        }
    }

    /** Reloads the session's user; a user the server does not hold as signed in is dropped. */
    public void loadUser(long moduleId) throws XmlRpcException {
        // Without a user no request is sent; otherwise the server's answer replaces the restored
        // user, name and avatar included.
        AccountSession session = getAccountSession(moduleId);
        if (session.user == null)
            return;
        Map<String, Object> map = (Map<String, Object>) call(moduleId, "forum.user", session.user.userId);
        // Anything but a Boolean true under signed_in drops the user, but an earlier serverUserIds
        // entry is kept.
        session.user = Boolean.TRUE.equals(map.get("signed_in")) ? toUser(map) : null;
        if (session.user != null)
            serverUserIds.put(moduleId, session.user.userId);
    }

    /** Signs out on the server; the session's user is cleared either way. */
    public boolean signOut(long moduleId) {
        AccountSession session = getAccountSession(moduleId);
        // The id is removed before the request, so a second signOut finds none and returns false
        // without a request.
        String userId = serverUserIds.remove(moduleId);
        try {
            // Succeeds only when the server answers exactly Boolean true; any other answer counts
            // as failure.
            return userId != null && Boolean.TRUE.equals(call(moduleId, "forum.logout", userId));
        } catch (XmlRpcException e) {
            return false;
        } finally {
            // Runs after success, failure and exception alike; the subscribed forums stay, unlike
            // in reset.
            session.user = null;
            clearSubscribedTopics(moduleId);
        }
    }

    /** Forgets the current session's user and cached lists. */
    public void reset() {
        // Clears only the current module, and serverUserIds keeps its entry, so a later signOut of
        // that module still reaches the server.
        if (current != null) {
            current.user = null;
            subscribedTopics.remove(current.moduleId);
            subscribedForums.remove(current.moduleId);
        }
        current = null;
    }

    /** Loads the forum's config, and checks the session's user. */
    public void loadAccountSession(long moduleId) throws XmlRpcException {
        // The config is loaded first, so a failed config request throws before the user is
        // checked.
        loadConfig(moduleId);
        loadUser(moduleId);
    }

    public ApiResponse<StatisticsCounts> getStatistics(long moduleId) {
        ApiResponse<StatisticsCounts> response = new ApiResponse<>();
        try {
            // result() turns a struct without result true into an exception carrying result_text,
            // which the catch turns into the message.
            Map<String, Object> map = result(call(moduleId, "forum.statistics"));
            StatisticsCounts counts = new StatisticsCounts();
            // number() keeps absent figures null and widens any numeric type to long.
            counts.threads = number(map.get("threads"));
            counts.posts = number(map.get("posts"));
            counts.members = number(map.get("members"));
            counts.activeMembers = number(map.get("active_members"));
            counts.totalOnline = number(map.get("online"));
            counts.guestOnline = number(map.get("guests"));
            // The counts are stored on the session only on success.
            getAccountSession(moduleId).statistics = counts;
            response.data = counts;
            response.success = true;
        } catch (XmlRpcException e) {
            response.message = e.getMessage();
        }
        return response;
    }

    public ApiResponse<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        ApiResponse<ConversationPage> response = new ApiResponse<>();
        try {
            // Pages start at 0, as in getTopics; the user id goes first here.
            Map<String, Object> map = result(call(moduleId, "forum.conversations", userId(getAccountSession(moduleId)), page * pageSize, pageSize));
            ConversationPage conversationPage = new ConversationPage();
            conversationPage.conversations = new ArrayList<>();
            for (Object o : (Object[]) map.get("list")) {
                Map<String, Object> c = (Map<String, Object>) o;
                ForumConversation conversation = new ForumConversation();
                conversation.id = text(c.get("conv_id"));
                conversation.title = text(c.get("conv_title"));
                // author holds the id of the last user, not a name.
                conversation.author = text(c.get("last_user_id"));
                conversation.date = (Date) c.get("time");
                conversation.extras = (Map<String, Object>) c.get("participants");
                conversationPage.conversations.add(conversation);
            }
            response.data = conversationPage;
            response.success = true;
        } catch (XmlRpcException e) {
            response.message = e.getMessage();
        }
        return response;
    }

    public ApiResponse<List<ForumMessage>> getInbox(long moduleId) {
        return messageResponse(moduleId, "forum.inbox", userId(getAccountSession(moduleId)));
    }

    public ApiResponse<List<ForumMessage>> getConversationMessages(long moduleId, String conversationId) {
        return messageResponse(moduleId, "forum.conversationMessages", userId(getAccountSession(moduleId)), conversationId);
    }

    /** Posts a new topic; data is the new topic's id. */
    public ApiResponse<String> newTopic(long moduleId, String forumId, String subject, String message) {
        // idResponse reads the new id from the result struct under topic_id.
        return idResponse(moduleId, "topic_id", "forum.newTopic", userId(getAccountSession(moduleId)), forumId, subject, message);
    }

    /** Starts a conversation with the named user; data is its id. */
    public ApiResponse<String> newConversation(long moduleId, String recipient, String subject, String message) {
        // The recipient goes where newTopic sends the forum id, and the new id is read under
        // conv_id.
        return idResponse(moduleId, "conv_id", "forum.newConversation", userId(getAccountSession(moduleId)), recipient, subject, message);
    }

    public ApiResponse<List<ForumUser>> getOnlineUsers(long moduleId) {
        ApiResponse<List<ForumUser>> response = new ApiResponse<>();
        try {
            // The list is created before the request, so a failed request leaves an empty list,
            // not null.
            response.data = new ArrayList<>();
            // The server answers with a bare array rather than a result struct, so no result flag
            // is checked.
            for (Object o : (Object[]) call(moduleId, "forum.online"))
                response.data.add(toUser((Map<String, Object>) o));
            response.success = true;
        } catch (XmlRpcException e) {
            response.message = e.getMessage();
        }
        return response;
    }

    private Object call(long moduleId, String method, Object... params) throws XmlRpcException {
        AccountSession session = getAccountSession(moduleId);
        // current is switched before the request, so it changes even when the request fails.
        current = session;
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            config.setServerURL(new URL(session.url));
        } catch (MalformedURLException e) {
            // A malformed address is reported as an XmlRpcException, so callers handle a single
            // exception type.
            throw new XmlRpcException("Bad forum address " + session.url, e);
        }
        config.setBasicUserName(clientKey);
        config.setBasicPassword(secretKey);
        // Ten seconds to connect and thirty for the answer, in milliseconds.
        config.setConnectionTimeout(10000);
        config.setReplyTimeout(30000);
        // A new client and config per request, so new keys or a new session address apply from the
        // next call.
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        return client.execute(method, params);
    }

    /** A result struct, or an exception with the server's message when it reports failure. */
    private static Map<String, Object> result(Object o) throws XmlRpcException {
        Map<String, Object> map = (Map<String, Object>) o;
        // A missing result key counts as failure as well; result_text may come as bytes, which
        // text() decodes.
        if (!Boolean.TRUE.equals(map.get("result")))
            throw new XmlRpcException(text(map.get("result_text")));
        return map;
    }

    private static String userId(AccountSession session) {
        // Signed out, an empty string is sent in place of an id.
        return session.user == null ? "" : session.user.userId;
    }

    /** The named user, or the signed-in one when neither name nor id is given. */
    private ForumUser user(long moduleId, String userName, String userId) {
        ForumUser user = getAccountSession(moduleId).user;
        // Any given name or id replaces the session user, and a missing half becomes an empty
        // string: with userName "x" and userId null, the request carries "x" and "". With both
        // null and nobody signed in, both are empty.
        if (userName != null || userId != null || user == null) {
            user = new ForumUser();
            user.userName = userName == null ? "" : userName;
            user.userId = userId == null ? "" : userId;
        }
        return user;
    }

    private List<TopicInfo> topics(Object o) throws XmlRpcException {
        List<TopicInfo> topics = new ArrayList<>();
        // result() checks the flag first, so a failed listing throws instead of coming back empty.
        for (Object t : (Object[]) result(o).get("topics"))
            topics.add(toTopic((Map<String, Object>) t));
        return topics;
    }

    private ApiResponse<List<TopicInfo>> topicResponse(long moduleId, String method, Object... params) {
        ApiResponse<List<TopicInfo>> response = new ApiResponse<>();
        try {
            response.data = topics(call(moduleId, method, params));
            response.success = true;
        } catch (XmlRpcException e) {
            response.message = e.getMessage();
        }
        return response;
    }

    private SubscribeResult subscribeResult(long moduleId, String method, String topicId) {
        SubscribeResult subscribeResult = new SubscribeResult();
        try {
            // The viewer's id is sent before the topic id; the returned struct is only checked,
            // not kept.
            result(call(moduleId, method, userId(getAccountSession(moduleId)), topicId));
            subscribeResult.success = true;
            // The cache is dropped only on success, so the next subscribed-topic page reflects the
            // change.
            clearSubscribedTopics(moduleId);
        } catch (XmlRpcException e) {
            subscribeResult.message = e.getMessage();
        }
        return subscribeResult;
    }

    private ApiResponse<ForumUser> userResponse(long moduleId, String method, Object... params) {
        ApiResponse<ForumUser> response = new ApiResponse<>();
        try {
            // Login and register share this step: the returned struct becomes the session's user,
            // and on failure the previous user stays, since the exception comes before the
            // assignment.
            response.data = toUser(result(call(moduleId, method, params)));
            getAccountSession(moduleId).user = response.data;
            // This recorded id is what signOut sends to the server.
            serverUserIds.put(moduleId, response.data.userId);
            response.success = true;
        } catch (XmlRpcException e) {
            response.message = e.getMessage();
        }
        return response;
    }

    private ApiResponse<List<ForumMessage>> messageResponse(long moduleId, String method, Object... params) {
        ApiResponse<List<ForumMessage>> response = new ApiResponse<>();
        try {
            // Created before the request, so a failure leaves an empty list rather than null.
            response.data = new ArrayList<>();
            for (Object o : (Object[]) result(call(moduleId, method, params)).get("list")) {
                Map<String, Object> m = (Map<String, Object>) o;
                ForumMessage message = new ForumMessage();
                message.id = text(m.get("msg_id"));
                message.authorName = text(m.get("msg_from"));
                message.subject = text(m.get("msg_subject"));
                message.body = text(m.get("text_body"));
                message.date = (Date) m.get("sent_date");
                response.data.add(message);
            }
            response.success = true;
        } catch (XmlRpcException e) {
            response.message = e.getMessage();
        }
        return response;
    }

    private ApiResponse<String> idResponse(long moduleId, String key, String method, Object... params) {
        ApiResponse<String> response = new ApiResponse<>();
        try {
            // key names the field of the result struct that holds the new id; a missing field
            // gives null data with success still true.
            response.data = text(result(call(moduleId, method, params)).get(key));
            response.success = true;
        } catch (XmlRpcException e) {
            response.message = e.getMessage();
        }
        return response;
    }

    private static SubForum toForum(Map<String, Object> m) {
        SubForum forum = new SubForum();
        forum.id = text(m.get("forum_id"));
        forum.name = text(m.get("forum_name"));
        forum.description = text(m.get("description"));
        // Root forums carry the parent id "-1", as SubForum states.
        forum.parentId = text(m.get("parent_id"));
        forum.logoUrl = text(m.get("logo_url"));
        forum.subOnly = Boolean.TRUE.equals(m.get("sub_only"));
        forum.hasNewPost = Boolean.TRUE.equals(m.get("new_post"));
        return forum;
    }

    private static TopicInfo toTopic(Map<String, Object> m) {
        TopicInfo topic = new TopicInfo();
        topic.forumId = text(m.get("forum_id"));
        topic.topicId = text(m.get("topic_id"));
        topic.title = text(m.get("title"));
        topic.authorDisplayName = text(m.get("author_name"));
        // The struct has no login name, so the display name fills both fields.
        topic.authorLoginName = topic.authorDisplayName;
        topic.replyAuthorName = text(m.get("last_reply_author_name"));
        topic.avatarUrl = text(m.get("icon_url"));
        topic.shortContent = text(m.get("short_content"));
        topic.postTime = (Date) m.get("post_time");
        topic.lastReplyTime = (Date) m.get("last_reply_time");
        // The counts must be present as Integer; unboxing a missing one throws
        // NullPointerException.
        topic.replyCount = (Integer) m.get("reply_count");
        topic.viewCount = (Integer) m.get("view_count");
        topic.likeCount = (Integer) m.get("like_count");
        // Flags are true only for an actual Boolean true; a missing key reads as false.
        topic.closed = Boolean.TRUE.equals(m.get("is_closed"));
        topic.deleted = Boolean.TRUE.equals(m.get("is_deleted"));
        topic.sticky = Boolean.TRUE.equals(m.get("is_sticky"));
        topic.announcement = Boolean.TRUE.equals(m.get("is_announcement"));
        topic.subscribed = Boolean.TRUE.equals(m.get("is_subscribed"));
        topic.hasNewPost = Boolean.TRUE.equals(m.get("new_post"));
        topic.canSubscribe = Boolean.TRUE.equals(m.get("can_subscribe"));
        return topic;
    }

    private static ForumUser toUser(Map<String, Object> m) {
        ForumUser user = new ForumUser();
        user.userId = text(m.get("user_id"));
        user.userName = text(m.get("username"));
        // The same icon_url key that fills a topic's avatar.
        user.avatarUrl = text(m.get("icon_url"));
        return user;
    }

    /** Text of a value; names come as bytes. */
    private static String text(Object o) {
        if (o == null)
            return null;
        // Byte arrays are decoded as UTF-8; any other value uses toString, so a numeric id becomes
        // decimal text.
        if (o instanceof byte[])
            return new String((byte[]) o, StandardCharsets.UTF_8);
        return o.toString();
    }

    private static Long number(Object o) {
        // Any Number widens to long; a value of another type throws ClassCastException.
        return o == null ? null : ((Number) o).longValue();
    }
}
