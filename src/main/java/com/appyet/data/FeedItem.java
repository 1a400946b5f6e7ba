/*
 * Models one article together with transient row state for the lists. compare decides whether a
 * shown row is stale against a copy freshly read from the database, checking only the fields a row
 * displays or toggles plus the playing flag. applyChange then copies those same stored fields
 * across, so a row object is updated in place instead of being replaced. Download and play fields
 * are left to the caller.
 */
package com.appyet.data;

import android.net.Uri;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/**
 * An article of a feed, as stored in the FeedItem table. The public fields are row state that is
 * never stored: download state and progress (-1 no download, -2 none to show), playing flag and
 * play state.
 */
public class FeedItem {
    public enum FlagEnum {
        None
    }

    /**
     * Starts at -1, so a new row shows no download until one is looked up.
     */
    public int DownloadState = -1;
    /**
     * Download progress as shown in the row.
     */
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    private Long feedItemId;
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private Date pubDate;
    private String summary;
    private String imageLink;
    private String enclosureLink;
    private String enclosureType;
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    /**
     * Always starts as None, the enum's only value.
     */
    private FlagEnum flag = FlagEnum.None;

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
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

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        this.enclosureLink = enclosureLink;
    }

    public String getEnclosureType() {
        return enclosureType;
    }

    public void setEnclosureType(String enclosureType) {
        this.enclosureType = enclosureType;
    }

    /** Duration of the enclosure in seconds, or null when the feed gives none. */
    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        this.enclosureDuration = enclosureDuration;
    }

    /** Play position in seconds; equal to the duration once played through. */
    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setFlag(FlagEnum flag) {
        this.flag = flag;
    }

    /** The enclosure's address, the key of its download; null without an enclosure. */
    public Uri getMediaUrl() {
        // Uri.parse does not validate, so any non-null text yields a Uri. The same link always
        // parses to an equal Uri, which is what matches it to the download map's keys.
        return enclosureLink == null ? null : Uri.parse(enclosureLink);
    }

    /**
     * True when the shown row {@code item} still matches this copy read from the database, and its
     * playing flag matches the item the app is playing.
     */
    public boolean compare(FeedItem item, ApplicationContext appContext) {
        // Booleans are compared directly and the nullable fields with Objects.equals, so two nulls
        // count as equal. The last test recomputes the playing flag: with playingFeedItemId 7, a
        // row with id 7 must have isPlaying true and any other row false, and a row without an id
        // must not be playing. Link, guid, date and the other enclosure fields are not compared,
        // so a change only there still reports a match.
        return isRead == item.isRead
                && isStar == item.isStar
                && isDeleted == item.isDeleted
                && Objects.equals(title, item.title)
                && Objects.equals(summary, item.summary)
                && Objects.equals(imageLink, item.imageLink)
                && Objects.equals(enclosureDuration, item.enclosureDuration)
                && Objects.equals(enclosureCurrentPosition, item.enclosureCurrentPosition)
                && item.isPlaying == (item.feedItemId != null && item.feedItemId.equals(appContext.playingFeedItemId));
    }

    /** Copies the stored state of {@code item} (a fresh copy of this row) into this row. */
    public void applyChange(FeedItem item) {
        // Copies exactly the stored fields that compare checks. isPlaying, the ids, the links and
        // the download fields are left as they are.
        isRead = item.isRead;
        isStar = item.isStar;
        isDeleted = item.isDeleted;
        title = item.title;
        summary = item.summary;
        imageLink = item.imageLink;
        enclosureDuration = item.enclosureDuration;
        enclosureCurrentPosition = item.enclosureCurrentPosition;
    }
}
