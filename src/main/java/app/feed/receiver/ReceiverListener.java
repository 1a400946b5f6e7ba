/*
 * Callback that RefreshReceiver hands every received intent to.
 */
package app.feed.receiver;

import android.content.Intent;

public interface ReceiverListener {
    void onReceived(Intent intent);
}
