/*
 * Decides whether catalogue items are shown in a children's mode, by matching folded words in
 * category and channel names. When configuration supplies an explicit category list, only those
 * categories pass and channel-name matching is switched off. Otherwise a category needs a
 * child-oriented word and no denied or adult word. configure replaces the list and bumps the
 * version, which callers can compare to notice changes; allowed combines the category and channel
 * checks for one item.
 */
package com.caltevik.mobile;

import java.text.Normalizer;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class KidsFilter {
    private static final String[] DENY = {"adult", "adulto", "adultos", "xxx", "porn", "porno",
            "sexo", "sex", "erotic", "erotico", "erotica", "hentai", "ecchi", "nsfw", "playboy",
            "18", "gore", "terror", "horror"};
    private static final String[] CATEGORY_DENY = {"evento", "eventos", "event", "events", "ppv",
            "sports", "deportes", "deporte", "noticia", "noticias", "news"};
    private static final String[] CATEGORY_WORDS = {"infantil", "infantiles", "kids", "kid", "nino",
            "ninos", "children", "cartoon", "cartoons", "caricatura", "caricaturas", "dibujo",
            "dibujos", "anime", "animes", "animacion", "animaciones", "animado", "animados",
            "disney", "pixar", "dreamworks", "nick", "nickelodeon", "junior", "baby", "bebe",
            "bebes", "peques", "toons", "toon"};
    private static final String[] CHANNEL_WORDS = {"kids", "kid", "infantil", "cartoon", "cartoons",
            "cartoonito", "boomerang", "disney", "nick", "nickelodeon", "junior", "baby",
            "babytv", "tooncast", "toons", "anime", "clan", "pakapaka", "pixar", "dreamworks",
            "peques", "ninos"};
    private static volatile Set<String> allowedCategories = new LinkedHashSet<>();
    /**
     * Incremented only when configure produces a set different from the current one.
     */
    private static volatile int version = 1;

    private KidsFilter() {}

    static int version() { return version; }
    static boolean configured() { return !allowedCategories.isEmpty(); }

    static synchronized void configure(JSONObject cfg) {
        Set<String> next = new LinkedHashSet<>();
        JSONArray raw = cfg == null ? null : cfg.optJSONArray("kidsCategories");
        for (int i = 0; raw != null && i < raw.length(); i++) {
            String folded = fold(raw.optString(i, ""));
            if (!folded.isEmpty()) next.add(folded);
        }
        // Set equality ignores order, so sending the same categories in another order does not
        // bump the version.
        if (!next.equals(allowedCategories)) {
            allowedCategories = next;
            version++;
        }
    }

    /**
     * Strips accents through NFD decomposition and removal of combining marks, lowercases, and
     * collapses each run of non-alphanumerics into one space. For example, "Niños & Kids!" becomes
     * "ninos kids". A null input yields an empty string.
     */
    static String fold(String raw) {
        String s = raw == null ? "" : Normalizer.normalize(raw, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        return s.replaceAll("[^a-z0-9]+", " ").trim();
    }

    private static boolean hasWord(String haystack, String[] needles) {
        if (haystack.isEmpty()) return false;
        // Padding both sides with spaces makes matches whole words, so "kids" matches "kids tv"
        // but not "kidsland".
        String spaced = " " + haystack + " ";
        for (String n : needles) if (spaced.contains(" " + n + " ")) return true;
        return false;
    }

    static boolean adult(String raw) {
        String folded = fold(raw);
        String lower = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
        // The "+18" and "18+" checks run on the unfolded text because folding removes the plus
        // sign; a standalone folded "18" is caught as a denied word.
        return hasWord(folded, DENY) || lower.contains("+18") || lower.contains("18+")
                || lower.contains("18 años") || SearchIndex.adultLabel(raw);
    }

    static boolean categoryAllowed(String rawCategory) {
        String folded = fold(rawCategory);
        if (folded.isEmpty()) return false;
        Set<String> allowed = allowedCategories;
        // With a configured list, the folded category must equal one of its entries exactly, and
        // the word rules are not applied.
        if (!allowed.isEmpty()) return allowed.contains(folded);
        return !adult(rawCategory) && hasWord(folded, CATEGORY_WORDS)
                && !hasWord(folded, CATEGORY_DENY);
    }

    static boolean channelNameAllowed(String raw) {
        // Returns false whenever a category list is configured, so that filter relies on
        // categories alone.
        if (configured()) return false;
        return !adult(raw) && hasWord(fold(raw), CHANNEL_WORDS)
                && !hasWord(fold(raw), CATEGORY_DENY);
    }

    static boolean itemAllowed(boolean categoryAllowed, String type, String name) {
        // A channel name can let an item through only when its type is exactly "live".
        return categoryAllowed || ("live".equals(type) && channelNameAllowed(name));
    }

    static boolean allowed(String type, String group, String name) {
        return itemAllowed(categoryAllowed(group), type, name);
    }
}
