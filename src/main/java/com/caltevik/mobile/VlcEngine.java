package com.caltevik.mobile;

import android.content.Context;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;

/**
 * Una sola instancia de motor multimedia por proceso.
 *
 * El motor puede crearse por adelantado en un hilo de fondo para que abrir el primer
 * canal no pague el arranque en frío.
 */
final class VlcEngine {
    private static LibVLC engine;

    private VlcEngine() {
    }

    /** Pre-calienta el motor en segundo plano. */
    static void warmUp(Context context) {
        // This unlocked check only avoids starting a thread. get() repeats it under the lock, so
        // concurrent warm-up and get() still create one engine.
        if (engine != null) return;
        Context app = context.getApplicationContext();
        Thread warm = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Failures are swallowed and engine stays null, so the next get() tries again.
                    VlcEngine.get(app);
                } catch (Throwable ignored) {
                }
            }
        }, "vlc-precalentar");
        warm.setDaemon(true);
        warm.setPriority(Thread.MIN_PRIORITY + 1);
        warm.start();
    }

    static synchronized LibVLC get(Context context) {
        // Created with an empty option list and the application context, so no activity is held.
        if (engine == null) engine = new LibVLC(context.getApplicationContext(), new ArrayList<String>());
        return engine;
    }
}
