/*
 * Picks a small sport badge to sit beside a match card's text when the match has no home logo.
 * deporte scans the match's home name, competition and channel names against an ordered list of
 * patterns and returns the first hit. That index points into four parallel tables. fila wraps the
 * card's text view in a row with that badge. logo prefers a league image URL cached in shared
 * preferences and drawn by the activity's own whiteShield method, and otherwise uses an emoji on a
 * white rounded tile. When no URL is cached, pedir fetches it once per session on a background
 * thread, stores it and asks the activity to refresh.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class EventoLogo {

    private static final String PREFS = "evento_logos";

    // Tablas paralelas por deporte: clave de caché, regex, ruta ESPN (null = sólo emoji) y emoji de respaldo.
    private static final String[] CLAVE = new String[]{
            "ufc", "nfl", "nba", "mlb", "nhl",
            "lucha", "atp", "wta", "tenis", "f1",
            "beisbol", "mma", "boxeo", "futbol",
    };
    /**
     * Order decides the sport, because deporte returns the first index that matches. A title with
     * both "UFC" and "MMA" lands on 0 and gets a league image rather than 11, and "ATP" or "WTA"
     * are tried before the general tennis entry 8. All patterns are lowercase, so they expect
     * lowercased text.
     */
    private static final Pattern[] PATRONES = new Pattern[]{
            /* 0 */ Pattern.compile("\\bufc\\b"),
            /* 1 */ Pattern.compile("\\bnfl\\b|redzone|red zone"),
            /* 2 */ Pattern.compile("\\bnba\\b"),
            /* 3 */ Pattern.compile("\\bmlb\\b"),
            /* 4 */ Pattern.compile("\\bnhl\\b"),
            /* 5 */ Pattern.compile("\\bwwe\\b|\\baew\\b|smackdown|\\braw\\b|lucha libre|\\bwrestling\\b|\\btna\\b|\\bcmll\\b|\\baaa\\b"),
            /* 6 */ Pattern.compile("\\batp\\b"),
            /* 7 */ Pattern.compile("\\bwta\\b"),
            /* 8 */ Pattern.compile("\\btenis\\b|\\btennis\\b|roland garros|wimbledon|us open|copa davis"),
            /* 9 */ Pattern.compile("\\bf1\\b|formula 1|formula uno"),
            /*10 */ Pattern.compile("\\blidom\\b|beisbol|baseball|\\blmp\\b|serie del caribe|\\blvbp\\b|\\blbpr\\b"),
            /*11 */ Pattern.compile("\\bmma\\b|\\bpfl\\b|bellator|\\bone fc\\b|\\btitan\\b|fight pass"),
            /*12 */ Pattern.compile("\\bbox\\b|boxeo|boxing|\\bdazn\\b|\\bpbc\\b|top rank|matchroom"),
            /*13 */ Pattern.compile("futbol|soccer|\\bliga\\b|champions|libertadores|sudamericana|premier league|laliga"),
    };
    /**
     * Null means no league image is ever requested and the emoji is always used. Non-null entries
     * are also the path segment of the scoreboard request in pedir. Every table must keep the same
     * length and order as PATRONES.
     */
    private static final String[] LIGA = new String[]{
            "mma/ufc", "football/nfl", "basketball/nba", "baseball/mlb", "hockey/nhl",
            null, "tennis/atp", "tennis/wta", null, "racing/f1", null, null, null, null,
    };
    private static final String[] EMOJI = new String[]{
            "\ud83e\udd4a", "\ud83c\udfc8", "\ud83c\udfc0", "\u26be", "\ud83c\udfd2",
            "\ud83e\udd3c", "\ud83c\udfbe", "\ud83c\udfbe", "\ud83c\udfbe", "\ud83c\udfce",
            "\u26be", "\ud83e\udd4a", "\ud83e\udd4a", "\u26bd",
    };

    /**
     * Holds cache keys whose fetch is running or has succeeded in this process. All access
     * synchronizes on the set itself, because the worker thread removes keys on failure.
     */
    private static final Set<String> pedidos = new HashSet<>();

    private EventoLogo() {}

    /** Deporte según nombre, competición y canales. -1 si no se reconoce o ya tiene logo. */
    static int deporte(MatchesLogic.Match m) {
        if (m == null) return -1;
        if (m.homeLogo != null && !m.homeLogo.trim().isEmpty()) return -1;  // ya tiene logo válido
        StringBuilder sb = new StringBuilder();
        if (m.home != null) sb.append(m.home).append(' ');
        if (m.competition != null) sb.append(m.competition).append(' ');
        // A null channel list or a failing iteration is swallowed, and the text gathered so far is
        // kept.
        try {
            for (MatchesLogic.Channel c : m.channels) {
                if (c != null && c.name != null) sb.append(c.name).append(' ');
            }
        } catch (Throwable ignored) {}
        String txt;
        // If norm throws, a plain lowercase copy still lets the lowercase patterns match.
        try { txt = MatchesLogic.norm(sb.toString()); }
        catch (Throwable t) { txt = sb.toString().toLowerCase(Locale.ROOT); }
        // Underscore is a word character, so "NBA_TV" would not satisfy \bnba\b. Turning
        // separators into spaces makes it "nba tv", which does.
        txt = txt.replace('|', ' ').replace('-', ' ').replace('_', ' ');
        for (int i = 0; i < PATRONES.length; i++) {
            if (PATRONES[i].matcher(txt).find()) return i;
        }
        return -1;
    }

    /**
     * Una fila {@code [insignia][vista]} para una tarjeta de partido.
     * Si no se reconoce el deporte o falla algo, devuelve la vista original.
     */
    static View fila(Activity a, TextView vista, MatchesLogic.Match m) {
        try {
            int idx = deporte(m);
            if (a == null || vista == null || idx < 0) return vista;
            // Converts 30dp to pixels; at density 2.75 that is round(82.5) = 83 px, used for both
            // the badge's width and height.
            int size = dp(a, 30);
            View icono = logo(a, idx, size);
            if (icono == null) return vista;

            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(size, size);
            ip.setMargins(0, 0, dp(a, 10), 0);
            row.addView(icono, ip);
            // Zero width with weight 1 lets the text take all the space left after the fixed badge
            // and its margin.
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            row.addView(vista, tp);
            return row;
        } catch (Throwable e) {
            return vista;
        }
    }

    private static View logo(Activity a, int idx, int size) {
        String liga = LIGA[idx];
        String url = "";
        // For sports without a league path the cache is never read, and the emoji tile is returned
        // directly.
        if (liga != null) {
            url = prefs(a).getString(CLAVE[idx], "");
            if (url.isEmpty()) pedir(a, idx);   // catálogo lazy desde ESPN (una vez, cacheado)
        }
        if (!url.isEmpty()) {
            try {
                // getDeclaredMethod only looks at the activity's exact runtime class, not its
                // superclasses. If the method is missing, throws or returns something that is not
                // a View, the emoji tile is used instead. The raw value 30 is passed here, not the
                // pixel size.
                Method w = a.getClass()
                        .getDeclaredMethod("whiteShield", String.class, int.class);
                w.setAccessible(true);
                Object v = w.invoke(a, url, 30);
                if (v instanceof View) return (View) v;
            } catch (Throwable ignored) {}
        }
        return insignia(a, EMOJI[idx], size);
    }

    private static View insignia(Context ctx, String emoji, int size) {
        TextView t = new TextView(ctx);
        t.setText(emoji);
        t.setGravity(Gravity.CENTER);
        t.setIncludeFontPadding(false);
        // Text size is 55% and corner radius 30% of the pixel size; for 83 px that gives about
        // 45.65 px text and a 24.9 px radius.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.55f);
        GradientDrawable card = new GradientDrawable();
        card.setShape(GradientDrawable.RECTANGLE);
        card.setCornerRadius(size * 0.30f);
        card.setColor(0xFFFFFFFF);
        t.setBackground(card);
        return t;
    }

    private static void pedir(Activity a, int idx) {
        final String key = CLAVE[idx];
        // add returns false for a key already present, so concurrent calls for the same sport
        // start only one thread.
        synchronized (pedidos) {
            if (!pedidos.add(key)) return;   // ya en curso / ya resuelto esta sesión
        }
        // The thread keeps only the application context and a weak reference, so a closed activity
        // can still be collected while the request runs.
        final Context app = a.getApplicationContext();
        final WeakReference<Activity> ref = new WeakReference<>(a);
        Thread th = new Thread(new Runnable() {
            public void run() {
                String href = "";
                try {
                    JSONObject j = EspnSports.getJson(
                            System.getProperty("caltevik.espn", "https://site.api.espn.com") + "/apis/site/v2/sports/" + LIGA[idx] + "/scoreboard");
                    JSONArray leagues = j == null ? null : j.optJSONArray("leagues");
                    JSONObject league = leagues == null ? null : leagues.optJSONObject(0);
                    JSONArray logos = league == null ? null : league.optJSONArray("logos");
                    if (logos != null) {
                        // Takes the first logo whose rel list does not mention "dark".
                        // String.valueOf turns a missing rel into "null", so such an entry also
                        // qualifies.
                        for (int i = 0; i < logos.length() && href.isEmpty(); i++) {
                            JSONObject lg = logos.optJSONObject(i);
                            if (lg == null) continue;
                            String rel = String.valueOf(lg.optJSONArray("rel"));
                            if (!rel.contains("dark")) href = lg.optString("href", "");
                        }
                        // If every logo is marked dark, the first one is used anyway.
                        if (href.isEmpty() && logos.length() > 0) {
                            JSONObject lg = logos.optJSONObject(0);
                            if (lg != null) href = lg.optString("href", "");
                        }
                    }
                } catch (Throwable ignored) {}
                // An empty result, or one not starting with "http", counts as failure.
                if (href == null || !href.startsWith("http")) {
                    synchronized (pedidos) { pedidos.remove(key); }   // reintentar luego
                    return;
                }
                // The URL is persisted under the sport's key. Later sessions therefore read it
                // from preferences and never enter pedir for that sport.
                prefs(app).edit().putString(key, href).apply();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        try {
                            Activity ac = ref.get();
                            // The refresh runs on the main thread only if the activity still
                            // exists, is a MainActivity and is not finishing. Otherwise the cached
                            // URL simply shows on the next build.
                            if (ac instanceof MainActivity && !ac.isFinishing()) {
                                ((MainActivity) ac).evxRefresh();
                            }
                        } catch (Throwable ignored) {}
                    }
                });
            }
        }, "evento-logo");
        // A daemon thread does not on its own keep the process alive.
        th.setDaemon(true);
        th.start();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static int dp(Context c, int v) {
        // Rounds to the nearest pixel, for example 10dp at density 2.75 gives round(27.5) = 28.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }
}
