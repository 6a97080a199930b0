/*
 * Fetches per-title streaming-platform data as JSON from a panel server and turns it into
 * PlatformEntry lists and a logo map. getJson does the HTTP work for every endpoint: it builds the
 * URL from panelOrigin, signs the request through PanelAuth, caps the body size, and logs each
 * outcome through NetworkLog. Every failure ends in null rather than an exception. fetch prefers a
 * compact grouped payload and falls back to a full one. parseEntries reads either shape: the
 * compact one through decodeIds, collect and parseGroups, the full one as an "items" map keyed
 * "kind:id".
 */
package com.caltevik.mobile;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemotePlatforms {
    private RemotePlatforms() {}

    static String panelOrigin() {
        try {
            Uri uri = Uri.parse(System.getProperty("caltevik.panel", "https://panel.example") + "/api/config");
            String scheme = uri.getScheme();
            String authority = uri.getHost();
            if (scheme == null || authority == null) return null;
            int port = uri.getPort();
            return scheme + "://" + authority + (port > 0 ? ":" + port : "");
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * The compact groups response counts only if it holds a "g" object. Otherwise the full
     * endpoint is tried with a larger 25,000,000-byte cap, and null comes back if that fails too.
     */
    static JSONObject fetch(Context context) {
        JSONObject compact = getJson(context, "/api/platforms/groups", "platforms/groups", 8_000_000L, 15_000);
        if (compact != null && compact.optJSONObject("g") != null) return compact;
        return getJson(context, "/api/platforms?v=2", "platforms", 25_000_000L, 15_000);
    }

    static JSONObject fetchSummary(Context context) {
        return getJson(context, "/api/platforms/summary", "platforms/summary", 1_000_000L, 8_000);
    }

    /**
     * Returns null for a missing origin, a non-200 status, an oversized body, or any connection,
     * read or JSON error. Each of these paths, and the success path, logs the tag with the elapsed
     * milliseconds since started.
     */
    static JSONObject getJson(Context context, String path, String tag, long maxBytes, int readMs) {
        String origin = panelOrigin();
        if (origin == null) return null;
        long started = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(origin + path).openConnection();
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(readMs);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) CalteVik/1.27.6");
            // Headers and auth must be set here, because getResponseCode sends the request and
            // HttpURLConnection rejects header changes after connecting.
            PanelAuth.apply(context, connection, "GET", path);
            int code = connection.getResponseCode();
            if (code != 200) {
                NetworkLog.record(context, tag + " -> " + code + " (" + (System.currentTimeMillis() - started) + " ms)");
                return null;
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // The running total is checked before writing, so the buffer never holds more
                    // than maxBytes and a partial body is discarded whole.
                    if (total > maxBytes) {
                        NetworkLog.record(context, tag + " -> respuesta demasiado grande, se descarta");
                        return null;
                    }
                    output.write(buffer, 0, read);
                }
                NetworkLog.record(context, tag + " -> 200, " + total + " bytes ("
                        + (System.currentTimeMillis() - started) + " ms)");
                // The body is decoded as UTF-8 whatever charset the response declares.
                return new JSONObject(output.toString("UTF-8"));
            }
        } catch (Throwable error) {
            NetworkLog.record(context, tag + " -> " + error.getClass().getSimpleName() + " "
                    + error.getMessage() + " (" + (System.currentTimeMillis() - started) + " ms)");
            return null;
        } finally {
            // Runs on every return path, including the early returns inside the try blocks, so
            // each connection is released.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Returns an empty list, never null, when the object or array is missing. Empty strings are
     * skipped, so the result can be shorter than the JSON array.
     */
    static ArrayList<String> stringList(JSONObject object, String name) {
        ArrayList<String> values = new ArrayList<>();
        JSONArray array = object == null ? null : object.optJSONArray(name);
        if (array == null) return values;
        for (int index = 0; index < array.length(); index++) {
            String value = array.optString(index, "");
            if (!value.isEmpty()) values.add(value);
        }
        return values;
    }

    /**
     * When a "g" object is present its size alone decides, even if "items" also exists. This
     * matches the order that parseEntries uses to pick a format.
     */
    static boolean hasContent(JSONObject json) {
        if (json == null) return false;
        JSONObject compact = json.optJSONObject("g");
        if (compact != null) return compact.length() > 0;
        JSONObject full = json.optJSONObject("items");
        return full != null && full.length() > 0;
    }

    // Ids are comma-separated base-36 deltas; decoding stops at the first bad or overflowing value.
    static int[] decodeIds(String encoded) {
        // Example: "a,5,1z" adds 10, then 5, then 71, giving ids 10, 15 and 86. The sum is kept in
        // a long so overflow is caught before the int cast.
        if (encoded == null || encoded.isEmpty()) return new int[0];
        String[] parts = encoded.split(",");
        int[] ids = new int[parts.length];
        int count = 0;
        long id = 0;
        for (String part : parts) {
            try {
                id += Long.parseLong(part, 36);
            } catch (NumberFormatException ignored) {
                break;
            }
            // A leading minus sign parses, so negative deltas can yield ids of zero or below;
            // collect skips those.
            if (id > Integer.MAX_VALUE) break;
            ids[count++] = (int) id;
        }
        // When decoding stopped early, only the ids decoded so far are returned.
        return count == ids.length ? ids : Arrays.copyOf(ids, count);
    }

    /**
     * Appends name under "kind:id" for each positive id. A zero delta repeats an id, so the same
     * name can be added twice to one key.
     */
    private static void collect(Map<String, ArrayList<String>> target, String kind, int[] ids, String name) {
        for (int id : ids) {
            if (id <= 0) continue;
            String key = kind + ":" + id;
            ArrayList<String> names = target.get(key);
            if (names == null) {
                names = new ArrayList<>(2);
                target.put(key, names);
            }
            names.add(name);
        }
    }

    /**
     * "n" lists platform names, and "g" maps each name's index, as a string, to encoded id lists.
     * The "m" and "s" lists feed entry.platforms, while "om" and "os" feed entry.originals. Only
     * keys that come from "m" or "s" become entries, so an id found only in "om" or "os" is
     * dropped. Every entry gets state 1 and the same checked time. Entry order follows HashMap
     * iteration and is unspecified.
     */
    private static List<PlatformEntry> parseGroups(JSONObject json) {
        ArrayList<String> names = stringList(json, "n");
        JSONObject groups = json.optJSONObject("g");
        Map<String, ArrayList<String>> original = new HashMap<>();
        Map<String, ArrayList<String>> production = new HashMap<>();
        for (int index = 0; index < names.size(); index++) {
            JSONObject group = groups == null ? null : groups.optJSONObject(String.valueOf(index));
            if (group == null) continue;
            String name = names.get(index);
            collect(original, "movie", decodeIds(group.optString("m", "")), name);
            collect(original, "series", decodeIds(group.optString("s", "")), name);
            collect(production, "movie", decodeIds(group.optString("om", "")), name);
            collect(production, "series", decodeIds(group.optString("os", "")), name);
        }
        List<PlatformEntry> entries = new ArrayList<>(original.size());
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ArrayList<String>> group : original.entrySet()) {
            String key = group.getKey();
            int separator = key.indexOf(':');
            PlatformEntry entry = new PlatformEntry();
            entry.key = key;
            entry.kind = key.substring(0, separator);
            // collect built this key from a positive int, so the split and the parse succeed here.
            entry.id = Integer.parseInt(key.substring(separator + 1));
            entry.state = 1;
            entry.checked = now;
            entry.platforms = group.getValue().toArray(new String[0]);
            ArrayList<String> producers = production.get(key);
            if (producers != null) entry.originals = producers.toArray(new String[0]);
            entries.add(entry);
        }
        return entries;
    }

    /**
     * In the full format, items whose key has no colon, a non-numeric or non-positive id, or a
     * kind other than movie or series are skipped. A missing "checked" defaults to the current
     * time, and null json gives an empty list.
     */
    static List<PlatformEntry> parseEntries(JSONObject json) {
        if (json != null && json.optJSONObject("g") != null) return parseGroups(json);
        List<PlatformEntry> entries = new ArrayList<>();
        JSONObject items = json == null ? null : json.optJSONObject("items");
        if (items == null) return entries;
        Iterator<String> keys = items.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject item = items.optJSONObject(key);
            if (item == null) continue;
            int separator = key.indexOf(':');
            if (separator < 0) continue;
            String kind = key.substring(0, separator);
            int id;
            try {
                id = Integer.parseInt(key.substring(separator + 1));
            } catch (NumberFormatException ignored) {
                continue;
            }
            if (id <= 0 || (!kind.equals("movie") && !kind.equals("series"))) continue;
            PlatformEntry entry = new PlatformEntry();
            entry.key = key;
            entry.kind = kind;
            entry.id = id;
            entry.state = item.optInt("state", 0);
            entry.tmdbId = item.optInt("tmdb", 0);
            entry.region = item.optString("region", "");
            entry.checked = item.optLong("checked", System.currentTimeMillis());
            entry.platforms = stringArray(item.optJSONArray("platforms"));
            entry.originals = stringArray(item.optJSONArray("originals"));
            entry.cast = stringArray(item.optJSONArray("cast"));
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Maps each platform name to its logo URL and leaves out empty values. Null json or no "logos"
     * object gives an empty map.
     */
    static Map<String, String> parseLogos(JSONObject json) {
        Map<String, String> logos = new HashMap<>();
        JSONObject items = json == null ? null : json.optJSONObject("logos");
        if (items == null) return logos;
        Iterator<String> names = items.keys();
        while (names.hasNext()) {
            String name = names.next();
            String url = items.optString(name, "");
            if (!url.isEmpty()) logos.put(name, url);
        }
        return logos;
    }

    /**
     * Unlike stringList, this keeps empty strings, so the array length matches the JSON array.
     */
    private static String[] stringArray(JSONArray array) {
        if (array == null) return new String[0];
        String[] values = new String[array.length()];
        for (int index = 0; index < values.length; index++) values[index] = array.optString(index, "");
        return values;
    }
}
