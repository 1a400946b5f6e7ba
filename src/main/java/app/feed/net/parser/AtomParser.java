/*
 * Reads one Atom entry into a FeedItem from the start tags that FeedParser's walk hands it,
 * matched by namespace URI and local name. Text elements are consumed whole with readText. Where
 * two elements feed one field, the preferred one wins in either order.
 */
package app.feed.net.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;


/**
 * Atom 1.0: feed/entry with title, id, the alternate link, the enclosure link, published (or
 * updated), summary (or content) and a media:thumbnail picture.
 */
public class AtomParser extends FeedParser {
    /**
     * Compared with each element's namespace, which parse reports because namespace processing is
     * on.
     */
    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String MEDIA = "http://search.yahoo.com/mrss/";

    public AtomParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected boolean accepts(XmlPullParser parser) {
        return is(parser, ATOM, "feed");
    }

    @Override
    protected boolean isItem(XmlPullParser parser) {
        return is(parser, ATOM, "entry");
    }

    @Override
    protected FeedItem readItem(XmlPullParser parser) throws Exception {
        FeedItem item = new FeedItem();
        forEachChild(parser, element -> {
            // Tested before the Atom namespace filter, since media:thumbnail lives in another
            // namespace.
            if (is(element, MEDIA, "thumbnail")) {
                item.setImageLink(attribute(element, "url"));
                return;
            }
            if (!ATOM.equals(element.getNamespace())) {
                return;
            }
            switch (element.getName()) {
                case "title":
                    item.setTitle(readText(element));
                    break;
                case "id":
                    item.setGuid(readText(element));
                    break;
                // Data sits in attributes, so the element is not consumed; a link without rel
                // counts as alternate, and a later alternate replaces an earlier one.
                case "link": {
                    String rel = attribute(element, "rel");
                    if (rel == null || rel.equals("alternate")) {
                        item.setLink(attribute(element, "href"));
                    } else if (rel.equals("enclosure")) {
                        item.setEnclosureLink(attribute(element, "href"));
                        item.setEnclosureType(attribute(element, "type"));
                    }
                    break;
                }
                case "published":
                    item.setPubDate(parseDate(readText(element)));
                    break;
                case "updated":
                    // A later published still overwrites updated; after published, updated is
                    // skipped and left unconsumed.
                    if (item.getPubDate() == null) {
                        item.setPubDate(parseDate(readText(element)));
                    }
                    break;
                case "summary":
                    item.setSummary(readText(element));
                    break;
                case "content":
                    // Summary wins over content the same way; a skipped content element's child
                    // tags reach this reader next.
                    if (item.getSummary() == null) {
                        item.setSummary(readText(element));
                    }
                    break;
                default:
                    break;
            }
        });
        return item;
    }
}
