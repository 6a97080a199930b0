/*
 * Part of the LibVLC stand-in: finds the tracks and the duration in a stream's first bytes, from
 * the MP4 boxes (mvhd, mdhd, hdlr, stsd) or from the MPEG-TS program map table.
 */
package org.videolan.libvlc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds boxes by scanning the bytes for their four-letter tag and reading fixed offsets after each
 * match, unlike LibVLC's MP4 demuxer, which walks the boxes by their sizes; each track's fields
 * are taken from the first hdlr, stsd and mdhd tags found after its trak tag.
 */
final class Probe {
    private Probe() {}

    private static int u16(byte[] b, int i) { return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF); }

    private static long u32(byte[] b, int i) { return (long) u16(b, i) << 16 | u16(b, i + 2); }

    private static int find(byte[] b, String tag, int from) {
        byte[] t = tag.getBytes(StandardCharsets.US_ASCII);
        outer:
        for (int i = Math.max(0, from); i + 4 <= b.length; i++) {
            for (int k = 0; k < 4; k++) if (b[i + k] != t[k]) continue outer;
            return i;
        }
        return -1;
    }

    /** Duration in ms from the movie header; 0 when it is not in these bytes. */
    static long mp4Duration(byte[] b) {
        int i = find(b, "mvhd", 0);
        if (i < 0 || i + 32 > b.length) return 0;
        boolean v1 = b[i + 4] == 1;
        int p = i + 8 + (v1 ? 16 : 8);
        long scale = u32(b, p);
        long duration = v1 ? u32(b, p + 4) << 32 | u32(b, p + 8) : u32(b, p + 4);
        return scale > 0 ? duration * 1000 / scale : 0;
    }

    /** One track per trak box: its handler gives the type, its sample entry the codec. */
    static List<Media.Track> mp4(byte[] b) {
        List<Media.Track> out = new ArrayList<>();
        int trak = find(b, "trak", 0);
        while (trak >= 0) {
            int next = find(b, "trak", trak + 4);
            int end = next < 0 ? b.length : next;
            int hdlr = find(b, "hdlr", trak);
            int stsd = find(b, "stsd", trak);
            int mdhd = find(b, "mdhd", trak);
            if (hdlr > 0 && hdlr + 16 <= end && stsd > 0 && stsd + 16 <= end) {
                String handler = new String(b, hdlr + 12, 4, StandardCharsets.US_ASCII);
                Media.Track t = new Media.Track();
                t.id = out.size() + 1;
                int entry = stsd + 12;
                t.codec = new String(b, entry + 4, 4, StandardCharsets.US_ASCII);
                if (handler.equals("vide") && entry + 36 <= end) {
                    t.type = Media.Track.TYPE_VIDEO;
                    t.width = u16(b, entry + 32);
                    t.height = u16(b, entry + 34);
                } else if (handler.equals("soun") && entry + 26 <= end) {
                    t.type = Media.Track.TYPE_AUDIO;
                    t.channels = u16(b, entry + 24);
                } else if (handler.equals("subt") || handler.equals("sbtl") || handler.equals("text")) {
                    t.type = Media.Track.TYPE_TEXT;
                }
                if (mdhd > 0 && mdhd < end) {
                    int lang = u16(b, mdhd + (b[mdhd + 4] == 1 ? 36 : 24));
                    t.language = "" + (char) ((lang >> 10 & 31) + 0x60) + (char) ((lang >> 5 & 31) + 0x60)
                            + (char) ((lang & 31) + 0x60);
                    if (t.language.equals("und")) t.language = "";
                }
                if (t.type >= 0) out.add(t);
            }
            trak = next;
        }
        return out;
    }

    /** Tracks from the program map table of a transport stream. */
    static List<Media.Track> ts(byte[] b) {
        // Only the program map section in the first packet that starts it is read, and only the
        // stream types in the switch below become tracks, while LibVLC's TS demuxer knows many
        // more types.
        List<Media.Track> out = new ArrayList<>();
        int pmtPid = -1;
        for (int p = 0; p + 188 <= b.length; p += 188) {
            if (b[p] != 0x47) return out;
            int pid = (b[p + 1] & 0x1F) << 8 | (b[p + 2] & 0xFF);
            boolean start = (b[p + 1] & 0x40) != 0;
            int payload = p + 4;
            if ((b[p + 3] & 0x20) != 0) payload += 1 + (b[p + 4] & 0xFF);
            if (!start || payload >= p + 188) continue;
            payload += 1 + (b[payload] & 0xFF);
            if (pid == 0 && pmtPid < 0) {
                pmtPid = (b[payload + 10] & 0x1F) << 8 | (b[payload + 11] & 0xFF);
            } else if (pid == pmtPid && b[payload] == 0x02) {
                int sectionEnd = Math.min(p + 188, payload + 3 + ((b[payload + 1] & 0x0F) << 8 | (b[payload + 2] & 0xFF)) - 4);
                int i = payload + 12 + ((b[payload + 10] & 0x0F) << 8 | (b[payload + 11] & 0xFF));
                while (i + 5 <= sectionEnd) {
                    int type = b[i] & 0xFF;
                    Media.Track t = new Media.Track();
                    t.id = (b[i + 1] & 0x1F) << 8 | (b[i + 2] & 0xFF);
                    switch (type) {
                        case 0x1B: t.type = Media.Track.TYPE_VIDEO; t.codec = "h264"; break;
                        case 0x24: t.type = Media.Track.TYPE_VIDEO; t.codec = "hevc"; break;
                        case 0x02: t.type = Media.Track.TYPE_VIDEO; t.codec = "mpgv"; break;
                        case 0x0F: t.type = Media.Track.TYPE_AUDIO; t.codec = "mp4a"; break;
                        case 0x03: case 0x04: t.type = Media.Track.TYPE_AUDIO; t.codec = "mpga"; break;
                        case 0x81: t.type = Media.Track.TYPE_AUDIO; t.codec = "a52 "; break;
                        default: break;
                    }
                    if (t.type >= 0) out.add(t);
                    i += 5 + ((b[i + 3] & 0x0F) << 8 | (b[i + 4] & 0xFF));
                }
                return out;
            }
        }
        return out;
    }
}
