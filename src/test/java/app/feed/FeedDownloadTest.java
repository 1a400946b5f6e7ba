/*
 * Drives one enclosure download through the app's DownloadTracker. The download starts while the
 * FeedServer is stopped, is paused, then resumed after the server returns. It is then checked for
 * size and request id, listed through the database query and deleted. Download states are reported
 * on the main looper, so the helper idles that looper while it polls.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedDownloadTest {
    @BeforeClass
    public static void startServer() throws Exception {
        FeedSyncTest.server.start();
    }

    @AfterClass
    public static void stopServer() {
        FeedSyncTest.server.stop();
    }

    /** Idles the main looper, where the download manager reports, until the download is in the state. */
    static Download await(DownloadTracker tracker, FeedItem item, int state) throws InterruptedException {
        // Polls every 20 ms for up to 30 s. A download that is missing or in another state keeps
        // the loop going, and reaching the deadline fails the test.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // The tracker keys its downloads by media URL.
            Download download = tracker.getDownload(item.getMediaUrl());
            if (download != null && download.state == state) {
                return download;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("download never reached state " + state);
    }

    @Test
    public void downloadsAnEnclosureThenPausesResumesAndDeletesIt() throws Exception {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.syncManager.syncAll(false);
        FeedSyncTest.awaitSync(app);
        // Takes the first synced article that has an enclosure and is not deleted; a null id list
        // applies no id filter.
        List<FeedItem> items = app.dbManager.queryFeedItems("EnclosureLink is not null AND IsDeleted = 0", null, 10, 0);
        FeedItem item = items.get(0);
        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        // Robolectric's network is connected but not validated, which the download manager requires.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Besides setting the validated capability, every registered network callback is told of
        // it, so listeners that are already waiting learn of the change.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
        }

        // With the server away the download keeps retrying: pause it there, resume it once the
        // server is back, and it completes.
        FeedSyncTest.server.stop();
        // The request id is the article id as text, and the later database query matches it back
        // to the article.
        tracker.download(null, item.getFeedItemId().toString(), item.getTitle(), item.getMediaUrl(), "mp4", new DefaultRenderersFactory(app));
        await(tracker, item, Download.STATE_DOWNLOADING);
        app.mediaManager.pauseDownload(item);
        await(tracker, item, Download.STATE_STOPPED);
        FeedSyncTest.server.start();
        app.mediaManager.resumeDownload(item);
        Download download = await(tracker, item, Download.STATE_COMPLETED);
        assertEquals(8044, download.getBytesDownloaded());
        assertEquals(item.getFeedItemId().toString(), download.request.id);

        // The Downloads view: downloaded articles by request id.
        List<Long> ids = Collections.singletonList(Long.valueOf(tracker.getDownloads().get(item.getMediaUrl()).request.id));
        // Passing the downloaded ids joins their state onto the rows, here completed and 100
        // percent.
        List<FeedItem> downloaded = app.dbManager.queryFeedItems("EnclosureLink is not null AND IsDeleted = 0", ids, 50, 0);
        assertEquals(1, downloaded.size());
        assertEquals(Download.STATE_COMPLETED, downloaded.get(0).DownloadState);
        assertEquals(100f, downloaded.get(0).PercentDownloaded, 0.01f);

        // Deletion is also reported on the main looper, so the loop idles it until the tracker no
        // longer knows the URL, for up to 30 s.
        app.mediaManager.deleteDownload(item);
        long deadline = System.currentTimeMillis() + 30000;
        while (tracker.getDownload(item.getMediaUrl()) != null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(tracker.getDownload(item.getMediaUrl()));
        // With an empty id list the test expects no rows, unlike the null list used earlier, which
        // found articles.
        assertEquals(0, app.dbManager.queryFeedItems("EnclosureLink is not null AND IsDeleted = 0", Collections.emptyList(), 50, 0).size());
    }
}
