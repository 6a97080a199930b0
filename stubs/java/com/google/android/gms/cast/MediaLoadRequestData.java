/*
 * Stand-in for the Google Cast SDK (called members only): a plain device stand-in on this
 * machine. See CastContext for how the pieces work together.
 */
package com.google.android.gms.cast;

public class MediaLoadRequestData {
    private MediaInfo mediaInfo;
    private boolean autoplay;
    private long currentTime;

    public MediaInfo getMediaInfo() { return mediaInfo; }

    public static class Builder {
        private final MediaLoadRequestData data = new MediaLoadRequestData();

        public Builder setMediaInfo(MediaInfo info) { data.mediaInfo = info; return this; }

        public Builder setAutoplay(boolean autoplay) { data.autoplay = autoplay; return this; }

        public Builder setCurrentTime(long ms) { data.currentTime = ms; return this; }

        public MediaLoadRequestData build() { return data; }
    }
}
