package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Memoria de compatibilidad de decodificación por fuente. Recuerda qué URL
 * funcionó con software, cuáles no admiten render directo y qué caché en
 * directo necesita cada fuente, para que la próxima vez arranque directo.
 */
final class DecodeCompat {
    /**
     * setMode stores these values, so changing them changes what stored modes mean.
     */
    static final int AUTO = 0;
    static final int HARDWARE = 1;
    static final int SOFTWARE = 2;

    private static final String PREFS = "player_compat";
    private static final String KEY_SOFTWARE = "software";
    // Fuentes a las que hay que cerrarles el direct rendering.
    private static final String KEY_NODR = "nodr";
    // Cache del reproductor en directo por fuente.
    private static final String KEY_LIVE_CACHE = "livecache";
    private static final String MODE = "mode";
    // Tras 24 h la pista de caché de una fuente se descarta.
    static final long LIVE_CACHE_TTL_MS = 24L * 60 * 60 * 1000;

    private DecodeCompat() {
    }

    static int mode(Context context) {
        // La preferencia guardada no se consulta: siempre el modo por defecto.
        return defaultMode();
    }

    static void setMode(Context context, int mode) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putInt(MODE, mode).apply();
        } catch (Throwable ignored) {
        }
    }

    static String modeName(int mode) {
        if (mode == HARDWARE) return "Hardware";
        if (mode == SOFTWARE) return "Software";
        return "Automática";
    }

    static String modeSummary(int mode) {
        if (mode == HARDWARE) {
            return "Hardware · usa el chip de video";
        }
        if (mode == SOFTWARE) {
            return "Software · solo si el chip de video falla; no aguanta 4K";
        }
        return "Automática (recomendada) · chip de video, y si no da imagen prueba otro modo";
    }

    /** Borra la memoria de compatibilidad (todas las fuentes). */
    static void clearMemory(Context context) {
        // MODE is kept; only the per-source lists are cleared.
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().remove(KEY_SOFTWARE).remove(KEY_NODR).remove(KEY_LIVE_CACHE).apply();
        } catch (Throwable ignored) {
        }
    }

    private static int defaultMode() {
        return AUTO;
    }

    static boolean software(Context context, String url) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Any read failure counts as not software.
            return prefs.getStringSet(KEY_SOFTWARE, new HashSet<>()).contains(url);
        } catch (Throwable ignored) {
            return false;
        }
    }

    static void rememberSoftware(Context context, String url) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The set returned by SharedPreferences must not be modified, so a copy is edited and
            // written back.
            Set<String> set = new HashSet<>(prefs.getStringSet(KEY_SOFTWARE, new HashSet<>()));
            // Tope de tamaño: al pasar de 400 entradas la lista se vacía.
            if (set.size() > 400) {
                set.clear();
            }
            set.add(url);
            prefs.edit().putStringSet(KEY_SOFTWARE, set).apply();
        } catch (Throwable ignored) {
        }
    }

    /** ¿Esta fuente necesita el render directo desactivado? */
    static boolean noDirectRendering(Context context, String url) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            return prefs.getStringSet(KEY_NODR, new HashSet<>()).contains(url);
        } catch (Throwable ignored) {
            return false;
        }
    }

    static void rememberNoDirectRendering(Context context, String url) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            Set<String> set = new HashSet<>(prefs.getStringSet(KEY_NODR, new HashSet<>()));
            if (set.size() > 400) {
                set.clear();
            }
            set.add(url);
            prefs.edit().putStringSet(KEY_NODR, set).apply();
        } catch (Throwable ignored) {
        }
    }

    /** Pista de caché para una fuente en directo, 0 = desconocida o vencida. */
    static int liveCache(Context context, String url) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            for (String entry : prefs.getStringSet(KEY_LIVE_CACHE, new HashSet<>())) {
                // Entries are "url|seconds|timestamp", and the pipe is escaped because split takes
                // a regex. Entries without a timestamp never expire. A malformed number falls into
                // the catch and returns 0.
                String[] parts = entry.split("\\|");
                if (parts.length >= 2 && parts[0].equals(url)) {
                    // For example, an entry saved 25 h ago is past the 24 h limit, so the result
                    // is 0.
                    if (parts.length >= 3 && now - Long.parseLong(parts[2]) > LIVE_CACHE_TTL_MS) {
                        return 0; // vencida
                    }
                    return Integer.parseInt(parts[1]);
                }
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    static void rememberLiveCache(Context context, String url, int cacheSeconds) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            Set<String> set = new HashSet<>();
            long now = System.currentTimeMillis();
            for (String entry : prefs.getStringSet(KEY_LIVE_CACHE, new HashSet<>())) {
                // Conserva las demás fuentes, descartando las vencidas.
                String[] parts = entry.split("\\|");
                // Keeps at most one entry per URL: the old entry is dropped and replaced below.
                if (parts.length >= 2 && !parts[0].equals(url)
                        && (parts.length < 3 || now - Long.parseLong(parts[2]) <= LIVE_CACHE_TTL_MS)) {
                    set.add(entry);
                }
            }
            if (set.size() > 400) {
                set.clear();
            }
            set.add(url + "|" + cacheSeconds + "|" + now);
            prefs.edit().putStringSet(KEY_LIVE_CACHE, set).apply();
        } catch (Throwable ignored) {
        }
    }

    /** Quita la fuente de la lista de software. */
    static void forget(Context context, String url) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            Set<String> set = new HashSet<>(prefs.getStringSet(KEY_SOFTWARE, new HashSet<>()));
            // Writes only when the URL was present.
            if (set.remove(url)) {
                prefs.edit().putStringSet(KEY_SOFTWARE, set).apply();
            }
        } catch (Throwable ignored) {
        }
    }
}
