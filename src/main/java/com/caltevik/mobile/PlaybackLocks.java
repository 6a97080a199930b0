/*
 * Holds at most one process-wide Wi-Fi lock for playback. acquire creates and takes a new lock
 * only when none is held, using low-latency mode on API 29 and later and high-performance mode
 * before that. release drops it and clears the field. Both methods are synchronized on the class,
 * and errors are swallowed.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

/** Bloqueo de Wi-Fi para la reproducción, no contado por referencias. */
final class PlaybackLocks {
    private static WifiManager.WifiLock wifi;

    private PlaybackLocks() {}

    static synchronized void acquire(Context c) {
        try {
            // Repeated acquires do nothing while the lock is held, so one release undoes any
            // number of them.
            if (wifi != null && wifi.isHeld()) return;

            WifiManager manager = (WifiManager) c.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (manager == null) return;

            int mode = Build.VERSION.SDK_INT >= 29
                ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            wifi = manager.createWifiLock(mode, "caltevik:live");
            wifi.setReferenceCounted(false);
            wifi.acquire();
        } catch (Throwable ignored) {}
    }

    static synchronized void release() {
        try {
            if (wifi != null && wifi.isHeld()) wifi.release();
        } catch (Throwable ignored) {}
        // The field is cleared even when release throws, so the next acquire always creates a
        // fresh lock.
        wifi = null;
    }
}
