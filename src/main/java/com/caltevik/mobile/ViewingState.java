/*
 * Keeps one profile's favorites and continue-watching history as JSON array strings in that
 * profile's SharedPreferences, under "favoritos" and "continuar". Each stored entry wraps the
 * catalog item with a key built from its kind and id, and every lookup scans the array comparing
 * that key. Each method that edits favorites or history also calls Profiles.touch for the profile,
 * except replace. Parental PIN calls are passed to Profiles with the same profile id.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class ViewingState {
    static final int HISTORY_MAX = 100;
    private final SharedPreferences prefs;
    private final SharedPreferences account;
    private final Context context;

    private final String profile;

    /**
     * Resolves the account hash and the active profile id through Profiles.
     */
    ViewingState(Context context, String ignored) {
        this(context, Profiles.hash(context), Profiles.activeId(context));
    }

    private ViewingState(Context context, String accountHash, String profileId) {
        this.context = context.getApplicationContext();
        this.profile = profileId;
        this.account = this.context.getSharedPreferences("biblioteca_" + accountHash, Context.MODE_PRIVATE);
        this.prefs = this.context.getSharedPreferences(Profiles.prefsName(accountHash, profileId), Context.MODE_PRIVATE);
    }

    /** Estado de otro perfil de esta cuenta. */
    static ViewingState forProfile(Context context, String profileId) {
        return new ViewingState(context, Profiles.hash(context), profileId);
    }

    /** Reemplaza favoritos e historial. */
    void replace(JSONArray favorites, JSONArray history) {
        prefs.edit()
            .putString("favoritos", favorites.toString())
            .putString("continuar", history.toString())
            .apply();
    }

    private void changed() { Profiles.touch(context, profile); }

    private JSONArray read(String key) {
        // A missing key reads as "[]", and stored text that cannot be parsed also yields an empty
        // array instead of an exception.
        try { return new JSONArray(prefs.getString(key, "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    private String id(JSONObject item, String kind) {
        // Series are keyed by series_id and everything else by stream_id, so kind "series" with
        // series_id 42 gives "series:42". An item missing the id gets "series:" and so matches any
        // other such item.
        return kind + ":" + item.optString(kind.equals("series") ? "series_id" : "stream_id", "");
    }

    boolean isFavorite(JSONObject item, String kind) {
        String key = id(item, kind);
        JSONArray favorites = read("favoritos");
        for (int i = 0; i < favorites.length(); i++) {
            JSONObject entry = favorites.optJSONObject(i);
            if (entry != null && key.equals(entry.optString("key"))) return true;
        }
        return false;
    }

    /**
     * Removes every entry with the item's key. If none existed, a new entry is appended at the
     * end, so favorites stay in the order they were added.
     */
    void toggle(JSONObject item, String kind) {
        String key = id(item, kind);
        JSONArray old = read("favoritos");
        JSONArray next = new JSONArray();
        boolean found = false;
        for (int i = 0; i < old.length(); i++) {
            JSONObject entry = old.optJSONObject(i);
            if (entry == null) continue;
            if (key.equals(entry.optString("key"))) found = true;
            else next.put(entry);
        }
        if (!found) next.put(entry(item, kind, key));
        prefs.edit().putString("favoritos", next.toString()).apply();
        changed();
    }

    JSONArray favorites() {
        return read("favoritos");
    }

    JSONArray history() {
        return read("continuar");
    }

    void removeHistory(JSONObject item, String kind) {
        // A null item leaves the history untouched and does not call changed().
        if (item == null) return;
        String key = id(item, kind);
        JSONArray old = history();
        JSONArray next = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject entry = old.optJSONObject(i);
            if (entry != null && !key.equals(entry.optString("key"))) next.put(entry);
        }
        prefs.edit().putString("continuar", next.toString()).apply();
        changed();
    }

    void clearHistory() {
        // After removal, reads fall back to the "[]" default and return an empty list.
        prefs.edit().remove("continuar").apply();
        changed();
    }

    /** PIN parental POR PERFIL. */
    boolean hasPin() { return Profiles.hasParentalPin(context, profile); }
    boolean verifyPin(String pin) { return Profiles.verifyParentalPin(context, profile, pin); }
    void setPin(String pin) { Profiles.setParentalPin(context, profile, pin); }
    void clearPin() { Profiles.setParentalPin(context, profile, null); }

    private JSONObject entry(JSONObject item, String kind, String key) {
        JSONObject saved = new JSONObject();
        try {
            saved.put("key", key);
            saved.put("kind", kind);
            saved.put("item", item);
        } catch (Exception ignored) {}
        return saved;
    }

    JSONObject findHistory(JSONObject item, String kind) {
        String key = id(item, kind);
        JSONArray history = history();
        for (int i = 0; i < history.length(); i++) {
            JSONObject entry = history.optJSONObject(i);
            if (entry != null && key.equals(entry.optString("key"))) return entry;
        }
        return null;
    }

    void record(JSONObject item, String kind, int episodeId, String episodeName, long position, long duration) {
        // Only movies and series are recorded; kind must not be null, since equals is called on
        // it.
        if (item == null || (!kind.equals("movie") && !kind.equals("series"))) return;
        String key = id(item, kind);
        JSONArray old = history();
        JSONArray next = new JSONArray();

        // A movie within 10 s of its end counts as finished, e.g. position 5,392,000 of 5,400,000
        // ms, and is dropped from history instead of saved. Series entries are never dropped this
        // way.
        if (duration > 0 && position >= duration - 10_000 && kind.equals("movie")) {
            // Película terminada: se quita del historial.
            for (int i = 0; i < old.length(); i++) {
                JSONObject entry = old.optJSONObject(i);
                if (entry != null && !key.equals(entry.optString("key"))) next.put(entry);
            }
            prefs.edit().putString("continuar", next.toString()).apply();
            changed();
            return;
        }

        JSONObject saved = entry(item, kind, key);
        try {
            saved.put("episode_id", episodeId);
            saved.put("episode_name", episodeName);
            // A negative position or duration is stored as 0.
            saved.put("position", Math.max(0, position));
            saved.put("duration", Math.max(0, duration));
        } catch (Exception ignored) {}
        // The new entry goes first, so history is ordered most recent first.
        next.put(saved);

        // Copies older entries, except those with the same key, until there are 100 in total. With
        // 100 unrelated old entries, the new one plus the first 99 are kept and the last is
        // dropped.
        for (int i = 0; i < old.length() && next.length() < HISTORY_MAX; i++) {
            JSONObject entry = old.optJSONObject(i);
            if (entry != null && !key.equals(entry.optString("key"))) next.put(entry);
        }
        prefs.edit().putString("continuar", next.toString()).apply();
        changed();
    }
}
