/*
 * Groups the timing thresholds and pure decision helpers for playback recovery: clamping seek
 * targets, choosing a resume position, detecting a seek that stopped moving, choosing between a
 * reseek and a reopen, and sizing live caches and reconnect allowances. All values are in
 * milliseconds. In seekStuck and remedy the first argument is subtracted directly from progressAt,
 * seekAt and reopenAt, so all of them must come from the same clock.
 */
package com.caltevik.mobile;

import java.util.Locale;

final class SeekLogic {

    static final long RESEEK_MS = 8_000L;

    static final long RESEEK_4K_MS = 5_000L;

    static final long REOPEN_MS = 15_000L;

    static final long REOPEN_4K_MS = 12_000L;

    static final long NO_MOVEMENT_CAP_MS = 45_000L;

    /**
     * Once reopensDone reaches this value, remedy always answers REMEDY_NONE.
     */
    static final int MAX_REOPENS = 1;

    static final int MAX_SEEK_REOPENS = 2;

    static final long SEEK_DEBOUNCE_MS = 350L;

    static final long SEEK_DEBOUNCE_4K_MS = 700L;

    static final long RECENT_SEEK_MS = 20_000L;

    static final long SEEK_STUCK_MS = 12_000L;

    static final long SEEK_STUCK_4K_MS = 8_000L;

    static final long END_MARGIN_MS = 20_000L;

    static final long STABLE_MS = 30_000L;

    static final int VOD_CACHE_MS = 4_000;

    static final int VOD_4K_CACHE_MS = 8_000;

    static final int LIVE_CACHE_MS = 3_000;

    /**
     * Kept in ascending order, because nextLiveCache returns the first step above the current
     * value.
     */
    static final int[] LIVE_CACHE_STEPS = {3_000, 5_000, 7_000, 9_000};

    static final int MAX_CUTS = 6;

    static final int REMEDY_NONE = 0;

    static final int REMEDY_RESEEK = 1;

    static final int REMEDY_REOPEN = 2;

    private SeekLogic() {
    }

    /**
     * Clamps to the range from 0 to duration minus 1500. With duration 60000, position 59000 and
     * delta 10000 the result is 58500. An unknown duration of 0 or less applies only the lower
     * bound.
     */
    static long target(long position, long delta, long duration) {
        long want = Math.max(0, position + delta);
        if (duration > 0) {
            want = Math.min(want, Math.max(0, duration - 1500L));
        }
        return want;
    }

    /**
     * Within 20 s after startedMs, a pending resume point wins unless playback is already past it.
     * After that, the current position is used if positive, otherwise the restore position floored
     * at 0. A negative elapsed time skips the first branch.
     */
    static long resumeAt(long position, long resumeMs, long startedMs, long restorePosMs, long nowMs) {
        if (resumeMs >= 0 && nowMs - startedMs >= 0 && nowMs - startedMs <= RECENT_SEEK_MS) {
            return Math.max(position, resumeMs);
        }
        if (position > 0) return position;
        return Math.max(0, restorePosMs);
    }

    static boolean seekStuck(long position, long progressAt, long seekAt) {
        return seekStuck(position, progressAt, seekAt, false);
    }

    static boolean seekStuck(long position, long progressAt, long seekAt, boolean uhd) {
        return seekStuck(position, progressAt, seekAt, 0, uhd);
    }

    /**
     * The reference is the latest of progress, seek and reopen. With progressAt 100000, seekAt
     * 105000 and position 118000, 13000 exceeds 12000, so the seek counts as stuck. The shorter
     * overloads pass reopenAt 0 and uhd false.
     */
    static boolean seekStuck(long position, long progressAt, long seekAt, long reopenAt, boolean uhd) {
        long allowed = uhd ? SEEK_STUCK_4K_MS : SEEK_STUCK_MS;
        long ref = Math.max(Math.max(progressAt, seekAt), reopenAt);
        return position - ref > allowed;
    }

    /**
     * A reopen takes priority and is allowed only once, and at most one reseek is suggested.
     * Non-4K example: 9000 ms stalled with no reseek done gives RESEEK, and 16000 gives REOPEN.
     * The cap forces a reopen once 45 s pass without progress and no seek followed the last
     * progress, even if reopenAt is recent.
     */
    static int remedy(long position, long progressAt, long seekAt, long reopenAt, boolean uhd,
                      int reseeksDone, int reopensDone) {
        if (reopensDone >= MAX_REOPENS) return REMEDY_NONE;
        long ref = Math.max(Math.max(progressAt, seekAt), reopenAt);
        long stalled = position - ref;
        long reopenAfter = uhd ? REOPEN_4K_MS : REOPEN_MS;
        boolean capHit = seekAt <= progressAt && position - progressAt >= NO_MOVEMENT_CAP_MS;
        if (stalled >= reopenAfter || capHit) return REMEDY_REOPEN;
        long reseekAfter = uhd ? RESEEK_4K_MS : RESEEK_MS;
        if (reseeksDone < 1 && stalled >= reseekAfter) return REMEDY_RESEEK;
        return REMEDY_NONE;
    }

    /**
     * 5000 becomes 7000, 0 becomes 3000, and 9000 or more stays at the top step of 9000.
     */
    static int nextLiveCache(int currentMs) {
        for (int step : LIVE_CACHE_STEPS) {
            if (step > currentMs) return step;
        }
        return LIVE_CACHE_STEPS[LIVE_CACHE_STEPS.length - 1];
    }

    static int liveCacheForName(String channelName) {
        String name =
                channelName == null ? "" : channelName.toLowerCase(Locale.ROOT);
        // The 4K/UHD test runs first, so a name containing both "4k" and "fhd" gets 7000.
        if (name.contains("4k") || name.contains("uhd")) return 7_000;
        if (name.contains("fhd") || name.contains("1080")) return 5_000;
        return LIVE_CACHE_MS;
    }

    static int boostMinRebuffers(boolean is4k) {
        return is4k ? 2 : 3;
    }

    static long debounceMs(boolean is4k) {
        return is4k ? SEEK_DEBOUNCE_4K_MS : SEEK_DEBOUNCE_MS;
    }

    static int phoneVodCacheMs(boolean is4k) {
        return is4k ? 800 : VOD_CACHE_MS;
    }

    /**
     * quality1080 only matters when is4k is false.
     */
    static long settleMs(boolean is4k, boolean quality1080) {
        return is4k ? 8_000L : (quality1080 ? 90_000 : 60_000);
    }

    /**
     * With duration 100000 the position must be below 80000, and the content must run longer than
     * a minute.
     */
    static boolean shouldReconnect(long position, long duration, int reconnects) {
        return duration > 60_000
                && position >= 0
                && position < duration - END_MARGIN_MS
                && reconnects < MAX_CUTS;
    }

    /**
     * Buffering at 99.5% or more is hidden. While a seek is pending, it shows only within 20 s of
     * seekAt and never when the elapsed time is negative.
     */
    static boolean showBufferingAfterSeek(float percent, boolean seekPending, long now, long seekAt) {
        if (percent >= 99.5f) return false;
        if (seekPending) {
            long since = now - seekAt;
            return since >= 0 && since <= RECENT_SEEK_MS;
        }
        return true;
    }

    /**
     * A startedMs of 0 or less means playback never started, so it is never stable.
     */
    static boolean stable(long nowMs, long startedMs) {
        return startedMs > 0 && nowMs - startedMs >= STABLE_MS;
    }
}
