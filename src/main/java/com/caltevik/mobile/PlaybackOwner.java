package com.caltevik.mobile;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** Un solo reproductor a la vez: el que reclama la reproducción detiene al anterior. */
final class PlaybackOwner {
    private static WeakReference<Activity> owner = new WeakReference<>(null);
    private static Runnable onSuperseded;

    private PlaybackOwner() {}

    static synchronized void claim(Activity activity, Runnable superseded) {
        Activity previous = owner.get();
        Runnable stop = onSuperseded;
        owner = new WeakReference<>(activity);
        onSuperseded = superseded;
        if (previous != null && previous != activity && stop != null) stop.run();
    }

    static synchronized void release(Activity activity) {
        if (owner.get() != activity) return;
        owner = new WeakReference<>(null);
        onSuperseded = null;
    }

    /** ¿Hay un reproductor con la reproducción tomada? */
    static synchronized boolean busy() {
        return owner.get() != null;
    }
}
