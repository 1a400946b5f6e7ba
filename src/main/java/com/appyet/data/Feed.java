/*
 * Holds one feed as plain properties. These cover its identity (id, guid and owning module), its
 * display data, the type it was parsed as, the ETag and Last-Modified header values of its last
 * fetch, and the items read from it.
 */
package com.appyet.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A subscribed (or previewed) feed: its address, the module it belongs to and the validators of its
 * last fetch. getFeedItems holds the items of the last parse.
 */
public class Feed {
    /**
     * The syndication format the feed was read as.
     */
    public enum FeedTypeEnum {
        RSS, ATOM, RDF
    }

    private Long feedId;
    private Long moduleId;
    private String guid;
    private String title;
    private String link;
    private String imageLink;
    private FeedTypeEnum feedType;
    private String eTag;
    private String lastModified;
    /**
     * Starts as an empty list, not null, so a new Feed can be iterated at once. setFeedItems
     * stores the given list itself.
     */
    private List<FeedItem> feedItems = new ArrayList<FeedItem>();

    public Long getFeedId() {
        return feedId;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public FeedTypeEnum getFeedType() {
        return feedType;
    }

    public void setFeedType(FeedTypeEnum feedType) {
        this.feedType = feedType;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Returns the live list, so changes made through it change this feed.
     */
    public List<FeedItem> getFeedItems() {
        return feedItems;
    }

    public void setFeedItems(List<FeedItem> feedItems) {
        this.feedItems = feedItems;
    }
}
