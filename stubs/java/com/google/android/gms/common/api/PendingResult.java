/*
 * Stand-in for the Google Cast SDK (called members only): a plain device stand-in on this
 * machine. See CastContext for how the pieces work together.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result that arrives later; the callback runs on the main thread. */
public class PendingResult<R> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private R result;
    private ResultCallback<? super R> callback;

    public synchronized void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
        if (result != null) deliver();
    }

    /** Called by the stand-in when the result is known. */
    public synchronized void complete(R value) {
        result = value;
        if (callback != null) deliver();
    }

    private void deliver() {
        final R r = result;
        final ResultCallback<? super R> c = callback;
        main.post(() -> c.onResult(r));
    }
}
