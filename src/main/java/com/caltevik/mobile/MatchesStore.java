package com.caltevik.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Estado compartido de Partidos: el snapshot vigente se guarda en memoria + prefs, y la
 * consulta de /api/matches vive acá. El cálculo de cada dato vive en MatchesLogic.
 */
final class MatchesStore {
    private static final String PREFS = "matches";
    private static final String KEY = "json";
    private static final long FRESH_MS = 60_000L;

    /**
     * The list is replaced as a whole and never mutated here, so readers can keep a list while a
     * refresh swaps it.
     */
    private static volatile List<MatchesLogic.Match> current = new ArrayList<>();
    private static volatile String lastRaw;
    private static volatile long loadedAt;
    private static volatile boolean loading;
    private static volatile boolean cacheRead;

    private MatchesStore() { }

    /** Último snapshot bueno (memoria o prefs). Nunca null. */
    static List<MatchesLogic.Match> matches(Context ctx) {
        // Set before reading so prefs are tried only once per process, even if parsing fails.
        if (!cacheRead) {
            cacheRead = true;
            try {
                String raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
                // Skipped when a network load already filled current, so the older prefs never
                // overwrite it.
                if (raw != null && current.isEmpty()) {
                    current = MatchesLogic.parse(new JSONObject(raw));
                    lastRaw = raw;
                }
            } catch (Throwable ignored) { }
        }
        return current;
    }

    /** Pide el detalle de un partido en segundo plano. cb corre en el hilo principal,
     *  con un MatchDetail vacío si la consulta falló. */
    static void detail(final Context ctx, final String matchId,
                       final MatchDetail.Callback cb) {
        // The application context is used so the worker thread doesn't hold the caller's context.
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            MatchDetail d = new MatchDetail();
            try {
                // The id is URL-encoded so characters like & or spaces stay inside the query
                // value.
                JSONObject j = RemotePlatforms.getJson(app, "/api/matches/detail?id="
                        + URLEncoder.encode(matchId, "UTF-8"),
                        "partido", 1_000_000L, 15000);
                if (j != null) d = MatchDetail.parse(j);
            } catch (Throwable ignored) { }
            // Any failure leaves d as an empty MatchDetail. cb always runs exactly once on the
            // main thread.
            final MatchDetail res = d;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() { cb.done(res); }
            });
        } }, "partido-detalle").start();
    }

    /** Segundos desde la última actualización exitosa (>=0); -1 si aún no hubo una. */
    static long ageSeconds() {
        if (loadedAt == 0) return -1;
        // Clamped at 0 if the wall clock moves back.
        return Math.max(0, (System.currentTimeMillis() - loadedAt) / 1000);
    }

    /** ¿El snapshot es más viejo que FRESH_MS? */
    static boolean stale() {
        // Before any load loadedAt is 0, so this returns true.
        return System.currentTimeMillis() - loadedAt > FRESH_MS;
    }

    /**
     * Pide /api/matches y, si llega y es distinto, lo guarda y avisa en el hilo principal. force=true
     * ignora el debounce. Si ya hay un fetch en vuelo, se ignora.
     */
    static void refresh(Context ctx, boolean force, final Runnable onChanged) {
        refreshIfOlder(ctx, force ? 0 : FRESH_MS, onChanged);
    }

    /**
     * Como {@link #refresh} pero solo pega al origen si el snapshot tiene más de {@code maxAgeMs}
     * (0 = siempre).
     */
    static void refreshIfOlder(final Context ctx, long maxAgeMs, final Runnable onChanged) {
        if (loading) return;
        // loadedAt is 0 until the first success, so the first call always fetches.
        if (maxAgeMs > 0 && System.currentTimeMillis() - loadedAt <= maxAgeMs) return;
        loading = true;
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            boolean changed = false;
            try {
                JSONObject j = RemotePlatforms.getJson(app, "/api/matches", "partidos", 2_000_000L, 10000);
                // A reply without a "matches" array counts as a failure: nothing is stored and
                // loadedAt stays.
                if (j != null && j.optJSONArray("matches") != null) {
                    String raw = j.toString();
                    // Updated even when the content is unchanged.
                    loadedAt = System.currentTimeMillis();   // "hace Xs" = última consulta exitosa
                    // Comparing the raw string avoids re-parsing, rewriting prefs and calling back
                    // when nothing changed.
                    if (!raw.equals(lastRaw)) {
                        current = MatchesLogic.parse(j);
                        lastRaw = raw;
                        changed = true;
                        try { app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, raw).apply(); }
                        catch (Throwable ignored) { }
                    }
                }
            } catch (Throwable ignored) { }
            // Cleared on every path, so a failed fetch doesn't block later refreshes.
            loading = false;
            if (changed && onChanged != null)
                new Handler(Looper.getMainLooper()).post(onChanged);
        } }, "partidos").start();
    }
}
