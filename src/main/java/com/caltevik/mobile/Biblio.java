/*
 * Stores lists of tracks under string keys and named playlists as JSON text in one
 * SharedPreferences file. Each operation reads the whole stored value, changes it in memory and
 * writes it all back. Tracks come from StreamInfoItem or from the compact JSON form and are
 * compared by id(), so the same video under different URLs counts once.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.stream.StreamType;

/**
 * Biblioteca de música/YouTube: listas de pistas (por clave) y playlists con
 * nombre, guardadas como JSON en SharedPreferences.
 */
final class Biblio {

    /**
     * Preference keys passed as k to lista, agregar, quitar and the other list methods.
     */
    static final String FAV_MUSICA = "fav_musica";
    static final String GUARDADOS_YT = "guardados_yt";
    static final String DESCARGAS = "descargas";
    static final String HISTORIAL_YT = "historial_yt";
    static final String REC_MUSICA = "rec_musica";

    static final class Pista {
        /**
         * Fields start empty rather than null so json() and id() never need null checks.
         */
        String url = "", titulo = "", autor = "", img = "", local = ""; // local = archivo descargado
        String tipo = "";
        /**
         * vistas -1 is the default when no view count was stored.
         */
        long dur = 0; boolean live = false; long vistas = -1;

        static Pista de(StreamInfoItem s) {
            Pista p = new Pista();
            p.url = s.getUrl() == null ? "" : s.getUrl();
            p.titulo = s.getName() == null ? "" : s.getName();
            p.autor = s.getUploaderName() != null ? s.getUploaderName() : "";
            p.img = Tube.miniatura(s.getThumbnails());
            p.dur = s.getDuration();
            p.vistas = s.getViewCount();
            // Both live stream types set live; every other type leaves it false.
            p.live = s.getStreamType() == StreamType.LIVE_STREAM
                    || s.getStreamType() == StreamType.AUDIO_LIVE_STREAM;
            return p;
        }

        static List<Pista> de(List<StreamInfoItem> items) {
            List<Pista> out = new ArrayList<>();
            if (items == null) return out;
            for (StreamInfoItem it : items) out.add(de(it));
            return out;
        }

        /**
         * One-letter keys keep the stored JSON small; de(JSONObject) must read the same letters.
         */
        JSONObject json() {
            JSONObject j = new JSONObject();
            try {
                j.put("u", url); j.put("t", titulo); j.put("a", autor);
                j.put("i", img); j.put("d", dur); j.put("l", live); j.put("v", vistas);
                // Omitted keys come back as "" through the defaults in de(JSONObject).
                if (!local.isEmpty()) j.put("f", local);  // solo si hay archivo local
                if (!tipo.isEmpty()) j.put("k", tipo);
            } catch (Exception ignored) {}
            return j;
        }

        static Pista de(JSONObject j) {
            Pista p = new Pista();
            p.url = j.optString("u"); p.titulo = j.optString("t"); p.autor = j.optString("a");
            p.img = j.optString("i");
            // A missing "v" restores -1 rather than 0; other missing fields become "", 0 or false.
            p.dur = j.optLong("d"); p.live = j.optBoolean("l"); p.vistas = j.optLong("v", -1);
            p.local = j.optString("f", "");
            p.tipo = j.optString("k", "");
            return p;
        }

        /** Id del video (parámetro "v=" de la URL) o la URL entera si no lo tiene. */
        String id() {
            int i = url.indexOf("v=");
            // Example: "watch?v=abc&t=5" gives "abc"; without "&" the rest of the URL after "v="
            // is returned.
            if (i >= 0) { String s = url.substring(i + 2); int a = s.indexOf('&'); return a >= 0 ? s.substring(0, a) : s; }
            return url;
        }
    }

    // ------- persistencia (SharedPreferences en JSON) -------
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("tvd_youtube_musica", Context.MODE_PRIVATE); }

    static List<Pista> lista(Context c, String k) {
        List<Pista> out = new ArrayList<>();
        try {
            // A stored value that does not parse as an array throws here, so the method returns an
            // empty list.
            JSONArray a = new JSONArray(prefs(c).getString(k, "[]"));
            for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null) out.add(Pista.de(o)); }
        } catch (Exception ignored) {}
        return out;
    }

    static void guardar(Context c, String k, List<Pista> lista) {
        JSONArray a = new JSONArray();
        for (Pista s : lista) a.put(s.json());
        // Overwrites the whole key; apply() writes asynchronously, but later reads in this process
        // already see the new value.
        prefs(c).edit().putString(k, a.toString()).apply();
    }

    static boolean contiene(Context c, String k, Pista s) {
        for (Pista x : lista(c, k)) if (x.id().equals(s.id())) return true;
        return false;
    }

    /**
     * Moves an existing track to the front instead of duplicating it, then trims the oldest from
     * the end. Example with max 3: [B,C,D] plus A gives [A,B,C,D], trimmed to [A,B,C]; adding C to
     * [B,C,D] gives [C,B,D].
     */
    static void agregar(Context c, String k, Pista s, int max) {
        List<Pista> l = lista(c, k);
        Iterator<Pista> it = l.iterator(); while (it.hasNext()) if (it.next().id().equals(s.id())) it.remove();
        l.add(0, s);
        while (l.size() > max) l.remove(l.size() - 1);
        guardar(c, k, l);
    }

    static void quitar(Context c, String k, Pista s) {
        List<Pista> l = lista(c, k);
        Iterator<Pista> it = l.iterator(); while (it.hasNext()) if (it.next().id().equals(s.id())) it.remove();
        guardar(c, k, l);
    }

    /**
     * Returns the new state: true if the track is now in the list (capped at 500), false if it was
     * removed.
     */
    static boolean alternar(Context c, String k, Pista s) {
        if (contiene(c, k, s)) { quitar(c, k, s); return false; }
        agregar(c, k, s, 500); return true;
    }

    /**
     * After this, lista returns an empty list for the key.
     */
    static void borrar(Context c, String k) { prefs(c).edit().remove(k).apply(); }

    // -------------------- LISTAS (playlists nombradas: nombre -> List<Pista>) --------------------
    static Map<String, List<Pista>> playlists(Context c) {
        // Keeps playlists in the order the stored object's keys are returned.
        Map<String, List<Pista>> out = new LinkedHashMap<>();
        try {
            JSONObject j = new JSONObject(prefs(c).getString("playlists", "{}"));
            Iterator<String> it = j.keys();
            while (it.hasNext()) {
                String n = it.next(); List<Pista> l = new ArrayList<>();
                JSONArray a = j.optJSONArray(n);
                // A value that is not an array becomes an empty playlist, not a missing one.
                if (a != null) for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null) l.add(Pista.de(o)); }
                out.put(n, l);
            }
        } catch (Exception ignored) {}
        return out;
    }
    /**
     * Rewrites the whole "playlists" object each time; the callers load it with playlists() first,
     * so no other playlist is lost.
     */
    private static void guardarPlaylists(Context c, Map<String, List<Pista>> m) {
        JSONObject j = new JSONObject();
        try {
            for (Map.Entry<String, List<Pista>> e : m.entrySet()) {
                JSONArray a = new JSONArray();
                for (Pista s : e.getValue()) a.put(s.json());
                j.put(e.getKey(), a);
            }
        } catch (Exception ignored) {}
        prefs(c).edit().putString("playlists", j.toString()).apply();
    }
    /**
     * An existing name is left with its tracks, but the object is still saved again.
     */
    static void crearPlaylist(Context c, String n) { Map<String, List<Pista>> m = playlists(c); if (!m.containsKey(n)) m.put(n, new ArrayList<Pista>()); guardarPlaylists(c, m); }
    /**
     * Creates the playlist if needed and appends at the end, with no size cap, unlike agregar,
     * which inserts at the front.
     */
    static void agregarAPlaylist(Context c, String nombre, Pista s) {
        Map<String, List<Pista>> m = playlists(c); List<Pista> l = m.get(nombre); if (l == null) { l = new ArrayList<>(); m.put(nombre, l); }
        // A duplicate id returns before saving, so nothing is written.
        for (Pista x : l) if (x.id().equals(s.id())) return;
        l.add(s); guardarPlaylists(c, m);
    }
    /**
     * Removing a name that does not exist changes nothing but still saves.
     */
    static void borrarPlaylist(Context c, String n) { Map<String, List<Pista>> m = playlists(c); m.remove(n); guardarPlaylists(c, m); }
}
