/*
 * Stand-in for the Google Cast SDK (called members only): a plain device stand-in on this
 * machine. See CastContext for how the pieces work together.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    private final int type;
    private final Bundle values = new Bundle();

    public MediaMetadata(int type) {
        this.type = type;
    }

    public void putString(String key, String value) {
        values.putString(key, value);
    }
}
