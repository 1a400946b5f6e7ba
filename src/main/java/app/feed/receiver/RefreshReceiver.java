/*
 * Passes every broadcast it receives, unchanged, to the ReceiverListener given at construction,
 * whatever the action.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the refresh broadcast (sent when a sync has stored new articles) to its listener.
 */
public class RefreshReceiver extends BroadcastReceiver {
    private final ReceiverListener listener;

    public RefreshReceiver(ReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // onReceive runs on the main thread, so the listener must return quickly.
        listener.onReceived(intent);
    }
}
