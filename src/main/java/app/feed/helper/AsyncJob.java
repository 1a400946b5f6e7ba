/*
 * Gives AsyncTask empty public hooks, so subclasses override only doInBackground and the
 * main-thread steps they need.
 */
package app.feed.helper;

import android.os.AsyncTask;

/**
 * Background task base of the fragments: doInBackground runs off the main thread, the other steps on it.
 */
public abstract class AsyncJob<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    @Override
    public void onPreExecute() {
    }

    /**
     * Left abstract: every job must supply its background work.
     */
    @Override
    public abstract Result doInBackground(Params... params);

    @Override
    public void onProgressUpdate(Progress... values) {
    }

    @Override
    public void onPostExecute(Result result) {
    }
}
