/*
 * Id and name identify the member; avatarUrl comes from icon_url when the server sends it.
 */
package app.data.model;

/** A forum member. */
public class ForumUser {
    public String userId;
    public String userName;
    public String avatarUrl;
}
