/*
 * Turns a loosely written logo reference into an absolute http or https URL string, or returns an
 * empty string when it cannot. normalize strips quotes and placeholder words, fixes backslashes,
 * resolves scheme-relative, root-relative and bare host/path forms, then passes the result to
 * encodeLoose, which percent-encodes only bytes outside a permissive URL character set.
 */
package com.caltevik.mobile;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class LogoUrl {
    private LogoUrl() {}
    static String normalize(String raw, String origin) {
        if (raw == null) return "";
        String value = raw.trim();
        // Peels nested matching quotes, so "'x'" wrapped in double quotes becomes x.
        while (value.length() >= 2 && ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'")))) {
            value = value.substring(1, value.length() - 1).trim();
        }
        if (value.isEmpty()) return "";
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.equals("null") || lower.equals("none") || lower.equals("undefined") || lower.equals("n/a") || lower.equals("-")) return "";

        // JSON-escaped slashes are unescaped first, then every remaining backslash becomes a
        // forward slash.
        value = value.replace("\\/", "/").replace('\\', '/');
        lower = value.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            int colon = value.indexOf(':');
            // Only the scheme is lowercased; the rest keeps its case.
            value = lower.substring(0, colon) + value.substring(colon);
        } else if (value.startsWith("//")) {
            value = "http:" + value;
        } else if (value.startsWith("/")) {
            if (origin == null || origin.isEmpty()) return "";
            // One trailing slash is cut from origin so the join never yields a double slash.
            value = (origin.endsWith("/") ? origin.substring(0, origin.length() - 1) : origin) + value;
        } else {
            lower = value.toLowerCase(Locale.ROOT);
            int colon = lower.indexOf(':');
            int slash = lower.indexOf('/');
            // A colon before the first slash is rejected unless it is a host:port, which stops
            // other schemes from being accepted as hosts.
            if (colon >= 0 && colon < slash && !lower.matches("^[a-z0-9.-]+:[0-9]+(/.*)?$")) return "";
            // Requires a dotted host with an alphabetic suffix of two or more letters, an optional
            // port and a non-empty path.
            if (!value.matches("^[A-Za-z0-9.-]+\\.[A-Za-z]{2,}(:[0-9]+)?/.+$")) return "";
            value = "http://" + value;
        }
        return encodeLoose(value);
    }
    static String encodeLoose(String value) {
        StringBuilder out = new StringBuilder(value.length() + 16);
        // Works on UTF-8 bytes: a space becomes %20, and a two-byte character becomes two escapes;
        // % is kept, so existing escapes are not encoded twice.
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            int data = b & 0xff;
            boolean safe = (data >= 'A' && data <= 'Z') || (data >= 'a' && data <= 'z') || (data >= '0' && data <= '9')
                    || "-._~:/?#[]@!$&'()*+,;=%".indexOf(data) >= 0;
            if (safe) out.append((char) data);
            else {
                out.append('%');
                out.append("0123456789ABCDEF".charAt(data >> 4));
                out.append("0123456789ABCDEF".charAt(data & 15));
            }
        }
        return out.toString();
    }
}
