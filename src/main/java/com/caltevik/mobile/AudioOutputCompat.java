package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Salida de audio de LibVLC: orden de prueba, nombres para mostrar y la salida
 * que se recuerda en modo automático.
 */
final class AudioOutputCompat {
    private static final String PREFS = "audio_output_compat";
    private static final String MODE = "mode";
    private static final String REMEMBERED = "remembered";

    /** Salida de partida en modo automático. */
    static final String START = "audiotrack";
    /**
     * This is the trial order for next(). The empty name stands for VLC's own output.
     */
    private static final String[] ORDER = {"audiotrack", "opensles", ""};

    static final String NAME_AUDIOTRACK = "audiotrack";
    static final String NAME_OPENSLES = "opensles";
    static final String DEFAULT = "";

    static final int AUTO = 0;
    static final int AUDIOTRACK = 1;
    static final int OPENSLES = 2;
    static final int VLC_DEFAULT = 3;

    private AudioOutputCompat() {}

    /** Siguiente salida a probar, saltando las ya intentadas y la actual. null si no queda ninguna. */
    static String next(String current, Set<String> tried) {
        for (String candidate : ORDER) {
            if (candidate.equals(norm(current))) continue;
            if (tried != null && tried.contains(candidate)) continue;
            return candidate;
        }
        return null;
    }

    /**
     * Null maps to the empty name, VLC's default output, so comparisons and stored values never
     * hold null.
     */
    static String norm(String name) {
        return name == null ? DEFAULT : name;
    }

    static String label(String name) {
        name = norm(name);
        if (NAME_AUDIOTRACK.equals(name)) return "AudioTrack";
        if (NAME_OPENSLES.equals(name)) return "OpenSL ES";
        return "la de VLC (AAudio)";
    }

    static String nameFor(int mode) {
        if (mode == AUDIOTRACK) return NAME_AUDIOTRACK;
        if (mode == OPENSLES) return NAME_OPENSLES;
        if (mode == VLC_DEFAULT) return DEFAULT;
        // AUTO and any unknown mode start from AudioTrack.
        return START;
    }

    static String modeName(int mode) {
        if (mode == AUDIOTRACK) return "AudioTrack";
        if (mode == OPENSLES) return "OpenSL ES";
        if (mode == VLC_DEFAULT) return "La de VLC";
        return "Automática";
    }

    static String modeSummary(int mode) {
        if (mode == AUDIOTRACK) return "AudioTrack · sonido estéreo, muy compatible";
        if (mode == OPENSLES) return "OpenSL ES · sonido estéreo, el más antiguo y compatible";
        if (mode == VLC_DEFAULT) return "La de VLC (AAudio) · puede fallar en algunos aparatos con audio 5.1";
        return "Automática (recomendada) · AudioTrack estéreo, y si un canal no suena prueba otra";
    }

    static void setMode(Context context, int mode) {
        try {
            SharedPreferences.Editor editor = context
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(MODE, mode);
            // Cambiar el modo resetea también la lógica automática: una decisión
            // guardada por AUTO no debe decidir un modo manual.
            editor.remove(REMEMBERED);
            editor.apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Salida de partida: la del modo manual o, en AUTO, la recordada
     * (AudioTrack si no hay ninguna).
     */
    static String preferred(Context context) {
        int mode = mode(context);
        if (mode != AUTO) return nameFor(mode);
        try {
            String remembered = context
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(REMEMBERED, null);
            return rememberedOrStart(remembered);
        } catch (Throwable ignored) {
            // If the preferences cannot be read, AudioTrack is used.
            return NAME_AUDIOTRACK;
        }
    }

    // Sin salida recordada se empieza por AudioTrack.
    static String rememberedOrStart(String remembered) {
        // Only a missing value falls back. A stored empty name means VLC's default output and is
        // kept.
        return remembered == null ? NAME_AUDIOTRACK : remembered;
    }

    /** Recuerda qué salida suena SOLO en modo automático; el modo manual es ley. */
    static void remember(Context context, String name) {
        if (mode(context) != AUTO) return;
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(REMEMBERED, norm(name))
                    .apply();
        } catch (Throwable ignored) {}
    }

    /** Borra la decisión recordada. */
    static void forget(Context context) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .remove(REMEMBERED)
                    .apply();
        } catch (Throwable ignored) {}
    }

    /** Aplica la salida por reflexión; la vacía deja la de VLC. */
    static void apply(Object player, String name) {
        name = norm(name);
        // An empty name leaves the player's output as it is instead of setting one.
        if (player == null || name.isEmpty()) return;
        try {
            // The call goes through reflection and failures are ignored, so a LibVLC without these
            // methods keeps its current output.
            player.getClass().getMethod("setAudioOutput", String.class).invoke(player, name);
        } catch (Throwable ignored) {}
        // Con AudioTrack se pide además el dispositivo estéreo.
        if (NAME_AUDIOTRACK.equals(name)) {
            try {
                player.getClass().getMethod("setAudioOutputDevice", String.class).invoke(player, "stereo");
            } catch (Throwable ignored) {}
        }
    }

    static int mode(Context context) {
        // El modo es fijo: siempre automático.
        return AUTO;
    }
}
