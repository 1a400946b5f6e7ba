/*
 * Holds feed lookups for a list screen and runs a FeedQuery module's stored query against the
 * database. queryItems joins the module to the app metadata in two steps: by Guid to a metadata
 * module, then by that module's Id to a stored SQL query. dbManager then runs that query with the
 * given page size and offset.
 */
package app.feed.data;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The feeds as last loaded by an article list, by id, with the metadata of each (matched by Guid),
 * and the FeedQuery modules' stored queries.
 */
public class FeedCache {
    /**
     * Null until assigned; the two tables start empty.
     */
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<Long, Feed>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById = new Hashtable<Long, MetadataModuleFeed>();

    private final ApplicationContext appContext;

    public FeedCache(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Runs the stored query of a FeedQuery module: the metadata query whose ModuleId is the id of
     * the metadata module with this module's Guid. Empty when there is none.
     */
    public List<FeedItem> queryItems(Module module, long limit, long offset) {
        // The first metadata module with a matching Guid and a matching query wins; a Guid match
        // with no query falls through to later modules.
        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
            if (!metadataModule.Guid.equals(module.getGuid())) {
                continue;
            }
            for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
                if (sql.ModuleId == metadataModule.Id) {
                    return appContext.dbManager.queryFeedItems(sql.Query, null, limit, offset);
                }
            }
        }
        return new ArrayList<FeedItem>();
    }
}
