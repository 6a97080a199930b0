/*
 * Stand-in renderer for LibVLC's MediaPlayer. It opens the media URL over HTTP and reads it at
 * playback pace, reports an error event when the stream cannot be opened, finds the tracks and
 * the duration in the stream's first bytes (MP4 boxes or the MPEG-TS program table), and then
 * plays by the clock: time, stats that grow while playing, and an end event at the duration. It
 * decodes nothing; the video layout shows a solid colour while a video track plays.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL }

    public static class Event {
        public static final int Opening = 1, Buffering = 2, Playing = 3, Paused = 4, Stopped = 5,
                EndReached = 6, EncounteredError = 7, TimeChanged = 8, Vout = 9, ESAdded = 10;
        public final int type;
        private final float buffering;
        private final int voutCount;

        Event(int type, float buffering, int voutCount) {
            this.type = type;
            this.buffering = buffering;
            this.voutCount = voutCount;
        }

        public float getBuffering() { return buffering; }

        public int getVoutCount() { return voutCount; }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final int FPS = 25;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Media media;
    private EventListener listener;
    private VLCVideoLayout layout;
    private Thread reader;
    private volatile HttpURLConnection connection;
    private volatile boolean opened;
    private volatile boolean playing;
    private volatile boolean released;
    private long base;
    private long since;
    private long length;
    private long playedMs;
    private float rate = 1f;
    private int audioTrack = -1;
    private int spuTrack = -1;

    /**
     * The engine, and with it its option list, is not kept here; LibVLC builds its player on that
     * engine.
     */
    public MediaPlayer(LibVLC vlc) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
        this.layout = layout;
    }

    public void detachViews() {
        layout = null;
    }

    /**
     * Ignored in this stub; LibVLC changes how the picture is scaled.
     */
    public void setVideoScale(ScaleType type) {
    }

    public void setUseOrientationFromBounds(boolean use) {
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public synchronized void play() {
        if (media == null || released) return;
        if (!opened) {
            open();
            return;
        }
        if (playing) return;
        since = System.currentTimeMillis();
        playing = true;
        event(Event.Playing, 0, 0);
    }

    public synchronized void pause() {
        if (!playing) return;
        base = getTime();
        playing = false;
        event(Event.Paused, 0, 0);
    }

    public void stop() {
        Thread r;
        synchronized (this) {
            boolean was = opened;
            opened = false;
            playing = false;
            base = 0;
            length = 0;
            r = reader;
            reader = null;
            if (was) event(Event.Stopped, 0, 0);
        }
        HttpURLConnection c = connection;
        if (c != null) c.disconnect();
        if (r != null) r.interrupt();
        // Like LibVLC's stop, this returns once the reader has let go of the stream.
        if (r != null && r != Thread.currentThread()) {
            try {
                r.join(1000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void release() {
        released = true;
        stop();
        listener = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Seekable here only when an MP4 duration was found, so a transport stream never is; LibVLC
     * asks the input itself.
     */
    public boolean isSeekable() {
        return length > 0;
    }

    public synchronized long getTime() {
        if (!opened) return 0;
        // Time comes from the wall clock, not from decoding: with base 10000, 2000 ms since play
        // and rate 1.5 it reads 13000, capped at the length.
        long t = playing ? base + (long) ((System.currentTimeMillis() - since) * rate) : base;
        return length > 0 ? Math.min(t, length) : t;
    }

    public synchronized void setTime(long time) {
        base = Math.max(0, length > 0 ? Math.min(time, length) : time);
        since = System.currentTimeMillis();
        event(Event.TimeChanged, 0, 0);
    }

    public long getLength() {
        return length;
    }

    public synchronized void setRate(float rate) {
        base = getTime();
        since = System.currentTimeMillis();
        this.rate = rate;
    }

    /**
     * Ignored in this stub, unlike LibVLC, which sets the output volume.
     */
    public void setVolume(int volume) {
    }

    /**
     * Always true here; LibVLC reports whether the output could be set.
     */
    public boolean setAudioOutput(String output) {
        return true;
    }

    public void setAudioOutputDevice(String device) {
    }

    public TrackDescription[] getAudioTracks() {
        return descriptions(Media.Track.TYPE_AUDIO);
    }

    public TrackDescription[] getSpuTracks() {
        return descriptions(Media.Track.TYPE_TEXT);
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setAudioTrack(int id) {
        if (id != -1 && find(Media.Track.TYPE_AUDIO, id) == null) return false;
        audioTrack = id;
        return true;
    }

    public boolean setSpuTrack(int id) {
        if (id != -1 && find(Media.Track.TYPE_TEXT, id) == null) return false;
        spuTrack = id;
        return true;
    }

    public int getVideoTracksCount() {
        return count(Media.Track.TYPE_VIDEO);
    }

    public Media.VideoTrack getCurrentVideoTrack() {
        Media.Track t = media == null ? null : first(Media.Track.TYPE_VIDEO);
        if (t == null || !opened) return null;
        Media.VideoTrack v = new Media.VideoTrack();
        v.type = t.type;
        v.id = t.id;
        v.codec = t.codec;
        v.width = t.width;
        v.height = t.height;
        return v;
    }

    // ───────────────────────── Reading the stream ─────────────────────────

    private void open() {
        opened = true;
        final Media m = media;
        event(Event.Opening, 0, 0);
        reader = new Thread(() -> run(m), "vlc-stand-in");
        reader.setDaemon(true);
        reader.start();
    }

    private void run(Media m) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(m.uri.toString()).openConnection();
            connection = c;
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            int code = c.getResponseCode();
            if (code / 100 != 2) throw new java.io.IOException("HTTP " + code);
            InputStream in = c.getInputStream();
            byte[] head = readHead(in, 256 * 1024);
            List<Media.Track> found = head.length > 4 && head[0] == 0x47 ? Probe.ts(head) : Probe.mp4(head);
            long duration = head.length > 4 && head[0] == 0x47 ? 0 : Probe.mp4Duration(head);
            synchronized (m) {
                m.tracks.clear();
                m.tracks.addAll(found);
            }
            String start = m.option("start-time");
            String forced = m.option("audio-track");
            synchronized (this) {
                if (!opened || media != m) return;
                length = duration;
                base = start == null ? 0 : (long) (Double.parseDouble(start) * 1000);
                if (length > 0) base = Math.min(base, length);
                Media.Track audio = forced != null ? find(Media.Track.TYPE_AUDIO, Integer.parseInt(forced)) : null;
                if (audio == null) audio = first(Media.Track.TYPE_AUDIO);
                audioTrack = audio == null ? -1 : audio.id;
                since = System.currentTimeMillis();
                playing = true;
            }
            // A single full-buffer event stands in for LibVLC's stepwise buffering reports.
            event(Event.Buffering, 100f, 0);
            event(Event.Playing, 0, 0);
            int videos = count(Media.Track.TYPE_VIDEO);
            if (videos > 0) {
                event(Event.Vout, 0, videos);
                main.post(() -> {
                    VLCVideoLayout l = layout;
                    if (l != null) l.setBackgroundColor(0xFF2B4C7E);
                });
            }
            play(m, in);
        } catch (Exception e) {
            if (opened && media == m && !released) {
                synchronized (this) {
                    playing = false;
                    opened = false;
                }
                event(Event.EncounteredError, 0, 0);
            }
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Keeps reading at playback pace and moves the clock until the end or a stop. */
    private void play(Media m, InputStream in) throws Exception {
        byte[] buffer = new byte[16 * 1024];
        boolean eof = false;
        long last = System.currentTimeMillis();
        while (opened && media == m && !released) {
            if (playing && !eof) eof = in.read(buffer) < 0;
            Thread.sleep(100);
            long now = System.currentTimeMillis();
            synchronized (this) {
                if (playing) {
                    playedMs += now - last;
                    Media.Stats s = m.stats;
                    // Counts assume 25 frames per second and 1024-sample blocks at 44.1 kHz,
                    // whatever the stream holds: 10000 ms played gives 250 pictures and 430 audio
                    // buffers.
                    int frames = (int) (playedMs * FPS / 1000);
                    if (count(Media.Track.TYPE_VIDEO) > 0) s.decodedVideo = s.displayedPictures = frames;
                    if (audioTrack >= 0) s.decodedAudio = s.playedAbuffers = (int) (playedMs * 44100 / 1024 / 1000);
                }
                last = now;
                // Reaching the end of the input does not stop play; only the clock passing a known
                // length sends EndReached, so a stream without a length plays until stopped,
                // whereas LibVLC ends when the input runs out.
                if (length > 0 && getTime() >= length) {
                    playing = false;
                    opened = false;
                    base = length;
                    event(Event.EndReached, 0, 0);
                    return;
                }
            }
        }
    }

    private static byte[] readHead(InputStream in, int max) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        while (out.size() < max) {
            int n = in.read(buffer, 0, Math.min(buffer.length, max - out.size()));
            if (n < 0) break;
            out.write(buffer, 0, n);
            // A transport stream is probed from its first packets, as soon as its program table is in.
            byte[] head = out.toByteArray();
            if (head[0] == 0x47 && !Probe.ts(head).isEmpty()) return head;
        }
        return out.toByteArray();
    }

    private void event(int type, float buffering, int vout) {
        EventListener l = listener;
        // Listeners run on the calling thread, here often the reader thread, whereas LibVLC's
        // Android binding hands its events over through a Handler.
        if (l != null) l.onEvent(new Event(type, buffering, vout));
    }

    private Media.Track first(int type) {
        return media == null ? null : find(type, Integer.MIN_VALUE);
    }

    private Media.Track find(int type, int id) {
        Media m = media;
        if (m == null) return null;
        synchronized (m) {
            for (Media.Track t : m.tracks)
                if (t.type == type && (id == Integer.MIN_VALUE || t.id == id)) return t;
        }
        return null;
    }

    private int count(int type) {
        Media m = media;
        if (m == null) return 0;
        int n = 0;
        synchronized (m) {
            for (Media.Track t : m.tracks) if (t.type == type) n++;
        }
        return n;
    }

    private TrackDescription[] descriptions(int type) {
        Media m = media;
        if (m == null || count(type) == 0) return null;
        List<TrackDescription> out = new ArrayList<>();
        out.add(new TrackDescription(-1, "Disable"));
        synchronized (m) {
            int n = 0;
            for (Media.Track t : m.tracks) {
                if (t.type != type) continue;
                n++;
                out.add(new TrackDescription(t.id, "Track " + n + (t.language.isEmpty() ? "" : " - [" + t.language + "]")));
            }
        }
        return out.toArray(new TrackDescription[0]);
    }
}
