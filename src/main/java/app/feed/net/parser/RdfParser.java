/*
 * Reads one RSS 1.0 item into a FeedItem, matching child elements by namespace URI and local name
 * and consuming each with readText.
 */
package app.feed.net.parser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;


/**
 * RDF Site Summary (RSS 1.0): rdf:RDF/item with rdf:about, title, link, description and dc:date.
 */
public class RdfParser extends FeedParser {
    /**
     * Namespace URIs for RDF, RSS 1.0 and Dublin Core, compared with each element's reported
     * namespace.
     */
    private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String RSS1 = "http://purl.org/rss/1.0/";
    private static final String DC = "http://purl.org/dc/elements/1.1/";

    public RdfParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected boolean accepts(XmlPullParser parser) {
        return is(parser, RDF, "RDF");
    }

    @Override
    protected boolean isItem(XmlPullParser parser) {
        return is(parser, RSS1, "item");
    }

    @Override
    protected FeedItem readItem(XmlPullParser parser) throws Exception {
        FeedItem item = new FeedItem();
        // Read before forEachChild advances the parser, since attributes belong to the start tag
        // it stands on; a missing rdf:about leaves the Guid null.
        item.setGuid(parser.getAttributeValue(RDF, "about"));
        forEachChild(parser, element -> {
            if (is(element, RSS1, "title")) {
                item.setTitle(readText(element));
            } else if (is(element, RSS1, "link")) {
                item.setLink(readText(element));
            } else if (is(element, RSS1, "description")) {
                item.setSummary(readText(element));
            } else if (is(element, DC, "date")) {
                // dc:date is the only date source here; parseDate yields null when no format fits.
                item.setPubDate(parseDate(readText(element)));
            }
        });
        return item;
    }
}
