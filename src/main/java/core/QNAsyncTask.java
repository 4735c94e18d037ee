/*
 * Adds nothing; its constructor only passes the host up.
 */
package core;

/**
 * The name some callers give {@link BaseAsyncTask}.
 */
public abstract class QNAsyncTask<H, P, R> extends BaseAsyncTask<H, P, R> {

    public QNAsyncTask(H host) {
        super(host);
    }
}
