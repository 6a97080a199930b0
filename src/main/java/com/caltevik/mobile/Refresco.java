/*
 * Keeps the host activity's content fresh by reaching its private members through reflection.
 * alAbrir runs the daily check once when the screen opens, then starts vigilar, a main-thread loop
 * that keeps calling manana while that activity stays alive. fila adds a profile row whose click
 * leads to refrescar. manana tracks the day in SharedPreferences in two steps: a "recarga" key
 * written when the first automatic reload of the day fires, and a "dia" key written once the
 * activity reports events. The handler, the watched activity and both timestamps are static, so
 * every activity that calls in shares them.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

/**
 * Refresco de contenido: recarga diaria automática a partir de la hora de la
 * mañana, vigilancia periódica mientras no haya eventos del día, y el botón
 * manual "Actualizar contenido" del perfil.
 *
 * Los métodos y campos de la actividad (profileAction, refresh, eventMatches,
 * exo, vlcPlayer, miniOverlay) se usan por reflexión.
 */
final class Refresco {
    private Refresco() {}

    /**
     * Loop delays: the first check after opening, the retry while the day is pending or the window
     * lacks focus, and the normal cadence otherwise.
     */
    private static final long PRIMER_CHEQUEO_MS = 90L * 1000L;
    private static final long REINTENTO_MS = 3L * 60L * 1000L;
    private static final long VIGILANCIA_MS = 10L * 60L * 1000L;
    /** Tiempo mínimo entre dos recargas completas automáticas. */
    private static final long RECARGA_COMPLETA_MS = 30L * 60L * 1000L;
    /**
     * Hour of day (0–23, device time zone) from which the daily reload may run; earlier checks
     * return false at once.
     */
    private static final int HORA_MANANA = 5;
    private static final String PREFS = "refresco_auto";

    /**
     * Created lazily on the main looper and shared by every watch loop, so clearing it in vigilar
     * also cancels the previous loop.
     */
    private static Handler handler;
    /**
     * Weak, so the loop never keeps a finished activity reachable; it starts empty, so the first
     * vigilar call always starts a loop.
     */
    private static WeakReference<Activity> vigilada = new WeakReference<Activity>(null);
    /**
     * Held only in memory and back to 0 after a process restart, so the first eventless check
     * after a restart passes the 30-minute gate.
     */
    private static long ultimaAuto;
    /**
     * Written by both manual and automatic calls to refrescar.
     */
    private static long ultimaManual;

    /** Agrega al perfil la fila "Actualizar contenido". */
    static void fila(final Activity activity) {
        try {
            // getDeclaredMethod looks only at methods declared on the runtime class itself, not
            // inherited ones; if the lookup fails, the profile simply gets no row.
            Method action = activity.getClass().getDeclaredMethod(
                    "profileAction", String.class, String.class, String.class, View.OnClickListener.class);
            action.setAccessible(true);
            action.invoke(activity, "↻", "Actualizar contenido",
                    "Vuelve a cargar canales, películas, series y partidos", new View.OnClickListener() {
                @Override public void onClick(View view) { refrescar(activity, true); }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Recarga completa de la pantalla actual: fuerza los deportes, olvida las
     * marcas del catálogo y llama a refresh() de la actividad. El pedido manual
     * se ignora si llega a menos de 4 segundos del anterior.
     */
    static void refrescar(Activity activity, boolean manual) {
        if (activity == null) return;
        long now = System.currentTimeMillis();
        // The 4-second guard checks only manual requests, but the stamp is written on every call,
        // so a tap within 4 seconds of an automatic reload is also dropped.
        if (manual && now - ultimaManual < 4000L) return;
        ultimaManual = now;
        // Each step has its own try, so a failure in the sports or catalog step still lets
        // refresh() run.
        try {
            EspnSports.forzar();
        } catch (Throwable ignored) {
        }
        try {
            CatalogMarker.forgetAll(activity);
        } catch (Throwable ignored) {
        }
        try {
            Method refresh = activity.getClass().getDeclaredMethod("refresh");
            refresh.setAccessible(true);
            refresh.invoke(activity);
        } catch (Throwable ignored) {
        }
        if (manual) {
            try {
                Toast.makeText(activity, "Actualizando contenido…", Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Decide si toca la recarga completa del día y programa la vigilancia.
     */
    static void alAbrir(Activity activity) {
        if (activity == null) return;
        try {
            // fromOpen=true lets the first reload of the day run even over an active player;
            // errors are swallowed so that vigilar always starts.
            manana(activity, true);
        } catch (Throwable ignored) {
        }
        vigilar(activity);
    }

    /**
     * Recarga diaria, una vez por día a partir de HORA_MANANA. Devuelve true si
     * el día todavía no queda resuelto y conviene volver a chequear pronto.
     */
    private static boolean manana(Activity activity, boolean fromOpen) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Calendar now = Calendar.getInstance();
        // Before the morning hour the day is not pending, so the loop keeps the 10-minute cadence.
        if (now.get(Calendar.HOUR_OF_DAY) < HORA_MANANA) return false;
        // The key is the year and the day of the year joined by a hyphen, so it changes at local
        // midnight.
        String today = now.get(Calendar.YEAR) + "-" + now.get(Calendar.DAY_OF_YEAR);
        if (today.equals(prefs.getString("dia", ""))) return false; // el día ya quedó resuelto

        long nowMillis = System.currentTimeMillis();
        if (!today.equals(prefs.getString("recarga", ""))) {
            // fuera de la apertura, no recargamos encima de un reproductor activo
            if (!fromOpen && ocupada(activity)) return true;
            // "recarga" is written before the reload, so later checks that day go on to the event
            // step even if refresh fails silently; returning true brings the next check 3 minutes
            // later.
            prefs.edit().putString("recarga", today).apply();
            ultimaAuto = nowMillis;
            refrescar(activity, false);
            return true;
        }
        // Zero also covers an activity without eventMatches, which keeps the day pending for good.
        if (eventos(activity) > 0) {
            // ya hay eventos: damos el día por resuelto
            prefs.edit().putString("dia", today).apply();
            return false;
        }
        // todavía sin eventos: recarga completa solo si no estorbamos y pasó media
        // hora desde la última automática; si no, solo se refrescan los deportes
        if (nowMillis - ultimaAuto >= RECARGA_COMPLETA_MS && !ocupada(activity)) {
            // Example: an automatic reload at 05:00 and still no events; checks from 05:03 to
            // 05:27 only refresh sports, and the first check at or after 05:30 reloads everything
            // if no player is busy.
            ultimaAuto = nowMillis;
            refrescar(activity, false);
        } else {
            try {
                // On an activity that is not MainActivity the cast throws after ensure has already
                // run, and the error is swallowed.
                EspnSports.ensure(activity);
                ((MainActivity) activity).evxRefresh();
            } catch (Throwable ignored) {
            }
        }
        return true;
    }

    /**
     * Vigilancia periódica de la actividad: primer chequeo a los 90 segundos,
     * luego cada 3 minutos si el día sigue pendiente o cada 10 si no.
     */
    private static void vigilar(Activity activity) {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        // Compared before the reference is replaced; for the same activity the running loop simply
        // continues.
        boolean distinta = vigilada.get() != activity;
        vigilada = new WeakReference<Activity>(activity);
        if (!distinta) return; // ya hay un bucle corriendo para esta actividad
        // Removes every pending callback on the shared handler, ending the loop that watched the
        // previous activity.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity current = vigilada.get();
                // Returning without reposting ends the loop; a later alAbrir call starts a new
                // one.
                if (current == null || current.isFinishing()) return;
                // An exception inside manana leaves this false, so the next check comes after 10
                // minutes.
                boolean pedido = false;
                try {
                    // sin foco no se chequea, pero se reintenta pronto
                    pedido = current.hasWindowFocus() ? manana(current, false) : true;
                } catch (Throwable ignored) {
                }
                // Reposts the same runnable, so only one loop is ever queued.
                handler.postDelayed(this, pedido ? REINTENTO_MS : VIGILANCIA_MS);
            }
        }, PRIMER_CHEQUEO_MS);
    }

    private static int eventos(Activity activity) {
        try {
            Method eventos = activity.getClass().getDeclaredMethod("eventMatches");
            eventos.setAccessible(true);
            Object value = eventos.invoke(activity);
            // A result that is not a List, or any reflection failure, counts as zero events.
            return value instanceof List ? ((List<?>) value).size() : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /** Hay un reproductor activo o una vista de reproducción visible. */
    private static boolean ocupada(Activity activity) {
        // Checked in order, and the first busy field returns true; a missing field is skipped.
        String[] nombres = new String[] { "exo", "vlcPlayer", "miniOverlay" };
        for (String nombre : nombres) {
            try {
                Field campo = activity.getClass().getDeclaredField(nombre);
                campo.setAccessible(true);
                Object value = campo.get(activity);
                if (value instanceof View) {
                    // A view counts only if it is VISIBLE and isShown confirms that its whole
                    // ancestor chain is visible too.
                    if (((View) value).getVisibility() == View.VISIBLE && ((View) value).isShown()) return true;
                } else if (value != null) {
                    // Any other non-null value, such as a player instance, counts as busy whatever
                    // its state.
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }
}
