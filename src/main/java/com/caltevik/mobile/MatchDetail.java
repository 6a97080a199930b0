/*
 * Holds the parsed detail of one match: status, venue, score, lineups, a standings table and past
 * meetings. parse reads a JSONObject through opt accessors, so missing or mistyped fields fall
 * back to defaults instead of throwing, and it drops entries that lack a name or team. window then
 * trims a long standings list to the leading rows and those near rows flagged as the home or away
 * team.
 */
package com.caltevik.mobile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class MatchDetail {
    interface Callback { void done(MatchDetail detail); }

    static final class Player { int number; String name = ""; String pos = ""; }
    static final class Side {
        String team = ""; String formation = ""; String coach = "";
        final List<Player> startXI = new ArrayList<>();
        final List<Player> subs = new ArrayList<>();
    }
    static final class Row {
        int rank, played, won, draw, lost, goalsFor, goalsAgainst, goalDiff, points;
        String team = "", logo = ""; boolean home, away;
    }
    static final class Meeting {
        long ts; String competition = ""; String home = "", away = "";
        /**
         * -1 marks a score that is absent.
         */
        int homeScore = -1, awayScore = -1;
    }

    boolean manual, limited, test, lineupsAvailable, standingsAvailable;
    String status = "upcoming", venue = "", city = "";
    /**
     * Scores stay at -1 unless both are present; hasScore checks exactly that.
     */
    int scoreHome = -1, scoreAway = -1, elapsed;
    /**
     * home and away stay null unless the lineups block is present and marked available.
     */
    Side home, away; String standingsTitle = "";
    final List<Row> rows = new ArrayList<>();
    final List<Meeting> meetings = new ArrayList<>();

    boolean hasScore() { return scoreHome >= 0 && scoreAway >= 0; }

    private static Side side(JSONObject value) {
        Side side = new Side(); if (value == null) return side;
        side.team = value.optString("team", ""); side.formation = value.optString("formation", "");
        side.coach = value.optString("coach", "");
        fill(side.startXI, value.optJSONArray("startXI")); fill(side.subs, value.optJSONArray("subs"));
        return side;
    }
    private static void fill(List<Player> out, JSONArray array) {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject value = array.optJSONObject(i); if (value == null) continue;
            Player player = new Player(); player.number = value.optInt("n", 0);
            player.name = value.optString("name", ""); player.pos = value.optString("pos", "");
            // Players without a name are skipped, so a list may end up shorter than the JSON
            // array.
            if (!player.name.isEmpty()) out.add(player);
        }
    }
    static MatchDetail parse(JSONObject json) {
        MatchDetail out = new MatchDetail(); if (json == null) return out;
        out.manual = json.optBoolean("manual", false); out.limited = json.optBoolean("limited", false);
        out.test = json.optBoolean("test", false); out.status = json.optString("status", "upcoming");
        JSONObject venue = json.optJSONObject("venue");
        if (venue != null) { out.venue = venue.optString("name", ""); out.city = venue.optString("city", ""); }
        JSONObject score = json.optJSONObject("score");
        // Both keys must be present and non-null; otherwise both scores stay -1 and elapsed stays
        // 0.
        if (score != null && !score.isNull("home") && !score.isNull("away")) {
            out.scoreHome = score.optInt("home", -1); out.scoreAway = score.optInt("away", -1);
            out.elapsed = score.optInt("elapsed", 0);
        }
        JSONObject lineups = json.optJSONObject("lineups");
        if (lineups != null && lineups.optBoolean("available", false)) {
            out.home = side(lineups.optJSONObject("home")); out.away = side(lineups.optJSONObject("away"));
            // True when either side has at least one starter, even if the other side's list is
            // empty.
            out.lineupsAvailable = !out.home.startXI.isEmpty() || !out.away.startXI.isEmpty();
        }
        JSONObject table = json.optJSONObject("standings");
        if (table != null && table.optBoolean("available", false)) {
            out.standingsTitle = table.optString("title", "");
            JSONArray arr = table.optJSONArray("rows");
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONObject value = arr.optJSONObject(i); if (value == null) continue;
                Row row = new Row(); row.rank = value.optInt("rank", 0); row.team = value.optString("team", "");
                row.logo = value.optString("logo", ""); row.played = value.optInt("played", 0);
                row.won = value.optInt("won", 0); row.draw = value.optInt("draw", 0); row.lost = value.optInt("lost", 0);
                row.goalsFor = value.optInt("gf", 0); row.goalsAgainst = value.optInt("ga", 0);
                row.goalDiff = value.optInt("gd", 0); row.points = value.optInt("points", 0);
                row.home = value.optBoolean("home", false); row.away = value.optBoolean("away", false);
                // Rows without a team are skipped, and standingsAvailable is then true only if at
                // least one row was kept.
                if (!row.team.isEmpty()) out.rows.add(row);
            }
            out.standingsAvailable = !out.rows.isEmpty();
        }
        JSONArray h2h = json.optJSONArray("h2h");
        if (h2h != null) for (int i = 0; i < h2h.length(); i++) {
            JSONObject value = h2h.optJSONObject(i); if (value == null) continue; Meeting m = new Meeting();
            m.ts = value.optLong("ts", 0); m.competition = value.optString("competition", "");
            m.home = value.optString("home", ""); m.away = value.optString("away", "");
            // A past meeting without both scores keeps -1 for each, and meetings missing either
            // team name are skipped.
            if (!value.isNull("hs") && !value.isNull("as")) { m.homeScore = value.optInt("hs", -1); m.awayScore = value.optInt("as", -1); }
            if (!m.home.isEmpty() && !m.away.isEmpty()) out.meetings.add(m);
        }
        return out;
    }

    /** Conserva las tres primeras filas y las que están a ±2 de un equipo del partido. */
    static List<Row> window(List<Row> all, int max) {
        // max is only compared with the size; when trimming happens, rows are chosen by position
        // alone, so the result can hold more or fewer than max rows.
        if (all.size() <= max) return new ArrayList<>(all);
        List<Row> out = new ArrayList<>();
        // Example: 20 rows with max 10 and the home team at index 9 keeps indices 0, 1, 2 and 7
        // through 11.
        for (int i = 0; i < all.size(); i++) {
            boolean keep = i < 3;
            for (int focus = 0; focus < all.size() && !keep; focus++)
                if ((all.get(focus).home || all.get(focus).away) && Math.abs(focus - i) <= 2) keep = true;
            if (keep) out.add(all.get(i));
        }
        return out;
    }
}
