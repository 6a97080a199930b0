package com.caltevik.mobile;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "Miniseries": una sección más de VOD, aparte de Películas y Series. Se detecta por
 * la categoría del ítem (este módulo solo la lee).
 */
final class MiniSeries {
    private MiniSeries() { }

    /** Una categoría es de miniseries si su nombre las menciona ("miniserie(s)", con o
     *  sin espacio). */
    static boolean isCategoryName(String categoryName) {
        String n = TitleFilter.norm(categoryName);
        // "miniserie" also matches "miniseries". The spaced form is checked separately.
        return n.contains("miniserie") || n.contains("mini serie");
    }

    /** category_ids de miniseries entre las categorías VOD de la lista. */
    static Set<String> categoryIds(JSONArray categories) {
        Set<String> ids = new HashSet<>();
        // A null list gives an empty set.
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONObject c = categories.optJSONObject(i);
            if (c != null && isCategoryName(c.optString("category_name", ""))) {
                String id = c.optString("category_id", "");
                // Categories without an id are skipped.
                if (!id.isEmpty()) ids.add(id);
            }
        }
        return ids;
    }

    /** ¿El ítem VOD pertenece a una categoría de miniseries? */
    static boolean isMini(JSONObject item, Set<String> miniCategoryIds) {
        // An empty set short-circuits, so with no mini categories no item is mini.
        return item != null && !miniCategoryIds.isEmpty()
                && miniCategoryIds.contains(item.optString("category_id", ""));
    }

    /** Separa la lista VOD en [resto (películas/series), miniseries] conservando el orden. */
    static JSONArray[] split(JSONArray vod, Set<String> miniCategoryIds) {
        JSONArray rest = new JSONArray(), minis = new JSONArray();
        for (int i = 0; vod != null && i < vod.length(); i++) {
            JSONObject it = vod.optJSONObject(i);
            // Null entries are dropped from both outputs.
            if (it == null) continue;
            (isMini(it, miniCategoryIds) ? minis : rest).put(it);
        }
        // Index 0 is the rest and index 1 the miniseries.
        return new JSONArray[]{rest, minis};
    }

    /** Separa las categorías: [resto, miniseries]. */
    static JSONArray[] splitCategories(JSONArray categories, Set<String> miniCategoryIds) {
        JSONArray rest = new JSONArray(), minis = new JSONArray();
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONObject c = categories.optJSONObject(i);
            // Null entries are dropped. A category whose id is absent or not in the set goes to
            // the rest.
            if (c == null) continue;
            (miniCategoryIds.contains(c.optString("category_id", "")) ? minis : rest).put(c);
        }
        return new JSONArray[]{rest, minis};
    }
}
