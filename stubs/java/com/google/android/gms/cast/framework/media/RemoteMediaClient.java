/*
 * Stand-in for the Google Cast SDK (called members only): a plain device stand-in on this
 * machine. See CastContext for how the pieces work together.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The device stand-in's media channel: a load fetches the content URL as a receiver would. */
public class RemoteMediaClient {
    public abstract static class Callback {
        public void onStatusUpdated() {}
    }

    public interface MediaChannelResult {
        Status getStatus();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<>();
    private volatile MediaStatus status;

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public MediaStatus getMediaStatus() { return status; }

    public PendingResult<MediaChannelResult> load(final MediaLoadRequestData request) {
        final PendingResult<MediaChannelResult> pending = new PendingResult<>();
        final MediaInfo info = request.getMediaInfo();
        status = new MediaStatus(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE, info);
        Thread fetch = new Thread(() -> {
            boolean ok = fetch(info.getContentId());
            System.out.println("[cast] el dispositivo pidió " + info.getContentId() + " (" + info.getContentType()
                    + ") -> " + (ok ? "reproduce" : "error"));
            status = ok ? new MediaStatus(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE, info)
                    : new MediaStatus(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR, info);
            final Status result = new Status(ok ? CastStatusCodes.SUCCESS : CastStatusCodes.FAILED);
            pending.complete(() -> result);
            // A receiver keeps reporting its state; the stand-in reports it now and once more.
            Runnable report = () -> {
                for (Callback c : new ArrayList<>(callbacks)) c.onStatusUpdated();
            };
            main.post(report);
            main.postDelayed(report, 2000);
        }, "cast-receptor");
        fetch.setDaemon(true);
        fetch.start();
        return pending;
    }

    /** Reads the first bytes of the content, as the receiver's player would. */
    private static boolean fetch(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(8000);
            if (c.getResponseCode() / 100 != 2) return false;
            try (InputStream in = c.getInputStream()) {
                return in.read(new byte[4096]) > 0;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
