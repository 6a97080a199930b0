/*
 * Remembers which live-stream format, "ts" or "m3u8", each channel should try first, and learns a
 * default for channels without a pin. All choices sit in one process-wide State read from
 * SharedPreferences on first use and written back after each change. Callers take ext for the
 * first try and swap for the other URL, check isFallback on what opened, then report through pin,
 * openFallbackWorked or firstChoiceWorked. Two fallbacks against the default flip it, and a
 * first-choice success resets that count.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

final class LiveFormat {
    static final String TS = "ts";
    static final String HLS = "m3u8";

    private static final String PREFS = "live_format";
    private static final String TS_CHANNELS = "ts_channels";
    private static final String HLS_CHANNELS = "hls_channels";
    private static final String DEFAULT_HLS = "default_hls";
    private static final String TS_FAILS = "ts_open_fails";
    private static final String HLS_FAILS = "hls_open_fails";
    static final int FLIP_AFTER = 2;

    /**
     * Cache shared by every caller; null until the first state(context) call, after which stored
     * values are never re-read.
     */
    private static State state;

    private LiveFormat() {
    }

    static boolean isTs(String url) {
        return url != null && url.endsWith("." + TS);
    }

    static String swap(String url) {
        if (url == null) return null;
        if (url.endsWith("." + HLS)) {
            return url.substring(0, url.length() - HLS.length()) + TS;
        }
        if (url.endsWith("." + TS)) {
            return url.substring(0, url.length() - TS.length()) + HLS;
        }
        return url;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static synchronized State state(Context context) {
        if (state == null) {
            State loaded = new State();
            // If reading fails partway, fields already read are kept, the rest stay at their
            // defaults, and the partial State is still cached, so loading is not retried.
            try {
                SharedPreferences p = prefs(context);
                loaded.tsChannels.addAll(p.getStringSet(TS_CHANNELS, new HashSet<String>()));
                loaded.hlsChannels.addAll(p.getStringSet(HLS_CHANNELS, new HashSet<String>()));
                loaded.defaultHls = p.getBoolean(DEFAULT_HLS, false);
                loaded.tsOpenFails = p.getInt(TS_FAILS, 0);
                loaded.hlsOpenFails = p.getInt(HLS_FAILS, 0);
            } catch (Throwable ignored) {
            }
            state = loaded;
        }
        return state;
    }

    private static void save(Context context, State s) {
        try {
            // The sets are copied so the stored values are separate objects from the live sets
            // that later pins mutate; apply writes in the background and any failure is dropped,
            // leaving memory ahead of disk.
            prefs(context).edit()
                    .putStringSet(TS_CHANNELS, new HashSet<>(s.tsChannels))
                    .putStringSet(HLS_CHANNELS, new HashSet<>(s.hlsChannels))
                    .putBoolean(DEFAULT_HLS, s.defaultHls)
                    .putInt(TS_FAILS, s.tsOpenFails)
                    .putInt(HLS_FAILS, s.hlsOpenFails)
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    static String ext(Context context, String channelKey) {
        return state(context).ext(channelKey);
    }

    static boolean isFallback(Context context, String channelKey, String extUsed) {
        return state(context).isFallback(channelKey, extUsed);
    }

    static synchronized void pin(Context context, String channelKey, String extUsed) {
        State s = state(context);
        s.pin(channelKey, extUsed);
        save(context, s);
    }

    static synchronized void openFallbackWorked(Context context, String channelKey, String extUsed) {
        State s = state(context);
        s.openFallbackWorked(channelKey, extUsed);
        save(context, s);
    }

    /**
     * Skips the write when both counters are already zero, so a run of normal successes costs no
     * disk writes.
     */
    static synchronized void firstChoiceWorked(Context context) {
        State s = state(context);
        if (s.tsOpenFails != 0 || s.hlsOpenFails != 0) {
            s.firstChoiceWorked();
            save(context, s);
        }
    }

    static final class State {
        final Set<String> tsChannels = new HashSet<>();
        final Set<String> hlsChannels = new HashSet<>();
        boolean defaultHls;
        int tsOpenFails;
        int hlsOpenFails;

        /**
         * A per-channel pin beats the default, and an HLS pin is checked before a TS pin.
         */
        String ext(String channelKey) {
            if (hlsChannels.contains(channelKey)) return HLS;
            if (tsChannels.contains(channelKey)) return TS;
            return defaultHls ? HLS : TS;
        }

        /**
         * Any extUsed other than "ts" or a URL with a ".ts" ending counts as HLS. The result is
         * true whenever that format differs from the channel's current primary.
         */
        boolean isFallback(String channelKey, String extUsed) {
            String primary = ext(channelKey);
            boolean usedTs = TS.equals(extUsed) || isTs(extUsed);
            boolean tsFallback = usedTs && !TS.equals(primary);
            boolean hlsFallback = !usedTs && !HLS.equals(primary);
            return tsFallback || hlsFallback;
        }

        void pin(String channelKey, String extUsed) {
            // Null or empty keys are ignored. Only the exact string "ts" pins TS; any other value,
            // including null or a URL, pins HLS, and the channel is removed from the other set.
            if (channelKey == null || channelKey.isEmpty()) return;
            Set<String> keep;
            Set<String> drop;
            if (TS.equals(extUsed)) {
                keep = tsChannels;
                drop = hlsChannels;
            } else {
                keep = hlsChannels;
                drop = tsChannels;
            }
            drop.remove(channelKey);
            // Once a set holds over 400 keys it is emptied before the new key is added, so those
            // channels go back to the default.
            if (keep.size() > 400) keep.clear();
            keep.add(channelKey);
        }

        // After FLIP_AFTER fallbacks against the current default, the default format flips.
        void openFallbackWorked(String channelKey, String extUsed) {
            pin(channelKey, extUsed);
            // Counts only fallbacks that go against the default. Example with default TS: two
            // channels that open only as "m3u8" raise tsOpenFails to 1, then 2, reaching
            // FLIP_AFTER, so defaultHls becomes true and both counters reset.
            if (HLS.equals(extUsed) && !defaultHls) {
                if (++tsOpenFails >= FLIP_AFTER) {
                    defaultHls = true;
                    tsOpenFails = 0;
                    hlsOpenFails = 0;
                }
            } else if (TS.equals(extUsed) && defaultHls) {
                if (++hlsOpenFails >= FLIP_AFTER) {
                    defaultHls = false;
                    tsOpenFails = 0;
                    hlsOpenFails = 0;
                }
            }
        }

        void firstChoiceWorked() {
            tsOpenFails = 0;
            hlsOpenFails = 0;
        }
    }
}
