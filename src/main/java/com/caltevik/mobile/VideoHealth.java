package com.caltevik.mobile;

import java.lang.reflect.Field;

/**
 * Decide si un stream VLC tiene una anomalía SILENCIOSA que no dispara ningún error:
 * el contenedor anuncia una pista de video y el audio avanza, pero no hay cuadros
 * decodificados ni mostrados (pantalla en negro).
 */
final class VideoHealth {
    /** Modos de descodificación, en el orden en que se prueban. */
    static final int HARDWARE = 0;
    static final int NO_DIRECT_RENDERING = 1;
    static final int SOFTWARE = 2;

    /** Milisegundos mínimos desde el inicio antes de dar por negro el video con audio vivo. */
    static final long BLACK_AFTER_MS = 5000;

    private VideoHealth() {
    }

    /**
     * Any mode other than SOFTWARE or NO_DIRECT_RENDERING is labelled as the hardware chip.
     */
    static String label(int mode) {
        if (mode == SOFTWARE) return "software";
        if (mode == NO_DIRECT_RENDERING) return "chip de video sin render directo";
        return "chip de video";
    }

    /**
     * Lee {videoDescodificado, videoMostrado, audioDescodificado} del medio actual del
     * reproductor; null si las estadísticas todavía no están disponibles.
     */
    static long[] read(Object player) {
        Object media = null;
        try {
            media = player.getClass().getMethod("getMedia").invoke(player);
            if (media == null) return null;
            Object stats = media.getClass().getMethod("getStats").invoke(media);
            if (stats == null) return null;
            return new long[]{
                    num(stats, "decodedVideo"),
                    num(stats, "displayedPictures"),
                    num(stats, "decodedAudio")
            };
        } catch (Throwable ignored) {
            return null;
        } finally {
            TrackInfo.release(media);
        }
    }

    /**
     * Any failure, including a null player, returns -1.
     */
    static int videoTracks(Object player) {
        try {
            return (Integer) player.getClass().getMethod("getVideoTracksCount").invoke(player);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Tries a public field first, then a declared one made accessible. Returns -1 when the field
     * is absent or not numeric.
     */
    private static long num(Object stats, String name) {
        Field field = null;
        try {
            field = stats.getClass().getField(name);
        } catch (Throwable ignored) {
        }
        if (field == null) {
            try {
                field = stats.getClass().getDeclaredField(name);
                field.setAccessible(true);
            } catch (Throwable ignored) {
            }
        }
        if (field == null) return -1;
        try {
            Object value = field.get(stats);
            return value instanceof Number ? ((Number) value).longValue() : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * @return true si el video negro con audio vivo debe contarse hacia el fallback.
     */
    static boolean blackWithAudio(
            int videoTracks,
            long decodedVideo,
            long displayedVideo,
            long decodedAudio,
            long sinceStartMs,
            boolean paused
    ) {
        // All counters must be known (>= 0), so a -1 from num never counts as black. Example: 1
        // track, 0 decoded and 0 shown video, 240 audio, 6000 ms gives true.
        return !paused
                && videoTracks > 0
                && decodedVideo >= 0
                && displayedVideo >= 0
                && decodedAudio >= 0
                && sinceStartMs >= BLACK_AFTER_MS
                && decodedVideo == 0
                && displayedVideo == 0
                && decodedAudio > 0;
    }

    /** Siguiente modo a probar, o -1 cuando ya se llegó al modo software. */
    static int next(int mode) {
        // Order is HARDWARE to NO_DIRECT_RENDERING to SOFTWARE, then -1.
        if (mode >= SOFTWARE) return -1;
        return mode + 1;
    }
}
