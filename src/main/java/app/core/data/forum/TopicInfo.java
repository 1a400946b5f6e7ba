/*
 * Carries one topic as ForumRepository.toTopic builds it from the server's struct. Only some
 * fields are filled there: the can-flags other than canSubscribe stay false, and authorLoginName
 * copies the display name because the struct gives no separate login name.
 */
package app.core.data.forum;

import java.util.Date;

/** A topic as the forum server lists it. */
public class TopicInfo {
    public String forumId;
    public String topicId;
    public String title;
    public boolean sticky;
    public boolean announcement;
    public boolean closed;
    public boolean deleted;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public boolean hasNewPost;
    public String authorDisplayName;
    public String replyAuthorName;
    public String authorLoginName;
    public Date lastReplyTime;
    public Date postTime;
    public String shortContent;
    public String avatarUrl;
    public boolean subscribed;
    public boolean canSubscribe;
    public boolean canClose;
    public boolean canDelete;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    public boolean canRename;
    public boolean canMerge;
}
