package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Marcador del catálogo para decidir si el caché de disco sigue vigente sin
 * volver a descargarlo. Los marcadores se guardan por identificador de caché.
 */
final class CatalogMarker {
    /** Vigencia máxima de un marcador ya guardado. */
    static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;

    private CatalogMarker() {
    }

    /**
     * ¿Se puede reutilizar el catálogo cacheado sin volver a descargarlo?
     *
     * Solo cuando existe un marcador nuevo, coincide exactamente con el que se
     * guardó y el guardado tiene menos de MAX_AGE_MS.
     */
    static boolean canReuse(String saved, long savedAt, String latest, long now,
            boolean downloaderActive) {
        // fetch() returns "" when it fails, so a failed or rejected fetch never allows reuse.
        if (!downloaderActive || latest == null || latest.isEmpty()) {
            return false;
        }
        if (saved == null || !latest.equals(saved)) {
            return false;
        }
        long age = now - savedAt;
        // A savedAt of 0 is the default from savedAt(), so a marker that was never saved is never
        // reused. A negative age (the clock went back) is rejected. For example, a marker saved 23
        // h ago is reused, but one saved exactly 24 h ago is not.
        return savedAt > 0L && age >= 0L && age < MAX_AGE_MS;
    }

    /**
     * Marcador actual del catálogo según el servidor. Un fallo o un marcador
     * de longitud inválida devuelve "".
     */
    static String fetch(Context context) {
        try {
            JSONObject meta = RemotePlatforms.getJson(context,
                    "/api/catalog/marker", "catalog/marker", 4096L, 4000);
            if (meta != null && meta.optBoolean("ok", false)) {
                String marker = meta.optString("marker", "");
                // A marker outside 8..64 characters is treated the same as a network failure.
                if (marker.length() >= 8 && marker.length() <= 64) {
                    return marker;
                }
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("catalog_marker", Context.MODE_PRIVATE);
    }

    /** Marcador guardado para cacheCodigoId ("" si ninguno). */
    static String saved(Context context, String cacheCodigoId) {
        return prefs(context).getString("marker_" + cacheCodigoId, "");
    }

    static long savedAt(Context context, String cacheCodigoId) {
        return prefs(context).getLong("at_" + cacheCodigoId, 0L);
    }

    /** Guarda el marcador y su momento para cacheCodigoId. */
    static void save(Context context, String cacheCodigoId, String marker, long at) {
        // The marker and its time go in one edit, so both keys change together. apply() writes to
        // disk asynchronously.
        prefs(context).edit()
                .putString("marker_" + cacheCodigoId, marker)
                .putLong("at_" + cacheCodigoId, at)
                .apply();
    }

    /** Olvida todos los marcadores guardados. */
    static void forgetAll(Context context) {
        // Clears every key in "catalog_marker", for all cache identifiers.
        prefs(context).edit().clear().apply();
    }

    /** Borra el marcador guardado de un identificador. */
    static void forget(Context context, String cacheCodigoId) {
        prefs(context).edit()
                .remove("marker_" + cacheCodigoId)
                .remove("at_" + cacheCodigoId)
                .apply();
    }
}
