/*
 * Stand-in for the Google Cast SDK (called members only): a plain device stand-in on this
 * machine. See CastContext for how the pieces work together.
 */
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T> {
    void onSessionStarting(T session);
    void onSessionStarted(T session, String sessionId);
    void onSessionStartFailed(T session, int error);
    void onSessionEnding(T session);
    void onSessionEnded(T session, int error);
    void onSessionResuming(T session, String sessionId);
    void onSessionResumed(T session, boolean wasSuspended);
    void onSessionResumeFailed(T session, int error);
    void onSessionSuspended(T session, int reason);
}
