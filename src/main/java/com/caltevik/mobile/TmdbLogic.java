package com.caltevik.mobile;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilidades puras de la capa TMDB (sin red ni estado):
 *
 *  - parse  → plataformas (nombre canónico), originales por
 *    production_companies/networks, logos y elenco.
 *  - pickResult / similarity  → elección del mejor resultado de búsqueda.
 *  - cleanTitle / extractYear / recency  → datos del catálogo del proveedor.
 *  - fold / normalize  → normalizadores de texto.
 */
final class TmdbLogic {
    private TmdbLogic() {}

    // Limpieza del título del proveedor antes de buscarlo en TMDB: año entre
    // paréntesis o corchetes, otros corchetes, tags de resolución/idioma y
    // prefijos cortos tipo "ES - ".
    private static final Pattern YEAR_PARENS =
            Pattern.compile("[\\(\\[]\\s*((?:19|20)\\d{2})\\s*[\\)\\]]");
    private static final Pattern TAGS = Pattern.compile(
            "(?i)\\b(4k|uhd|fhd|hdr|1080p|720p|latino|castellano|subtitulado)\\b");

    /** Limpia el título de proveedor antes de buscarlo en TMDB. */
    static String cleanTitle(String raw) {
        String t = raw == null ? "" : raw;
        // Example: "ES - Dune (2021) [4K] 1080p" becomes "Dune" after the year, bracket, tag and
        // prefix steps and the whitespace collapse.
        t = YEAR_PARENS.matcher(t).replaceAll("");
        t = t.replaceAll("\\[[^\\]]*\\]", "");
        t = TAGS.matcher(t).replaceAll("");
        // Any 2-3 letter word at the start followed by -, | or : and a space is dropped, so "Up:
        // X" becomes "X".
        t = t.replaceAll("^\\s*[A-Za-z]{2,3}\\s*[-|:]\\s+", "");
        return t.replaceAll("\\s+", " ").trim();
    }

    /** Año desde (1) el último (2024)/[2024] del título o (2) el primer año en los candidatos. */
    static int extractYear(String rawTitle, String... candidates) {
        if (rawTitle != null) {
            Matcher m = YEAR_PARENS.matcher(rawTitle);
            int out = 0;
            while (m.find()) out = Integer.parseInt(m.group(1));
            if (out > 0) return out;
        }
        if (candidates != null) {
            for (String c : candidates) {
                if (c == null) continue;
                // A candidate year can be found anywhere in the text, even inside a longer number:
                // "2019-05-01" gives 2019.
                Matcher m = YEAR_ANY.matcher(c);
                if (m.find()) return Integer.parseInt(m.group());
            }
        }
        return 0;
    }

    private static final Pattern YEAR_ANY = Pattern.compile("(?:19|20)\\d{2}");

    /** Recencia: VOD usa 'added' (o 'last_modified' si falta); series usa
     *  'last_modified' (o 'added' si falta). */
    static long recency(org.json.JSONObject item) {
        long added = parseLongOrZero(item.optString("added", "0"));
        long lastMod = parseLongOrZero(item.optString("last_modified", "0"));
        // Series use last_modified, or added if last_modified is 0 or less. VOD uses added, or
        // last_modified if added is 0 or less. Missing or non-numeric values count as 0.
        return (item.has("series_id") ? lastMod <= 0 : added > 0) ? added : lastMod;
    }

    private static long parseLongOrZero(String s) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0L; }
    }

    // fold: quitar acentos + minúsculas — el modo cast matchea el elenco TMDB
    // por substring sobre texto PLEGADO.
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");

    /**
     * Unlike normalize, keeps punctuation and spacing, so a substring search sees the same text
     * minus accents.
     */
    static String fold(String s) {
        if (s == null) return "";
        // Sin caracteres fuera de ASCII (caso usual): lowercase directo, sin normalizer.
        boolean ascii = true;
        // ASCII has no combining marks, so the shortcut gives the same result as the NFD path.
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) > 0x7f) { ascii = false; break; }
        if (ascii) return s.toLowerCase(Locale.ROOT);
        return MARKS.matcher(Normalizer.normalize(s, Normalizer.Form.NFD))
                .replaceAll("").toLowerCase(Locale.ROOT);
    }

    /** normalize: minúsculas + sin acentos + solo [a-z0-9], palabras separadas por un espacio. */
    static String normalize(String s) {
        if (s == null) return "";
        String d = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        // "Amélie: Part 2" becomes "amelie part 2". Letters outside a-z after folding become
        // separators, so a title written only in them normalizes to "".
        return d.replaceAll("[^a-z0-9]+", " ").trim();
    }

    /**
     * Similitud de tokens [0..1] — coeficiente de Jaccard sobre palabras
     * normalizadas. 0 si alguno de los dos textos no tiene palabras.
     */
    static double similarity(String a, String b) {
        String na = normalize(a);
        String nb = normalize(b);
        java.util.Set<String> ta = new java.util.HashSet<>();
        java.util.Set<String> tb = new java.util.HashSet<>();
        for (String w : na.split(" ")) if (!w.isEmpty()) ta.add(w);
        for (String w : nb.split(" ")) if (!w.isEmpty()) tb.add(w);
        if (ta.isEmpty() || tb.isEmpty()) return 0;
        int inter = 0;
        for (String w : ta) if (tb.contains(w)) inter++;
        // Words are sets, so duplicates count once. "the office" vs "office us": 1 shared out of 3
        // distinct gives 0.333.
        return (double) inter / (ta.size() + tb.size() - inter);
    }

    private static int yearOf(String s) {
        if (s == null || s.length() < 4) return 0;
        // Reads the first 4 characters of a date, so "2021-03-04" gives 2021. Short or non-numeric
        // input gives 0, which means an unknown year.
        try { return Integer.parseInt(s.substring(0, 4)); } catch (Exception e) { return 0; }
    }

    /**
     * Elige el mejor de los primeros 5 resultados de TMDB por puntaje: título
     * exacto con año compatible 3 (+1 si el año coincide), exacto sin año
     * compatible 1.5, similitud ≥0.6 con año conocido y compatible 2, único
     * resultado con similitud ≥0.5 y año compatible 1; si no, 0 = sin match.
     * El año es compatible con un margen de ±1.
     */
    static int pickResult(org.json.JSONArray results, String search, int year, boolean isMovie) {
        if (results == null || results.length() == 0) return 0;
        String qn = normalize(search);
        int bestId = 0; double bestScore = 0;
        // Only the first 5 results are scored.
        for (int i = 0, n = Math.min(5, results.length()); i < n; i++) {
            org.json.JSONObject it = results.optJSONObject(i);
            if (it == null || it.optInt("id") <= 0) continue;
            String name = it.optString(isMovie ? "title" : "name", "");
            String orig = it.optString(isMovie ? "original_title" : "original_name", "");
            int ry = yearOf(it.optString(isMovie ? "release_date" : "first_air_date", ""));
            boolean exactPri = normalize(name).equals(qn);
            boolean exactAlt = normalize(orig).equals(qn);
            boolean exact = exactPri || exactAlt;
            double sim = Math.max(similarity(name, search), similarity(orig, search));
            // An unknown year on either side counts as compatible.
            boolean yOk = year <= 0 || ry <= 0 || Math.abs(ry - year) <= 1;
            double score;
            if (exact && yOk) score = 3 + ((year > 0 && ry == year) ? 1 : 0);
            else if (exact) score = 1.5;
            else if (sim >= 0.6 && year > 0 && yOk) score = 2;
            else if (sim >= 0.5 && results.length() == 1 && yOk) score = 1;
            else score = 0;
            // Strictly greater, so on a tie the earlier result wins. A score of 0 never wins, so
            // no match returns 0.
            if (score > bestScore) { bestScore = score; bestId = it.optInt("id"); }
        }
        return bestId;
    }

    /** Una región cuenta si flatrate/free/ads tienen al menos un provider
     *  (buy/rent quedan afuera). */
    private static boolean hasAny(org.json.JSONObject country) {
        if (country == null) return false;
        for (String k : new String[]{"flatrate", "free", "ads"}) {
            org.json.JSONArray a = country.optJSONArray(k);
            if (a != null && a.length() > 0) return true;
        }
        return false;
    }

    /**
     * Resultado de parsear el detalle con proveedores: nombres canónicos de
     * plataforma, "originales" por production_companies (películas) / networks
     * (series), región EC → US como respaldo (nunca ambas).
     */
    static final class Parsed {
        String[] platforms = new String[0];
        String[] originals = new String[0];
        /** "" si no hubo detalle; "EC"/"US", o "EC+US" si ninguna tenía plataformas. */
        String region = "";
        /** nombre canónico → relative_path del logo TMDB. Vacío si ningún
         *  provider lo trae. */
        final java.util.LinkedHashMap<String, String> logos = new java.util.LinkedHashMap<>();
        /** Elenco (hasta 15 nombres) de 'credits' — alimenta la búsqueda por
         *  actor. [] sin elenco. */
        String[] cast = new String[0];
    }

    /**
     * True si el query coincide con algún nombre del elenco, por substring
     * sobre fold(). Un query de menos de 3 letras (sin espacios) da falso.
     */
    static boolean castMatches(String[] cast, String q) {
        if (cast == null || cast.length == 0 || q == null || q.trim().length() < 3) return false;
        String needle = fold(q);
        for (String name : cast) if (fold(name).contains(needle)) return true;
        return false;
    }

    /** Detalle con 'watch/providers' y 'credits' → Parsed. */
    static Parsed parse(org.json.JSONObject detail, boolean isTv) {
        Parsed out = new Parsed();
        if (detail == null) return out;
        org.json.JSONObject wp = detail.optJSONObject("watch/providers");
        org.json.JSONObject results = wp == null ? null : wp.optJSONObject("results");
        org.json.JSONObject region = null;
        if (results != null) {
            // EC is preferred. US is used only when EC has no flatrate/free/ads providers.
            if (hasAny(results.optJSONObject("EC"))) { region = results.optJSONObject("EC"); out.region = "EC"; }
            else if (hasAny(results.optJSONObject("US"))) { region = results.optJSONObject("US"); out.region = "US"; }
        }
        // With no usable region, platforms and originals stay empty; the cast is still read.
        if (region == null) out.region = "EC+US";
        java.util.ArrayList<String> keys = new java.util.ArrayList<>();
        for (String k : new String[]{"flatrate", "free", "ads"}) {
            org.json.JSONArray a = region == null ? null : region.optJSONArray(k);
            if (a == null) continue;
            for (int i = 0; i < a.length(); i++) {
                org.json.JSONObject p = a.optJSONObject(i);
                if (p == null) continue;
                // A null from Platforms.canonical drops the provider.
                String canon = Platforms.canonical(p.optInt("provider_id"),
                        p.optString("provider_name", ""));
                // Deduplicates across flatrate, free and ads, keeping first-seen order. The logo
                // comes only from the first occurrence of each name.
                if (canon != null && !keys.contains(canon)) {
                    keys.add(canon);
                    String logoPath = p.optString("logo_path", "");
                    if (!logoPath.isEmpty() && !out.logos.containsKey(canon)) out.logos.put(canon, logoPath);
                }
            }
        }
        out.platforms = keys.toArray(new String[0]);
        java.util.ArrayList<String> originals = new java.util.ArrayList<>();
        org.json.JSONArray companies = detail.optJSONArray(
                isTv ? "networks" : "production_companies");
        // Originals are a subset of platforms, in the same order. TV checks networks, movies check
        // production_companies.
        for (String key : keys) {
            boolean orig = false;
            if (companies != null) for (int i = 0; i < companies.length() && !orig; i++) {
                org.json.JSONObject c = companies.optJSONObject(i);
                if (c != null && Platforms.isOriginalName(key, c.optString("name", ""), isTv)) orig = true;
            }
            if (orig) originals.add(key);
        }
        out.originals = originals.toArray(new String[0]);
        org.json.JSONArray cast = detail.optJSONObject("credits") == null ? null
                : detail.optJSONObject("credits").optJSONArray("cast");
        if (cast != null) {
            java.util.ArrayList<String> names = new java.util.ArrayList<>();
            // Stops at 15 non-empty names. Blank names are skipped and not counted.
            for (int i = 0, n = cast.length(); i < n && names.size() < 15; i++) { // como mucho 15
                org.json.JSONObject p = cast.optJSONObject(i);
                String name = p == null ? "" : p.optString("name", "").trim();
                if (!name.isEmpty()) names.add(name);
            }
            out.cast = names.toArray(new String[0]);
        }
        return out;
    }
}
