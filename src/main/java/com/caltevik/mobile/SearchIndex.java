/*
 * Precomputes search fields for each element of a JSON catalog array, so repeated find calls scan
 * plain arrays instead of re-reading JSON. The constructor folds each name with TmdbLogic.fold,
 * extracts a year, reads the id from "series_id" or "stream_id", and flags adult-looking and
 * kids-allowed names. find returns indices into source, which line up with every per-item array,
 * filtered by category, by the match mode and by an optional Blocker.
 */
package com.caltevik.mobile;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SearchIndex {

    final JSONArray source;

    final int size;

    /**
     * Null marks a slot whose JSON element was not an object; find skips such slots.
     */
    final String[] folded;

    final String[] cats;

    final int[] years;

    /**
     * optInt yields 0 when the id field is missing, and actor matching ignores ids of 0 or below.
     */
    final int[] ids;

    final boolean[] adultName;

    final boolean[] kidsName;

    private SearchIndex(JSONArray src, String idField) {
        source = src;
        size = src == null ? 0 : src.length();
        folded = new String[size];
        cats = new String[size];
        years = new int[size];
        ids = new int[size];
        adultName = new boolean[size];
        kidsName = new boolean[size];
        for (int i = 0; i < size; i++) {
            JSONObject item = src.optJSONObject(i);
            if (item == null) continue;
            String name = item.optString("name", "");
            folded[i] = TmdbLogic.fold(name);
            cats[i] = item.optString("category_id", "");
            ids[i] = item.optInt(idField);
            years[i] = TmdbLogic.extractYear(name,
                    item.optString("year", ""),
                    item.optString("releaseDate", ""),
                    item.optString("releasedate", ""),
                    item.optString("release_date", ""));
            adultName[i] = adultLabel(name);
            kidsName[i] = KidsFilter.channelNameAllowed(name);
        }
    }

    static SearchIndex build(JSONArray src, String kind) {
        return new SearchIndex(src, kind.equals("series") ? "series_id" : "stream_id");
    }

    /**
     * A case-insensitive substring test, so any name containing one of these markers, such as
     * "Adult Swim", is flagged.
     */
    static boolean adultLabel(String value) {
        String name = value == null ? "" : value.toLowerCase(Locale.ROOT);
        return name.contains("adult")
                || name.contains("adultos")
                || name.contains("xxx")
                || name.contains("porno")
                || name.contains("erotic")
                || name.contains("+18")
                || name.contains("18+")
                || name.contains("18 a\u00f1os");
    }

    /**
     * Live items and the "name" mode match a folded substring. "year" needs a four-digit 1900–2099
     * value, so "15" returns nothing. Any other mode looks up "kind:id" in tmdbKeys and needs at
     * least three characters when the mode is "actor". An empty query matches every item. With all
     * set, the category is ignored and results stop at limit. Without it, the category applies and
     * limit does not.
     */
    int[] find(String kind,
               String search,
               String query,
               String category,
               boolean all,
               int limit,
               Blocker blocker,
               Set<String> tmdbKeys) {
        String filter = query == null ? "" : query.trim();
        boolean byName = kind.equals("live") || search.equals("name");
        boolean byYear = !byName && search.equals("year");
        boolean byActor = !byName && search.equals("actor");
        int year = 0;
        if (byYear) {
            if (!filter.matches("(19|20)\\d{2}")) return new int[0];
            year = Integer.parseInt(filter);
        }
        if (byActor && filter.length() < 3) return new int[0];
        String needle = TmdbLogic.fold(filter);
        boolean anyCategory = category == null
                || category.isEmpty()
                || category.equals("todos");
        // Starts at 256 slots and doubles when full; the final copy trims the result to count.
        int[] result = new int[256];
        int count = 0;
        for (int index = 0; index < size; index++) {
            if (folded[index] == null) continue;
            if (all && count >= limit) break;
            if (!all && !anyCategory && !category.equals(cats[index])) continue;
            boolean matches;
            if (filter.isEmpty()) {
                matches = true;
            } else if (byName) {
                matches = folded[index].contains(needle);
            } else if (byYear) {
                matches = years[index] == year;
            } else {
                matches = tmdbKeys != null
                        && ids[index] > 0
                        && tmdbKeys.contains(kind + ":" + ids[index]);
            }
            if (!matches) continue;
            if (blocker != null && blocker.blocked(index, cats[index])) continue;
            if (count == result.length) result = Arrays.copyOf(result, count * 2);
            result[count++] = index;
        }
        return Arrays.copyOf(result, count);
    }

    interface Blocker {
        boolean blocked(int index, String category);
    }
}
