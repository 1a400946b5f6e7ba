/*
 * Enumerates the eight lists a topic screen can show, from browsing to search.
 */
package app.core.common.types;

/** The list a ForumTopicFragment shows. */
public enum DisplayMode {
    Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
}
