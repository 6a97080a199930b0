/*
 * Stand-in for the Google Cast SDK (called members only): a plain device stand-in on this
 * machine. See CastContext for how the pieces work together.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
