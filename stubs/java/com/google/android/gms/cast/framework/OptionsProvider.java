/*
 * Stand-in for the Google Cast SDK (called members only): a plain device stand-in on this
 * machine. See CastContext for how the pieces work together.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

/** Named by the manifest meta-data that CastContext reads. */
public interface OptionsProvider {
    CastOptions getCastOptions(Context context);
}
