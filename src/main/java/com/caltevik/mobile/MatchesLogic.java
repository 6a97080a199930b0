/*
 * Turns the backend's matches JSON into Match objects, classifies each as upcoming, live or
 * finished from its start time and status, and keeps only those whose channels map to a stream in
 * a JSON channel catalog. parse builds the list, active drops finished matches and sorts the rest,
 * playable keeps matches for which resolve finds at least one stream, and visibleFor chains the
 * two before applying the cap. Channel lookups go through a catalog index held in static fields
 * shared across threads and rebuilt when a different catalog object or length arrives; warm can
 * build it on a background thread before the first lookup. The remaining helpers build Spanish
 * date, countdown and freshness labels and group matches by competition or by day.
 */
package com.caltevik.mobile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lógica pura de Partidos: parseo del JSON del backend y matching de los canales de cada
 * partido contra el catálogo de canales.
 */
final class MatchesLogic {
    /**
     * 2*3600 + 15*60 = 8100 seconds; once now reaches start + 8100 a match counts as finished
     * whatever its status says.
     */
    static final long LIVE_WINDOW_S = 2L * 60 * 60 + 15 * 60;   // 2h15 desde el inicio

    // ───────────────────────────────── Modelo ─────────────────────────────────

    static final class Channel {
        /**
         * An id of 0 or less means the backend gave no stream id, and find then matches by name
         * only.
         */
        final int id; final String name;
        Channel(int id, String name) { this.id = id; this.name = name; }
    }

    static final class Match {
        String id = "", competition = "", round = "", home = "", away = "", status = "upcoming";
        String venue = "", city = "", homeLogo = "", awayLogo = "", competitionLogo = "";
        long start;
        /**
         * elapsed stays 0 unless parse accepted a score object.
         */
        int scoreHome = -1, scoreAway = -1, elapsed;          // -1 = sin marcador
        final List<Channel> channels = new ArrayList<>();

        boolean hasScore() { return scoreHome >= 0 && scoreAway >= 0; }
        String title() { return away.isEmpty() ? home : home + " vs " + away; }
    }

    /** Grupo de partidos bajo una etiqueta (día o campeonato). */
    static final class Day {
        /**
         * label is the grouping key, either a competition name or a dayLabel result.
         */
        final String label; final List<Match> matches = new ArrayList<>();
        /**
         * Filled only by groupByCompetition, from the first match in the group that carries a
         * competition logo.
         */
        String logo = "";
        Day(String label) { this.label = label; }
    }

    /**
     * Static helpers only; never instantiated.
     */
    private MatchesLogic() { }

    // ───────────────────────────────── Parseo ─────────────────────────────────

    static List<Match> parse(JSONObject root) {
        List<Match> out = new ArrayList<>();
        // A null root, or a missing or non-array "matches" field, yields an empty list, never
        // null.
        JSONArray arr = root == null ? null : root.optJSONArray("matches");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Match m = new Match();
            m.id = o.optString("id", "");
            m.competition = o.optString("competition", "");
            m.round = o.optString("round", "");
            m.home = o.optString("home", "");
            m.away = o.optString("away", "");
            m.status = o.optString("status", "upcoming");
            m.venue = o.optString("venue", "");
            m.start = o.optLong("start", 0);
            JSONObject sc = o.optJSONObject("score");
            // The score is taken only when both sides are present and non-null; otherwise both
            // stay -1 and hasScore is false.
            if (sc != null && !sc.isNull("home") && !sc.isNull("away")) {
                m.scoreHome = sc.optInt("home", -1);
                m.scoreAway = sc.optInt("away", -1);
                m.elapsed = sc.optInt("elapsed", 0);
            }
            m.city = o.optString("city", "");
            m.homeLogo = o.optString("homeLogo", "");
            m.awayLogo = o.optString("awayLogo", "");
            m.competitionLogo = o.optString("competitionLogo", "");
            JSONArray ch = o.optJSONArray("channels");
            if (ch != null) {
                for (int j = 0; j < ch.length(); j++) {
                    JSONObject c = ch.optJSONObject(j);
                    // Entries with no name are skipped; a missing id becomes 0, which find treats
                    // as absent.
                    if (c == null || c.optString("name", "").isEmpty()) continue;
                    m.channels.add(new Channel(c.optInt("id", 0), c.optString("name", "")));
                }
            }
            // Entries without an id, a positive start or a home team are dropped; away may be
            // empty, as for single-team events.
            if (!m.id.isEmpty() && m.start > 0 && !m.home.isEmpty()) out.add(m);
        }
        return out;
    }

    // ───────────────────────────────── Ciclo de vida ─────────────────────────────────

    static boolean isFinished(Match m, long nowS) {
        // Either condition suffices, so a match still marked "live" past the 8100 s window is
        // finished.
        return nowS >= m.start + LIVE_WINDOW_S || "finished".equals(m.status);
    }

    static boolean isLive(Match m, long nowS) {
        // The finished check runs first so the time window ends a live match even if status is
        // "live".
        if (isFinished(m, nowS)) return false;
        // Example: start = 1000 gives live at now = 1000 and finished at now = 9100; a "live"
        // status also counts before start.
        return nowS >= m.start || "live".equals(m.status);
    }

    /** Vigentes (en vivo + por empezar), por hora de inicio. limit ≤ 0 = sin tope. */
    static List<Match> active(List<Match> all, long nowS, int limit) {
        List<Match> out = new ArrayList<>();
        for (Match m : all) if (!isFinished(m, nowS)) out.add(m);
        // Ties on start fall back to id, so equal kickoff times always come out in the same order.
        Collections.sort(out, new Comparator<Match>() {
            @Override public int compare(Match a, Match b) {
                if (a.start != b.start) return Long.compare(a.start, b.start);
                return a.id.compareTo(b.id);
            }
        });
        // The sublist is copied so the result is not a view backed by the larger sorted list.
        if (limit > 0 && out.size() > limit) out = new ArrayList<>(out.subList(0, limit));
        return out;
    }

    // ───────────────────────────────── Canales reproducibles ─────────────────────────────────
    // Solo quedan los partidos con al menos un canal que el catálogo resuelve a un stream.
    // Sin catálogo cargado no se puede probar → se deja pasar todo.

    /** Partidos a los que el usuario puede entrar: con ≥1 stream reproducible para sus canales. */
    static List<Match> playable(List<Match> in, JSONArray catalog) {
        // With no catalog nothing can be checked, so the input list itself is returned unfiltered.
        if (catalog == null || catalog.length() == 0) return in;
        List<Match> out = new ArrayList<>();
        for (Match m : in) if (!resolve(m, catalog).isEmpty()) out.add(m);
        return out;
    }

    /** Lo que se muestra al usuario: vigentes ∩ reproducibles, con tope. */
    static List<Match> visibleFor(List<Match> all, long nowS, int limit, JSONArray catalog) {
        // Capping after the playable filter keeps unplayable matches from using up slots: with
        // limit 5 and the first three unplayable, five playable matches can still be returned.
        List<Match> out = playable(active(all, nowS, 0), catalog);   // sin tope: se capa después
        if (limit > 0 && out.size() > limit) out = new ArrayList<>(out.subList(0, limit));
        return out;
    }

    // ───────────────────────────────── Fecha/hora ─────────────────────────────────
    private static final String[] DAYS   = {"dom", "lun", "mar", "mié", "jue", "vie", "sáb"};
    private static final String[] MONTHS = {"ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic"};
    /**
     * Indexed like the short arrays: DAY_OF_WEEK minus one (Sunday first) and the zero-based
     * Calendar.MONTH.
     */
    private static final String[] DAYS_LONG   = {"domingo", "lunes", "martes", "miércoles", "jueves", "viernes", "sábado"};
    private static final String[] MONTHS_LONG = {"enero", "febrero", "marzo", "abril", "mayo", "junio",
            "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre"};

    private static Calendar at(long secs, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        // secs is Unix epoch seconds, so it is scaled to milliseconds.
        c.setTimeInMillis(secs * 1000L);
        return c;
    }

    private static int dayNumber(Calendar c) {
        // DAY_OF_YEAR never exceeds 366, so this is unique per calendar day; day 45 of 2025 gives
        // 2025045.
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
    }

    static String dayLabel(long secs, long nowS, TimeZone tz) {
        Calendar d = at(secs, tz);
        Calendar today = at(nowS, tz);
        // Both instants are compared in the same zone, so "Hoy" means the same local calendar day.
        if (dayNumber(d) == dayNumber(today)) return "Hoy";
        Calendar tomorrow = at(nowS + 86_400L, tz);
        if (dayNumber(d) == dayNumber(tomorrow)) return "Mañana";
        // DAY_OF_WEEK is 1 for Sunday, hence the -1 into DAYS starting at "dom"; MONTH is
        // zero-based.
        return DAYS[d.get(Calendar.DAY_OF_WEEK) - 1] + " " + d.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[d.get(Calendar.MONTH)];
    }

    static String timeLabel(long secs, TimeZone tz) {
        Calendar d = at(secs, tz);
        // Locale.ROOT keeps ASCII digits regardless of the device locale.
        return String.format(Locale.ROOT, "%02d:%02d", d.get(Calendar.HOUR_OF_DAY), d.get(Calendar.MINUTE));
    }

    static String shortWhen(Match m, long nowS, TimeZone tz) {
        // A live match shows "EN VIVO" instead of any date or time.
        if (isLive(m, nowS)) return "EN VIVO";
        String day = dayLabel(m.start, nowS, tz), hm = timeLabel(m.start, tz);
        if (day.equals("Hoy")) return "Hoy " + hm;
        if (day.equals("Mañana")) return "Mañana " + hm;
        return day + " " + hm;
    }

    static String ageLabel(long ageSecs) {
        // A negative age means no successful load yet, as MatchesStore.ageSeconds returns -1 in
        // that case.
        if (ageSecs < 0)     return "Actualizando…";
        if (ageSecs < 5)     return "Actualizado ahora";
        if (ageSecs < 60)    return "Actualizado hace " + ageSecs + " s";
        // Integer division truncates: 119 s gives "1 min" and 7199 s gives "1 h".
        if (ageSecs < 3600)  return "Actualizado hace " + (ageSecs / 60) + " min";
        return "Actualizado hace " + (ageSecs / 3600) + " h";
    }

    /** "sábado 8 de junio" — fecha completa para el detalle. */
    static String fullDate(long secs, TimeZone tz) {
        Calendar d = at(secs, tz);
        return DAYS_LONG[d.get(Calendar.DAY_OF_WEEK) - 1] + " " + d.get(Calendar.DAY_OF_MONTH)
                + " de " + MONTHS_LONG[d.get(Calendar.MONTH)];
    }

    /** "8 jun 2026" — día, mes corto y año. */
    static String shortDate(long secs, TimeZone tz) {
        Calendar d = at(secs, tz);
        return d.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[d.get(Calendar.MONTH)] + " " + d.get(Calendar.YEAR);
    }

    /**
     * Cuenta regresiva: "Empieza en 4 h 20 min", "Empieza en 3 días", "En vivo", "Terminado".
     * Los minutos sueltos solo se agregan en el rango 1–24 h.
     */
    static String countdown(Match m, long nowS) {
        if (isFinished(m, nowS)) return "Terminado";
        if (isLive(m, nowS)) return "En vivo";
        // Rounds the remaining seconds up to whole minutes: 61 s gives (61 + 59) / 60 = 2.
        long mins = Math.max(0, (m.start - nowS + 59) / 60);
        // Covers the last 60 seconds before kickoff.
        if (mins <= 1) return "Está por empezar";
        if (mins < 60) return "Empieza en " + mins + " min";
        long h = mins / 60, min = mins % 60;
        // 260 minutes gives "4 h 20 min"; 240 minutes gives "4 h" with no minutes part.
        if (h < 24) return "Empieza en " + h + " h" + (min > 0 ? " " + min + " min" : "");
        // Days are truncated, so 47 hours reads "1 día".
        long d = h / 24;
        return "Empieza en " + d + (d == 1 ? " día" : " días");
    }

    /** Marcador del medio: "vs" si falta / el marcador en juego. */
    static String versus(Match m, long nowS) {
        // The score is shown only while live; an upcoming or finished match shows "vs" even with a
        // score.
        if (isLive(m, nowS) && m.hasScore()) return m.scoreHome + " – " + m.scoreAway;
        return "vs";
    }

    /** Titular: "San Jorge 0 – 0 Aurora" / "Independiente vs River Plate" / "Nacional". */
    static String headline(Match m, long nowS) {
        // Single-team events have no opponent, so only the home name is used.
        if (m.away.isEmpty()) return m.home;
        return m.home + " " + versus(m, nowS) + " " + m.away;
    }

    /** "dom 14 jun 16:00" si no es hoy; si es hoy, solo la hora. */
    static String dayAndTime(Match m, long nowS, TimeZone tz) {
        String day = dayLabel(m.start, nowS, tz);
        if (day.equals("Hoy")) return timeLabel(m.start, tz);
        return day + " " + timeLabel(m.start, tz);
    }

    // ───────────────────────────────── Listado por campeonato ─────────────────────────────────

    /** Agrupa por campeonato (orden de primera aparición). */
    static List<Day> groupByCompetition(List<Match> in) {
        // LinkedHashMap keeps groups in the order their first match appears in the input.
        java.util.Map<String, Day> map = new java.util.LinkedHashMap<>();
        for (Match m : in) {
            String key = m.competition.isEmpty() ? "Otros eventos" : m.competition;
            Day d = map.get(key);
            if (d == null) { d = new Day(key); map.put(key, d); }
            d.matches.add(m);
            // The first non-empty competition logo in a group wins; later ones are ignored.
            if (d.logo.isEmpty() && !m.competitionLogo.isEmpty()) d.logo = m.competitionLogo;
        }
        return new ArrayList<>(map.values());
    }

    /** Agrupa por día (orden de primera aparición). */
    static List<Day> groupByDay(List<Match> in, long nowS, TimeZone tz) {
        java.util.Map<String, Day> map = new java.util.LinkedHashMap<>();
        for (Match m : in) {
            // Keys are display labels, so every match on today's local date lands in the single
            // "Hoy" group.
            String key = dayLabel(m.start, nowS, tz);
            Day d = map.get(key);
            if (d == null) { d = new Day(key); map.put(key, d); }
            d.matches.add(m);
        }
        return new ArrayList<>(map.values());
    }

    // ───────────────────────────────── Matching canales ↔ catálogo ─────────────────────────────────

    private static final java.util.regex.Pattern ACCENTS = java.util.regex.Pattern.compile("\\p{M}+");
    /**
     * Used after lowercasing, so only lowercase letters and digits survive.
     */
    private static final java.util.regex.Pattern NON_ALNUM = java.util.regex.Pattern.compile("[^a-z0-9]+");
    /**
     * Drops a parenthesised segment with its contents, e.g. "(Backup)".
     */
    private static final java.util.regex.Pattern PARENS = java.util.regex.Pattern.compile("\\([^)]*\\)");
    /**
     * Runs on norm output, where separators are already single spaces, so "full hd" can match.
     */
    private static final java.util.regex.Pattern QUALITY = java.util.regex.Pattern.compile(
            "\\b(hd|fhd|uhd|sd|4k|full hd|hevc|h265|1080p|720p)\\b");
    private static final java.util.regex.Pattern SPACES = java.util.regex.Pattern.compile("\\s+");

    static String norm(String name) {
        if (name == null || name.isEmpty()) return "";
        String s = name;
        // NFD decomposition and mark stripping run only when some character is beyond ASCII, once
        // for the whole string, so "Ñ" becomes "N" before lowercasing.
        for (int i = 0; i < s.length(); i++) { if (s.charAt(i) > 127) { s = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD);
            s = ACCENTS.matcher(s).replaceAll(""); break; } }
        // Each run of non-alphanumerics becomes one space: "ESPN-2 HD" gives "espn 2 hd".
        s = NON_ALNUM.matcher(s.toLowerCase(Locale.ROOT)).replaceAll(" ");
        return s.trim();
    }

    static String core(String name) {
        if (name == null) name = "";
        if (name.isEmpty()) return "";
        // Parentheses are removed before norm, which would otherwise turn them into spaces and
        // keep their contents; "ESPN 2 HD (Backup)" ends as "espn 2".
        String s = PARENS.matcher(name).replaceAll(" ");
        s = norm(s);
        s = QUALITY.matcher(s).replaceAll(" ");
        s = SPACES.matcher(s).replaceAll(" ").trim();
        return s;
    }

    /** Índice del catálogo hecho una vez y cacheado por identidad y tamaño del catálogo. */
    private static final class Index {
        /**
         * For each map the first catalog entry with a given key wins; later duplicates are not
         * stored.
         */
        final java.util.Map<Integer, JSONObject> byId = new java.util.HashMap<>();
        final java.util.Map<String, JSONObject> byName = new java.util.HashMap<>();
        final java.util.Map<String, JSONObject> byCore = new java.util.HashMap<>();
    }
    /**
     * Shared by all threads; read and written only inside the synchronized indexOf.
     */
    private static Index index;
    private static JSONArray indexedCatalog;
    private static int indexedLength = -1;

    private static synchronized Index indexOf(JSONArray catalog) {
        // Rebuilds when there is no index yet, or the catalog is a different object or has a
        // different length; edits that keep the same object and length reuse the old index.
        if (index == null || catalog != indexedCatalog || catalog.length() != indexedLength) {
            Index ix = new Index();
            for (int i = 0; i < catalog.length(); i++) {
                JSONObject ch = catalog.optJSONObject(i);
                if (ch == null) continue;
                // A missing stream_id reads as 0 and is not indexed by id.
                int sid = ch.optInt("stream_id");
                if (sid > 0 && !ix.byId.containsKey(sid)) ix.byId.put(sid, ch);
                String raw = ch.optString("name", "");
                String n = norm(raw);
                String c = core(raw);
                if (!n.isEmpty() && !ix.byName.containsKey(n)) ix.byName.put(n, ch);
                if (!c.isEmpty() && !ix.byCore.containsKey(c)) ix.byCore.put(c, ch);
            }
            // The three cache fields are assigned together under the lock, so they always describe
            // the same catalog.
            index = ix; indexedCatalog = catalog; indexedLength = catalog.length();
        }
        return index;
    }

    /** Indexa el catálogo en segundo plano, para que la primera apertura de partidos no lo
     *  pague todo en el hilo principal. Si el índice ya es de otro catálogo, se rehace. */
    static void warm(final JSONArray catalog) {
        // Empty catalogs are skipped, matching the early return in find.
        if (catalog == null || catalog.length() == 0) return;
        Thread t = new Thread(new Runnable() { public void run() {
            // Failures are ignored here because find builds the index on demand anyway.
            try { indexOf(catalog); } catch (Throwable ignored) { }
        } }, "partidos-indice");
        // Daemon at minimum priority, so the thread does not keep the process alive and yields to
        // UI work.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /** 1) stream_id exacto · 2) nombre exacto normalizado · 3) nombre sin calidad/paréntesis. */
    static JSONObject find(Channel channel, JSONArray catalog) {
        if (channel == null || catalog == null || catalog.length() == 0) return null;
        Index ix = indexOf(catalog);
        JSONObject c;
        // An id that is present but not in the catalog falls through to the name lookups.
        if (channel.id > 0) { c = ix.byId.get(channel.id); if (c != null) return c; }
        String n = norm(channel.name);
        if (!n.isEmpty()) { c = ix.byName.get(n); if (c != null) return c; }
        String core = core(channel.name);
        // A name made only of quality tags or brackets gives an empty core, which is never looked
        // up.
        if (core.isEmpty()) return null;
        return ix.byCore.get(core);
    }

    /** Streams reproducibles de un partido para sus canales, sin repetir stream_id. */
    static List<JSONObject> resolve(Match m, JSONArray catalog) {
        List<JSONObject> out = new ArrayList<>();
        // Streams without a stream_id all read as 0, so only the first of them is kept.
        List<Integer> seen = new ArrayList<>();
        for (Channel c : m.channels) {
            // Several channels may resolve to the same stream; only the first keeps it, in channel
            // order.
            JSONObject s = find(c, catalog);
            if (s == null) continue;
            int sid = s.optInt("stream_id");
            if (seen.contains(sid)) continue;
            seen.add(sid);
            out.add(s);
        }
        return out;
    }
}
