package com.caltevik.mobile;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.MediaPlayer;

/**
 * Compuerta de revelado: sigue Playing->Vout->primer cuadro de una reproducción.
 *
 * Invariantes:
 *  - Mientras la compuerta está activa el reproductor se mantiene en volumen 0.
 *  - El token identifica la reproducción a la que pertenece cada aviso.
 *  - Tras el Vout se revela cuando el contador de cuadros mostrados llega a 1 (y pasaron
 *    120 ms), o por tiempo si el contador no está disponible o sigue en cero.
 *  - Sin Vout, un stream sin pista de video se revela como solo audio; si pasa el plazo
 *    sin imagen se llama a Stall.
 */
final class VideoGate {
    interface Reveal {
        void onReveal(int token, String reason);
    }

    interface Stall {
        void onStall(int token, String reason);
    }

    private static final long POLL_MS = 100;
    private static final long AFTER_FRAME_MS = 120;
    private static final long NO_STATS_DELAY_MS = 900;
    static final long NO_VOUT_TIMEOUT_MS = 6000;
    private static final long AUDIO_ONLY_CHECK_MS = 2500;
    private static final long STATS_TIMEOUT_MS = 2500;

    /**
     * The tick always runs on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Reveal reveal;
    private final Stall stall;
    private int token;
    private boolean active;
    private boolean voutSeen;
    private long voutAt;
    private long playingAt;
    private long noVoutTimeout = NO_VOUT_TIMEOUT_MS;
    private MediaPlayer player;
    /**
     * Polls every 100 ms and re-posts itself until it decides. It then deactivates and fires
     * exactly one of reveal or stall.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!active) return;
            MediaPlayer target = player;
            if (target != null) {
                // Volume is forced to 0 on every poll, so the player stays muted for as long as
                // the gate is active.
                try {
                    target.setVolume(0);
                } catch (Throwable ignored) {
                }
            }
            long now = SystemClock.uptimeMillis();
            String revealReason = null;
            String stallReason = null;
            if (!voutSeen) {
                // The no-image clock starts only at playing(). Before that the gate waits with no
                // timeout until cancel() or begin().
                if (playingAt == 0) {
                    ui.postDelayed(this, POLL_MS);
                    return;
                }
                long sincePlaying = now - playingAt;
                // Only a count of exactly 0 means audio only. An unreadable count (-1) falls
                // through to the no-image timeout.
                if (sincePlaying >= AUDIO_ONLY_CHECK_MS && videoTracks(target) == 0) {
                    revealReason = "solo audio (sin pista de video)";
                } else if (sincePlaying >= noVoutTimeout) {
                    // Whole seconds only, so a 6500 ms timeout reads "6 s".
                    stallReason = "sin imagen tras " + (noVoutTimeout / 1000) + " s";
                } else {
                    ui.postDelayed(this, POLL_MS);
                    return;
                }
            } else {
                // -1 means the counter is unavailable, and 0 means it exists but no frame has been
                // shown yet.
                int shown = displayedPictures(target);
                if (shown >= 1 && now - voutAt >= AFTER_FRAME_MS) {
                    revealReason = "primer cuadro mostrado (" + shown + ")";
                } else if (shown < 0 && now - voutAt >= NO_STATS_DELAY_MS) {
                    revealReason = "Vout + espera (sin estadísticas)";
                } else if (shown == 0 && now - voutAt >= STATS_TIMEOUT_MS) {
                    revealReason = "Vout sin contador de cuadros (2,5 s)";
                } else {
                    ui.postDelayed(this, POLL_MS);
                    return;
                }
            }
            // Cleared before the callback, so a callback that calls begin() starts a fresh gate
            // instead of having it switched off.
            active = false;
            if (revealReason != null) reveal.onReveal(token, revealReason);
            else stall.onStall(token, stallReason);
        }
    };

    VideoGate(Reveal reveal, Stall stall) {
        this.reveal = reveal;
        this.stall = stall;
    }

    /** Abre el gate para una reproducción nueva con sello `token`. */
    void begin(MediaPlayer player, int token) {
        begin(player, token, NO_VOUT_TIMEOUT_MS);
    }

    void begin(MediaPlayer player, int token, long noVoutTimeoutMs) {
        // Drops any pending tick, so only one polling chain runs and it belongs to the new token.
        ui.removeCallbacks(tick);
        this.player = player;
        this.token = token;
        active = true;
        voutSeen = false;
        playingAt = 0;
        voutAt = 0;
        // A shorter timeout cannot be set. Values below 6000 ms are raised to 6000.
        noVoutTimeout = Math.max(NO_VOUT_TIMEOUT_MS, noVoutTimeoutMs);
        ui.post(tick);
    }

    /** Marca Playing: arranca el reloj de espera de imagen. */
    void playing() {
        // Only the first Playing after begin() counts. Later Playing events do not restart the
        // clock.
        if (active && playingAt == 0) playingAt = SystemClock.uptimeMillis();
    }

    /**
     * Dispara en estado Vout. Libera según displayedPictures si el contador está disponible,
     * o 900 ms después del Vout cuando no hay estadísticas.
     */
    void vout() {
        if (active && !voutSeen) {
            voutSeen = true;
            voutAt = SystemClock.uptimeMillis();
        }
    }

    /** Cancela la observación. */
    void cancel() {
        active = false;
        player = null;
        ui.removeCallbacks(tick);
    }

    boolean active() {
        return active;
    }

    private static int videoTracks(MediaPlayer player) {
        if (player == null) return -1;
        try {
            Object count = player.getClass().getMethod("getVideoTracksCount").invoke(player);
            return (Integer) count;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * MIN_VALUE marks an unreadable id. It stays distinct from -1, which trackLabel treats as
     * disabled.
     */
    static int trackId(MediaPlayer player, String method) {
        if (player == null) return Integer.MIN_VALUE;
        try {
            Object value = player.getClass().getMethod(method).invoke(player);
            return (Integer) value;
        } catch (Throwable ignored) {
            return Integer.MIN_VALUE;
        }
    }

    static String trackLabel(String name, int id, int current) {
        if (id == -1 || (name != null && name.equalsIgnoreCase("disable"))) return "Desactivado";
        // current is zero-based, so index 0 gives "Pista 1".
        if (name == null || name.trim().isEmpty()) return "Pista " + (current + 1);
        return name;
    }

    static String videoInfo(MediaPlayer player) {
        if (player == null) return "sin reproductor";
        try {
            Object track = player.getClass().getMethod("getCurrentVideoTrack").invoke(player);
            if (track == null) return "sin pista de video";
            Class<?> type = track.getClass();
            String codec = String.valueOf(type.getField("codec").get(track));
            int width = type.getField("width").getInt(track);
            int height = type.getField("height").getInt(track);
            String profile = "";
            // Profile and level are optional. If either is missing, the rest of the info is still
            // returned.
            try {
                profile = " perfil " + type.getField("profile").getInt(track) + " nivel "
                        + type.getField("level").getInt(track);
            } catch (Throwable ignored) {
            }
            return codec + " " + width + "x" + height + profile;
        } catch (Throwable ignored) {
            return "no disponible";
        }
    }

    /** Contador de cuadros mostrados del medio actual; -1 si no disponible. */
    private static int displayedPictures(MediaPlayer player) {
        if (player == null) return -1;
        Object media = null;
        try {
            // The media from getMedia is released in finally on every path, including when reading
            // stats fails.
            media = player.getClass().getMethod("getMedia").invoke(player);
            if (media == null) return -1;
            Object stats = media.getClass().getMethod("getStats").invoke(media);
            if (stats == null) return -1;
            return stats.getClass().getField("displayedPictures").getInt(stats);
        } catch (Throwable ignored) {
            return -1;
        } finally {
            TrackInfo.release(media);
        }
    }
}
