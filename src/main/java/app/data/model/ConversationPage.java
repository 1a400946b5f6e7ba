/*
 * Wraps the list that getConversations fills from the server's list array.
 */
package app.data.model;

import java.util.List;

/** One page of the signed-in user's conversations. */
public class ConversationPage {
    public List<ForumConversation> conversations;
}
