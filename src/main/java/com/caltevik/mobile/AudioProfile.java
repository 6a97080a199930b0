package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import org.videolan.libvlc.Media;

/**
 * Perfil de audio: qué canales cargan con las opciones de OPTIONS.
 * Llevan el perfil:
 *  - todos, si el switch "Todos" está activo (por defecto);
 *  - los de nombre FHD/1080/UHD/4K;
 *  - los marcados per-canal con remember().
 */
final class AudioProfile {
    private AudioProfile() {}

    private static final String PREFS = "audio_profile";
    /** Opciones de perfil que se suman al Media. */
    static final String[] OPTIONS = { ":no-ts-trust-pcr", ":no-audio-time-stretch" };

    // Un "saltar 1 vez": el próximo wanted() con esta clave devuelve false (carga limpia)
    // y lo consume.
    private static volatile String skipKey = null;

    /** ¿El nombre del canal sugiere calidad alta (FHD/1080/UHD/4K)? Esos SÍ llevan el perfil. */
    static boolean heavyName(String name) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // These are substring tests, so "4k" also matches inside longer names.
        return n.contains("fhd") || n.contains("1080") || n.contains("uhd") || n.contains("4k");
    }

    /** ¿Este canal lleva el perfil? TODOS los canales si el switch "Todos" está ON (default).
     *  Si OFF: nombre de calidad alta, o un canal marcado. skipKey = salto limpio de 1 canal. */
    static boolean wanted(Context ctx, String key, String name) {
        // The skip fires only for the matching key and is then consumed. A different key leaves it
        // pending.
        if (key != null && key.equals(skipKey)) { skipKey = null; return false; }  // carga limpia una vez
        // The master switch is checked first, so while it is on, per-channel marks are not read.
        return allChannels(ctx) || heavyName(name) || remembered(ctx, key);
    }
    /** Salto limpio de UN canal: el próximo wanted(key) devuelve false. */
    static void skipOnce(String key) { skipKey = key; }

    /** Switch MAESTRO "Todos los canales". Default ON. */
    static boolean allChannels(Context ctx) {
        if (ctx == null) return false;
        // A missing setting counts as ON, and a failed read also returns ON. Only a null context
        // returns OFF.
        try { return ctx.getSharedPreferences("audio_perfil_cfg", Context.MODE_PRIVATE).getBoolean("todos", true); }
        catch (Throwable t) { return true; }
    }
    static void setAllChannels(Context ctx, boolean on) {
        try { ctx.getSharedPreferences("audio_perfil_cfg", Context.MODE_PRIVATE).edit().putBoolean("todos", on).apply(); }
        catch (Throwable t) { }
    }

    /** ¿El canal está marcado per-canal para llevar el perfil? */
    static boolean remembered(Context ctx, String key) {
        if (ctx == null || key == null || key.isEmpty()) return false;
        try { return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, false); }
        catch (Throwable t) { return false; }
    }

    /** Marca el canal: de ahí en más carga CON el perfil. */
    static void remember(Context ctx, String key) {
        if (ctx == null || key == null || key.isEmpty()) return;
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Past 600 marks, every mark is wiped before the new one is written.
            if (p.getAll().size() > 600) p.edit().clear().apply(); // tope blando
            p.edit().putBoolean(key, true).apply();
        } catch (Throwable t) { }
    }

    /** Suma las opciones de perfil al Media (solo al cargar). */
    static void apply(Media m) {
        // These are per-Media options, so they take effect only if added before this Media is
        // played.
        for (String opt : OPTIONS) m.addOption(opt);
    }
}
