/*
 * Stand-in for the Google Cast SDK (called members only): a plain device stand-in on this
 * machine. See CastContext for how the pieces work together.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {
    private CastButtonFactory() {}

    /** Points the route button at the shared session manager. */
    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        button.setSessionManager(CastContext.getSharedInstance(context).getSessionManager());
    }
}
