package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** Chooses ExoPlayer (Media3) or the fallback player per channel.
 *  ExoPlayer is the default when available. A channel that fails on Exo is remembered and
 *  loaded with the fallback player thereafter.
 *
 *  On TV a one-time reset clears the stored failure lists. */
final class LiveEngine {
    private static final String PREFS = "live_engine";
    private static final String BAD = "bad"; // set of stream URLs that failed on Exo
    private static final String EXO = "exo";

    private LiveEngine() {}

    /**
     * Probed by name so the app still runs without Media3; any failure counts as absent.
     */
    static boolean exoAvailable() {
        try {
            Class.forName("androidx.media3.exoplayer.ExoPlayer");
            return true;
        } catch (Throwable ignored) { return false; }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean preferExo(Context c) {
        // A missing value or a read error both count as preferring Exo.
        try { return prefs(c).getBoolean(EXO, true); } catch (Throwable t) { return true; }
    }

    static void setPreferExo(Context c, boolean value) {
        try { prefs(c).edit().putBoolean(EXO, value).apply(); } catch (Throwable ignored) {}
    }

    static boolean failedBefore(Context c, String url) {
        try { return prefs(c).getStringSet(BAD, new HashSet<String>()).contains(url); }
        catch (Throwable t) { return false; }
    }

    static void markFailed(Context c, String url) {
        try {
            // Copied because the set returned by getStringSet must not be modified.
            Set<String> bad = new HashSet<>(prefs(c).getStringSet(BAD, new HashSet<>()));
            // The whole set is dropped at 400, not just the oldest entries, so the new URL becomes
            // the only entry.
            if (bad.size() >= 400) bad.clear(); // bounded growth
            bad.add(url);
            prefs(c).edit().putStringSet(BAD, bad).apply();
        } catch (Throwable ignored) {}
    }

    /** Streams flagged as needing special .ts handling. */
    private static final String TS = "ts_special";

    static boolean specialTs(Context c, String url) {
        try { return prefs(c).getStringSet(TS, new HashSet<String>()).contains(url); }
        catch (Throwable t) { return false; }
    }

    static void markSpecialTs(Context c, String url) {
        try {
            Set<String> ts = new HashSet<>(prefs(c).getStringSet(TS, new HashSet<>()));
            if (ts.size() >= 400) ts.clear(); // bounded growth
            ts.add(url);
            prefs(c).edit().putStringSet(TS, ts).apply();
        } catch (Throwable ignored) {}
    }

    /** Forgets the streams that failed on Exo. */
    static void clearFailures(Context c) {
        // Only the Exo failure list; the software-decoding and .ts lists stay.
        try { prefs(c).edit().remove(BAD).apply(); } catch (Throwable ignored) {}
    }

    private static final String SW = "sw";

    /** Software video decoding for this stream; once two distinct streams have needed it,
     *  for every stream on this device. */
    static boolean softwareVideo(Context c, String url) {
        try {
            Set<String> sw = prefs(c).getStringSet(SW, new HashSet<String>());
            // Clearing at 400 entries in markSoftwareVideo also ends the device-wide switch.
            return sw.size() >= 2 || sw.contains(url);
        }
        catch (Throwable t) { return false; }
    }

    static void markSoftwareVideo(Context c, String url) {
        try {
            Set<String> sw = new HashSet<>(prefs(c).getStringSet(SW, new HashSet<>()));
            if (sw.size() >= 400) sw.clear(); // bounded growth
            sw.add(url);
            prefs(c).edit().putStringSet(SW, sw).apply();
        } catch (Throwable ignored) {}
    }

    static int failedCount(Context c) {
        try { return prefs(c).getStringSet(BAD, new HashSet<String>()).size(); }
        catch (Throwable t) { return 0; }
    }

    static boolean useExo(Context c, String streamUrl) {
        resetOnce(c);
        // Falls back when this stream failed before or when four or more distinct streams have
        // failed. Dropping the list at 400 entries returns every stream to Exo.
        return decide(exoAvailable(), preferExo(c),
                failedBefore(c, streamUrl) || deviceDislikesExo(failedCount(c)));
    }

    private static void resetOnce(Context c) {
        // Acts only when ExoLive.TV is set.
        if (!ExoLive.TV) return;
        // One-time clearing of the stored failure lists on TV.
        try {
            SharedPreferences p = prefs(c);
            if (!p.getBoolean("reset_143", false)) {
                // The flag is written in the same edit as the removals, so the clearing runs once
                // per install. A new key name would run it once more.
                p.edit().remove(BAD).remove(SW).remove(TS).putBoolean("reset_143", true).apply();
            }
        } catch (Throwable ignored) {}
    }

    /** Four or more distinct failing streams mark the device as unsuited to Exo. */
    static boolean deviceDislikesExo(int distinctFailures) {
        return distinctFailures >= 4;
    }

    /** Pure decision: Exo when present + preferred + this stream hasn't failed. */
    static boolean decide(boolean exoPresent, boolean prefer, boolean streamFailedBefore) {
        return exoPresent && prefer && !streamFailedBefore;
    }
}
