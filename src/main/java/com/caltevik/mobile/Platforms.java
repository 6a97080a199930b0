/*
 * Defines the canonical platform names (6 in MAIN, 7 in OTHER) and the helpers around them. order
 * and saveOrder persist the user's display order in SharedPreferences and fall back to MAIN then
 * OTHER. canonical turns a provider id, or failing that a provider name, into one canonical name.
 * color picks a fixed display colour and isOriginalName checks a productions text for each brand.
 * The canonical strings must match exactly across these methods, because color and isOriginalName
 * switch on them.
 */
package com.caltevik.mobile;

import java.util.ArrayList;
import java.util.List;

final class Platforms {
    private Platforms() {}

    static final String[] MAIN = {
        "Netflix", "HBO Max", "Prime Video", "Disney+", "Apple TV+", "Paramount+"
    };
    /** Todas las plataformas canónicas que no forman parte del grupo principal. */
    static final String[] OTHER = {
        "ViX", "Universal+", "Star+", "Crunchyroll", "Hulu", "Peacock", "Apple TV"
    };

    /**
     * Reads a ';'-separated list and skips empty pieces, so "Hulu;Netflix;" gives [Hulu, Netflix].
     * Stored names are not checked against MAIN or OTHER.
     */
    static ArrayList<String> order(android.content.Context c) {
        ArrayList<String> out = new ArrayList<>();
        String raw = c.getSharedPreferences("platform_order", android.content.Context.MODE_PRIVATE)
            .getString("names", "");
        for (String n : raw.split(";")) if (!n.isEmpty()) out.add(n);
        if (out.isEmpty()) {
            for (String n : MAIN) out.add(n);
            for (String n : OTHER) out.add(n);
        }
        return out;
    }

    /**
     * Each name gets a trailing ';'. Names must not contain ';', and an empty list saves "", which
     * makes order return the default again.
     */
    static void saveOrder(android.content.Context c, List<String> names) {
        StringBuilder b = new StringBuilder();
        for (String n : names) b.append(n).append(';');
        c.getSharedPreferences("platform_order", android.content.Context.MODE_PRIVATE).edit()
            .putString("names", b.toString()).apply();
    }

    /** Color de marca de cada plataforma; gris azulado por defecto. */
    static int color(String name) {
        // name must be non-null, since switching on a null String throws NullPointerException.
        switch (name) {
            case "Netflix":      return 0xFFB20710;
            case "Prime Video":  return 0xFF0A7FB5;
            case "Disney+":      return 0xFF1739B8;
            case "Apple TV+":    return 0xFF2B2B30;
            case "Apple TV":     return 0xFF3A3A40;
            case "Paramount+":   return 0xFF0A52D6;
            case "Crunchyroll":  return 0xFFD9660F;
            case "Hulu":         return 0xFF1AA86C;
            case "Peacock":      return 0xFF28282D;
            case "HBO Max":      return 0xFF5B2EA6;
            case "Universal+":   return 0xFF0B2A6F;
            case "Star+":       return 0xFFD9427C;
            case "ViX":         return 0xFFE8590C;
            default:             return 0xFF34495E;
        }
    }

    /** Identificador de proveedor + respaldo por nombre → nombre canónico. */
    static String canonical(int providerId, String providerName) {
        // A matching id wins over the name; several ids can map to the same canonical name.
        switch (providerId) {
            case 8: return "Netflix";
            case 1899: return "HBO Max";
            case 9: case 119: return "Prime Video";
            case 337: return "Disney+";
            case 350: return "Apple TV+";
            case 2: return "Apple TV";
            case 15: return "Hulu";
            case 619: return "Star+";
            case 283: return "Crunchyroll";
            case 531: return "Paramount+";
            case 384: return "HBO Max";
            case 386: case 387: return "Peacock";
            default: break;
        }
        // The name fallback works on trimmed, Locale.ROOT-lowercased text; a null or blank name
        // returns null.
        String n = providerName == null ? "" : providerName
            .toLowerCase(java.util.Locale.ROOT).trim();
        if (n.isEmpty()) return null;
        if (n.contains("netflix")) return "Netflix";
        // "max" counts only as the whole name or as a "max " prefix, so "max go" gives HBO Max but
        // "maxdome" falls through and ends up null.
        if (n.contains("hbo") || n.equals("max") || n.startsWith("max ")) return "HBO Max";
        if (n.contains("prime video")) return "Prime Video";
        if (n.contains("disney")) return "Disney+";
        // "apple tv+" is tested before the exact "apple tv", so "Apple TV+" never becomes "Apple
        // TV", and "apple tv store" matches neither.
        if (n.contains("apple tv+") || n.contains("apple tv plus")) return "Apple TV+";
        if (n.equals("apple tv")) return "Apple TV";
        if (n.contains("paramount")) return "Paramount+";
        if (n.contains("star+") || n.contains("star plus")) return "Star+";
        if (n.contains("crunchyroll")) return "Crunchyroll";
        if (n.contains("hulu")) return "Hulu";
        if (n.contains("peacock")) return "Peacock";
        if (hasWord(n, "vix")) return "ViX";
        if (n.contains("universal+") || n.contains("universal plus")) return "Universal+";
        return null;
    }

    /** Coincidencia de palabra (boundary) para no detectar "ViX" dentro de "Avix"/"Vixen". */
    private static boolean hasWord(String hay, String needle) {
        // After a match that fails the boundary test, the search resumes one character later, so
        // "avix vix" still finds the second "vix".
        int i = 0;
        while ((i = hay.indexOf(needle, i)) >= 0) {
            boolean leftOk = i == 0 || !Character.isLetterOrDigit(hay.charAt(i - 1));
            int end = i + needle.length();
            // Only letters and digits count as word characters, so "vix+" and "vix premium" match
            // but "vixen" does not.
            boolean rightOk = end >= hay.length() || !Character.isLetterOrDigit(hay.charAt(end));
            if (leftOk && rightOk) return true;
            i++;
        }
        return false;
    }

    /** isOriginal por marca: chequeo de substring sobre el nombre normalizado. */
    static boolean isOriginalName(String canon, String productionsBlob, boolean anime) {
        // An empty or null productions text is never original; a null canon throws in the switch.
        String s = productionsBlob == null ? "" : productionsBlob.toLowerCase(java.util.Locale.ROOT).trim();
        if (s.isEmpty()) return false;
        switch (canon) {
            case "Netflix": return s.contains("netflix");
            case "Disney+": return s.contains("disney+") || s.contains("disney plus");
            case "Apple TV+": return s.contains("apple tv+") || s.contains("apple tv plus")
                || s.contains("apple original films") || s.contains("apple studios");
            // Prime Video is only accepted when anime is true.
            case "Prime Video": return anime && (s.contains("prime video") || s.contains("amazon prime"));
            case "Hulu": return s.contains("hulu");
            case "Paramount+": return s.contains("paramount+") || s.contains("paramount plus");
            case "Star+": return s.contains("star+");
            case "Universal+": return s.contains("universal+") || s.contains("universal plus");
            // For anime, HBO Max accepts the whole text being "hbo" or "max"; otherwise it needs
            // "hbo max" or "hbo films". "Apple TV" has no case and returns false.
            case "HBO Max": return anime
                ? (s.equals("hbo") || s.contains("hbo max") || s.equals("max"))
                : (s.contains("hbo max") || s.contains("hbo films"));
            case "ViX": return hasWord(s, "vix");
            case "Peacock": return s.contains("peacock");
            case "Crunchyroll": return s.contains("crunchyroll");
            default: return false;
        }
    }
}
