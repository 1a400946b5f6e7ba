/*
 * Filled by ForumRepository from msg_id, msg_from, msg_subject, text_body and sent_date.
 */
package app.data.model;

import java.util.Date;

/** A private message of the inbox, or a message of a conversation. */
public class ForumMessage {
    public String id;
    public String authorName;
    public String subject;
    public String body;
    public Date date;
}
