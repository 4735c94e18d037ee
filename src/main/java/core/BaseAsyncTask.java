/*
 * Each final AsyncTask hook reads the weak reference again and forwards to the abstract host
 * version only while the host is still reachable. A subclass therefore implements the host
 * versions and never holds the host itself.
 */
package core;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * An AsyncTask that holds its host weakly and hands it to each step; once the host is gone, the
 * steps are skipped.
 */
public abstract class BaseAsyncTask<H, P, R> extends AsyncTask<P, Void, R> {
    /**
     * Weak, so that a running task does not keep its host from being collected.
     */
    private final WeakReference<H> hostRef;

    public BaseAsyncTask(H host) {
        hostRef = new WeakReference<>(host);
    }

    protected abstract void onPreExecute(H host);

    protected abstract R doInBackground(H host, P... params);

    protected abstract void onPostExecute(H host, R result);

    @Override
    protected final void onPreExecute() {
        H host = hostRef.get();
        if (host != null) {
            onPreExecute(host);
        }
    }

    @SafeVarargs
    @Override
    protected final R doInBackground(P... params) {
        H host = hostRef.get();
        // The host may be present here and gone by onPostExecute, in which case the finished
        // result is dropped.
        return host == null ? null : doInBackground(host, params);
    }

    @Override
    protected final void onPostExecute(R result) {
        H host = hostRef.get();
        if (host != null) {
            onPostExecute(host, result);
        }
    }
}
