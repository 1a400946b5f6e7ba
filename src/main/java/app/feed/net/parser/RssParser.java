/*
 * Maps RSS 2.0 items to FeedItem objects by overriding FeedParser's accepts, isItem and readItem.
 * readItem walks the direct children of one item through forEachChild. Children with no namespace
 * fill the plain fields, and namespaced children add the enclosure duration and a single picture
 * link. All values reach the same FeedItem, which is returned once the walk ends.
 */
package app.feed.net.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;


/**
 * RSS 2.0: rss/channel/item with title, link, guid, pubDate, description, enclosure,
 * itunes:duration and a media:thumbnail, media:content or itunes:image picture.
 */
public class RssParser extends FeedParser {
    /**
     * These namespace URIs are matched exactly against each element's namespace, so a feed that
     * declares itunes or media under another URI gets none of these fields.
     */
    private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    private static final String MEDIA = "http://search.yahoo.com/mrss/";

    public RssParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected boolean accepts(XmlPullParser parser) {
        // The root element must be named rss and have no namespace.
        return is(parser, "", "rss");
    }

    @Override
    protected boolean isItem(XmlPullParser parser) {
        return is(parser, "", "item");
    }

    @Override
    protected FeedItem readItem(XmlPullParser parser) throws Exception {
        FeedItem item = new FeedItem();
        forEachChild(parser, element -> {
            String name = element.getName();
            String namespace = element.getNamespace();
            // A repeated plain element overwrites the earlier value, so the last title, link or
            // description in the item wins.
            if (namespace.isEmpty()) {
                switch (name) {
                    case "title":
                        item.setTitle(readText(element));
                        break;
                    case "link":
                        item.setLink(readText(element));
                        break;
                    case "guid":
                        item.setGuid(readText(element));
                        break;
                    case "pubDate":
                        item.setPubDate(parseDate(readText(element)));
                        break;
                    case "description":
                        item.setSummary(readText(element));
                        break;
                    case "enclosure":
                        // The enclosure's link and type come from its attributes, not from its
                        // text.
                        item.setEnclosureLink(attribute(element, "url"));
                        item.setEnclosureType(attribute(element, "type"));
                        break;
                    default:
                        break;
                }
            } else if (is(element, ITUNES, "duration")) {
                // The iTunes duration is tested before the image branches, so it is read even
                // after a picture has been found.
                item.setEnclosureDuration(parseDuration(readText(element)));
            } else if (item.getImageLink() == null && (is(element, MEDIA, "thumbnail") || is(element, MEDIA, "content"))) {
                item.setImageLink(attribute(element, "url"));
            } else if (item.getImageLink() == null && is(element, ITUNES, "image")) {
                // itunes:image carries its address in href, not url.
                item.setImageLink(attribute(element, "href"));
            }
        });
        return item;
    }
}
