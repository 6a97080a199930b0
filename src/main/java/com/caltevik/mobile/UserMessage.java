/*
 * Turns a throwable or raw error text into a short Spanish message for the user. of() walks the
 * cause chain looking for connection-type exceptions and returns NETWORK on the first match.
 * Otherwise it hands the outermost message to clean(). clean() maps status-code texts, network
 * keywords and text that looks technical (URLs, IPv4 addresses, host names, package or exception
 * names, anything over 160 characters) to fixed texts or the fallback, and returns any other text
 * trimmed.
 */
package com.caltevik.mobile;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

final class UserMessage {
    static final String BUSY = "Hay demasiados intentos. Espera un momento e inténtalo de nuevo.";

    static final String NETWORK =
            "No se pudo conectar. Revisa tu conexión a internet e inténtalo de nuevo.";

    static final String SERVICE =
            "El servicio no está disponible en este momento. Inténtalo de nuevo en unos minutos.";

    private UserMessage() {
    }

    static String of(Throwable throwable, String fallback) {
        Throwable current = throwable;
        int depth = 0;
        // At most eight throwables are checked, so a long or cyclic cause chain still ends; a
        // connection error nested as the ninth cause is not seen.
        while (current != null && depth++ < 8) {
            if (isConnection(current)) {
                return NETWORK;
            }
            current = current.getCause();
        }
        // Only the outermost message is cleaned, not the messages of its causes.
        return throwable == null ? (fallback == null ? SERVICE : fallback) : clean(throwable.getMessage(), fallback);
    }

    static String clean(String message, String fallback) {
        String safe = safeFallback(fallback);
        if (message == null) return safe;
        String raw = message.trim();
        if (raw.isEmpty()) return safe;

        Matcher status = HTTP_CODE.matcher(raw);
        // matches() needs the whole text to fit, so "HTTP 429 Too Many Requests" gives BUSY while
        // "Respuesta 500" gives the fallback.
        if (status.matches()) {
            return "429".equals(status.group(1)) ? BUSY : safe;
        }

        String lower = raw.toLowerCase(Locale.ROOT);
        // Lowercasing with Locale.ROOT keeps these checks independent of the device language;
        // "Read timed out" yields NETWORK.
        if (lower.contains("unable to resolve host")
                || lower.contains("failed to connect")
                || lower.contains("connection refused")
                || lower.contains("timed out")
                || lower.contains("timeout")
                || lower.contains("unreachable")
                || lower.contains("ssl")
                || lower.contains("handshake")
                || lower.contains("socket")) {
            return NETWORK;
        }

        // HOST catches dotted names that end in a letter label, such as api.example.org, and the
        // last regex catches any text containing "exception" or a package-like prefix.
        if (URL.matcher(raw).find()
                || IPV4.matcher(raw).find()
                || HOST.matcher(raw).find()
                || lower.matches(".*(exception|\\b(error:|java\\.|javax\\.|android\\.|org\\.|com\\.)).*")
                || raw.length() > 160) {
            return safe;
        }
        return raw;
    }

    private static boolean isConnection(Throwable throwable) {
        return throwable instanceof UnknownHostException
                || throwable instanceof ConnectException
                || throwable instanceof NoRouteToHostException
                || throwable instanceof SocketException
                || throwable instanceof SSLException
                || throwable instanceof EOFException
                || throwable instanceof InterruptedIOException;
    }

    private static String safeFallback(String fallback) {
        return fallback == null || fallback.isEmpty() ? SERVICE : fallback;
    }

    private static final Pattern URL =
            Pattern.compile("(?i)\\b[a-z][a-z0-9+.-]*://");
    private static final Pattern IPV4 =
            Pattern.compile("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b");
    private static final Pattern HOST =
            Pattern.compile("(?i)\\b[a-z0-9-]{2,}(\\.[a-z0-9-]{2,})*\\.[a-z]{2,24}\\b");
    private static final Pattern HTTP_CODE =
            Pattern.compile("^(?:Respuesta|HTTP|Error)\\s*(\\d{3})\\b.*$", Pattern.CASE_INSENSITIVE);
}
