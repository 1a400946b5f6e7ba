/*
 * Builds the download stack for the process. One database provider backs both the cache index and
 * the download index, a never-evicting SimpleCache holds the files, and an HTTP data source
 * fetches them. init builds it from the application context and getSingle hands it out, returning
 * null until init has run.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * The app's one ExoPlayer download manager: downloads go over HTTP into a cache under the app's
 * files, their state into ExoPlayer's own database. The application creates it at start.
 */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;

    private final DownloadManager downloadManager;
    private final DownloadTracker exoDownloadTracker;

    private ExoDownLoadManger(Context context) {
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never deletes, so downloaded media stays until it is removed through
        // the download manager.
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        // The fixed pool of two threads runs the download work.
        downloadManager = new DownloadManager(context, databaseProvider, cache, dataSourceFactory, Executors.newFixedThreadPool(2));
        // Clears the manager's paused state so queued downloads may start.
        downloadManager.resumeDownloads();
        exoDownloadTracker = new DownloadTracker(context, dataSourceFactory, downloadManager);
    }

    public static synchronized ExoDownLoadManger init(Context context) {
        single = new ExoDownLoadManger(context.getApplicationContext());
        return single;
    }

    public static synchronized ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public DownloadTracker getExoDownloadTracker() {
        return exoDownloadTracker;
    }
}
