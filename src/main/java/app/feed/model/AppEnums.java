/*
 * Two enums in one holder; ordinal() and values() follow declaration order.
 */
package app.feed.model;

public class AppEnums {
    public enum DisplayTypeEnum {
        All, Module, Media, FeedGroup, FeedQuery, Search, Preview, Download
    }

    public enum ViewTypeEnum {
        FeedArticleView
    }
}
