package com.caltevik.mobile;

/**
 * Pérdida de audio a mitad de la reproducción, una vez que ya sonó.
 *
 * tick() devuelve 0 nada, 1 reactivar la pista (sin recargar), 2 recargar el canal, 3 el audio
 * volvió tras una intervención, 4 se deja de insistir tras MAX_REOPENS recargas. Las recargas se
 * cuentan entre begin() (cada recarga vuelve a llamarlo) y solo reset() las pone a cero.
 */
final class AudioDropWatch {
    static final int MAX_REOPENS = 2;
    /** Silencio, con el reproductor andando, que cuenta como pérdida. */
    static final long SILENT_MS = 4000;
    /** Lo que se espera tras reactivar la pista antes de recargar. */
    static final long RECOVER_MS = 4000;

    private long lastPlayed = -1;
    private long lastAdvanceAt;
    private long actedAt;
    private int stage;          // 0 vigilando -> 1 reactivó la pista
    private int reopens;
    private boolean pending;    // hubo intervención y se espera que vuelva
    private boolean gaveUp;

    void reset() {
        reopens = 0;
        pending = gaveUp = false;
        stage = 0;
        lastPlayed = -1;
    }

    void begin(long nowMs) {
        stage = 0;
        lastPlayed = -1;
        lastAdvanceAt = nowMs;
    }

    int reopens() { return reopens; }

    long silentMs(long now) { return now - lastAdvanceAt; }

    /** Tiempo que no cuenta como silencio (silenciado o sin estadísticas). */
    void hold(long now, long playedBuffers) {
        lastAdvanceAt = now;
        lastPlayed = playedBuffers;
    }

    int tick(long now, long playedBuffers, boolean playing) {
        if (gaveUp) return 0;
        boolean advanced = lastPlayed >= 0 && playedBuffers > lastPlayed;
        boolean first = lastPlayed < 0;
        lastPlayed = playedBuffers;
        if (first || !playing) {
            lastAdvanceAt = now;
            return 0;
        }
        if (advanced) {
            lastAdvanceAt = now;
            stage = 0;
            if (pending) {
                pending = false;
                return 3;
            }
            return 0;
        }
        if (stage == 0) {
            if (silentMs(now) < SILENT_MS) return 0;
            stage = 1;
            actedAt = now;
            pending = true;
            return 1;
        }
        if (now - actedAt < RECOVER_MS) return 0;
        if (reopens >= MAX_REOPENS) {
            gaveUp = true;
            return 4;
        }
        reopens++;
        stage = 0;
        lastAdvanceAt = now;
        return 2;
    }
}
