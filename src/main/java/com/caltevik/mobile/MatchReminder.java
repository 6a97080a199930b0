package com.caltevik.mobile;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure scheduling logic behind the per-match "notify before the kickoff"
 *  reminders.
 *
 *  An entry is a JSONObject:
 *    { "id": "12345678", "start": 1781316000 (epoch s), "lead": 10,
 *      "title": "Real Madrid - Osasuna", "comp": "LaLiga",
 *      "ch": "Movistar LaLiga" (first channel, may be empty) }
 *
 *  Methods have no Android dependencies beyond org.json. */
final class MatchReminder {

    /** Lead-time options, in minutes. */
    static final int[] LEADS = {5, 10, 15, 30};

    /** Lead-time used when a stored entry has none. */
    static final int DEFAULT_LEAD = 10;

    private MatchReminder() {}

    /** When the reminder should fire: {@code leadMinutes} before kickoff. */
    static long triggerAtMs(long startSeconds, int leadMinutes) {
        // Example: start 1781316000 s with lead 10 gives 1781316000000 - 600000 = 1781315400000
        // ms. The 60_000L literal makes the product a long.
        return startSeconds * 1000L - leadMinutes * 60_000L;
    }

    /** Whether the kickoff is known and the lead-time trigger is still at
     *  least 5s in the future. */
    static boolean canSchedule(long nowMs, long startSeconds, int leadMinutes) {
        // A start of 0 or less (kickoff unknown) is never schedulable, whatever the lead.
        return startSeconds > 0 && triggerAtMs(startSeconds, leadMinutes) > nowMs + 5_000;
    }

    /** The trigger time to actually arm at, or -1 if the reminder can no
     *  longer make sense. Differs from {@link #triggerAtMs} in ONE case: when
     *  the requested lead time has already passed but kickoff is still more
     *  than a minute away (e.g. "30 min" with 12 minutes still to kickoff),
     *  fire in 5 seconds — the message becomes "empieza en 12 minutos" instead
     *  of the reminder silently never happening. With kickoff a minute or less
     *  away the reminder is dropped. */
    static long scheduleAtMs(long nowMs, long startSeconds, int leadMinutes) {
        long at = triggerAtMs(startSeconds, leadMinutes);
        if (at > nowMs + 5_000) return at;
        // Example: lead 30 with kickoff 12 minutes away gives a trigger 18 minutes in the past, so
        // this fires at now + 5 s. With kickoff 60 s or less away, -1 is returned.
        if (startSeconds * 1000L > nowMs + 60_000L) return nowMs + 5_000;
        return -1;
    }

    static int minutesLeft(long nowMs, long startSeconds) {
        long ms = startSeconds * 1000L - nowMs;
        // Rounds to the nearest minute, so 9 min 31 s reads as 10. After kickoff the negative
        // value is clamped to 0, which makes title() say "starts now".
        return (int) Math.max(0, Math.round(ms / 60_000.0));
    }

    /** "Real Madrid - Osasuna empieza en 10 minutos" */
    static String title(String matchTitle, int minutesLeft) {
        if (minutesLeft <= 0) return "¡Empieza ahora! " + matchTitle;
        return matchTitle + " empieza en " + minutesLeft
                + (minutesLeft == 1 ? " minuto" : " minutos");
    }

    /** Competition and the channel, on separate lines. Returns
     *  "Toca para ver dónde verlo" when both are missing, so the body never
     *  comes out empty. */
    static String text(String competition, String channel) {
        StringBuilder sb = new StringBuilder();
        if (competition != null && !competition.isEmpty()) sb.append(competition);
        if (channel != null && !channel.isEmpty()) {
            if (sb.length() > 0) sb.append('\n');
            sb.append("▶ ").append(channel);
        }
        return sb.length() == 0 ? "Toca para ver dónde verlo" : sb.toString();
    }

    /** Confirmation message for a newly set reminder: says WHAT it did and
     *  for WHEN. */
    static String confirmation(String matchTitle, int lead) {
        return "Te avisaremos " + lead + " min antes de «" + matchTitle + "».";
    }

    /* ── storage (JSONArray passed around, persistence is the caller's job) ── */

    static JSONObject entry(String id, long start, int lead, String title, String comp, String ch) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("start", start);
            o.put("lead", lead);
            o.put("title", title);
            o.put("comp", comp == null ? "" : comp);
            o.put("ch", ch == null ? "" : ch);
        } catch (Exception ignored) {}
        return o;
    }

    /** Copy of `list` without any entry for the same match, then `entry`
     *  appended — setting the lead time twice keeps one reminder, not two. */
    static JSONArray put(JSONArray list, JSONObject entry) {
        JSONArray out = new JSONArray();
        String id = entry.optString("id");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            // Non-object elements are dropped from the copy. The new entry always ends up last.
            if (o != null && !id.equals(o.optString("id"))) out.put(o);
        }
        out.put(entry);
        return out;
    }

    /**
     * Removes every entry with this id. A null list gives an empty array.
     */
    static JSONArray remove(JSONArray list, String id) {
        JSONArray out = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && !o.optString("id").equals(id)) out.put(o);
        }
        return out;
    }

    /** The entry for this match, or null if there is none. */
    static JSONObject find(JSONArray list, String id) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && o.optString("id").equals(id)) return o;
        }
        return null;
    }

    /** Drops kickoffs older than an hour, caps the list at 100 entries, and
     *  returns a fresh array of retained objects. */
    static JSONArray prune(JSONArray list, long nowMs) {
        JSONArray out = new JSONArray();
        // The cap counts retained entries and walks in array order, so the first 100 kept in the
        // array survive and later ones are dropped.
        for (int i = 0; list != null && i < list.length() && out.length() < 100; i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null) continue;
            // A missing start reads as 0 and is dropped. Kickoffs within the last hour are kept.
            long start = o.optLong("start", 0) * 1000L;
            if (start > nowMs - 3_600_000L) out.put(o);
        }
        return out;
    }
}
