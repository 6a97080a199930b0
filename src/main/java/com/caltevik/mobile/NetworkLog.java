/*
 * Forwards diagnostic text to PlaybackLog, reduces URLs to scheme, host, port and path, and reads
 * or wipes a log kept in the network_log shared preferences.
 */
package com.caltevik.mobile;

import android.content.Context;

import java.net.URL;

/** Network diagnostics; records are forwarded to PlaybackLog. */
final class NetworkLog {
    static final boolean ENABLED = false;
    private static final String PREFS = "network_log";
    private static final int MAX_LINES = 250;
    private NetworkLog() {}
    static synchronized void record(Context c, String s) {
        PlaybackLog.add(s);
    }
    static String safeAddress(String u) {
        try {
            URL x = new URL(u);
            int p = x.getPort();
            return x.getProtocol() + "://" + x.getHost()
                    + (p > 0 ? ":" + p : "") + x.getPath();
        } catch (Throwable ignored) {
            return "(dirección no válida)";
        }
    }
    static String text(Context c) {
        try {
            String out = c.getApplicationContext().getSharedPreferences(PREFS, 0).getString("log", "");
            // An empty or missing entry yields a hint text rather than an empty string.
            return out.isEmpty()
                    ? "Todavía no hay registros. Usa la app un momento (o entra a Inicio) y vuelve a abrir este diagnóstico."
                    : out;
        } catch (Throwable t) {
            return "No se pudo leer el registro.";
        }
    }
    static void clear(Context c) {
        try {
            c.getApplicationContext().getSharedPreferences(PREFS, 0).edit().clear().apply();
        } catch (Throwable ignored) {
        }
    }
}
