package com.caltevik.mobile;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Matching de títulos contra una búsqueda de texto, con una única versión de
 * la normalización.
 */
final class TitleFilter {
    private TitleFilter() {}

    /**
     * Normaliza un título a minúsculas sin diacríticos, SOLO alfanuméricos y
     * espacios. Se descompone en NFD y se descartan las marcas diacríticas
     * (NON_SPACING_MARK); cualquier otro carácter no alfanumérico se convierte
     * en un único separador, así "S.W.A.T." y "S W A T" quedan iguales.
     */
    static String norm(String s) {
        if (s == null) return "";
        String decomposed = Normalizer.normalize(s, Normalizer.Form.NFD);
        StringBuilder out = new StringBuilder(decomposed.length());
        // Starting as true drops leading separators, and runs of separators collapse into one
        // space: "S.W.A.T." gives "s w a t ".
        boolean lastSpace = true;
        for (int i = 0; i < decomposed.length(); i++) {
            char c = decomposed.charAt(i);
            // NFD splits "é" into "e" plus a combining mark. Skipping the mark keeps the "e".
            if (Character.getType(c) == Character.NON_SPACING_MARK) continue;
            if (Character.isLetterOrDigit(c)) {
                out.append(Character.toLowerCase(c));
                lastSpace = false;
            } else if (!lastSpace) {
                out.append(' ');
                lastSpace = true;
            }
        }
        // trim removes the one trailing separator left by the loop.
        return out.toString().trim().toLowerCase(Locale.ROOT);
    }

    /** Cada palabra de la búsqueda debe aparecer como substring del título:
     *  "sim" coincide con "Simpsons". Una búsqueda vacía coincide con todo. */
    static boolean matches(String title, String query) {
        String spaced = norm(query);
        if (spaced.isEmpty()) return true;
        String t = norm(title);
        // Words match independently and in any order, so "son sim" also matches "Simpsons".
        for (String word : spaced.split(" ")) {
            if (!word.isEmpty() && !t.contains(word)) return false;
        }
        return true;
    }
}
