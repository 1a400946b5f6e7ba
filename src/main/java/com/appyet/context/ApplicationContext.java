package com.appyet.context;

import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.exoplayer.ExoDownLoadManger;
import com.facebook.drawee.backends.pipeline.Fresco;

import app.feed.data.DbManager;
import app.feed.data.FeedCache;
import app.feed.media.MediaManager;
import app.feed.sync.SyncManager;

public class ApplicationContext extends Application {
    // feed
    public DbManager dbManager;
    public FeedCache feedCache;
    public SyncManager syncManager;
    public MediaManager mediaManager;
    public int playState;
    public Long playingFeedItemId;
    public RecyclerView.RecycledViewPool recycledViewPool;
    public String refreshAction;
    public boolean adsDisabled = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // feed
        refreshAction = getPackageName() + ".REFRESH";
        recycledViewPool = new RecyclerView.RecycledViewPool();
        feedCache = new FeedCache(this);
        syncManager = new SyncManager(this);
        mediaManager = new MediaManager(this);
        ExoDownLoadManger.init(this);
        dbManager = new DbManager(this);
    }

    // feed
    public int getRunningSyncCount() {
        return syncManager.getRunningSyncCount();
    }

    // feed
    public void releaseMemory() {
        recycledViewPool.clear();
        if (Fresco.hasBeenInitialized()) {
            Fresco.getImagePipeline().clearMemoryCaches();
        }
    }
}
