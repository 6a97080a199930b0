package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * Recuerda, por canal, el IDIOMA de audio que el usuario eligió en el menú y lo vuelve a
 * aplicar la próxima vez que se entre al mismo canal, aunque cambie el id de la pista
 * (se guarda el idioma, no el id).
 */
final class AudioPreference {
    private AudioPreference() {}

    private static final String PREFS = "audio_pref";

    // Idiomas/regiones que cuentan como Español.
    private static final HashSet<String> SPANISH = new HashSet<>(Arrays.asList(
            "es", "esp", "spa", "spanish", "espanol", "castellano", "latino", "latina", "latam",
            "lat", "castilian", "hispano", "hispana", "latinoamerica", "latinoamericano", "latinoamericana"));

    /** ¿Esta pista es español (busca en el nombre y en el código de idioma)? */
    static boolean isSpanish(String title) {
        String n = TitleFilter.norm(title);
        // Only whole space-separated tokens count, so a code like "es" buried inside a longer word
        // does not match.
        for (String t : n.split(" ")) if (SPANISH.contains(t)) return true;
        return false;
    }

    /** Código de idioma normalizado (es/en/pt/fr/de/it…). Busca ISO en el idioma y nombre
     *  en el título (cubre pistas con título "English" y código "qaa"). */
    static String languageKey(String title, String language) {
        // Language tokens come before title tokens, and the first recognized token wins, so a
        // known code in the language field beats words in the title.
        String s = TitleFilter.norm((language == null ? "" : language) + " " + (title == null ? "" : title));
        if (s.isEmpty()) return "";
        for (String t : s.split(" ")) {
            if (SPANISH.contains(t)) return "es";
            if (t.equals("en") || t.equals("eng") || t.equals("english") || t.equals("ingles")) return "en";
            if (t.equals("pt") || t.equals("por") || t.equals("portuguese") || t.equals("portugues")) return "pt";
            if (t.equals("fr") || t.equals("fra") || t.equals("fre") || t.equals("french") || t.equals("frances")) return "fr";
            if (t.equals("de") || t.equals("deu") || t.equals("ger") || t.equals("german") || t.equals("aleman")) return "de";
            if (t.equals("it") || t.equals("ita") || t.equals("italian") || t.equals("italiano")) return "it";
        }
        // An unrecognized label is stored whole, so pick() later matches only tracks whose
        // normalized language plus title is exactly the same.
        return s; // sin reconocer: la etiqueta cruda
    }

    /** Elige la pista a re-aplicar: si hay una recordada por idioma la usa, si no, español.
     *  -1 = no cambiar (menos de 2 pistas, ya correcta, o no hay). */
    static int pick(int[] ids, String[] titles, String[] langs, int currentGroup, String desiredKey) {
        int n = ids == null ? 0 : ids.length;
        // With fewer than two tracks there is nothing to switch to.
        if (n < 2) return -1;
        if (desiredKey != null && !desiredKey.isEmpty()) {
            for (int i = 0; i < n; i++) {
                if (languageKey(titles[i], langs[i]).equals(desiredKey)) {
                    // The first track with the remembered language wins. If it is already playing,
                    // the result is -1 with no Spanish fallback.
                    return ids[i] == currentGroup ? -1 : ids[i];
                }
            }
        }
        // Spanish is also the fallback when the remembered language matches no track.
        for (int i = 0; i < n; i++) {
            if (isSpanish(titles[i]) || isSpanish(langs[i])) {
                return ids[i] == currentGroup ? -1 : ids[i];
            }
        }
        return -1;
    }

    /** Etiqueta del menú: idioma + códec + canales (ej. "Español · E-AC3 · 5.1"). */
    static String label(String title, String language, String codec, int channels, int index) {
        String t = title == null ? "" : title.trim();
        String l = language == null ? "" : language.trim();
        String base = !t.isEmpty() ? t : (!l.isEmpty() ? l : "Pista " + (index + 1));
        // The language is added only when the title does not already contain it, e.g. title "Audio
        // 1" with language "spa" gives "Audio 1 (spa)".
        if (!t.isEmpty() && !l.isEmpty() && !TitleFilter.norm(t).contains(TitleFilter.norm(l))) {
            base = base + " (" + l + ")";
        }
        StringBuilder sb = new StringBuilder(base);
        if (codec != null && !codec.isEmpty()) sb.append(" \u00b7 ").append(codec);
        if (channels > 0) {
            sb.append(" \u00b7 ");
            sb.append(channels == 6 ? "5.1" : channels == 8 ? "7.1"
                    : channels == 2 ? "est\u00e9reo" : channels == 1 ? "mono" : channels + " canales");
        }
        return sb.toString();
    }

    /** Idioma (normalizado) recordado para este canal, o "" si no hay. */
    static String saved(Context ctx, String channelKey) {
        // "" means nothing is saved, and pick() ignores an empty key.
        if (ctx == null || channelKey == null || channelKey.isEmpty()) return "";
        try {
            return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(channelKey, "");
        } catch (Throwable ignored) { return ""; }
    }

    /** Guarda el idioma de la pista elegida para este canal. */
    static void remember(Context ctx, String channelKey, String title, String language) {
        if (ctx == null || channelKey == null || channelKey.isEmpty()) return;
        String key = languageKey(title, language);
        if (key.isEmpty()) return;
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Past 600 channels, every saved language is wiped. Clearing runs before the put so
            // the new entry survives.
            if (p.getAll().size() > 600) p.edit().clear().apply(); // tope blando
            p.edit().putString(channelKey, key).apply();
        } catch (Throwable ignored) { }
    }

    /** Pasa el texto a minúsculas (Locale.ROOT); null da "". */
    static String normLower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
