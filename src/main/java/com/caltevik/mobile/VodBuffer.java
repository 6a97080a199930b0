package com.caltevik.mobile;

/**
 * Profundidad del caché de VOD (lógica pura, sin Android).
 *
 * El nivel sube cuando una sesión tuvo varios cortes y baja tras sesiones seguidas sin cortes.
 */
final class VodBuffer {
    /** Nivel inicial de la escalera de caché. */
    static final int DEFAULT_STEP = 1;

    /** Reproducción mínima de una sesión para ajustar el nivel, en ms. */
    static final long MIN_PLAYED_MS = 90_000;

    /** Escalera de caché de VLC, en milisegundos. */
    static final int[] STEPS = {1500, 2500, 4000, 6000};

    private VodBuffer() {
    }

    /**
     * Out-of-range steps are pinned to the ends: -3 gives 0 (1500 ms) and 9 gives 3 (6000 ms).
     */
    static int clamp(int step) {
        return Math.max(0, Math.min(STEPS.length - 1, step));
    }

    static int cacheMs(int step) {
        return STEPS[clamp(step)];
    }

    /**
     * Decide, a partir de cómo terminó una sesión, el nuevo nivel y la racha de sesiones sin cortes.
     *
     * @param step       nivel actual
     * @param stallCycles racha de sesiones sin cortes
     * @param playedMs   reproducción real alcanzada en la sesión
     * @param stalls     cortes ocurridos durante la sesión
     * @return {nuevoNivel, nuevaRacha}
     */
    static int[] learn(int step, int stallCycles, long playedMs, int stalls) {
        int level = clamp(step);
        // Sessions under 90 s change neither the level nor the streak.
        if (playedMs < MIN_PLAYED_MS) return new int[]{level, stallCycles};
        // Two or more stalls raise the level one step, capped at 3, and restart the streak.
        if (stalls >= 2) return new int[]{clamp(level + 1), 0};
        if (stalls == 1) return new int[]{level, 0};
        int run = stallCycles + 1;
        // The second clean session in a row lowers the level one step. Step 2 with streak 1 and a
        // clean 120 s session gives {1, 0}. At level 0 the streak keeps growing.
        if (run >= 2 && level > 0) return new int[]{level - 1, 0};
        return new int[]{level, run};
    }
}
