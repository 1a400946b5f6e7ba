package stub.forum;

import com.google.gson.Gson;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Stand-in for the forum's XML-RPC server (not the real service): it answers on loopback from
 * stubs/data/forum/forum.json and from what clients posted since it started (sign-ins, new topics,
 * subscriptions, conversations, sign-ups). Nothing is written back to the file.
 * Calls that act for a user take the user's id and need that user to be signed in.
 */
public class ForumServer {
    public static final int PORT = 18472;
    public static final String DATA_FILE = "stubs/data/forum/forum.json";

    public final Data data;
    public final Set<String> signedIn = new HashSet<>();
    private WebServer webServer;
    private int nextId = 1000;

    public ForumServer() throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, Data.class);
        }
    }

    /** Binds the port, retrying for up to 60 s while another run holds it. */
    public void start() throws IOException, XmlRpcException, InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            WebServer server = new WebServer(PORT, InetAddress.getLoopbackAddress()) {
                /** Closes the port at once: the listener would otherwise still take the next connection. */
                @Override
                public synchronized void shutdown() {
                    super.shutdown();
                    try {
                        serverSocket.close();
                    } catch (IOException e) {
                        log(e);
                    }
                }
            };
            XmlRpcHandlerMapping mapping = name -> request -> call(name, request);
            server.getXmlRpcServer().setHandlerMapping(mapping);
            try {
                server.start();
                webServer = server;
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline)
                    throw e;
                Thread.sleep(500);
            }
        }
    }

    public void stop() {
        if (webServer != null)
            webServer.shutdown();
        webServer = null;
    }

    private synchronized Object call(String name, XmlRpcRequest r) throws XmlRpcException {
        Object[] p = new Object[r.getParameterCount()];
        for (int i = 0; i < p.length; i++)
            p[i] = r.getParameter(i);
        switch (name) {
            case "forum.config":
                return new HashMap<>(data.config);
            case "forum.forums":
                return forums(str(p[0]));
            case "forum.topics": {
                String forumId = str(p[0]), kind = str(p[1]);
                return page(topics(t -> forumId.equals(t.forum) && kind.equals(t.type == null ? "" : t.type)), p[2], p[3], str(p[4]));
            }
            case "forum.subscribedTopics":
                return page(topics(t -> data.subscribed(str(p[0])).contains(t.id)), p[1], p[2], str(p[0]));
            case "forum.subscribedForums":
                return forums(str(p[0]), data.subscribedForums.getOrDefault(str(p[0]), new ArrayList<>()));
            case "forum.participated": {
                String userId = userId(str(p[0]), str(p[1]));
                return page(topics(t -> t.author.equals(userId) || t.replies.contains(userId)), p[2], p[3], str(p[1]));
            }
            case "forum.unread":
                return page(topics(t -> data.unread(str(p[0])).contains(t.id)), p[1], p[2], str(p[0]));
            case "forum.latest":
                return page(topics(t -> true), p[0], p[1], str(p[2]));
            case "forum.userTopics": {
                String userId = userId(str(p[0]), str(p[1]));
                return page(topics(t -> t.author.equals(userId)), 0, 50, str(p[2]));
            }
            case "forum.userReplies": {
                String userId = userId(str(p[0]), str(p[1]));
                return page(topics(t -> t.replies.contains(userId)), 0, 50, str(p[2]));
            }
            case "forum.search": {
                String q = str(p[0]).toLowerCase();
                return page(topics(t -> t.title.toLowerCase().contains(q) || t.text.toLowerCase().contains(q)), p[1], p[2], str(p[3]));
            }
            case "forum.subscribe":
            case "forum.unsubscribe": {
                if (!signedIn.contains(str(p[0])))
                    return result(false, "Please sign in first.");
                List<String> list = data.subscribedTopics.computeIfAbsent(str(p[0]), k -> new ArrayList<>());
                list.remove(str(p[1]));
                if (name.equals("forum.subscribe"))
                    list.add(str(p[1]));
                return result(true, "");
            }
            case "forum.login": {
                User u = data.userByName(str(p[0]));
                if (u == null || !u.password.equals(str(p[1])))
                    return result(false, "Wrong user name or password.");
                signedIn.add(u.id);
                Map<String, Object> m = result(true, "");
                m.putAll(user(u));
                return m;
            }
            case "forum.logout":
                return signedIn.remove(str(p[0]));
            case "forum.user": {
                User u = data.userById(str(p[0]));
                if (u == null)
                    return result(false, "No such user.");
                Map<String, Object> m = result(true, "");
                m.putAll(user(u));
                m.put("signed_in", signedIn.contains(u.id));
                return m;
            }
            case "forum.newTopic": {
                if (!signedIn.contains(str(p[0])))
                    return result(false, "Please sign in first.");
                if (str(p[2]).trim().isEmpty())
                    return result(false, "The subject is empty.");
                Topic t = new Topic();
                t.id = String.valueOf(nextId++);
                t.forum = str(p[1]);
                t.title = str(p[2]);
                t.text = str(p[3]);
                t.author = str(p[0]);
                t.time = t.last = Instant.now().toString();
                data.topics.add(t);
                Map<String, Object> m = result(true, "");
                m.put("topic_id", t.id);
                return m;
            }
            case "forum.statistics": {
                if (!Boolean.TRUE.equals(data.config.get("statistics")))
                    return result(false, "This forum shows no statistics.");
                Map<String, Object> m = result(true, "");
                long posts = 0;
                for (Topic t : data.topics)
                    posts += 1 + t.replies.size();
                m.put("threads", data.topics.size());
                m.put("posts", (int) posts);
                m.put("members", data.users.size());
                // active_members and guests are fixed numbers from the data file, and online adds
                // those guests to the file's online users and this run's sign-ins; a live forum
                // counts them as they change.
                m.put("active_members", data.activeMembers);
                m.put("online", onlineUsers().size() + data.guestsOnline);
                m.put("guests", data.guestsOnline);
                return m;
            }
            case "forum.online": {
                List<Object> list = new ArrayList<>();
                for (User u : onlineUsers())
                    list.add(user(u));
                return list.toArray();
            }
            case "forum.conversations": {
                if (!signedIn.contains(str(p[0])))
                    return result(false, "Please sign in first.");
                List<Object> list = new ArrayList<>();
                for (Conversation c : data.conversations)
                    if (c.users.contains(str(p[0])))
                        list.add(conversation(c));
                list.sort(Comparator.comparing(o -> (Date) ((Map<?, ?>) o).get("time"), Comparator.reverseOrder()));
                Map<String, Object> m = result(true, "");
                m.put("list", slice(list, p[1], p[2]));
                return m;
            }
            case "forum.conversationMessages": {
                Conversation c = data.conversation(str(p[1]));
                if (!signedIn.contains(str(p[0])) || c == null || !c.users.contains(str(p[0])))
                    return result(false, "Please sign in first.");
                List<Object> list = new ArrayList<>();
                for (List<String> msg : c.msgs)
                    list.add(message(String.valueOf(list.size()), msg.get(0), c.title, msg.get(1), msg.get(2)));
                return listResult(list);
            }
            case "forum.inbox": {
                if (!signedIn.contains(str(p[0])))
                    return result(false, "Please sign in first.");
                List<Object> list = new ArrayList<>();
                for (Message msg : data.messages)
                    if (msg.to.equals(str(p[0])))
                        list.add(message(msg.id, msg.from, msg.subject, msg.time, msg.body));
                return listResult(list);
            }
            case "forum.newConversation": {
                User to = data.userByName(str(p[1]));
                if (!signedIn.contains(str(p[0])))
                    return result(false, "Please sign in first.");
                if (to == null)
                    return result(false, "No such user.");
                Conversation c = new Conversation();
                c.id = "c" + nextId++;
                c.title = str(p[2]);
                c.users = new ArrayList<>(List.of(str(p[0]), to.id));
                c.msgs = new ArrayList<>();
                c.msgs.add(List.of(str(p[0]), Instant.now().toString(), str(p[3])));
                data.conversations.add(c);
                Map<String, Object> m = result(true, "");
                m.put("conv_id", c.id);
                return m;
            }
            case "forum.register": {
                if (!Boolean.TRUE.equals(data.config.get("sign_up")))
                    return result(false, "Sign-up is closed.");
                if (str(p[0]).trim().isEmpty() || str(p[2]).isEmpty())
                    return result(false, "User name and password are needed.");
                if (data.userByName(str(p[0])) != null)
                    return result(false, "That user name is taken.");
                User u = new User();
                u.id = String.valueOf(nextId++);
                u.name = str(p[0]);
                u.email = str(p[1]);
                u.password = str(p[2]);
                data.users.add(u);
                signedIn.add(u.id);
                Map<String, Object> m = result(true, "");
                m.putAll(user(u));
                return m;
            }
            default:
                throw new XmlRpcException("Unknown method " + name);
        }
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static int num(Object o) {
        return ((Number) o).intValue();
    }

    /** A user id given, or else the id of the user with the given name. */
    private String userId(String userName, String userId) {
        if (!userId.isEmpty())
            return userId;
        User u = data.userByName(userName);
        return u == null ? "" : u.id;
    }

    private List<User> onlineUsers() {
        List<User> list = new ArrayList<>();
        for (User u : data.users)
            if (u.online || signedIn.contains(u.id))
                list.add(u);
        return list;
    }

    private List<Topic> topics(Predicate<Topic> filter) {
        List<Topic> list = new ArrayList<>();
        for (Topic t : data.topics)
            if (filter.test(t))
                list.add(t);
        list.sort(Comparator.comparing((Topic t) -> t.last).reversed());
        return list;
    }

    private Map<String, Object> page(List<Topic> topics, Object offset, Object count, String userId) {
        List<Object> list = new ArrayList<>();
        for (Topic t : topics)
            list.add(topic(t, userId));
        Map<String, Object> m = result(true, "");
        m.put("topics", slice(list, offset, count));
        return m;
    }

    private static Object[] slice(List<Object> list, Object offset, Object count) {
        int from = Math.min(num(offset), list.size());
        return list.subList(from, Math.min(from + num(count), list.size())).toArray();
    }

    private Map<String, Object> topic(Topic t, String userId) {
        User author = data.userById(t.author);
        Map<String, Object> m = new HashMap<>();
        m.put("topic_id", t.id);
        m.put("forum_id", t.forum);
        m.put("title", t.title);
        m.put("author_name", author.name.getBytes(StandardCharsets.UTF_8));
        m.put("icon_url", author.icon);
        m.put("short_content", t.text.length() > 100 ? t.text.substring(0, 100) : t.text);
        m.put("post_time", Date.from(Instant.parse(t.time)));
        m.put("last_reply_time", Date.from(Instant.parse(t.last)));
        if (!t.replies.isEmpty())
            m.put("last_reply_author_name", data.userById(t.replies.get(t.replies.size() - 1)).name.getBytes(StandardCharsets.UTF_8));
        m.put("reply_count", t.replies.size());
        // Views and likes are the file's numbers; no call here changes them, as reading or liking
        // a topic would on a live forum.
        m.put("view_count", t.views);
        m.put("like_count", t.likes);
        m.put("is_closed", t.closed);
        m.put("is_deleted", t.deleted);
        m.put("is_sticky", "TOP".equals(t.type));
        m.put("is_announcement", "ANN".equals(t.type));
        m.put("is_subscribed", data.subscribed(userId).contains(t.id));
        m.put("new_post", data.unread(userId).contains(t.id));
        m.put("can_subscribe", signedIn.contains(userId));
        return m;
    }

    private Object[] forums(String userId) {
        return forums(userId, null);
    }

    private Object[] forums(String userId, List<String> only) {
        List<Object> list = new ArrayList<>();
        for (Forum f : data.forums) {
            if (only != null && !only.contains(f.id))
                continue;
            boolean newPost = false;
            for (Topic t : data.topics)
                newPost |= t.forum.equals(f.id) && data.unread(userId).contains(t.id);
            Map<String, Object> m = new HashMap<>();
            m.put("forum_id", f.id);
            m.put("forum_name", f.name);
            m.put("description", f.description);
            m.put("parent_id", f.parent);
            m.put("sub_only", f.subOnly);
            m.put("logo_url", f.logo);
            m.put("new_post", newPost);
            list.add(m);
        }
        return list.toArray();
    }

    private static Map<String, Object> user(User u) {
        Map<String, Object> m = new HashMap<>();
        m.put("user_id", u.id);
        m.put("username", u.name.getBytes(StandardCharsets.UTF_8));
        m.put("icon_url", u.icon);
        return m;
    }

    private Map<String, Object> conversation(Conversation c) {
        List<String> last = c.msgs.get(c.msgs.size() - 1);
        Map<String, Object> participants = new HashMap<>();
        for (String id : c.users)
            participants.put(id, user(data.userById(id)));
        Map<String, Object> m = new HashMap<>();
        m.put("conv_id", c.id);
        m.put("conv_title", c.title);
        m.put("last_user_id", last.get(0));
        m.put("time", Date.from(Instant.parse(last.get(1))));
        m.put("participants", participants);
        return m;
    }

    private Map<String, Object> message(String id, String from, String subject, String time, String body) {
        Map<String, Object> m = new HashMap<>();
        m.put("msg_id", id);
        m.put("msg_from", data.userById(from).name.getBytes(StandardCharsets.UTF_8));
        m.put("msg_subject", subject);
        m.put("sent_date", Date.from(Instant.parse(time)));
        m.put("text_body", body);
        return m;
    }

    private static Map<String, Object> listResult(List<Object> list) {
        Map<String, Object> m = result(true, "");
        m.put("list", list.toArray());
        return m;
    }

    private static Map<String, Object> result(boolean ok, String text) {
        Map<String, Object> m = new HashMap<>();
        m.put("result", ok);
        m.put("result_text", text);
        return m;
    }

    /** The data file's content. */
    public static class Data {
        public Map<String, Object> config = new HashMap<>();
        public int activeMembers;
        public int guestsOnline;
        public List<User> users = new ArrayList<>();
        public List<Forum> forums = new ArrayList<>();
        public List<Topic> topics = new ArrayList<>();
        public Map<String, List<String>> subscribedTopics = new HashMap<>();
        public Map<String, List<String>> subscribedForums = new HashMap<>();
        public Map<String, List<String>> unread = new HashMap<>();
        public List<Message> messages = new ArrayList<>();
        public List<Conversation> conversations = new ArrayList<>();

        List<String> subscribed(String userId) {
            return subscribedTopics.getOrDefault(userId, new ArrayList<>());
        }

        List<String> unread(String userId) {
            return unread.getOrDefault(userId, new ArrayList<>());
        }

        User userById(String id) {
            for (User u : users)
                if (u.id.equals(id))
                    return u;
            return null;
        }

        User userByName(String name) {
            for (User u : users)
                if (u.name.equalsIgnoreCase(name))
                    return u;
            return null;
        }

        Conversation conversation(String id) {
            for (Conversation c : conversations)
                if (c.id.equals(id))
                    return c;
            return null;
        }
    }

    public static class User {
        public String id, name, password, email, icon = "";
        public boolean online;
    }

    public static class Forum {
        public String id, name, description = "", parent = "-1", logo = "";
        public boolean subOnly;
    }

    /** type: "ANN" (announcement), "TOP" (sticky) or null; replies: the user ids of the replies, oldest first. */
    public static class Topic {
        public String id, forum, title, author, type, time, last, text = "";
        public List<String> replies = new ArrayList<>();
        public int views, likes;
        public boolean closed, deleted;
    }

    public static class Message {
        public String id, from, to, subject, time, body;
    }

    /** msgs: [user id, time, text] each, oldest first. */
    public static class Conversation {
        public String id, title;
        public List<String> users;
        public List<List<String>> msgs;
    }
}
