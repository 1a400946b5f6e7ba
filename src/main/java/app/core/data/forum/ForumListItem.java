/*
 * Holds one row of a mixed list as plain public fields, with type saying whether the row stands
 * for a forum or a topic. The forum fields come first and the topic fields after them. The topic
 * fields mirror TopicInfo one for one, apart from forumId and hasNewPost, which are shared with
 * the forum half, so a topic row can be filled by copying a TopicInfo field by field.
 */
package app.core.data.forum;

import java.util.Date;

/** A row of the topic list: a forum or a topic. */
public class ForumListItem {
    public enum ItemType {Forum, Topic}

    public ItemType type;
    public String forumId;
    public String forumName;
    public String forumDescription;
    public String forumLogoUrl;
    public boolean hasNewPost;
    public String topicId;
    public String title;
    public boolean sticky;
    public boolean announcement;
    public boolean closed;
    public boolean deleted;
    public boolean subscribed;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public String authorDisplayName;
    public String replyAuthorName;
    public String authorLoginName;
    public Date lastReplyTime;
    public Date postTime;
    public String shortContent;
    public String avatarUrl;
    public boolean canSubscribe;
    public boolean canClose;
    public boolean canDelete;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    public boolean canRename;
    public boolean canMerge;
}
