/*
 * Turns an Xtream provider's category and stream lists into entries for the "Eventos del día"
 * section and merges them with stored and ESPN-derived matches. from keeps categories whose
 * normalized name is exactly "eventos del dia" and makes one upcoming match per stream in them,
 * with an id built from PREFIX and the stream id. source concatenates stored matches,
 * EspnSports.partidos and from in that order, drops later duplicates by id, then hands the whole
 * list to EspnSports.enrich. is and label single out provider-made matches for which
 * EspnSports.enriched returns false.
 */
package com.caltevik.mobile;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Eventos del día detectados desde las categorías del proveedor Xtream. */
final class EventosXtream {

    static final String PREFIX = "xtream-event:";

    private EventosXtream() {}

    static boolean is(MatchesLogic.Match m) {
        // True only for ids built by from that EspnSports.enriched returns false for; label then
        // shows "EVENTO" instead of the competition.
        return m != null && m.id != null && m.id.startsWith(PREFIX) && !EspnSports.enriched(m.id);
    }

    /** Convierte cada stream de las categorías cuyo nombre normalizado sea exactamente
     *  "eventos del dia" en un partido independiente. */
    static List<MatchesLogic.Match> from(JSONArray categories, JSONArray streams, long start) {
        List<MatchesLogic.Match> out = new ArrayList<>();
        if (categories == null || streams == null) return out;
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject cat = categories.optJSONObject(i);
            if (cat == null) continue;
            // category_name wins and name is the fallback; the same holds for category_id and id
            // below.
            String code = cat.optString("category_name", cat.optString("name", ""));
            if (!MatchesLogic.norm(code).equals("eventos del dia")) continue;
            String id = cat.optString("category_id", cat.optString("id", "")).trim();
            if (!id.isEmpty()) ids.add(id);
        }
        if (ids.isEmpty()) return out;
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.optJSONObject(i);
            // Stream category ids are trimmed like the collected ones, so " 12" in a stream still
            // matches category "12".
            if (s == null || !ids.contains(s.optString("category_id", "").trim())) continue;
            int sid = s.optInt("stream_id", 0);
            String name = s.optString("name", "").trim();
            // Streams with no positive stream_id or a blank name are skipped. For example,
            // stream_id 345 becomes match id "xtream-event:345" with a single channel 345.
            if (sid <= 0 || name.isEmpty()) continue;
            MatchesLogic.Match m = new MatchesLogic.Match();
            m.id = PREFIX + sid;
            m.competition = "Eventos del día";
            m.home = name;
            m.start = start;
            m.status = "upcoming";
            m.channels.add(new MatchesLogic.Channel(sid, name));
            out.add(m);
        }
        return out;
    }

    /** Fuente única de Eventos del día: primero los partidos guardados, luego los de ESPN
     *  y después los detectados desde el JSON del proveedor, sin repetir ids. */
    static List<MatchesLogic.Match> source(Context c, JSONArray categories, JSONArray streams, long start) {
        List<MatchesLogic.Match> out = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        List<MatchesLogic.Match> live = MatchesStore.matches(c);
        // HashSet.add returns false for an id already seen, so the earliest source wins: a stored
        // match hides an ESPN or provider match with the same id. A null id counts as one value,
        // so only the first null-id match survives.
        if (live != null) for (MatchesLogic.Match m : live) if (m != null && ids.add(m.id)) out.add(m);
        // A failing ESPN lookup is skipped, and stored and provider matches are kept.
        try {
            for (MatchesLogic.Match m : EspnSports.partidos(c, streams, start)) {
                if (m != null && ids.add(m.id)) out.add(m);
            }
        } catch (Throwable ignored) {}
        for (MatchesLogic.Match m : from(categories, streams, start)) {
            if (m != null && ids.add(m.id)) out.add(m);
        }
        // Enrichment runs on the merged list, and any failure is ignored. The list is then
        // returned unenriched rather than lost.
        try {
            EspnSports.ensure(c);
            EspnSports.enrich(out, streams);
        } catch (Throwable ignored) {}
        return out;
    }

    static String label(MatchesLogic.Match m, String competitionLabel) {
        return is(m) ? "EVENTO" : competitionLabel;
    }
}
