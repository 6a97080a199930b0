package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Config de TMDB guardada en el dispositivo: key y base URL. Al leerlas se
 * validan con patrones fijos, así un valor corrupto en las prefs nunca llega a
 * la URL (la base cae a la oficial) ni a la petición (la key cae a la
 * incorporada).
 */
final class TmdbKeys {
    private TmdbKeys() {}

    private static final String PREFS = "tmdb_config";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Key efectiva (propia si es valida, si no la incorporada). */
    static String apiKey(Context ctx) {
        String k = prefs(ctx).getString("api_key", "");
        // A stored key is used only if it is 16..600 characters from [A-Za-z0-9._-]. Anything
        // else, including "", falls back to the built-in value.
        if (k.matches("[A-Za-z0-9._-]{16,600}")) return k;
        return "YOUR_TMDB_API_KEY";
    }

    /** Base efectiva (propia si es https valida, si no la oficial). */
    static String baseUrl(Context ctx) {
        String b = prefs(ctx).getString("base_url", "");
        // Requires https and 10..200 characters from a set without "?", "&", "%" or spaces, so a
        // stored base cannot add query parameters.
        if (b.startsWith("https://") && b.matches("[A-Za-z0-9:/._-]{10,200}")) return b;
        return "https://api.themoviedb.org/3";
    }

    /** true si hay una key o una base propia utilizable. */
    static boolean available(Context ctx) {
        return !apiKey(ctx).isEmpty()
                || !baseUrl(ctx).equals("https://api.themoviedb.org/3");
    }

    static TmdbClient client(Context ctx) {
        return new TmdbClient(baseUrl(ctx), apiKey(ctx));
    }

    /**
     * Aplica la config remota: solo toca los campos PRESENTES. Los valores se
     * guardan tal cual (recortados); la validación ocurre al leerlos.
     */
    static void applyRemote(Context ctx, JSONObject r) {
        if (r == null) return;
        SharedPreferences.Editor e = prefs(ctx).edit();
        boolean changed = false;
        // An absent field keeps the stored value. A present but empty one stores "", which then
        // fails validation, so the reader falls back to the default.
        if (r.has("tmdbApiKey")) {
            e.putString("api_key",
                    r.optString("tmdbApiKey", "").trim());
            changed = true;
        }
        if (r.has("tmdbBaseUrl")) {
            e.putString("base_url",
                    r.optString("tmdbBaseUrl", "").trim());
            changed = true;
        }
        // Writes once, and only if a field was present.
        if (changed) e.apply();
    }

    // ─── logo de plataforma ──────────────────────────────────────────────────
    // Se cachea el relative_path del logo TMDB por nombre de plataforma; la URL
    // completa (w300) se arma al leerlo.

    /** Guarda el relative_path si es valido y distinto del guardado. */
    static void saveLogo(Context ctx, String name, String path) {
        // Only "/" followed by 4..80 characters from [A-Za-z0-9._-] is kept. Logo entries share
        // this prefs file under the "logo_" prefix.
        if (path == null || !path.matches("/[A-Za-z0-9._-]{4,80}")) return;
        SharedPreferences p = prefs(ctx);
        String key = "logo_" + name;
        if (path.equals(p.getString(key, ""))) return; // sin cambios
        p.edit().putString(key, path).apply();
    }

    /** URL w300 del logo de un provider, "" si no se cacheo todavia. */
    static String logoUrl(Context ctx, String name) {
        String path = prefs(ctx).getString("logo_" + name, "");
        return path.isEmpty() ? "" : "https://image.tmdb.org/t/p/w300" + path;
    }
}
