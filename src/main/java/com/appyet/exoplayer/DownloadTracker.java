/*
 * Keeps an in-memory map from media address to ExoPlayer Download. The constructor first registers
 * a listener that writes every change or removal into the map, then loads the downloads already in
 * the manager's index. The map therefore starts with past downloads and follows later ones.
 * download prepares a DownloadHelper and, once prepared, queues the request; the manager's events
 * then reach the map through the listener.
 */
package com.appyet.exoplayer;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.feed.util.ErrorLogger;

/**
 * The downloads by media address, kept up to date from the download manager's events (which
 * arrive on the main looper); lists read them from background threads too.
 */
public class DownloadTracker {
    private final Context context;
    private final DataSource.Factory dataSourceFactory;
    private final DownloadManager downloadManager;
    /**
     * Keyed by each request's uri, so getDownload finds an entry only for a Uri equal to the one
     * the download was started with, such as FeedItem.getMediaUrl of the same link.
     */
    private final ConcurrentHashMap<Uri, Download> downloads = new ConcurrentHashMap<Uri, Download>();

    public DownloadTracker(Context context, DataSource.Factory dataSourceFactory, DownloadManager downloadManager) {
        this.context = context;
        this.dataSourceFactory = dataSourceFactory;
        this.downloadManager = downloadManager;
        // Registered before the index is read, so no change is lost in between, and a later event
        // for the same uri replaces the entry.
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
        // The stored downloads are read once. If reading fails, the error is logged and the map
        // holds only what the listener reports from then on.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * The download of the address, null when there is none. A running download's progress is
     * current: the manager's task updates it in place.
     */
    public Download getDownload(Uri mediaUrl) {
        return downloads.get(mediaUrl);
    }

    /**
     * Returns the live map, not a copy: it changes as events arrive, and callers can modify it.
     */
    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    /**
     * Starts downloading the address under the request id {@code id} (the feed item's id), the title
     * kept as the request's data. A plain media file has no tracks to choose, so the fragment
     * manager and the extension are not needed; the renderers factory serves the download helper.
     */
    public void download(FragmentManager fragmentManager, String id, String title, Uri mediaUrl, String ext, RenderersFactory renderersFactory) {
        DownloadHelper helper = DownloadHelper.forMediaItem(context, MediaItem.fromUri(mediaUrl), renderersFactory, dataSourceFactory);
        helper.prepare(new DownloadHelper.Callback() {
            @Override
            public void onPrepared(DownloadHelper downloadHelper) {
                // A null title is stored as empty data, so the request always carries bytes. The
                // helper is released after queuing, as on error, to free what prepare allocated.
                downloadManager.addDownload(downloadHelper.getDownloadRequest(id, Util.getUtf8Bytes(title == null ? "" : title)));
                downloadHelper.release();
            }

            @Override
            public void onPrepareError(DownloadHelper downloadHelper, IOException e) {
                ErrorLogger.logException(e);
                downloadHelper.release();
            }
        });
    }
}
