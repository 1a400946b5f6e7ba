/*
 * Plain fields filled from the server's forum struct; parentId links a forum to its parent's id.
 */
package app.core.data.forum;

/** One forum of the forum tree; root forums have parentId "-1". */
public class SubForum {
    public String id;
    public String name;
    public String description;
    public String logoUrl;
    public String parentId;
    public boolean subOnly;
    public boolean hasNewPost;
}
