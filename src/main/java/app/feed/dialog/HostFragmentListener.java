/*
 * Callbacks from the host activity to the fragment on screen; neither takes arguments.
 */
package app.feed.dialog;

/**
 * A fragment shown by the host activity: the host passes on a repeated tap on its tab and the back
 * key.
 */
public interface HostFragmentListener {
    void onHostAction();

    /**
     * @return true when the fragment used the back key itself.
     */
    boolean onBackRequested();
}
