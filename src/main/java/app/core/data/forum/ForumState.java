/*
 * Holds one mutable row reference, null until something assigns it.
 */
package app.core.data.forum;

/** The topic list's current selection. */
public class ForumState {
    public ForumListItem selectedItem;
}
