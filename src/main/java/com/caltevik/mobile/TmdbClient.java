/*
 * Sends JSON GET requests to TMDB using a base URL and key that the constructor trims. get builds
 * the URL from the base, the path and name/value pairs, and sets timeouts and auth. It maps the
 * HTTP status to null, one of the three nested exceptions, or a parsed JSONObject read from a
 * size-capped buffer. The connection is closed on every exit.
 */
package com.caltevik.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cliente HTTP mínimo de TMDB.
 *
 * Las keys largas (tokens de más de 40 caracteres) viajan como header Bearer;
 * las cortas, como parámetro api_key. Un 401/403 se reporta como AuthError.
 */
final class TmdbClient {
    private final String base;
    private final String key;

    TmdbClient(String baseUrl, String apiKey) {
        String b = baseUrl == null ? "" : baseUrl.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        this.base = b;
        this.key = apiKey == null ? "" : apiKey.trim();
    }

    static final class AuthError extends Exception {
        AuthError(String m) { super(m); }
    }

    static final class RateLimited extends Exception {
        final int seconds;
        RateLimited(int seconds) { super("limite"); this.seconds = seconds; }
    }

    static final class NetworkError extends Exception {
        NetworkError(String m, Throwable c) { super(m, c); }
    }

    /**
     * GET JSON; params llegan como pares nombre/valor.
     * Devuelve null ante 404.
     */
    JSONObject get(String path, String... params) throws Exception {
        StringBuilder url = new StringBuilder(base).append(path).append('?');
        // A 41-character key goes in the header, while a 40-character key is still sent as
        // api_key; an empty key sends neither.
        boolean auth = key.length() > 40;
        if (!key.isEmpty() && !auth) {
            url.append("api_key=").append(enc(key)).append('&');
        }
        // Only complete pairs are read, so with three params the third is ignored; each pair ends
        // with '&'.
        for (int i = 0; i + 1 < params.length; i += 2) {
            url.append(enc(params[i])).append('=').append(enc(params[i + 1])).append('&');
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(9000);
            conn.setRequestProperty("Accept", "application/json");
            if (auth) conn.setRequestProperty("Authorization", "Bearer " + key);
            int status = conn.getResponseCode();
            if (status == 404) return null;
            if (status == 401 || status == 403) {
                throw new AuthError("TMDB rechazó la clave (" + status + ")");
            }
            if (status == 429) {
                int wait = 2;
                try {
                    // A missing header makes getHeaderField return null, and the resulting
                    // exception leaves wait at 2, as a non-numeric value does. The result is then
                    // clamped to 1..10, so 30 becomes 10.
                    wait = Integer.parseInt(conn.getHeaderField("Retry-After").trim());
                } catch (Exception ignored) {}
                throw new RateLimited(Math.max(1, Math.min(10, wait)));
            }
            // Any status other than 200 still left here, such as 204 or 302, becomes a
            // NetworkError.
            if (status >= 500 || status != 200) {
                throw new NetworkError("TMDB respondió " + status, null);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream sink = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    // The size is checked before each write, so an accepted body can reach
                    // 3,000,000 bytes plus one 8192-byte chunk.
                    if (sink.size() > 3_000_000) throw new NetworkError("respuesta demasiado grande", null);
                    sink.write(buf, 0, n);
                }
                return new JSONObject(sink.toString("UTF-8"));
            }
        } catch (AuthError | NetworkError | RateLimited e) {
            throw e;
        } catch (IOException | JSONException e) {
            throw new NetworkError(e.getClass().getSimpleName(), e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
