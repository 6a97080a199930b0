package com.caltevik.mobile;

import android.app.ActivityManager;
import android.content.Context;

/** Probe for low-memory / weak hardware; the result is cached for the process. */
final class Perf {
    /**
     * Holds -1 until probed, then 0 for normal and 1 for low-end.
     */
    private static int cached = -1;
    private Perf() {}
    static boolean lowEnd(Context c) {
        if (cached >= 0) return cached == 1;
        boolean low = false;
        try {
            ActivityManager am = (ActivityManager) c.getApplicationContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                // The low-RAM flag or a memory class of 128 MB or less marks the device as
                // low-end. If probing throws, the device counts as normal.
                low = am.isLowRamDevice() || am.getMemoryClass() <= 128;
            }
            if (Runtime.getRuntime().availableProcessors() <= 4
                    && Runtime.getRuntime().maxMemory() <= 192L * 1024 * 1024) {
                low = true;
            }
        } catch (Throwable ignored) {
        }
        cached = low ? 1 : 0;
        return low;
    }
    /** Scales a duration down to 55% on weak devices. */
    static int ms(Context c, int v) {
        // Example: 400 ms becomes 220 ms on low-end devices.
        return lowEnd(c) ? Math.round(v * 0.55f) : v;
    }
}
