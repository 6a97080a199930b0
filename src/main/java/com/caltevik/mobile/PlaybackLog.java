package com.caltevik.mobile;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * Registro en memoria de los eventos de reproducción.
 *
 * <p>No escribe en disco: guarda las últimas {@link #MAX} líneas, cada una con su hora,
 * mientras el proceso siga vivo.</p>
 */
final class PlaybackLog {

    /** Líneas que se conservan; al llegar al tope se descarta la más antigua. */
    private static final int MAX = 300;

    private static final ArrayDeque<String> lines = new ArrayDeque<>();
    /**
     * The shared formatter keeps internal state; it is only used inside the synchronized add, so
     * two calls never format at once.
     */
    private static final SimpleDateFormat STAMP = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    private PlaybackLog() {}

    /** Añade una línea con su hora. */
    static synchronized void add(String line) {
        if (line == null) return;
        // Dropping the oldest before appending keeps the deque at no more than MAX entries.
        if (lines.size() >= MAX) lines.removeFirst();
        lines.addLast("[" + STAMP.format(new Date()) + "] " + line);
    }

    /** Las últimas {@code max} líneas (al menos una), listas para mostrarse en un diálogo. */
    static synchronized String text(int max) {
        if (lines.isEmpty()) return "Todavía no hay registros. Abre un canal y vuelve a mirar aquí.";
        // With 300 lines and max 50, skip is 250 and the last 50 are shown. A max of zero or less
        // still returns one line.
        int skip = Math.max(0, lines.size() - Math.max(1, max));
        StringBuilder out = new StringBuilder();
        int i = 0;
        for (String line : lines) {
            if (i++ >= skip) out.append(line).append('\n');
        }
        return out.toString();
    }

    /** Vacía el registro. */
    static synchronized void clear() {
        lines.clear();
    }

    /** Líneas registradas. */
    static synchronized int size() {
        return lines.size();
    }
}
