/*
 * Field-only holder; feedIds stays null until assigned.
 */
package app.feed.dto;

import java.util.List;

/**
 * The JSON data of a FeedGroup module (Module.getJsonData()): the ids of the feeds it gathers,
 * e.g. {"feedIds":[1,3]}.
 */
public class FeedGroup {
    public List<Long> feedIds;
}
