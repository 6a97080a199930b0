package com.caltevik.mobile;

/**
 * Probatoria de audio al iniciar una película o serie (los live usan AudioStartWatch).
 *
 * Mismos escalones que AudioStartWatch, más una sola reapertura con el perfil tolerante antes de
 * rendirse. Esa reapertura se conserva entre begin() (la recarga vuelve a llamar a begin) y solo
 * reset() la libera.
 */
final class AudioWatch {
    static final long GRACE_MS = 1500;     // espera mínima desde el inicio antes de decidir
    static final long STEP_MS = 2200;      // entre reintentos

    static final int NONE = 0;
    static final int REAPPLY_VOLUME = 1;
    //   SELECT_TRACK    hay pistas pero ninguna elegida: value = pista a fijar.
    static final int SELECT_TRACK = 2;
    //   REOPEN_SILENT   el decoder recibe muestras pero nada suena: se reabre una vez.
    static final int REOPEN_SILENT = 3;
    //   GIVE_UP         value = -2 sin pistas, -3 decodificó sin sonar, -4 no decodificó.
    static final int GIVE_UP = 4;
    static final int HEALTHY = 5;
    //   REOPEN_NOT_STARTED  sin estadísticas tras reaplicar el volumen: se reabre una vez.
    static final int REOPEN_NOT_STARTED = 6;
    //   REOPEN_LATE     VLC descarta buffers de audio por llegar tarde.
    static final int REOPEN_LATE = 7;
    //   REOPEN_UNDECODED  hay pistas pero no se decodifica audio.
    static final int REOPEN_UNDECODED = 8;

    /** Estado leído del reproductor en un tick. */
    static final class Snapshot {
        final boolean muted;
        final boolean statsAlive;
        final long decodedAudio;
        final long playedBuffers;
        final int currentTrack;
        final int[] trackIds;
        final int channels;
        final long lostAudio;
        final boolean canFlipFormat;

        Snapshot(boolean muted, boolean statsAlive, long decodedAudio, long playedBuffers,
                 int currentTrack, int[] trackIds, int channels, long lostAudio, boolean canFlipFormat) {
            this.muted = muted;
            this.statsAlive = statsAlive;
            this.decodedAudio = decodedAudio;
            this.playedBuffers = playedBuffers;
            this.currentTrack = currentTrack;
            this.trackIds = trackIds;
            this.channels = channels;
            this.lostAudio = lostAudio;
            this.canFlipFormat = canFlipFormat;
        }
    }

    /** value = pista a elegir (SELECT_TRACK) o código de diagnóstico negativo (GIVE_UP). */
    static final class Action {
        final int kind;
        final int value;
        Action(int kind, int value) { this.kind = kind; this.value = value; }
    }

    private static final Action NOTHING = new Action(NONE, 0);
    private static final Action REAPPLY = new Action(REAPPLY_VOLUME, 0);
    private static final Action HEALTHY_ACTION = new Action(HEALTHY, 0);

    private long startedAt, lastActionAt;
    private long lastPlayed = -1, lastDecoded = -1;
    private int stage;            // 0 ninguna -> 1 reaplicó -> 2 agotó los escalones sin recarga
    private boolean healthy, gaveUp, triedSelect, decodedOnly;
    private boolean reopened;     // la única recarga ya se usó

    void reset() {
        stage = 0;
        healthy = gaveUp = triedSelect = decodedOnly = reopened = false;
        lastPlayed = lastDecoded = -1;
    }

    void begin(long nowMs) {
        lastActionAt = startedAt = nowMs;
        lastPlayed = lastDecoded = -1;
        healthy = gaveUp = triedSelect = false;
        stage = 0;
    }

    boolean finished() { return healthy || gaveUp; }

    boolean isHealthy() { return healthy; }

    Action tick(long now, Snapshot s) {
        if (finished()) return NOTHING;
        if (s.muted) {   // silenciado: no dice nada del audio, se reinicia la espera
            lastActionAt = startedAt = now;
            lastPlayed = lastDecoded = -1;
            return NOTHING;
        }
        if (now - startedAt < GRACE_MS) return NOTHING;
        if (!triedSelect && s.trackIds.length > 0 && s.currentTrack < 0) {
            triedSelect = true;
            lastActionAt = now;
            return new Action(SELECT_TRACK, s.trackIds[0]);
        }
        if (!s.statsAlive) {
            if (now - lastActionAt < STEP_MS && stage > 0) return NOTHING;
            lastActionAt = now;
            if (stage == 0) {
                stage = 1;
                return REAPPLY;
            }
            if (!reopened) {
                reopened = true;
                return new Action(REOPEN_NOT_STARTED, 0);
            }
            // Sin estadísticas ni tras recargar no se puede juzgar: se cierra sano.
            healthy = true;
            return NOTHING;
        }
        boolean first = lastPlayed < 0;
        boolean advPlayed = !first && s.playedBuffers > lastPlayed;
        boolean advDecoded = !first && s.decodedAudio > lastDecoded;
        lastPlayed = s.playedBuffers;
        lastDecoded = s.decodedAudio;
        if (first) {
            lastActionAt = now;
            return NOTHING;
        }
        if (advPlayed) {
            healthy = true;
            return HEALTHY_ACTION;
        }
        if (advDecoded) decodedOnly = true;
        if (now - lastActionAt < STEP_MS) return NOTHING;
        lastActionAt = now;
        if (stage == 0) {
            stage = 1;
            return REAPPLY;
        }
        if (s.trackIds.length == 0 && !decodedOnly) {
            gaveUp = true;
            return new Action(GIVE_UP, -2);
        }
        if (!reopened) {
            reopened = true;
            if (s.lostAudio > 0) return new Action(REOPEN_LATE, 0);
            return new Action(decodedOnly ? REOPEN_SILENT : REOPEN_UNDECODED, 0);
        }
        gaveUp = true;
        return new Action(GIVE_UP, decodedOnly ? -3 : -4);
    }
}
