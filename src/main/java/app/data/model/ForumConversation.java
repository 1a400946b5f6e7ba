/*
 * Plain fields from the server's conversation struct; author holds the last poster's id, and date
 * holds the struct's time value.
 */
package app.data.model;

import java.util.Date;
import java.util.Map;

/** A conversation; extras maps each participant's id to the server's user map ("username" bytes, "icon_url"). */
public class ForumConversation {
    public String id;
    public String title;
    public String author;
    public Date date;
    public Map<String, Object> extras;
}
