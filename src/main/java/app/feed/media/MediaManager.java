/*
 * Thin layer over the ExoPlayer download manager singleton and the activity's mini player view.
 * Downloads are addressed by the article's id as a string, and those calls do nothing while the
 * singleton is absent. The mini player's visibility follows appContext.playingFeedItemId.
 */
package app.feed.media;

import android.view.View;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;

/**
 * Pauses, resumes and deletes the download of an article's enclosure (its request id is the
 * article's id), and hides or shows the mini player, which shows only while an article plays.
 */
public class MediaManager {
    /** The stop reason of a download that the user paused. */
    public static final int STOP_REASON_PAUSED = 1;

    private final ApplicationContext appContext;
    /**
     * Null until setMiniPlayer; hide and show do nothing before then.
     */
    private View miniPlayer;

    public MediaManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** The activity hands over its mini player view. */
    public void setMiniPlayer(View miniPlayer) {
        this.miniPlayer = miniPlayer;
        if (appContext.playingFeedItemId == null) {
            hideMiniPlayer();
        }
    }

    public void hideMiniPlayer() {
        if (miniPlayer != null) {
            miniPlayer.setVisibility(View.GONE);
        }
    }

    public void showMiniPlayer() {
        if (miniPlayer != null && appContext.playingFeedItemId != null) {
            miniPlayer.setVisibility(View.VISIBLE);
        }
    }

    public void pauseDownload(FeedItem feedItem) {
        // A non-zero stop reason keeps the download manager from running this download while it
        // stays queued.
        setStopReason(feedItem, STOP_REASON_PAUSED);
    }

    public void resumeDownload(FeedItem feedItem) {
        // STOP_REASON_NONE lets the manager start the download again.
        setStopReason(feedItem, Download.STOP_REASON_NONE);
    }

    public void deleteDownload(FeedItem feedItem) {
        if (ExoDownLoadManger.getSingle() != null) {
            // Removes the download and its stored data by the same id used to pause it.
            ExoDownLoadManger.getSingle().getDownloadManager().removeDownload(feedItem.getFeedItemId().toString());
        }
    }

    private void setStopReason(FeedItem feedItem, int stopReason) {
        if (ExoDownLoadManger.getSingle() != null) {
            ExoDownLoadManger.getSingle().getDownloadManager().setStopReason(feedItem.getFeedItemId().toString(), stopReason);
        }
    }
}
