package com.caltevik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sesión activa del dispositivo en el panel y desalojo en vivo.
 *
 * Mientras la app está en pantalla manda un latido al panel con lo que se está
 * mirando. Si la respuesta indica que otro dispositivo de la cuenta cerró esta
 * sesión, avisa a la pantalla visible para que se detenga.
 */
final class Sessions {

    /** Pantalla que se detiene cuando el panel cierra esta sesión. */
    interface Kickable {
        void onSessionKicked(String kickedBy);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A daemon thread, so pending pings never keep the process alive.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "gx-sesiones");
        t.setDaemon(true);
        return t;
    });

    private static Context app;
    private static boolean started;
    private static int visible;
    /**
     * The reference is weak, so a destroyed screen can still be collected.
     */
    private static WeakReference<Activity> resumed;
    /** Etiqueta de lo que se mira ahora. */
    private static volatile String watching = "";
    private static volatile String server;

    private Sessions() {
    }

    /** Fija la etiqueta de lo que se está mirando (null queda vacía). */
    static void setWatching(String label) {
        watching = label == null ? "" : label;
    }

    /** Arranca la vigilancia (idempotente). */
    static synchronized void start(Context context) {
        if (started) return;
        started = true;
        app = context.getApplicationContext();
        ((Application) app).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityStarted(Activity a) {
                        visible++;
                        // Only the change from 0 to 1 visible screens starts the loop. Removing
                        // first leaves one pending LOOP, so pings are not doubled.
                        if (visible == 1) {
                            MAIN.removeCallbacks(LOOP);
                            MAIN.post(LOOP);
                        }
                    }
                    @Override
                    public void onActivityStopped(Activity a) {
                        visible = Math.max(0, visible - 1);
                        // When the last visible screen stops, the periodic ping is cancelled and
                        // one leave ping tells the panel the device left.
                        if (visible == 0) {
                            MAIN.removeCallbacks(LOOP);
                            ping(true); // salió de la app: baja de las sesiones
                        }
                    }
                    @Override
                    public void onActivityResumed(Activity a) {
                        resumed = new WeakReference<>(a);
                    }
                    @Override
                    public void onActivityPaused(Activity a) {
                    }
                    @Override
                    public void onActivityCreated(Activity a, Bundle b) {
                    }
                    @Override
                    public void onActivitySaveInstanceState(Activity a, Bundle b) {
                    }
                    @Override
                    public void onActivityDestroyed(Activity a) {
                    }
                });
        // The screen that calls start may already be past onStart, so the counter starts at 1 and
        // pinging begins right away.
        if (visible == 0) {
            // Aún no se registró ninguna pantalla visible: late igual.
            visible = 1;
            MAIN.post(LOOP);
        }
    }

    /** Guarda el servidor configurado. */
    static void setServer(String baseUrl) {
        server = baseUrl;
    }

    /** Arranca la vigilancia y late al instante. */
    static void checkOnOpen(Activity activity) {
        start(activity);
        ping(false);
    }

    /** Latido cada 60 s (o 20 s mientras mira algo) mientras alguna está en pantalla. */
    private static final Runnable LOOP = new Runnable() {
        @Override
        public void run() {
            if (visible <= 0 || app == null) return;
            ping(false);
            // The loop reschedules only while a screen is visible: every 20 s while a watch label
            // is set, otherwise every 60 s.
            MAIN.postDelayed(this, watching.isEmpty() ? 60000L : 20000L);
        }
    };

    private static Context appContext() {
        return app;
    }

    private static String deviceName() {
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        // The maker is added in front unless the model already starts with it, then the first
        // letter is capitalized. For example, maker "acme" and model "X1" give "Acme X1". If both
        // are empty, the name is "Dispositivo".
        if (!model.toLowerCase(Locale.ROOT).startsWith(maker.toLowerCase(Locale.ROOT)))
            model = (maker + " " + model).trim();
        return model.isEmpty() ? "Dispositivo"
                : Character.toUpperCase(model.charAt(0)) + model.substring(1);
    }

    /** Un latido en background; leave=true da de baja (salida de la app). */
    private static void ping(boolean leave) {
        if (app == null) return;
        // The single-thread executor sends pings one at a time, in the order they were asked for.
        EXEC.execute(new Runnable() {
            public void run() {
                pingNow(app, leave);
            }
        });
    }

    private static JSONObject pingNow(Context context, boolean leave) {
        if (context == null) return null;
        try {
            // The ping is skipped and null is returned when no user is signed in or there is no
            // panel origin.
            if (new Api(context).user().isEmpty() || RemotePlatforms.panelOrigin() == null) return null;
            JSONObject body = new JSONObject();
            body.put("id", DeviceHeartbeat.id(context));
            body.put("name", deviceName());
            body.put("kind", "mobile");
            body.put("appVersion", "1.27.6");
            body.put("watching", watching);
            if (leave) body.put("leave", true);
            JSONObject reply = ProfileSync.post(context, "/api/profiles/sessions", body);
            // A kick in the reply to a leave ping is ignored, because the app is already off
            // screen.
            if (reply != null && !leave) {
                JSONObject kicked = reply.optJSONObject("kicked");
                if (kicked != null) {
                    // El PANEL cerró esta sesión: frena aquí mismo.
                    MAIN.post(new Runnable() {
                        public void run() {
                            Activity activity = resumed == null ? null : resumed.get();
                            watching = ""; // siguiente latido: el dispositivo quedó libre
                            NetworkLog.record(context, "sesiones -> otro dispositivo de la cuenta cerró la sesión de este");
                            if (activity instanceof Kickable && !activity.isFinishing())
                                ((Kickable) activity).onSessionKicked(kicked.optString("by", ""));
                        }
                    });
                }
            }
            return reply;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Aviso genérico para las pantallas que se detienen por desalojo. */
    static void tellKicked(Activity activity, String name) {
        if (activity == null || activity.isFinishing()) return;
        // Showing the dialog can throw once the window is gone. That error is swallowed.
        try {
            new AlertDialog.Builder(activity)
                    .setTitle("Reproducción detenida")
                    .setMessage(SessionsLogic.kickedMessage(name))
                    .setPositiveButton("Entendido", null)
                    .show();
        } catch (Throwable ignored) {
        }
    }
}
