package com.caltevik.mobile;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Envíos al panel (perfiles y sesiones). */
final class ProfileSync {
    private ProfileSync() {}

    /** POST de body a path en el panel; la respuesta JSON, o null ante cualquier fallo. */
    static JSONObject post(Context context, String path, JSONObject body) {
        String origin = RemotePlatforms.panelOrigin();
        if (origin == null) return null;
        HttpURLConnection connection = null;
        try {
            byte[] data = body.toString().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(origin + path).openConnection();
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) CalteVik/1.27.6");
            PanelAuth.apply(context, connection, "POST", path);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            int code = connection.getResponseCode();
            NetworkLog.record(context, path + " -> " + code);
            if (code != 200) return null;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) all.write(buffer, 0, n);
                return new JSONObject(all.toString("UTF-8"));
            }
        } catch (Throwable error) {
            NetworkLog.record(context, path + " -> " + error.getClass().getSimpleName());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
