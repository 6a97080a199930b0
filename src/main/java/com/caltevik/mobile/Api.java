/*
 * Wraps a provider's player_api.php endpoint. The saved base, user and password live in private
 * SharedPreferences and are used to build query URLs, which the static get helper fetches over
 * HttpURLConnection and parses as JSON. login takes its credentials as arguments, while list,
 * seriesInfo, stream and connections read the saved ones, so save must run first for those URLs to
 * carry real credentials. config goes through RemotePlatforms instead of the provider and turns a
 * null result into an IOException.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Cuenta del proveedor y sus listas, por el player_api.php de Xtream Codes
 * ({base}/player_api.php?username=&password=[&action=…]), y la config del panel.
 */
final class Api {
    /**
     * Name of the preference file holding the base, user and pass keys that save writes and the
     * getters read.
     */
    private static final String PREFS = "cuenta";

    private final Context context;
    private final SharedPreferences prefs;

    Api(Context context) {
        // Keeping only the application context means this object never holds an Activity; the
        // preferences are opened once here.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Servidor de la cuenta guardada ("http://host:puerto"), "" sin sesión. */
    String base() { return prefs.getString("base", ""); }

    /**
     * Like base, returns an empty string when nothing was saved, so URLs built before save carry
     * empty credentials.
     */
    String user() { return prefs.getString("user", ""); }

    String password() { return prefs.getString("pass", ""); }

    void save(String base, String user, String password) {
        // apply persists asynchronously, but the new values are readable from prefs immediately,
        // so a following url() or stream() already uses them.
        prefs.edit().putString("base", base).putString("user", user).putString("pass", password).apply();
    }

    /** La config del panel (/api/config). */
    JSONObject config() throws IOException {
        JSONObject cfg = RemotePlatforms.getJson(context, "/api/config", "config", 2_000_000L, 10_000);
        // A null from getJson becomes an exception, so callers handle one failure path.
        if (cfg == null) throw new IOException("sin config del panel");
        return cfg;
    }

    String stream(String base, String kind, int id, String ext) {
        return base + "/" + kind + "/" + Uri.encode(user()) + "/" + Uri.encode(password()) + "/" + id + "." + ext;
    }

    /** Respuesta del login (user_info, server_info) para esas credenciales. */
    static JSONObject login(String base, String user, String password) throws Exception {
        // The cast means a body whose top-level value is an array or a bare value throws
        // ClassCastException instead of returning.
        return (JSONObject) get(base + "/player_api.php?username=" + Uri.encode(user)
                + "&password=" + Uri.encode(password));
    }

    /** Una lista del proveedor: get_live_categories, get_live_streams, get_vod_streams, … */
    JSONArray list(String base, String action) throws Exception {
        Object value = get(url(base, action));
        // Anything other than an array, such as an error object, yields an empty list instead of
        // an exception.
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    /** Info de una serie: temporadas y episodios. */
    JSONObject seriesInfo(String base, int seriesId) throws Exception {
        // Same cast rule as login; series_id is appended after the action parameter.
        return (JSONObject) get(url(base, "get_series_info") + "&series_id=" + seriesId);
    }

    /** {max_connections, active_cons} leídos ahora del proveedor; null sin lectura válida. */
    int[] connections(String base) {
        try {
            // Logs in again with the saved credentials on each call, so the counts are read fresh,
            // not cached.
            JSONObject info = login(base, user(), password()).optJSONObject("user_info");
            // A missing max_connections marks the reading invalid; a missing active_cons reads as
            // 0 through optInt.
            if (info == null || !info.has("max_connections")) return null;
            return new int[]{info.optInt("max_connections"), info.optInt("active_cons")};
        } catch (Throwable ignored) {
            // Network, HTTP-status, parsing and cast failures all collapse to null.
            return null;
        }
    }

    private String url(String base, String action) {
        // Example: action get_live_streams gives
        // base/player_api.php?username=<u>&password=<p>&action=get_live_streams.
        return base + "/player_api.php?username=" + Uri.encode(user()) + "&password="
                + Uri.encode(password()) + "&action=" + action;
    }

    private static Object get(String url) throws Exception {
        // Shared by login, list and seriesInfo; returns whatever JSONTokener.nextValue yields
        // (object, array or primitive), and each caller decides how to treat it.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) CalteVik/1.27.6");
            int code = connection.getResponseCode();
            // Only 200 counts as success; any other status throws with the code in the message.
            if (code != 200) throw new IOException("HTTP " + code);
            try (InputStream in = connection.getInputStream()) {
                // The whole body is buffered in memory before parsing, so a full provider list
                // must fit in memory.
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) all.write(buffer, 0, n);
                // Decodes as UTF-8 whatever charset the response declares.
                return new JSONTokener(all.toString("UTF-8")).nextValue();
            }
        } finally {
            // Runs on success and on every exception path, releasing the connection.
            connection.disconnect();
        }
    }
}
