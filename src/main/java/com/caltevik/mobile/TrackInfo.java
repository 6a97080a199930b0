/*
 * Reads track metadata from a media-info object entirely through reflection and turns it into
 * short display strings: codec names, channel layouts, sizes and a playback-compatibility hint.
 * The track readers call getMedia on the argument, walk getTrackCount and getTrack, read public
 * fields such as type, codec and width through intField and stringField, and release the media in
 * a finally block. Reflective failures are swallowed and become a neutral result: an empty string,
 * 0, null or -1. Track type 1 is handled as video and type 0 as audio.
 */
package com.caltevik.mobile;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

final class TrackInfo {

    private TrackInfo() {}

    /**
     * Builds a one-line summary from the first video and first audio track only, since a label
     * that is already filled blocks later tracks of that type. Example: an h264 track at 1920x1080
     * plus an mp4a track give "video H.264 1920x1080 · audio AAC"; with only audio there is no
     * separator, giving "audio AAC". Null input, a null media or any reflective failure returns an
     * empty string.
     */
    static String describe(Object mediaInfo) {
        if (mediaInfo == null) return "";
        Object media = null;
        try {
            Method getMedia = mediaInfo.getClass().getMethod("getMedia");
            media = getMedia.invoke(mediaInfo);
            if (media == null) return "";

            Method getTrackCount = media.getClass().getMethod("getTrackCount");
            Method getTrack = media.getClass().getMethod("getTrack", int.class);
            int count = ((Number) getTrackCount.invoke(media)).intValue();

            String videoLabel = "";
            String audioLabel = "";

            for (int i = 0; i < count; i++) {
                Object track = getTrack.invoke(media, i);
                if (track == null) continue;

                int type = intField(track, "type", -1);
                String codec = stringField(track, "codec");
                // stringField turns both a missing and an empty codec into "", so either case
                // falls back to originalCodec.
                if (codec.isEmpty()) codec = stringField(track, "originalCodec");

                if (type == 1 && videoLabel.isEmpty()) {
                    int width = intField(track, "width", 0);
                    int height = intField(track, "height", 0);
                    String label = codecName(codec, true);
                    // The size is appended only when both dimensions are positive, so a track of
                    // unknown size shows just the codec name.
                    if (width > 0 && height > 0) label += " " + width + "x" + height;
                    videoLabel = label;
                } else if (type == 0 && audioLabel.isEmpty()) {
                    audioLabel = codecName(codec, false);
                }
            }

            StringBuilder out = new StringBuilder();
            if (!videoLabel.isEmpty()) out.append("video ").append(videoLabel);
            if (!audioLabel.isEmpty()) {
                if (out.length() > 0) out.append(" \u00b7 ");
                out.append("audio ").append(audioLabel);
            }
            return out.toString();
        } catch (Throwable ignored) {
            return "";
        } finally {
            // Runs on every exit path, including the early return and the catch; release ignores
            // null.
            release(media);
        }
    }

    /**
     * Counts subtitle tracks whose public id field is non-negative; a track without that field
     * reads as -1 and is skipped. Any failure, including a null mediaInfo, returns -1 rather than
     * 0, which sets a failed lookup apart from zero tracks.
     */
    static int spuCount(Object mediaInfo) {
        try {
            Method getSpuTracks = mediaInfo.getClass().getMethod("getSpuTracks");
            Object[] tracks = (Object[]) getSpuTracks.invoke(mediaInfo);
            if (tracks == null) return 0;
            int count = 0;
            for (Object track : tracks) {
                if (track != null && intField(track, "id", -1) >= 0) count++;
            }
            return count;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Returns the first track whose type is 0, or null when none exists or a reflective step
     * fails.
     */
    private static Object firstAudioTrack(Object mediaInfo) {
        if (mediaInfo == null) return null;
        Object media = null;
        try {
            Method getMedia = mediaInfo.getClass().getMethod("getMedia");
            media = getMedia.invoke(mediaInfo);
            if (media == null) return null;
            int count = ((Number) media.getClass().getMethod("getTrackCount").invoke(media)).intValue();
            Method getTrack = media.getClass().getMethod("getTrack", int.class);
            for (int i = 0; i < count; i++) {
                Object track = getTrack.invoke(media, i);
                if (track != null && intField(track, "type", -1) == 0) return track;
            }
        } catch (Throwable ignored) {
        } finally {
            release(media);
        }
        return null;
    }

    static int audioChannels(Object mediaInfo) {
        Object track = firstAudioTrack(mediaInfo);
        // Gives 0 both when there is no audio track and when its channels field is unreadable.
        return track == null ? 0 : intField(track, "channels", 0);
    }

    static String audioDetail(Object mediaInfo) {
        Object track = firstAudioTrack(mediaInfo);
        if (track == null) return "";
        String codec = stringField(track, "codec");
        if (codec.isEmpty()) codec = stringField(track, "originalCodec");
        return audioDetailText(codec, intField(track, "channels", 0), intField(track, "rate", 0));
    }

    /**
     * Example: ("a52", 6, 48000) gives "AC3 · 5.1 (6 canales) · 48000 Hz", and 3 channels give "3
     * canales". A null or empty codec starts with the unknown-codec text; a non-positive channel
     * count or rate drops that part and its separator, so ("opus", 0, 0) gives "Opus".
     */
    static String audioDetailText(String codec, int channels, int rateHz) {
        StringBuilder out = new StringBuilder(codec != null && !codec.isEmpty()
                ? codecName(codec, false)
                : "c\u00f3dec desconocido");
        if (channels > 0) {
            String layout;
            if (channels == 6) layout = "5.1 (6 canales)";
            else if (channels == 8) layout = "7.1 (8 canales)";
            else if (channels == 2) layout = "est\u00e9reo";
            else if (channels == 1) layout = "mono";
            else layout = channels + " canales";
            out.append(" \u00b7 ").append(layout);
        }
        if (rateHz > 0) out.append(" \u00b7 ").append(rateHz).append(" Hz");
        return out.toString();
    }

    /**
     * Same walk as firstAudioTrack, but it matches type 1.
     */
    private static Object firstVideoTrack(Object mediaInfo) {
        if (mediaInfo == null) return null;
        Object media = null;
        try {
            Method getMedia = mediaInfo.getClass().getMethod("getMedia");
            media = getMedia.invoke(mediaInfo);
            if (media == null) return null;
            int count = ((Number) media.getClass().getMethod("getTrackCount").invoke(media)).intValue();
            Method getTrack = media.getClass().getMethod("getTrack", int.class);
            for (int i = 0; i < count; i++) {
                Object track = getTrack.invoke(media, i);
                if (track != null && intField(track, "type", -1) == 1) return track;
            }
        } catch (Throwable ignored) {
        } finally {
            release(media);
        }
        return null;
    }

    /**
     * Always returns a two-element {width, height} array; {0, 0} means no video track was found.
     */
    static int[] videoSize(Object mediaInfo) {
        Object track = firstVideoTrack(mediaInfo);
        if (track == null) return new int[]{0, 0};
        return new int[]{intField(track, "width", 0), intField(track, "height", 0)};
    }

    /** LibVLC's getMedia retains the Media it returns; the caller releases it when done. */
    static void release(Object media) {
        if (media == null) return;
        try {
            media.getClass().getMethod("release").invoke(media);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Either threshold suffices: 3840x2160 passes on both, 3840x1600 on width alone, and 2560x1440
     * on neither.
     */
    static boolean isUltraHd(int width, int height) {
        return height >= 1800 || width >= 3000;
    }

    /**
     * Returns an empty string for a video track without a codec, whereas codecName would map that
     * to the unknown label.
     */
    static String videoCodec(Object mediaInfo) {
        Object track = firstVideoTrack(mediaInfo);
        if (track == null) return "";
        String codec = stringField(track, "codec");
        if (codec.isEmpty()) codec = stringField(track, "originalCodec");
        return codec.isEmpty() ? "" : codecName(codec, true);
    }

    /**
     * Trims and lowercases with a fixed locale before matching, so " HEVC " maps to "H.265/HEVC".
     * The video flag selects the table, so "mp4v" is recognized only as video and "mp4a" only as
     * audio. Null or blank input gives "desconocido", and an unmatched code comes back
     * upper-cased, e.g. "xyz1" becomes "XYZ1".
     */
    static String codecName(String codec, boolean video) {
        String c = codec == null ? "" : codec.trim().toLowerCase(java.util.Locale.US);
        if (c.isEmpty()) return "desconocido";
        if (video) {
            if (c.equals("h264") || c.equals("avc1") || c.equals("avc")) return "H.264";
            if (c.equals("hevc") || c.equals("hvc1") || c.equals("hev1") || c.equals("h265")) return "H.265/HEVC";
            if (c.equals("mp2v") || c.equals("mpgv") || c.equals("mpeg") || c.equals("m2v1") || c.equals("mpg2")) return "MPEG-2";
            if (c.equals("mp4v")) return "MPEG-4";
            if (c.equals("vp80") || c.equals("vp8")) return "VP8";
            if (c.equals("vp90") || c.equals("vp9")) return "VP9";
            if (c.equals("av01") || c.equals("av1")) return "AV1";
            if (c.equals("wvc1") || c.equals("vc1") || c.equals("wmv3")) return "VC-1";
        } else {
            if (c.equals("mp4a") || c.equals("aac")) return "AAC";
            if (c.equals("mpga") || c.equals("mp2") || c.equals("mp2a")) return "MP2";
            if (c.equals("mp3") || c.equals("mp3 ")) return "MP3";
            if (c.equals("a52") || c.equals("a52 ") || c.equals("ac-3") || c.equals("ac3")) return "AC3";
            if (c.equals("eac3") || c.equals("ec-3")) return "E-AC3";
            // Any code beginning with dts is grouped as DTS, whatever follows.
            if (c.startsWith("dts")) return "DTS";
            if (c.equals("opus")) return "Opus";
            if (c.equals("vorb")) return "Vorbis";
        }
        // Códec no reconocido: se muestra tal cual, en mayúsculas
        return c.toUpperCase(java.util.Locale.US);
    }

    /**
     * Scans lowercased text shaped like describe's output and returns the first warning that
     * matches in the order shown, so a summary naming both MPEG-2 and DTS yields only the MPEG-2
     * message. The "mpeg-4 " check needs a trailing space, which describe supplies when a size
     * follows, as in "video MPEG-4 640x480".
     */
    static String chromecastHint(String trackDescription) {
        if (trackDescription == null) return "";
        String d = trackDescription.toLowerCase(java.util.Locale.US);
        if (d.contains("mpeg-2")) return "El video es MPEG-2 y ning\u00fan Chromecast lo reproduce.";
        if (d.contains("hevc")) return "El video es H.265/HEVC, que solo reproducen algunos Chromecast (los Ultra y con Google TV).";
        if (d.contains("vc-1") || d.contains("mpeg-4 ")) return "El c\u00f3dec de video no lo admite el Chromecast.";
        if (d.contains("audio dts")) return "El audio es DTS, que el Chromecast no reproduce.";
        return "";
    }

    /**
     * A missing field, a type that cannot be read as int, or a null object returns the fallback
     * instead of throwing.
     */
    private static int intField(Object obj, String name, int fallback) {
        try {
            Field f = obj.getClass().getField(name);
            return f.getInt(obj);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Missing fields, null values and reflective errors all collapse to "", so callers test
     * isEmpty instead of null.
     */
    private static String stringField(Object obj, String name) {
        try {
            Field f = obj.getClass().getField(name);
            Object v = f.get(obj);
            return v == null ? "" : v.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }
}
