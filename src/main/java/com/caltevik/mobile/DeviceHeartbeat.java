/*
 * Reports that this install is alive by POSTing a random install id, app version and device type
 * to the panel's heartbeat endpoint from a background thread. id creates and keeps the install id.
 * panelOrigin reduces the configured panel address to its scheme, host and port. send checks that
 * origin and a four-minute window, then starts a thread that builds the JSON body, lets PanelAuth
 * add to the connection and logs either the status code or the exception through NetworkLog.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Manda la presencia del dispositivo al panel: identificador estable de
 * instalación más versión y tipo de app. Silencioso y con límite de frecuencia.
 */
final class DeviceHeartbeat {

    /**
     * Static, so the window applies per process and starts over when the process restarts.
     */
    private static long lastSent;

    private DeviceHeartbeat() {
    }

    /** Identificador estable de instalación; se crea la primera vez. */
    static String id(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String id = prefs.getString("id", "");
        // An empty value means no id is stored yet. The first call stores a random UUID and later
        // calls return that same value until the app's data is cleared.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }

    /** El mismo origen desde el que salen las configuraciones de la app. */
    private static String panelOrigin() {
        try {
            // The panel base comes from the caltevik.panel system property when it is set,
            // otherwise from a built-in default. Only its origin is used after the config path is
            // appended and parsed.
            Uri uri = Uri.parse(System.getProperty("caltevik.panel", "https://panel.example") + "/api/config");
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null) {
                return null;
            }
            int port = uri.getPort();
            return scheme + "://" + host + (port > 0 ? ":" + port : "");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Manda un latido si toca (máximo uno cada cuatro minutos). */
    static void send(Context context) {
        final String origin = panelOrigin();
        if (origin == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // 240000 ms is four minutes. A call at minute 0 sends; a call at minute 3 returns here.
        if (now - lastSent < 240_000L) {
            return;
        }
        // Updated before the request is made, so a failed attempt also blocks further attempts for
        // four minutes.
        lastSent = now;
        final Context app = context.getApplicationContext();
        Thread heartbeat = new Thread(() -> {
            // Cada intento deja rastro en el registro de red, con el código de
            // respuesta o con el fallo concreto.
            long started = System.currentTimeMillis();
            HttpURLConnection connection = null;
            try {
                JSONObject body = new JSONObject();
                body.put("id", id(context));
                body.put("appVersion", "1.27.6");
                body.put("device", "mobile");
                // The byte length of this UTF-8 encoding is the exact length declared for
                // fixed-length streaming below.
                byte[] data = body.toString().getBytes("UTF-8");
                String path = "/api/devices/heartbeat";
                URL url = new URL(origin + path);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) CalteVik/1.27.6");
                // PanelAuth.apply receives the same method and path that the request sends.
                PanelAuth.apply(app, connection, "POST", path);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                // The fixed length must match the bytes written; writing a different amount makes
                // the connection throw, and the catch below logs it.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(data);
                }
                // Any HTTP status, error codes included, is logged as a number; failures to
                // connect or read end up in the catch instead.
                int code = connection.getResponseCode();
                long took = System.currentTimeMillis() - started;
                NetworkLog.record(app, "heartbeat -> " + code + " (" + took + " ms)");
            } catch (Throwable problem) {
                long took = System.currentTimeMillis() - started;
                NetworkLog.record(app, "heartbeat -> " + problem.getClass().getSimpleName()
                        + " " + problem.getMessage() + " (" + took + " ms)");
            } finally {
                // connection stays null when the failure happens before the connection is opened.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "heartbeat");
        // Daemon, so a pending heartbeat does not keep the runtime alive.
        heartbeat.setDaemon(true);
        heartbeat.start();
    }
}
