/*
 * Stand-in for LibVLC's Media: a URL with its options. The stand-in renderer (MediaPlayer) fills
 * in the tracks it finds in the stream's first bytes and the stats that grow while it plays.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    public static class Track {
        public static final int TYPE_AUDIO = 0, TYPE_VIDEO = 1, TYPE_TEXT = 2;
        public int type = -1;
        public int id;
        public String codec = "";
        public String originalCodec = "";
        public String language = "";
        public String description = "";
        public int channels;
        public int width;
        public int height;
        public int profile;
        public int level;
    }

    public static class VideoTrack extends Track {
    }

    public static class Stats {
        public int decodedVideo;
        public int displayedPictures;
        public int decodedAudio;
        public int playedAbuffers;
        public int lostAbuffers;
        public int demuxCorrupted;
        public int demuxDiscontinuity;
    }

    final Uri uri;
    final List<String> options = new ArrayList<>();
    final List<Track> tracks = new ArrayList<>();
    final Stats stats = new Stats();

    public Media(LibVLC vlc, Uri uri) {
        this.uri = uri;
    }

    public void addOption(String option) {
        options.add(option);
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    /** The value of an option ":name=value", or null. */
    String option(String name) {
        String value = null;
        for (String o : options) if (o.startsWith(":" + name + "=")) value = o.substring(name.length() + 2);
        return value;
    }

    public synchronized int getTrackCount() {
        return tracks.size();
    }

    public synchronized Track getTrack(int index) {
        return index >= 0 && index < tracks.size() ? tracks.get(index) : null;
    }

    public Stats getStats() {
        return stats;
    }

    public void release() {
    }
}
