package com.caltevik.mobile;

/**
 * Estado del flujo de video (lógica pura, sin Android) para congelado, reconexión y
 * modos de descodificación.
 */
final class VideoFlow {
    static final int NONE = 0;
    static final int RECONNECT = 1;
    static final int NO_DIRECT_RENDERING = 2;
    static final int SOFTWARE = 3;
    static final int OTHER_FORMAT = 4;
    static final int GIVE_UP = 5;

    /** Frames mínimos antes de considerar que el video "estaba rodando". */
    static final int MIN_FRAMES = 30;
    /** Tiempo sin avanzar los frames para considerar el video congelado. */
    static final long FREEZE_MS = 6000;
    /** El audio sigue avanzando recientemente (el stream está vivo). */
    static final long AUDIO_ALIVE_MS = 3000;
    /** Tiempo con reproducción estable para olvidar reconexiones previas. */
    static final long STABLE_MS = 45000;

    /**
     * -1 means no sample yet, so the first stats event only sets the baseline and counts no
     * frames.
     */
    private long lastVideo = -1;
    private long lastAudio = -1;
    private long lastVideoAt;
    private long lastAudioAt;
    private long flowingSince;
    private long framesSeen;
    private int attempts;

    void reset(long now) {
        lastVideo = -1;
        lastAudio = -1;
        lastVideoAt = now;
        lastAudioAt = now;
        flowingSince = 0;
        framesSeen = 0;
    }

    void resetAll(long now) {
        reset(now);
        attempts = 0;
    }

    /** Registra los contadores de un evento de stats. */
    void onStats(long now, long decodedVideo, long displayedVideo, long decodedAudio) {
        // Negative counters mean the stats are unavailable, and the whole event is ignored.
        if (decodedVideo < 0 || displayedVideo < 0 || decodedAudio < 0) return;
        // Progress in either the decoded or the displayed counter counts as video moving.
        long video = Math.max(decodedVideo, displayedVideo);
        if (lastVideo < 0) {
            lastVideoAt = now;
        } else if (video > lastVideo) {
            framesSeen += video - lastVideo;
            lastVideoAt = now;
            if (flowingSince == 0) flowingSince = now;
            // flowingSince is cleared only by reset(), so attempts are forgotten 45 s after video
            // first advanced following the last reset.
            if (now - flowingSince >= STABLE_MS) attempts = 0;
        }
        lastVideo = video;
        if (lastAudio < 0 || decodedAudio > lastAudio) lastAudioAt = now;
        lastAudio = decodedAudio;
    }

    /** Video atrapado mientras el audio sigue avanzando (solo si estaba reproduciendo). */
    boolean videoFrozen(long now, boolean paused) {
        // Needs 30 frames first, so a stream that never started is not reported as frozen.
        if (paused || framesSeen < MIN_FRAMES) return false;
        return now - lastVideoAt >= FREEZE_MS && now - lastAudioAt < AUDIO_ALIVE_MS;
    }

    /**
     * Devuelve la siguiente acción de recuperación: reconexión, chip sin render directo,
     * software, otro formato y finalmente rendición.
     */
    int next(long now) {
        // Attempts survive reset(), so each call escalates one step. The 5th and later calls all
        // return GIVE_UP.
        attempts++;
        reset(now);
        switch (attempts) {
            case 1:
                return RECONNECT;
            case 2:
                return NO_DIRECT_RENDERING;
            case 3:
                return SOFTWARE;
            case 4:
                return OTHER_FORMAT;
            default:
                return GIVE_UP;
        }
    }

    int attempts() {
        return attempts;
    }
}
