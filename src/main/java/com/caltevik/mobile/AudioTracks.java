package com.caltevik.mobile;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.videolan.libvlc.MediaPlayer;

/**
 * Lista de pistas de AUDIO del media actual.
 * Parte de getAudioTracks() y la completa con los datos (idioma, códec, canales) de las pistas
 * del Media, leídas por reflexión. Las pistas del Media solo se suman como nuevas si
 * getAudioTracks() no trajo ninguna pista activa.
 */
final class AudioTracks {
    private AudioTracks() {}

    /** Una pista tal como la presenta el menú: identidad + nombre + los datos con que se decide.
     *  `lang` y `codec` viajan aparte para alimentar languageKey() y el rótulo. */
    static final class Entry {
        final int id;            // id de VLC; negativo = desactivado
        final String name;       // nombre tal como viene (puede ir vacío)
        final String lang;       // idioma declarado
        final String codec;      // E-AC3, AC-3, AAC...
        final int channels;      // 6 = 5.1, 8 = 7.1
        Entry(int id, String name, String lang, String codec, int channels) {
            this.id = id;
            this.name = name == null ? "" : name;
            this.lang = lang == null ? "" : lang;
            this.codec = codec == null ? "" : codec;
            this.channels = channels;
        }
        boolean disabled() { return id < 0; }
        String label(int index) {
            if (disabled()) return "Desactivado";
            String c = codec.isEmpty() ? "" : TrackInfo.codecName(codec, false);
            return AudioPreference.label(name, lang, c, channels, index);
        }
    }

    /**
     * Todas las pistas de audio del media actual, en el orden de getAudioTracks() y luego
     * las añadidas desde el Media.
     */
    static java.util.ArrayList<Entry> list(MediaPlayer player) {
        java.util.ArrayList<Entry> out = new java.util.ArrayList<>();
        if (player == null) return out;

        try {
            MediaPlayer.TrackDescription[] tds = player.getAudioTracks();
            if (tds != null) for (MediaPlayer.TrackDescription td : tds) {
                if (td == null) continue;
                out.add(new Entry(td.id, td.name, "", "", 0));
            }
        } catch (Throwable ignored) { }
        // ¿La API vieja ya trajo alguna pista activa?
        boolean hasTracks = false;
        // This is computed before the Media pass, so tracks added below do not change it.
        for (Entry e : out) if (!e.disabled()) hasTracks = true;

        // Pistas del Media: completan las ya listadas y, si no había ninguna activa, se suman.
        Object media = null;
        try {
            // Looked up by name at run time. Any missing method or failure ends only this pass,
            // and the getAudioTracks() entries are kept.
            Method getMedia = player.getClass().getMethod("getMedia");
            media = getMedia.invoke(player);
            if (media != null) {
                // The count is read once before the loop.
                int n = ((Number) media.getClass().getMethod("getTrackCount").invoke(media)).intValue();
                Method getTrack = media.getClass().getMethod("getTrack", int.class);
                for (int i = 0; i < n; i++) {
                    Object t = getTrack.invoke(media, i);
                    if (t == null) continue;
                    // Only type 0 counts as audio, and a track without a readable type is skipped.
                    if (intField(t, "type", -1) != 0) continue;       // 0 = audio
                    int id = intField(t, "id", Integer.MIN_VALUE);
                    // A negative id would be shown as "Desactivado", so such tracks are skipped.
                    if (id == Integer.MIN_VALUE || id < 0) continue;   // sin id válido

                    String codec = stringField(t, "codec");
                    if (codec.isEmpty()) codec = stringField(t, "originalCodec");
                    String lang = stringField(t, "language");
                    String desc = stringField(t, "description");
                    int ch = intField(t, "channels", 0);

                    int dup = indexOfId(out, id);
                    if (dup >= 0) {
                        // se conserva el nombre ya listado; idioma, códec y canales vienen del Media.
                        Entry keep = out.get(dup);
                        // The merged entry keeps its place in the list, and the Media's values
                        // replace the old blank ones.
                        out.set(dup, new Entry(id, keep.name.isEmpty() ? desc : keep.name, lang, codec, ch));
                        continue;
                    }
                    // When the player already listed an active track, Media tracks only fill in
                    // data and are never added, so the menu shows only ids the player listed.
                    if (hasTracks) continue;
                    out.add(new Entry(id, desc, lang, codec, ch));
                }
            }
        } catch (Throwable ignored) {
        } finally {
            // getMedia hands back a retained Media, which is released here.
            TrackInfo.release(media);
        }

        return out;
    }

    /** Los ids de las pistas activas, en el orden de la lista. */
    static int[] ids(java.util.ArrayList<Entry> entries) {
        int n = 0;
        // The result can be shorter than the list, and pick() sees only active tracks.
        for (Entry e : entries) if (!e.disabled()) n++;   // Desactivado no es pista
        int[] out = new int[n];
        int i = 0;
        for (Entry e : entries) if (!e.disabled()) out[i++] = e.id;
        return out;
    }

    /** La entrada que tiene ese id, o null. */
    static Entry byId(java.util.ArrayList<Entry> entries, int id) {
        int i = indexOfId(entries, id);
        return i < 0 ? null : entries.get(i);
    }

    private static int indexOfId(java.util.ArrayList<Entry> entries, int id) {
        // The first match wins. Merging never adds a second entry with a listed id.
        for (int i = 0; i < entries.size(); i++) if (entries.get(i).id == id) return i;
        return -1;
    }

    private static int intField(Object o, String name, int fallback) {
        try {
            // getField reads only public fields, and a non-numeric value falls back to fallback.
            Object v = o.getClass().getField(name).get(o);
            if (v instanceof Number) return ((Number) v).intValue();
        } catch (Throwable ignored) { }
        return fallback;
    }

    private static String stringField(Object o, String name) {
        try {
            Object v = o.getClass().getField(name).get(o);
            // Non-string values are turned into text with String.valueOf.
            return v == null ? "" : String.valueOf(v);
        } catch (Throwable ignored) { }
        return "";
    }
}
