/*
 * Records why the app last died, either an uncaught exception or a main thread that stopped
 * responding, under one preference key, and shows that report in a dialog on the next launch.
 * install puts a Recorder in front of whatever default uncaught-exception handler was already set.
 * The Recorder writes a trimmed cause chain and then hands the exception on to that handler.
 * watchMainThread starts a background thread that keeps posting a marker to the main looper; when
 * a marker has not run after 4 s, it writes the main thread's stack to the same key. Both writers
 * use that single key, so a later report overwrites an earlier one. showIfPresent reads the key
 * and deletes it before showing, so a stored report is shown at most once.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Registra el último cierre inesperado y, con la app abierta, vigila si la
 * pantalla deja de responder. Ambos informes se muestran cuando el usuario
 * vuelve a abrir la app, para poder copiar y enviar el motivo del problema.
 */
final class CrashReport {

    private static final String PREFS = "gx_diagnostics";
    private static final String KEY = "last_crash";
    /**
     * Set on the first call to watchMainThread, so later calls return without starting a second
     * watcher thread.
     */
    private static volatile boolean watching;

    static void install(Context context) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Installing again would wrap one Recorder inside another and record the same crash twice,
        // so the chain is kept to a single Recorder.
        if (previous instanceof Recorder) {
            return;
        }
        // The application context is stored rather than the one passed in, so the handler, which
        // lives as long as the process, does not hold on to a single activity.
        Thread.setDefaultUncaughtExceptionHandler(new Recorder(context.getApplicationContext(), previous));
    }

    /** Muestra un cierre guardado justo al arrancar y luego lo olvida. */
    static void showIfPresent(final Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final String report = prefs.getString(KEY, "");
        // The empty default means nothing was stored, so no dialog appears.
        if (report.isEmpty()) {
            return;
        }
        // The key is removed before the dialog is built, so the report is not shown again even if
        // the user closes it without copying.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply();
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle("Informe del cierre anterior")
                .setMessage("La app registró un error. Copia este diagnóstico para que podamos corregirlo:\n\n" + report)
                .setPositiveButton("Copiar", (d, w) -> {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("GX MAX diagnóstico", report));
                })
                .setNegativeButton("Cerrar", null)
                .show());
    }

    /** Guarda el motivo del cierre y pasa la excepción al manejador anterior. */
    private static final class Recorder implements Thread.UncaughtExceptionHandler {
        final Context context;
        final Thread.UncaughtExceptionHandler previous;

        Recorder(Context context, Thread.UncaughtExceptionHandler previous) {
            this.context = context;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable err) {
            try {
                StringBuilder out = new StringBuilder();
                Throwable current = err;
                // At most 5 levels of the chain are followed: the thrown exception plus up to four
                // causes.
                for (int level = 0; current != null && level < 5; level++, current = current.getCause()) {
                    if (level > 0) {
                        out.append("\nCausado por: ");
                    }
                    out.append(current.getClass().getName()).append(": ").append(current.getMessage());
                    StackTraceElement[] trace = current.getStackTrace();
                    // The top exception contributes at most 5 frames and each cause at most 9. For
                    // example, a 30-frame exception with one 12-frame cause yields 5 + 9 frame
                    // lines.
                    for (int i = 0; i < Math.min(trace.length, level == 0 ? 5 : 9); i++) {
                        out.append("\n").append(trace[i].getClassName()).append(".")
                                .append(trace[i].getMethodName()).append(":").append(trace[i].getLineNumber());
                    }
                }
                SharedPreferences prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                // commit writes synchronously, so the report is on disk before the previous
                // handler lets the process die; apply could still be pending at that point.
                prefs.edit().putString(KEY, out.toString()).commit();
            } catch (Throwable ignored) {
            }
            // Any failure while formatting or saving was swallowed above, so the exception still
            // reaches the previous handler for the platform's normal crash handling.
            if (previous != null) {
                previous.uncaughtException(thread, err);
            }
        }
    }

    /**
     * Detecta congelamientos de la pantalla y guarda en qué método quedó el
     * hilo principal. Si además el reinicio está activo, mata el proceso
     * cuando la pantalla sigue sin responder.
     */
    static void watchMainThread(Context context) {
        watchMainThread(context, false);
    }

    static void watchMainThread(Context context, final boolean autoRestart) {
        if (watching) {
            return;
        }
        watching = true;
        final Context app = context.getApplicationContext();
        // Runnables posted here run only when the main thread gets back to its message loop, and
        // that is what each probe measures.
        final Handler main = new Handler(Looper.getMainLooper());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean logged = false;
                while (true) {
                    // A fresh flag is made each round, so a late marker from an earlier round
                    // cannot mark the current round as answered.
                    final boolean[] responded = {false};
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            responded[0] = true;
                        }
                    });
                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // logged limits the thread to recording the first freeze; later freezes are
                    // neither written nor followed by a restart check.
                    if (!responded[0] && !logged) {
                        try {
                            // The main thread's stack is sampled from this thread, so it shows
                            // where the main thread is stuck right now; the first 28 frames are
                            // kept.
                            StackTraceElement[] trace = Looper.getMainLooper().getThread().getStackTrace();
                            StringBuilder out = new StringBuilder();
                            out.append("La pantalla dejó de responder (más de 4 s). Estaba en:");
                            for (int i = 0; i < Math.min(trace.length, 28); i++) {
                                out.append("\n").append(trace[i].getClassName()).append(".")
                                        .append(trace[i].getMethodName()).append(":")
                                        .append(trace[i].getLineNumber());
                            }
                            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                                    .putString(KEY, out.toString()).commit();
                            logged = true;
                        } catch (Throwable ignored) {
                        }
                        // With restart enabled, the thread waits 4 more seconds and then gives a
                        // second marker 1.5 s to run. The process is killed only if the main
                        // thread is still blocked about 9.5 s after the first probe was posted.
                        if (autoRestart) {
                            try {
                                Thread.sleep(4000);
                            } catch (InterruptedException e) {
                                return;
                            }
                            final boolean[] again = {false};
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    again[0] = true;
                                }
                            });
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                return;
                            }
                            if (!again[0]) {
                                // killProcess does not pass through the uncaught-exception
                                // handler, so the freeze report written above is what the next
                                // launch shows.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }
                    }
                }
            }
        }, "gx-vigia");
        // Marked daemon so this endless loop does not keep the runtime alive; an interrupt during
        // any sleep ends the thread.
        t.setDaemon(true);
        t.start();
    }

    private CrashReport() {
    }
}
