/*
 * Stand-in for the Google Cast SDK (called members only): a plain device stand-in on this
 * machine. See CastContext for how the pieces work together.
 */
package com.google.android.gms.cast;

public class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_ERROR = 4;
    private final int playerState;
    private final int idleReason;
    private final MediaInfo mediaInfo;

    public MediaStatus(int playerState, int idleReason, MediaInfo mediaInfo) {
        this.playerState = playerState;
        this.idleReason = idleReason;
        this.mediaInfo = mediaInfo;
    }

    public int getPlayerState() { return playerState; }

    public int getIdleReason() { return idleReason; }

    public MediaInfo getMediaInfo() { return mediaInfo; }
}
