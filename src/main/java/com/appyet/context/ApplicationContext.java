/*
 * Builds, once per process in onCreate, the shared objects that screens reach by casting
 * getApplicationContext. These are the parsed metadata, the managers built from it, the storage,
 * sync, media and forum services, and a few mutable fields for playback and UI state. Nothing is
 * created lazily, so every field is set before any activity starts.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.Analytics;
import com.appyet.manager.BarController;
import com.appyet.manager.MetadataManager;
import com.appyet.manager.ModuleConfig;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.Preferences;
import com.appyet.manager.ThemeManager;
import com.appyet.manager.UiSettings;
import com.appyet.manager.ViewState;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;

import app.feed.data.DbManager;
import app.feed.data.FeedCache;
import app.feed.media.MediaManager;
import app.feed.sync.SyncManager;
import app.core.data.forum.ForumState;
import app.core.service.ForumRepository;
import app.data.model.Selection;

/**
 * The application: reads the metadata and holds the managers that the screens share.
 */
public class ApplicationContext extends Application {
    public MetadataManager metadataManager;
    public Metadata metadata;
    public ThemeManager themeManager;
    public ModuleManager moduleManager;
    public Preferences preferences;
    public UiSettings uiSettings;
    public ViewState viewState;
    public BarController barController;
    public Analytics analytics;
    public DbManager dbManager;
    public FeedCache feedCache;
    public SyncManager syncManager;
    public MediaManager mediaManager;
    /**
     * FeedItem.compare checks each row's playing flag against playingFeedItemId.
     */
    public int playState;
    public Long playingFeedItemId;
    /**
     * One view pool for every list that is given it; releaseMemory empties it.
     */
    public RecyclerView.RecycledViewPool recycledViewPool;
    /**
     * Built from the package name plus ".REFRESH", for example com.example.app.REFRESH.
     */
    public String refreshAction;
    public boolean adsDisabled = false;
    public ModuleConfig moduleConfig;
    public ForumRepository forumManager;
    public ForumState forumState;
    public Selection selection;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco must be initialised before any image view or pipeline call, including the cache
        // clear in releaseMemory.
        Fresco.initialize(this);
        metadataManager = new MetadataManager(this);
        // Order matters here. The theme, modules and UI settings read this metadata, and
        // moduleConfig further down needs moduleManager. An unreadable metadata file throws inside
        // MetadataManager and stops the start.
        metadata = metadataManager.getMetadata();
        themeManager = new ThemeManager(metadata.MetadataTheme);
        moduleManager = new ModuleManager(metadata);
        preferences = new Preferences(this);
        uiSettings = new UiSettings(metadata.MetadataSetting);
        viewState = new ViewState();
        barController = new BarController();
        analytics = new Analytics();
        refreshAction = getPackageName() + ".REFRESH";
        recycledViewPool = new RecyclerView.RecycledViewPool();
        feedCache = new FeedCache(this);
        syncManager = new SyncManager(this);
        mediaManager = new MediaManager(this);
        // Creates the download manager singleton that is later fetched with
        // ExoDownLoadManger.getSingle.
        ExoDownLoadManger.init(this);
        dbManager = new DbManager(this);
        moduleConfig = new ModuleConfig(moduleManager, metadata);
        forumManager = new ForumRepository(this);
        forumState = new ForumState();
        selection = new Selection();
    }

    /** Screens start activities from this context, which has no task of its own. */
    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    public int getRunningSyncCount() {
        return syncManager.getRunningSyncCount();
    }

    public void releaseMemory() {
        // Drops cached row views and Fresco's in-memory images, while the disk caches stay.
        recycledViewPool.clear();
        Fresco.getImagePipeline().clearMemoryCaches();
    }
}
