/*
 * Creates the Module, Feed and FeedItem tables and seeds the first two in onCreate; afterwards
 * rows are added only to FeedItem, through insertFeedItems. Every article list goes through
 * selectItems, which adds the fixed conditions, the preferences and LIMIT/OFFSET, and then through
 * readItems, which maps rows by column index, attaches each row's Feed and passes the list to
 * syncManager.prepareFeedItems. State changes write straight to the database, and some also update
 * the FeedItem objects passed in. Values are bound as strings through args, while stored where
 * clauses are appended as SQL text.
 */
package app.feed.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import app.feed.dto.FeedGroup;

/**
 * The feed database: modules, their feeds and the feeds' articles, seeded on first run from the
 * metadata's modules and feeds. Article lists leave out deleted articles and those of unsubscribed
 * modules, follow the sort-order preference (0 newest first, 1 oldest first) and leave out read
 * articles while the hide-read preference is set.
 */
public class DbManager extends SQLiteOpenHelper {
    /**
     * readItems reads these columns by index 0 to 14, so adding or moving a column means changing
     * both places.
     */
    private static final String ITEM_COLUMNS = "FeedItemId, FeedId, Guid, Title, Link, PubDate, Summary, ImageLink, EnclosureLink, EnclosureType, EnclosureDuration, EnclosureCurrentPosition, IsRead, IsStar, IsDeleted";
    /**
     * Keeps only articles whose feed belongs to a module with IsSubscribed 1; shared by
     * selectItems and cleanup.
     */
    private static final String SUBSCRIBED = "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 1))";

    private final ApplicationContext appContext;

    public DbManager(ApplicationContext appContext) {
        // The helper opens feeds.db on the first getReadableDatabase or getWritableDatabase call,
        // and runs onCreate when the file is new.
        super(appContext, "feeds.db", null, 1);
        this.appContext = appContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Module and Feed ids come from the metadata rather than being generated, so rows keep the
        // metadata's ids; new modules start subscribed.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT, IsSubscribed INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, FeedType TEXT, ETag TEXT, LastModified TEXT)");
        // UNIQUE (FeedId, Guid) is what lets insertFeedItems skip articles a feed already holds,
        // and AUTOINCREMENT keeps the ids of removed rows from being reused; PubDate holds
        // milliseconds.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER NOT NULL, Guid TEXT NOT NULL, Title TEXT, Link TEXT, PubDate INTEGER, Summary TEXT, ImageLink TEXT, EnclosureLink TEXT, EnclosureType TEXT, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0, UNIQUE (FeedId, Guid))");

        // Seeding runs only when the file is first created, so modules added to the metadata later
        // are not inserted by this class.
        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", metadataModule.Id);
            values.put("Guid", metadataModule.Guid);
            values.put("Name", metadataModule.Name);
            values.put("Type", metadataModule.Type);
            values.put("Layout", metadataModule.Layout);
            values.put("JsonData", metadataModule.JsonData);
            db.insert("Module", null, values);
        }
        for (MetadataModuleFeed metadataFeed : appContext.metadata.MetadataModuleFeeds) {
            ContentValues values = new ContentValues();
            values.put("FeedId", metadataFeed.Id);
            values.put("ModuleId", metadataFeed.ModuleId);
            values.put("Guid", metadataFeed.Guid);
            values.put("Title", metadataFeed.Title);
            values.put("Link", metadataFeed.Link);
            db.insert("Feed", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Modules and feeds

    public List<Module> getModules() {
        List<Module> modules = new ArrayList<Module>();
        // The selected columns match the indexes readModule reads, 0 to 5.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT ModuleId, Guid, Name, Type, Layout, JsonData FROM Module ORDER BY ModuleId", null)) {
            while (cursor.moveToNext()) {
                modules.add(readModule(cursor));
            }
        }
        return modules;
    }

    public Module getModule(Long moduleId) {
        // args turns the id into text, and a null id becomes "null", which matches no row, so the
        // result is null.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT ModuleId, Guid, Name, Type, Layout, JsonData FROM Module WHERE ModuleId = ?", args(moduleId))) {
            return cursor.moveToNext() ? readModule(cursor) : null;
        }
    }

    /** Keeps the layout chosen for the module. */
    public void setModuleLayout(Long moduleId, String layout) {
        getWritableDatabase().execSQL("UPDATE Module SET Layout = ? WHERE ModuleId = ?", new Object[]{layout, moduleId});
    }

    public void setSubscribed(Long moduleId, boolean subscribed) {
        // Stored as 1 or 0, because the SUBSCRIBED condition compares with 1.
        getWritableDatabase().execSQL("UPDATE Module SET IsSubscribed = ? WHERE ModuleId = ?", new Object[]{subscribed ? 1 : 0, moduleId});
    }

    /** Drops the articles of unsubscribed modules; deleted articles stay, so a sync does not bring them back. */
    public void cleanup() {
        // Also removes articles whose FeedId is no longer in Feed, since their feed is in no
        // subscribed module.
        getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE NOT " + SUBSCRIBED);
    }

    public List<Feed> getFeeds() {
        return readFeeds("SELECT FeedId, ModuleId, Guid, Title, Link, FeedType, ETag, LastModified FROM Feed ORDER BY FeedId", null);
    }

    /** The feeds of the module, or of every subscribed module when moduleId is null. */
    public List<Feed> getSubscribedFeeds(Long moduleId) {
        // The parenthesis opened in this subquery is closed by either branch below; with a
        // moduleId the module must also be subscribed, so an unsubscribed module gives no feeds.
        String sql = "SELECT FeedId, ModuleId, Guid, Title, Link, FeedType, ETag, LastModified FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 1";
        if (moduleId == null) {
            return readFeeds(sql + ") ORDER BY FeedId", null);
        }
        return readFeeds(sql + " AND ModuleId = ?) ORDER BY FeedId", args(moduleId));
    }

    /** Keeps the type and the validators of the feed's last fetch. */
    public void updateFeed(Feed feed) {
        // FeedType is stored by its enum name, which readFeeds turns back with valueOf.
        getWritableDatabase().execSQL("UPDATE Feed SET FeedType = ?, ETag = ?, LastModified = ? WHERE FeedId = ?",
                new Object[]{feed.getFeedType() == null ? null : feed.getFeedType().name(), feed.getETag(), feed.getLastModified(), feed.getFeedId()});
    }

    /**
     * Stores the articles that the feed does not hold yet (same Guid, or link when there is none)
     * and returns how many were new.
     */
    public int insertFeedItems(Feed feed, List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        // One transaction for the batch: if anything throws, setTransactionSuccessful is skipped
        // and none of the new rows are kept.
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                // An article falls back to its link as key, and one with neither guid nor link is
                // skipped and not counted.
                String guid = item.getGuid() != null ? item.getGuid() : item.getLink();
                if (guid == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("FeedId", feed.getFeedId());
                values.put("Guid", guid);
                values.put("Title", item.getTitle());
                values.put("Link", item.getLink());
                // A missing publication date becomes the time of storing, in milliseconds, so
                // undated articles sort by when they were first stored.
                values.put("PubDate", (item.getPubDate() != null ? item.getPubDate() : new Date()).getTime());
                values.put("Summary", item.getSummary());
                values.put("ImageLink", item.getImageLink());
                values.put("EnclosureLink", item.getEnclosureLink());
                values.put("EnclosureType", item.getEnclosureType());
                values.put("EnclosureDuration", item.getEnclosureDuration());
                // CONFLICT_IGNORE returns -1 when the (FeedId, Guid) pair exists, so only new rows
                // are counted and the stored read, star and deleted flags are left as they are.
                if (db.insertWithOnConflict("FeedItem", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    // Article lists

    public List<FeedItem> getModuleFeedItems(Long moduleId, long limit, long offset) {
        // Matches the module's feeds through the Feed table; selectItems still applies the
        // subscribed check.
        return selectItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", args(moduleId), limit, offset);
    }

    public List<FeedItem> getFeedGroupItems(FeedGroup feedGroup, long limit, long offset) {
        // One placeholder per feed id; an empty group gives IN (), which SQLite accepts and which
        // matches nothing.
        return selectItems("FeedId IN (" + placeholders(feedGroup.feedIds.size()) + ")", args(feedGroup.feedIds.toArray()), limit, offset);
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // A null where clause leaves only the fixed conditions and the preferences.
        return selectItems(null, new String[0], limit, offset);
    }

    public List<FeedItem> searchFeedItems(String searchTerm, long limit, long offset) {
        // The term is bound as a value, but % and _ inside it still act as LIKE wildcards, and
        // SQLite's LIKE ignores ASCII case.
        String like = "%" + searchTerm + "%";
        return selectItems("(Title LIKE ? OR Summary LIKE ?)", new String[]{like, like}, limit, offset);
    }

    /**
     * The articles that match the where clause (a stored query) and, when ids is not null, whose
     * ids are among ids.
     */
    public List<FeedItem> queryFeedItems(String sqlWhere, List<Long> ids, long limit, long offset) {
        if (ids == null) {
            // The stored clause is wrapped in parentheses, so an OR inside it cannot escape the
            // AND of the fixed conditions.
            return selectItems("(" + sqlWhere + ")", new String[0], limit, offset);
        }
        // An empty ids list gives IN (), which matches nothing.
        return selectItems("(" + sqlWhere + ") AND FeedItemId IN (" + placeholders(ids.size()) + ")", args(ids.toArray()), limit, offset);
    }

    /** Fresh copies of the given rows (null and negative ids skipped), deleted ones included. */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<Object> ids = new ArrayList<Object>();
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                ids.add(item.getFeedItemId());
            }
        }
        // Reads by id only, bypassing selectItems, so read and unsubscribed rows come back too;
        // there is no ORDER BY, so the order need not match the input.
        return readItems("SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE FeedItemId IN (" + placeholders(ids.size()) + ")", args(ids.toArray()));
    }

    // Article state

    public void setStar(Long feedItemId, boolean isStar) {
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsStar = ? WHERE FeedItemId = ?", new Object[]{isStar ? 1 : 0, feedItemId});
    }

    public void setRead(FeedItem item, boolean isRead) {
        // Changes only the row; keeping the object in step is left to the caller, as markItemsRead
        // does.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = ? WHERE FeedItemId = ?", new Object[]{isRead ? 1 : 0, item.getFeedItemId()});
    }

    public void setEnclosurePosition(Long feedItemId, Integer position) {
        // A null position clears the stored one.
        getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureCurrentPosition = ? WHERE FeedItemId = ?", new Object[]{position, feedItemId});
    }

    /** Marks read the articles of a Feed or Media module's feeds, or of a FeedGroup module's group. */
    public void markModuleRead(Long moduleId) {
        Module module = getModule(moduleId);
        // A FeedGroup module keeps its feed ids in JsonData; every other type is matched by its
        // own feeds in the Feed table.
        if (module != null && "FeedGroup".equals(module.getType())) {
            FeedGroup feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
            if (feedGroup != null && feedGroup.feedIds != null && feedGroup.feedIds.size() > 0) {
                // The ids are bound from the array; an empty or missing group leaves everything
                // unread and still returns.
                getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (" + placeholders(feedGroup.feedIds.size()) + ")", feedGroup.feedIds.toArray());
            }
            return;
        }
        // Also reached when no module row exists, and the update then matches nothing.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", new Object[]{moduleId});
    }

    /** Marks read the articles that the stored query selects. */
    public void markReadByQuery(String sqlWhere) {
        // Unlike the lists, this ignores the deleted and subscribed state, so hidden articles
        // matching the clause are marked too.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + sqlWhere);
    }

    public void markItemsRead(List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // setRead asks for the writable database again, gets the same open one, and so each update
        // joins this transaction.
        try {
            for (FeedItem item : items) {
                if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                    setRead(item, true);
                    // The object is updated too, so a list on screen shows the change without
                    // reloading.
                    item.setIsRead(true);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes the article (isDeleted true) or brings it back (false, the undo). */
    public void deleteFeedItem(FeedItem item, boolean isDeleted) {
        // Only the flag changes; the row stays, so its (FeedId, Guid) key stops a later sync from
        // inserting the article again.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsDeleted = ? WHERE FeedItemId = ?", new Object[]{isDeleted ? 1 : 0, item.getFeedItemId()});
        item.setIsDeleted(isDeleted);
    }

    /** Deletes the articles (isDeleted true) or brings them back (false); returns how many. */
    public int deleteFeedItems(List<FeedItem> items, boolean isDeleted) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                // Counts every item with an id, whether or not a row matched.
                if (item != null && item.getFeedItemId() != null) {
                    deleteFeedItem(item, isDeleted);
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    // Reading

    private List<FeedItem> selectItems(String where, String[] args, long limit, long offset) {
        // The fixed conditions come first and the caller's clause is appended with AND.
        StringBuilder sql = new StringBuilder("SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE IsDeleted = 0 AND " + SUBSCRIBED);
        if (where != null) {
            sql.append(" AND ").append(where);
        }
        // Preferences are read on every query, so a changed setting applies to the next list.
        if (appContext.preferences.isHideRead()) {
            sql.append(" AND IsRead = 0");
        }
        // FeedItemId breaks ties between equal PubDates, so OFFSET paging stays stable across
        // pages.
        sql.append(appContext.preferences.getSortOrder() == 1 ? " ORDER BY PubDate ASC, FeedItemId ASC" : " ORDER BY PubDate DESC, FeedItemId DESC");
        sql.append(" LIMIT ? OFFSET ?");
        // The caller's arguments come first and then limit and offset, in the order of the ?
        // marks: for a search, all is {like, like, limit, offset}.
        String[] all = new String[args.length + 2];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = String.valueOf(limit);
        all[args.length + 1] = String.valueOf(offset);
        return readItems(sql.toString(), all);
    }

    private List<FeedItem> readItems(String sql, String[] args) {
        // Loads every feed once per query, so each row is linked to its Feed without a query per
        // row; an unknown FeedId leaves the feed null.
        Hashtable<Long, Feed> feedsById = new Hashtable<Long, Feed>();
        for (Feed feed : getFeeds()) {
            feedsById.put(feed.getFeedId(), feed);
        }
        List<FeedItem> items = new ArrayList<FeedItem>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(cursor.getLong(0));
                item.setFeed(feedsById.get(cursor.getLong(1)));
                item.setGuid(cursor.getString(2));
                item.setTitle(cursor.getString(3));
                item.setLink(cursor.getString(4));
                // NULL dates come back as null rather than as the epoch.
                item.setPubDate(cursor.isNull(5) ? null : new Date(cursor.getLong(5)));
                item.setSummary(cursor.getString(6));
                item.setImageLink(cursor.getString(7));
                item.setEnclosureLink(cursor.getString(8));
                item.setEnclosureType(cursor.getString(9));
                item.setEnclosureDuration(cursor.isNull(10) ? null : cursor.getInt(10));
                item.setEnclosureCurrentPosition(cursor.isNull(11) ? null : cursor.getInt(11));
                // Flags are stored as 0 or 1, and only 1 reads as true.
                item.setIsRead(cursor.getInt(12) == 1);
                item.setIsStar(cursor.getInt(13) == 1);
                item.setIsDeleted(cursor.getInt(14) == 1);
                items.add(item);
            }
        }
        // prepareFeedItems runs on every list read here, before the caller sees it.
        appContext.syncManager.prepareFeedItems(items, true);
        return items;
    }

    private List<Feed> readFeeds(String sql, String[] args) {
        List<Feed> feeds = new ArrayList<Feed>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(cursor.getLong(0));
                feed.setModuleId(cursor.getLong(1));
                feed.setGuid(cursor.getString(2));
                feed.setTitle(cursor.getString(3));
                feed.setLink(cursor.getString(4));
                // valueOf throws IllegalArgumentException for a stored name that matches no
                // constant.
                feed.setFeedType(cursor.isNull(5) ? null : Feed.FeedTypeEnum.valueOf(cursor.getString(5)));
                feed.setETag(cursor.getString(6));
                feed.setLastModified(cursor.getString(7));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    private static Module readModule(Cursor cursor) {
        Module module = new Module();
        module.setModuleId(cursor.getLong(0));
        module.setGuid(cursor.getString(1));
        module.setName(cursor.getString(2));
        module.setType(cursor.getString(3));
        module.setLayout(cursor.getString(4));
        module.setJsonData(cursor.getString(5));
        return module;
    }

    /**
     * A count of 3 gives "?, ?, ?", and 0 gives an empty string.
     */
    private static String placeholders(int count) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < count; i++) {
            marks.append(i == 0 ? "?" : ", ?");
        }
        return marks.toString();
    }

    private static String[] args(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // String.valueOf turns null into "null"; SQLite applies the INTEGER affinity of id
            // columns to the text, so "5" still matches id 5.
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }
}
