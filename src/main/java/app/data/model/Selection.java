/*
 * Holds one conversation reference, null until something assigns it.
 */
package app.data.model;

/** The conversation chosen in the conversation box. */
public class Selection {
    public ForumConversation conversation;
}
