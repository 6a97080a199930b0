package com.caltevik.mobile;

/**
 * Red de seguridad de audio al iniciar la reproducción.
 *
 * Distingue dos fallos:
 *  - la pista no se decodifica: playedAudioBuffers no avanza y no hay pista elegida
 *    → se intenta elegir/cambiar de pista.
 *  - el decoder recibe muestras (decodedAudio sube) pero nada se reproduce
 *    → se reaplica el volumen.
 *
 * No decide "suena / no suena" sino "está avanzando pasados GRACE_MS desde el inicio".
 */
final class AudioStartWatch {
    static final long GRACE_MS = 1500;     // espera mínima desde el inicio antes de decidir
    static final long STEP_MS  = 2200;     // entre reintentos
    static final int  MORE_CACHE_MS = 4500; // cache para una reapertura con más cache

    // Escalera de intervenciones:
    //   NONE            todavía no se pudo decidir.
    //   REAPPLY_VOLUME  re-poner el volumen.
    static final int NONE = 0;
    static final int REAPPLY_VOLUME = 1;
    //   SELECT_TRACK    hay pistas pero ninguna elegida: fijar la pista indicada.
    static final int SELECT_TRACK = 2;
    //   TOGGLE_TRACK    hay pistas pero la reproducción no avanza: alternar la pista.
    static final int TOGGLE_TRACK = 3;
    //   REOPEN_*        reaperturas (hoy no las emite tick(); ver reopens()).
    static final int REOPEN_OTHER_FORMAT = 4;
    static final int REOPEN_OTHER_OUTPUT = 5;
    static final int REOPEN_MORE_CACHE  = 6;
    //   GIVE_UP         se acabaron los escalones; value = código de diagnóstico negativo.
    static final int GIVE_UP = 7;
    //   HEALTHY         el audio avanzó: se cierra sano.
    static final int HEALTHY = 8;

    private long lastActionAt;
    private long startedAt;
    private long lastPlayed = -1, lastDecoded = -1;
    private int  stage;          // 0 ninguna -> 1 reaplicó -> 2 probó pista
    private boolean healthy;
    private boolean gaveUp;      // retirada ejecutada: no se actúa más
    private boolean triedSelect;   // ya se intentó elegir pista una vez
    private boolean decodedOnly;   // el decoder sí recibió muestras alguna vez: fallo es downstream del decode

    void reset() {
        stage = 0;
        // Unlike begin(), this also clears the stage, so the whole ladder starts over.
        healthy = gaveUp = triedSelect = decodedOnly = false;
        lastPlayed = lastDecoded = -1;
    }

    void begin(long nowMs) {
        lastActionAt = startedAt = nowMs;
        lastPlayed = lastDecoded = -1;
        healthy = false;          // la salida se vuelve a probar en el próximo ciclo
        triedSelect = false;
        // stage se conserva entre reinicios dentro del mismo canal.
        if (stage < 1) stage = 0;
    }

    boolean finished() { return healthy || gaveUp; }
    boolean isHealthy() { return healthy; }
    int reopens() {
        // Las reaperturas están desactivadas.
        return 0;
    }

    Action tick(long now, boolean reapertura, boolean started,
                long playedBuffers, long decodedChunks, int audioTrackCount, int audioTrack,
                int groupedPickTrack, boolean groupDefinido, boolean useMediaPlayer) {
        // Once it gives up, begin() does not re-enable it because gaveUp is not cleared there.
        // Only reset() does.
        if (finished()) return NOTHING;
        if (reapertura) {   // se reinicia la espera y las lecturas
            lastActionAt = startedAt = now;
            lastPlayed = lastDecoded = -1;
            return NOTHING;
        }
        // For example, begin(10000) means no action before 11500.
        if (now - startedAt < GRACE_MS) return NOTHING;  // dar tiempo a que sane solo

        // Hay pistas pero ninguna elegida: un solo intento de elegir una.
        if (!triedSelect && audioTrackCount > 0 && audioTrack < 0) {
            triedSelect = true;
            lastActionAt = now;
            return new Action(SELECT_TRACK, groupedPickTrack);
        }

        if (!started) {
            if (stage == 0) {
                stage = 1;
                lastActionAt = now;
                return REAPPLY;
            }
            // Not started even after the volume step: the watch closes as healthy but returns
            // NOTHING, not HEALTHY.
            healthy = true;
            return NOTHING;
        }

        // The first reading after start or reopen only sets the baseline. Progress is always
        // measured against the previous tick.
        boolean first = lastPlayed < 0;
        boolean advPlayed = lastPlayed >= 0 && playedBuffers > lastPlayed;
        boolean advDecoded = !first && decodedChunks > lastDecoded;
        lastPlayed = playedBuffers;
        lastDecoded = decodedChunks;
        if (first) {                                  // primera lectura: solo referencia
            lastActionAt = now;
            return NOTHING;
        }
        if (advPlayed) { healthy = true; return HEALTHY_ACTION; }   // avanzó: cerró sano
        // Once set, decodedOnly stays true until reset(), and it decides the give-up code.
        if (advDecoded) decodedOnly = true;
        // For example, last action at 12000 means the next step comes no sooner than 14200.
        if (now - lastActionAt < STEP_MS) return NOTHING;       // esperar entre reintentos

        lastActionAt = now;

        if (stage == 0) {
            stage = 1;
            return REAPPLY;
        }
        if (stage == 1) {
            stage = 2;
            // Code -2 means no tracks and nothing ever decoded.
            if (audioTrackCount == 0 && !decodedOnly) {
                gaveUp = true;
                return new Action(GIVE_UP, -2);
            }
            // With no tracks but samples decoded, it falls through and gives up at once with -3.
            if (audioTrackCount > 0) return TOGGLE;
        }
        // Sin más escalones: se informa si el decoder llegó a recibir muestras.
        gaveUp = true;
        // -3 means decoded but never played, and -4 means nothing decoded.
        return new Action(GIVE_UP, decodedOnly ? -3 : -4);
    }

    /**
     * These instances are shared across all watches and ticks.
     */
    private static final Action HEALTHY_ACTION = new Action(HEALTHY, 0);
    /** Acciones fijas compartidas, sin crear objetos por tick. */
    private static final Action NOTHING = new Action(NONE, 0);
    private static final Action REAPPLY = new Action(REAPPLY_VOLUME, 0);
    private static final Action TOGGLE = new Action(TOGGLE_TRACK, 0);

    /** value = pista a elegir (SELECT_TRACK) o código de diagnóstico negativo (GIVE_UP). */
    static final class Action {
        final int kind;
        final int value;
        Action(int kind, int value) { this.kind = kind; this.value = value; }
    }
}
