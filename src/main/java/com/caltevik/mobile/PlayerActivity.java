/*
 * Plays a stream URL with LibVLC, builds its controls, episode list and suggestions in code, and
 * keeps playback alive by reopening the media. playUrl starts a title fresh and resets start and
 * cut retries plus the forced audio, cache, decoder and 4K options, while recovery paths call
 * openMedia with reopening set so that state survives. openMedia derives decoding, caching and
 * audio output from per-title flags keyed by compatKey. A VideoGate reports reveal or stall, which
 * either unmutes and shows the picture or escalates decoding. A 700 ms progressTick on the
 * main-thread handler updates progress, saves position and runs watchPlayback.
 */
package com.caltevik.mobile;

import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Implements Sessions.Kickable so the session layer can end playback. onSessionKicked shows the
 * kick message and calls finish, and the finishing onPause then saves the position and releases
 * the player.
 */
public class PlayerActivity extends FragmentActivity implements Sessions.Kickable {
    /**
     * Track kinds for chooseTrack. TRACK_AUDIO lists audio tracks, and any other value lists
     * subtitle (SPU) tracks, so only these two values are meaningful.
     */
    private static final int TRACK_AUDIO = 1;
    private static final int TRACK_TEXT = 3;
    // Sin avanzar durante este tiempo se reabre en la posición actual
    private static final long STILL_REOPEN_MS = 25000;
    // Pausa de más de un minuto: al volver se reabre en la posición guardada
    private static final long LONG_PAUSE_MS = 60000;

    // stop/release del reproductor se hacen en un hilo aparte
    private static final ExecutorService RELEASER = Executors.newSingleThreadExecutor();

    @Override
    public void onSessionKicked(String reason) {
        Toast.makeText(this, SessionsLogic.kickedMessage(reason), Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Converts density-independent units to pixels, rounding to the nearest pixel. For example, at
     * density 2.75, dp(14) is 14 × 2.75 = 38.5, which rounds to 39 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a ControlIcon with base style 0. Many callers immediately restyle it with style(1) or
     * style(2) for the overlay buttons.
     */
    private ControlIcon icon(String kind, String description, int size) {
        return new ControlIcon(this, kind, description).style(0);
    }

    private boolean landscape;
    private boolean mini;
    private boolean zoomed;
    /**
     * True when the video frame fills the window with immersive system UI and no inset padding. It
     * starts true for landscapeFull, mini or portraitFull launches, and cycleScreen, onBackPressed
     * and leaveFullscreen change it later.
     */
    private boolean expanded;
    /**
     * Snapshot of expanded taken at creation. onBackPressed and leaveFullscreen use it to decide
     * between returning to the portrait layout and leaving the screen (PiP or finish).
     */
    private boolean openedExpanded;
    /**
     * One-shot request read by the next openMedia and cleared there. onGateStall sets it before
     * calling playUrl, which leaves it untouched, so it reaches that open.
     */
    private boolean forceSoftware;
    /**
     * One-shot flag. The next openMedia caps the network cache at 1500 ms for non-loopback URLs,
     * then clears the flag. Reconnect paths set it so they restart quickly.
     */
    private boolean fastRestart;
    /**
     * -1 means no override. Otherwise openMedia adds it as an audio-track option. It lasts across
     * reopens until playUrl resets it.
     */
    private int forcedAudio = -1;
    private String forcedAout = null;
    /**
     * 0 means no override. A positive value replaces the remembered live cache in openMedia when
     * it is larger than the default. playUrl resets it.
     */
    private int forcedLiveCache = 0;
    /**
     * Gives AudioGuard read access to player state and lets it request reopens. Each reopen*
     * callback stores its override first and then calls openMedia with reopening true, at position
     * 0 for live or the current time for VOD, so the override is applied on that open.
     */
    private final AudioGuard audioGuard = new AudioGuard(new AudioGuard.Host() {
        @Override
        public boolean alive() {
            return !isFinishing() && player != null;
        }

        @Override
        public MediaPlayer player() {
            return player;
        }

        @Override
        public boolean muted() {
            return muted;
        }

        @Override
        public void applyVolume() {
            try {
                // The player may be mid-release when AudioGuard calls back, so any error from
                // setVolume is swallowed.
                if (player != null) player.setVolume(muted ? 0 : 100);
            } catch (Throwable closing) {
            }
        }

        @Override
        public Context context() {
            return PlayerActivity.this;
        }

        @Override
        public String channelKey() {
            return compatKey();
        }

        @Override
        public boolean live() {
            return live;
        }

        @Override
        public String audioOutput() {
            return currentAout();
        }

        @Override
        public void reopenWithAudioOutput(String out) {
            forcedAout = out;
            if (currentUrl != null && player != null) openMedia(currentUrl, live ? 0 : Math.max(0, player.getTime()), true);
        }

        @Override
        public boolean usingTs() {
            return LiveFormat.isTs(currentUrl);
        }

        @Override
        public void reopenWithOtherFormat() {
        }

        @Override
        public void reopenWithLiveCache(int cacheMs) {
            forcedLiveCache = cacheMs;
            if (currentUrl != null && player != null) {
                openMedia(currentUrl, live ? 0 : Math.max(0, player.getTime()), true);
            }
        }

        @Override
        public void reopenSame() {
            if (currentUrl != null && player != null) openMedia(currentUrl, live ? 0 : Math.max(0, player.getTime()), true);
        }

        @Override
        public boolean canFlipFormat() {
            return false;
        }

        @Override
        public void tell(String message) {
            Toast.makeText(PlayerActivity.this, message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void reopenTolerant() {
            // Uses a fixed 6000 ms live cache through the same path as reopenWithLiveCache.
            reopenWithLiveCache(6000);
        }

        @Override
        public boolean tolerantActive() {
            return false;
        }

        @Override
        public void reopenWithAudioTrack(int track) {
            forcedAudio = track;
            if (currentUrl != null && player != null) {
                openMedia(currentUrl, live ? 0 : Math.max(0, player.getTime()), true);
            }
        }

        @Override
        public void note(String message) {
            NetworkLog.record(PlayerActivity.this, "audio -> " + message);
        }
    });
    /**
     * Uptime when the current uninterrupted run of advancing ticks began. watchPlayback resets it
     * to 0 whenever a tick does not advance, and SeekLogic.stable compares against it.
     */
    private long playingSince;
    /**
     * The *Known flags record that the setting is already remembered for this title, so
     * onGateReveal writes each one at most once per open.
     */
    private boolean noDirectKnown;
    private boolean noDirectRendering;
    private boolean softwareKnown;

    /**
     * Recomputed on every openMedia from the player_4k preference for compatKey. markUltraHd sets
     * it when a 4K frame size is seen. It selects the 4K cache, a forced hardware decoder and a 30
     * s gate.
     */
    private boolean ultraHd;

    private LinearLayout root;
    private FrameLayout videoFrame;
    private VLCVideoLayout videoSurface;
    private MediaPlayer player;
    private LibVLC vlc;
    private CastBridge castBridge;

    private boolean softwareDecode;
    /**
     * Passed as the force argument of setHWDecoderEnabled together with ultraHd. The 4K paths set
     * it, and playUrl clears it.
     */
    private boolean forceHardware;
    /**
     * Audio output last applied to the player. openMedia compares currentAout() against it so the
     * player is stopped and reconfigured only when the output changes.
     */
    private String appliedAout = "";
    /**
     * -1 means no escalation. blackWatch and onGateStall raise it to a VideoHealth level, and
     * openMedia compares it against NO_DIRECT_RENDERING and SOFTWARE to pick decoder options.
     */
    private int escalatedLevel = -1;
    private int probeTicks;
    private boolean reopened4k;
    private boolean triedNoDr4k;
    /**
     * Polls for a 4K frame size after a non-4K open. The first run is 250 ms after open, and
     * probeTicks allows 40 more runs 250 ms apart. Polling stops early when detect4k reopens, when
     * a non-zero width proves the video is not 4K, or when the activity or player goes away.
     */
    private final Runnable fourKProbe = new Runnable() {
        @Override
        public void run() {
            if (player == null || isFinishing() || live || ultraHd || reopened4k) return;
            if (detect4k()) return;
            int[] frame = TrackInfo.videoSize(player);
            if (frame[0] > 0) return; // hay video y no es 4K: nada que hacer
            if (probeTicks++ < 40) handler.postDelayed(this, 250); // 10 s de margen
        }
    };
    /**
     * Reset on every open, so onGateStall gives a 4K title one 30 s extension per open.
     */
    private boolean gateExtended;
    /**
     * The gate's token is ignored; the reveal callback routes to onGateReveal and the stall
     * callback to onGateStall, both with the gate's reason text.
     */
    private final VideoGate gate = new VideoGate(
            (token, reason) -> onGateReveal(reason),
            (token, reason) -> onGateStall(reason));

    private LinearLayout loader;

    private ViewingState viewingState;

    private View videoTap;
    /**
     * Counts the 25-second no-progress reopens. watchPlayback stops reopening at 3 and resets it
     * to 0 once playback is stable again.
     */
    private int stallReopens;
    /**
     * Mid-playback cut reconnects counted by handleEarlyEnd. SeekLogic.shouldReconnect receives
     * this count, and stable playback resets it.
     */
    private int cutRetries;
    /**
     * Open retries when no picture ever appeared. handleEarlyEnd allows two and then reports
     * failure.
     */
    private int startRetries;
    private boolean restartedFromZero;
    /**
     * Resume position given to playUrl. handleEarlyEnd uses it to detect a resume that ends
     * immediately, and zeroes it after restarting from the beginning.
     */
    private long initialResume;
    /**
     * Position to apply with setTime on the next Playing event, then cleared. openMedia zeroes it
     * when the position is passed as start-time instead.
     */
    private long pendingResume;
    /**
     * activeSeekTarget is -1 when no seek is being watched. lastGoodTime is the last positive
     * position seen while advancing, used when the player reports 0.
     */
    private long activeSeekTarget = -1, lastGoodTime;
    /**
     * activeSeekAt is when the watched seek was issued. lastMoveAt is when playback last advanced,
     * and applySeekNow zeroes it so SeekLogic.seekStuck sees no movement yet.
     */
    private long activeSeekAt, lastMoveAt;
    private long openedAt;
    /**
     * Progress values arrive in thousandths of the length. While dragging, only the time label
     * changes. For example, length 3,600,000 ms at 250 previews 900,000 ms as "15:00 / 1:00:00".
     * On release, a negative value skips the seek.
     */
    private final ProgressTrack.Listener seekTracker = new ProgressTrack.Listener() {
        @Override
        public void onStart() {
            scrubbing = true;
            showControls(true);
        }

        @Override
        public void onScrub(int thousandths) {
            if (player == null || player.getLength() <= 0) return;
            long preview = player.getLength() * thousandths / 1000;
            time.setText(clock(preview) + " / " + clock(player.getLength()));
        }

        @Override
        public void onStop(int thousandths) {
            scrubbing = false;
            if (thousandths >= 0 && player != null && player.isSeekable() && player.getLength() > 0) {
                // The scrub point is passed through SeekLogic.target with zero delta, bounded by
                // the length, and applied immediately rather than through the tap accumulator.
                long wanted = SeekLogic.target(player.getLength() * thousandths / 1000, 0, player.getLength());
                applySeekNow(wanted);
            }
            scheduleHide();
        }
    };
    private boolean controlsVisible = true;
    private boolean scrubbing;
    /**
     * voutSeen records that a video output appeared during this open. videoShown records that the
     * picture was revealed and unmuted. openMedia clears both.
     */
    private boolean voutSeen;
    private boolean playFailed;
    private boolean videoShown;
    /**
     * Whether playback should continue. togglePlay sets it false on a user pause. onStop keeps it
     * true when it pauses a playing video, so resumeIfVisible restarts it later.
     */
    private boolean wasPlaying = true;
    private boolean uiStopped;
    /**
     * Uptime of the pause, or 0 when not paused. longPaused compares it with LONG_PAUSE_MS.
     */
    private long pausedAtUp;
    /**
     * Resume position of the latest open. The start retries in handleEarlyEnd reopen at it.
     */
    private long lastResume;
    private LinearLayout top, bottom, center;
    private View spinner;
    private TextView status, title, time, speedButton;
    private TextView playButton;
    private TextView fullButton;
    private ProgressTrack progress;
    /**
     * Bound to the main looper, so every posted runnable here shares the UI thread with player
     * callbacks, which are forwarded with runOnUiThread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private JSONArray episodeQueue;
    private JSONArray suggestions = new JSONArray();
    /**
     * Playable URLs resolved in onCreate, one for each episode entry that produced a URL.
     * episodeIndex selects from this list for playback.
     */
    private final ArrayList<String> episodeUrls = new ArrayList<>();
    private int episodeIndex;
    private View nextButton;
    private TextView seekHint;
    // Acumulador de saltos rápidos: varios toques seguidos se aplican como un solo salto
    private long pendingSeek = -1;
    private TextView prevButton;
    private String mediaKind;
    private String base;
    private JSONObject sourceItem;
    private String currentUrl;
    /**
     * Index into speeds. cycleSpeed wraps it to 0 after the last entry.
     */
    private int speedIndex;
    /**
     * Uptime of the first buffering event, full buffer, first Playing and first video output for
     * the current open. 0 means not reached yet, which stage() prints as a dash.
     */
    private long tBufferFirst, tBufferFull, tPlaying, tVout;
    /**
     * Uptime when the no-progress period began, 0 when playback is advancing or not expected to.
     */
    private long stillSince;
    /**
     * Position at the previous tick. -1 after an open or seek, so the first tick cannot count as
     * an advance.
     */
    private long lastTickTime = -1;
    private int advancingTicks;
    /**
     * Reopens spent on the current stuck seek, capped at 2 by watchPlayback.
     */
    private int seekReopens;
    private boolean muted;
    private boolean live;

    /**
     * Set when the shown status is a loading message. While set, applyCenter hides the transport
     * buttons so they do not cover the spinner.
     */
    private boolean loading;
    private boolean pipActive;

    // Momento en que se mostró la imagen por primera vez
    private long revealedAt;

    // Aprendizaje del búfer de VOD, guardado entre sesiones
    private SharedPreferences vodPrefs;
    /**
     * vodStep indexes the VodBuffer cache table and vodGood is the learning counter stored with
     * it. Both are read from vod_cache at start and written by learnBuffer.
     */
    private int vodStep;
    private int vodGood;
    /**
     * Accumulated in 700 ms steps by progressTick while a revealed VOD is playing, and reset by
     * learnBuffer.
     */
    private long vodPlayedMs;
    /**
     * Mid-playback rebuffer count. vodRebuffering makes each dip count once, and vodLastSeekAt
     * excludes dips caused by seeks.
     */
    private int vodStalls;
    private boolean vodRebuffering;
    private long vodLastSeekAt;
    /**
     * Network cache used for the current VOD open, 0 for live, reported in the first-frame log.
     */
    private int vodCacheUsed;

    /**
     * Runs when the gate reveals or gives up. detect4k is checked first because a newly seen 4K
     * frame reopens the media instead of revealing it. Otherwise it marks the video as shown,
     * restores volume, logs the start-up timing for VOD, starts the black-picture watch and the
     * audio guard.
     */
    private final Runnable revealVideo = new Runnable() {
        @Override
        public void run() {
            if (player == null) return;
            if (detect4k()) return;
            int[] frame = TrackInfo.videoSize(player);
            if (TrackInfo.isUltraHd(frame[0], frame[1])) markUltraHd(frame);
            gate.cancel();
            videoShown = true;
            // openMedia sets volume 0 on every open, so sound starts only here, together with the
            // picture.
            player.setVolume(muted ? 0 : 100);
            hideStatus();
            updatePipParams();
            revealedAt = SystemClock.uptimeMillis();
            if (!live) {
                long firstFrame = revealedAt - openedAt;
                String stages = "1.er dato a los " + stage(tBufferFirst)
                        + ", b\u00fafer lleno a los " + stage(tBufferFull)
                        + ", reproduciendo a los " + stage(tPlaying)
                        + ", imagen a los " + stage(tVout);
                NetworkLog.record(PlayerActivity.this,
                        "VOD -> primera imagen a los " + firstFrame + " ms (b\u00fafer " + vodCacheUsed + " ms): " + stages);
                // Slow starts also surface to the user. For example, a first frame 7400 ms after
                // open rounds 7.4 to 7 and reports 7 s with the stage breakdown.
                if (firstFrame > 6000)
                    Toast.makeText(PlayerActivity.this, "Tard\u00f3 " + Math.round(firstFrame / 1000f) + " s en empezar. " + stages, Toast.LENGTH_LONG).show();
            }
            // Removing before posting keeps a single pending black-picture check.
            handler.removeCallbacks(blackWatchRef());
            handler.postDelayed(blackWatchRef(), 5500);
            audioGuard.begin();
        }
    };
    // Vigía de imagen negra con audio: si ocurre, se reabre con el siguiente modo de decodificación
    private final Runnable blackWatch = () -> {
        // Skips when the picture was not revealed, the open failed or the player is gone.
        // VideoHealth.read returning null also ends the watch without rescheduling.
        if (player == null || isFinishing() || !videoShown || currentUrl == null || playFailed) return;
        long elapsed = SystemClock.uptimeMillis() - revealedAt;
        long[] counts = VideoHealth.read(player);
        if (counts == null) return;
        // The decision uses decoded, displayed and audio counts, the elapsed time since reveal
        // plus 5000 ms, and whether the player is paused.
        if (VideoHealth.blackWithAudio(VideoHealth.videoTracks(player), counts[0], counts[1],
                counts[2], 5000 + elapsed, !player.isPlaying())) {
            int mode = DecodeCompat.mode(PlayerActivity.this);
            // The current mode is software if decoding in software, else no-direct-rendering if
            // that option is on, else hardware. VideoHealth.next gives the following level, or a
            // negative value when none remains.
            int current = softwareDecode ? VideoHealth.SOFTWARE
                    : noDirectRendering ? VideoHealth.NO_DIRECT_RENDERING : VideoHealth.HARDWARE;
            int next = VideoHealth.next(current);
            // Escalation happens only in DecodeCompat.AUTO. It needs a next level, and a 4K title
            // never steps down to software.
            boolean can = next >= 0 && mode == DecodeCompat.AUTO
                    && !(ultraHd && next == VideoHealth.SOFTWARE);
            NetworkLog.record(PlayerActivity.this, "video -> imagen negra con audio (cuadros decodificados "
                    + counts[0] + ", mostrados " + counts[1] + ", audio " + counts[2] + "; "
                    + TrackInfo.videoCodec(player) + " " + VideoHealth.label(current) + ")"
                    + (can ? ": se reabre con " + VideoHealth.label(next) : ": no hay otro modo que probar"));
            if (can) {
                // openMedia reads escalatedLevel to choose the decoder options. Reopening keeps
                // the current VOD position.
                escalatedLevel = next;
                showStatus("Cargando video\u2026");
                openMedia(currentUrl, live ? 0 : Math.max(0, player.getTime()), true);
            }
        } else if (elapsed < 20000 && counts[0] == 0 && counts[1] == 0) {
            // Todavía sin ningún cuadro: se sigue mirando antes de decidir
            handler.postDelayed(blackWatchRef(), 3000);
        }
    };

    private final Runnable applySeek = () -> {
        // pendingSeek is cleared before applying, so taps after this point start a new
        // accumulation from the player time.
        long target = pendingSeek; pendingSeek = -1;
        if (target >= 0) applySeekNow(target);
    };
    private final Runnable hideHint = () -> { if (seekHint != null) seekHint.setVisibility(View.GONE); };

    /**
     * Shows a short centered hint. Each call restarts the 700 ms hide timer, so rapid taps keep it
     * visible.
     */
    private void hint(String text) {
        if (seekHint == null) return;
        seekHint.setText(text);
        seekHint.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideHint);
        handler.postDelayed(hideHint, 700);
    }

    /**
     * Prints whole factors without decimals. For example, 2f prints "2" and 1.25f prints "1.25",
     * each followed by the multiplication sign.
     */
    private String speedLabel() {
        float factor = speeds[speedIndex];
        return (factor == (int) factor ? String.valueOf((int) factor) : String.valueOf(factor)) + "\u00d7";
    }

    private void cycleSpeed() {
        if (player == null) return;
        speedIndex = (speedIndex + 1) % speeds.length;
        player.setRate(speeds[speedIndex]);
        if (speedButton != null) speedButton.setText(speedLabel());
        hint("Velocidad " + speedLabel());
        showControls(true);
    }

    /**
     * Choices are dispatched by their label text, so the list can vary. Speed appears only for
     * VOD, and the aspect and mute labels flip with state. Any other label is the retry, which
     * calls playUrl at the current time and so resets all retry state.
     */
    private void openSettings() {
        final ArrayList<String> options = new ArrayList<>();
        options.add("Pista de audio");
        options.add("Subt\u00edtulos");
        if (!live) options.add("Velocidad: " + speeds[speedIndex] + "\u00d7");
        options.add(zoomed ? "Ajustar imagen" : "Llenar pantalla");
        options.add(muted ? "Activar sonido" : "Silenciar");
        options.add("Reintentar reproducci\u00f3n");
        new AlertDialog.Builder(this).setTitle("Opciones de reproducci\u00f3n")
                .setItems(options.toArray(new String[0]), (popup, which) -> {
                    String choice = options.get(which);
                    if (choice.equals("Pista de audio")) chooseTrack(TRACK_AUDIO);
                    else if (choice.equals("Subt\u00edtulos")) chooseTrack(TRACK_TEXT);
                    else if (choice.startsWith("Velocidad")) cycleSpeed();
                    else if (choice.equals("Ajustar imagen") || choice.equals("Llenar pantalla"))
                        toggleAspect();
                    else if (choice.equals("Silenciar") || choice.equals("Activar sonido")) {
                        muted = !muted;
                        // Before reveal the volume stays at 0, and revealVideo applies the mute
                        // state when the picture appears.
                        if (videoShown) player.setVolume(muted ? 0 : 100);
                    } else playUrl(currentUrl, player.getTime());
                    showControls(true);
                }).show();
    }

    /**
     * Saves the current episode's position before switching, then starts the previous one from 0
     * as a fresh playUrl.
     */
    private void prevEpisode() {
        if (player == null || episodeIndex <= 0) return;
        savePosition();
        episodeIndex--;
        playUrl(episodeUrls.get(episodeIndex), 0);
        showControls(true);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Registers this screen as the playback owner. If another claims it, stopSuperseded saves,
        // releases and finishes this one.
        PlaybackOwner.claim(this, this::stopSuperseded);

        // A failure here leaves castBridge null, and every later use checks for null. The pause
        // callback stops local playback when the receiver takes over.
        try {
            castBridge = new CastBridge(this, () -> {
                if (player != null) player.pause();
                // The receiver plays now: the local audio watch would take the pause for silence
                // and reopen, sending the media again. The next local open starts it again.
                audioGuard.stop();
            });
            castBridge.setInfoSource(() -> TrackInfo.describe(player));
        } catch (Throwable ignored) {
        }
        String mediaUrl = getIntent().getStringExtra("url");
        // A stream counts as live only when its URL contains "/live/". Live hides seeking, the
        // list below and all VOD buffer learning.
        live = mediaUrl != null && mediaUrl.contains("/live/");
        mediaKind = getIntent().getStringExtra("kind");
        base = getIntent().getStringExtra("base");
        // All three extras share one try, so a malformed earlier extra leaves the later ones at
        // their defaults.
        try {
            String itemJson = getIntent().getStringExtra("item");
            if (itemJson != null) sourceItem = new JSONObject(itemJson);
            String episodesJson = getIntent().getStringExtra("episodes");
            if (episodesJson != null) episodeQueue = new JSONArray(episodesJson);
            String similarJson = getIntent().getStringExtra("suggestions");
            if (similarJson != null) suggestions = new JSONArray(similarJson);
        } catch (Exception ignored) {
        }

        // Position saving needs both a source item and a ViewingState; without an item,
        // savePosition does nothing.
        if (sourceItem != null) viewingState = new ViewingState(this, base);
        landscape = getIntent().getBooleanExtra("landscapeFull", false);
        vodPrefs = getSharedPreferences("vod_cache", MODE_PRIVATE);
        // The learned buffer step persists across sessions in vod_cache. clamp keeps a stored
        // value inside VodBuffer's range.
        vodStep = VodBuffer.clamp(vodPrefs.getInt("step", 1));
        vodGood = vodPrefs.getInt("good", 0);
        mini = getIntent().getBooleanExtra("mini", false);
        expanded = landscape || mini || getIntent().getBooleanExtra("portraitFull", false);

        openedExpanded = expanded;
        // Mini mode locks portrait and restores the saved fill choice. Landscape forces fill
        // because it starts zoomed.
        if (mini) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            zoomed = getSharedPreferences("mini_cfg", MODE_PRIVATE).getBoolean("fill", false);
        }
        if (landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            zoomed = true;
        }

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF000000);
        // Insets become padding only in the non-expanded layout, so the expanded video can draw
        // under the system bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            root.setPadding(0, expanded ? 0 : insets.getSystemWindowInsetTop(), 0,
                    expanded ? 0 : insets.getSystemWindowInsetBottom());
            return insets;
        });

        videoFrame = new FrameLayout(this);
        videoFrame.setBackgroundColor(0xFF000000);
        root.addView(videoFrame);

        // The list area takes the remaining height (weight 1) under the 16:9 video in portrait and
        // is hidden for live.
        centralBelowScroll = new ScrollView(this);
        centralBelowScroll.setBackgroundColor(0xFF0E1118);
        centralBelowScroll.setFillViewport(true);
        centralBelowBody = new LinearLayout(this);
        centralBelowBody.setOrientation(LinearLayout.VERTICAL);
        centralBelowBody.setPadding(dp(14), dp(8), dp(14), dp(28));
        centralBelowScroll.addView(centralBelowBody, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(centralBelowScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (live) centralBelowScroll.setVisibility(View.GONE);

        videoSurface = new VLCVideoLayout(this);
        videoFrame.addView(videoSurface, matchParent());

        // Capa transparente sobre el video que recibe los toques
        videoTap = new View(this);
        videoFrame.addView(videoTap, matchParent());
        // Gestures land on a transparent layer above the video. onDown must return true so the
        // detector keeps receiving the rest of the gesture.
        GestureDetector touches = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // In PiP, taps are consumed without showing controls.
                if (pipActive) return true;
                // Tras un fallo, tocar la pantalla reintenta desde la posición actual
                if (playFailed && player != null && currentUrl != null) {
                    playFailed = false;
                    playUrl(currentUrl, Math.max(0, player.getTime()));
                    return true;
                }
                showControls(!controlsVisible);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (pipActive) return true;
                // Double taps are split into thirds of the layer width. For example, with 1080 px,
                // x below 360 rewinds 10 s, above 720 skips 10 s, and the middle toggles play.
                // Live always toggles. The max guards against a zero width.
                float width = Math.max(1, videoTap.getWidth());
                if (!live && e.getX() < width / 3f) {
                    seekBy(-10000);
                    hint("\u221210 s");
                } else if (!live && e.getX() > width * 2f / 3f) {
                    seekBy(10000);
                    hint("+10 s");
                } else {
                    togglePlay();
                }
                return true;
            }
        });
        videoTap.setOnTouchListener((view, motion) -> touches.onTouchEvent(motion));

        top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(10), 0, dp(8), 0);
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xE90B1019, 0x00101820}));
        videoFrame.addView(top, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(52), Gravity.TOP));
        // The back icon routes through onBackPressed so it follows the same fullscreen, PiP and
        // finish rules as the system back.
        ControlIcon backButton = icon("\u2039", "Volver", 30).style(1);
        top.addView(backButton, new LinearLayout.LayoutParams(dp(40), dp(40)));
        backButton.setOnClickListener(button -> onBackPressed());
        title = new TextView(this);
        title.setText(getIntent().getStringExtra("title"));
        // Tells the session layer what is being watched; releasePlayer clears it again.
        Sessions.setWatching(getIntent().getStringExtra("title"));
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(16);
        title.setSingleLine(true);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleParams.setMargins(dp(8), 0, dp(3), 0);
        top.addView(title, titleParams);
        if (castBridge != null) {
            try {
                top.addView(castBridge.button(1), new LinearLayout.LayoutParams(dp(40), dp(40)));
            } catch (Throwable ignored) {
            }
        }
        fullButton = icon("\u26f6", "Pantalla completa", 24).style(1);
        top.addView(fullButton, new LinearLayout.LayoutParams(dp(40), dp(40)));
        fullButton.setOnClickListener(button -> cycleScreen());
        // Mini mode has no fullscreen toggle and offers an episode picker only when there is more
        // than one episode.
        if (mini) {
            fullButton.setVisibility(View.GONE);
            if (episodeQueue != null && episodeQueue.length() > 1) {
                ControlIcon episodesButton = icon("\u2630", "Cap\u00edtulos", 22).style(1);
                top.addView(episodesButton, new LinearLayout.LayoutParams(dp(40), dp(40)));
                episodesButton.setOnClickListener(button -> chooseEpisode());
            }
        }

        // Retroceder 10 s · Pausa/Continuar · Adelantar 10 s
        center = new LinearLayout(this);
        center.setGravity(Gravity.CENTER);
        videoFrame.addView(center, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(64), Gravity.CENTER));

        // Rewind and forward exist only for VOD, so center holds one or three children;
        // applyScreen resizes them and tells the play button apart by identity.
        if (!live) {
            ControlIcon rewind = icon("\u21b610", "Retroceder diez segundos", 19).style(1);
            center.addView(rewind, new LinearLayout.LayoutParams(dp(52), dp(52)));
            rewind.setOnClickListener(button -> seekBy(-10000));
        }

        playButton = icon("\u2161", "Pausar", 31).style(2);
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(dp(60), dp(60));
        playParams.setMargins(dp(20), 0, dp(20), 0);
        center.addView(playButton, playParams);
        playButton.setOnClickListener(button -> {
            togglePlay();
            showControls(true);
        });

        if (!live) {
            ControlIcon forward = icon("10\u21b7", "Adelantar diez segundos", 19).style(1);
            center.addView(forward, new LinearLayout.LayoutParams(dp(52), dp(52)));
            forward.setOnClickListener(button -> seekBy(10000));
        }

        bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setPadding(dp(12), dp(2), dp(12), dp(8));
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xF00B1019, 0x00101820}));
        // Live uses a shorter bar holding only the live row, while VOD stacks the progress track
        // above the time row.
        videoFrame.addView(bottom, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(live ? 58 : 92), Gravity.BOTTOM));

        if (live) {
            LinearLayout liveRow = new LinearLayout(this);
            liveRow.setGravity(Gravity.CENTER_VERTICAL);
            TextView liveLabel = new TextView(this);
            liveLabel.setText("\u25cf  EN VIVO");
            liveLabel.setTextColor(0xFF19BFD2);
            liveLabel.setTextSize(12);
            liveRow.addView(liveLabel, new LinearLayout.LayoutParams(0, dp(46), 1));
            ControlIcon liveAudio = icon("\u266b", "Pista de audio", 20);
            liveRow.addView(liveAudio, new LinearLayout.LayoutParams(dp(46), dp(46)));
            liveAudio.setOnClickListener(button -> chooseTrack(TRACK_AUDIO));
            ControlIcon aspect = icon("\u25a3", "Cambiar aspecto", 22);
            liveRow.addView(aspect, new LinearLayout.LayoutParams(dp(46), dp(46)));
            aspect.setOnClickListener(button -> {
                toggleAspect();
                aspect.setText(zoomed ? "\u25a2" : "\u25a3");
            });
            bottom.addView(liveRow);
        } else {
            progress = new ProgressTrack(this);
            bottom.addView(progress, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(34)));
            progress.setListener(seekTracker);

            LinearLayout timeRow = new LinearLayout(this);
            timeRow.setGravity(Gravity.CENTER_VERTICAL);
            bottom.addView(timeRow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            time = new TextView(this);
            time.setText("00:00 / 00:00");
            time.setTextColor(0xFFFFFFFF);
            time.setTextSize(12);
            time.setTypeface(Typeface.DEFAULT_BOLD);
            time.setGravity(Gravity.CENTER);
            time.setPadding(dp(11), dp(5), dp(12), dp(5));
            time.setBackground(rounded(0x8C12161F, 14));
            timeRow.addView(time, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            timeRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));

            // Grupo de audio, subtítulos, aspecto y siguiente capítulo
            LinearLayout group = ControlIcon.glassBar(this);
            timeRow.addView(group, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(46)));
            ControlIcon audioTrack = icon("\u266b", "Elegir pista de audio", 20);
            group.addView(audioTrack, new LinearLayout.LayoutParams(dp(44), dp(44)));
            audioTrack.setOnClickListener(button -> chooseTrack(TRACK_AUDIO));
            ControlIcon subtitleTrack = icon("CC", "Elegir subt\u00edtulos", 15);
            group.addView(subtitleTrack, new LinearLayout.LayoutParams(dp(44), dp(44)));
            subtitleTrack.setOnClickListener(button -> chooseTrack(TRACK_TEXT));
            TextView aspect = icon(zoomed ? "\u25a2" : "\u25a3", "Cambiar aspecto del video", 22);
            group.addView(aspect, new LinearLayout.LayoutParams(dp(44), dp(44)));
            aspect.setOnClickListener(button -> {
                toggleAspect();
                aspect.setText(zoomed ? "\u25a2" : "\u25a3");
            });

            // The next-episode button exists only for series, and updateNext enables or dims it by
            // the remaining URLs.
            if (episodeQueue != null) {
                ControlIcon nextEpisode = icon("\u23ed", "Siguiente cap\u00edtulo", 21);
                nextButton = nextEpisode;
                group.addView(nextEpisode, new LinearLayout.LayoutParams(dp(44), dp(44)));

                nextEpisode.setOnClickListener(button -> nextEpisode());
            }
        }

        seekHint = new TextView(this);
        seekHint.setTextColor(0xFFFFFFFF);
        seekHint.setTextSize(15);
        seekHint.setGravity(Gravity.CENTER);
        seekHint.setPadding(dp(16), dp(8), dp(16), dp(8));
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0xB010131B);
        pill.setCornerRadius(dp(18));
        seekHint.setBackground(pill);
        seekHint.setVisibility(View.GONE);
        videoFrame.addView(seekHint, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // One overlay serves both loading and messages; showStatus chooses whether the spinner or
        // the text is visible.
        loader = new LinearLayout(this);
        loader.setOrientation(LinearLayout.VERTICAL);
        loader.setGravity(Gravity.CENTER);
        spinner = new LoadingRing(this);
        loader.addView(spinner, new LinearLayout.LayoutParams(dp(64), dp(64)));
        status = new TextView(this);
        status.setTextSize(13);
        status.setTextColor(0xFFFFFFFF);
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(16), dp(9), dp(16), dp(9));
        GradientDrawable notice = new GradientDrawable();
        notice.setColor(0xCC10131B);
        notice.setCornerRadius(dp(16));
        status.setBackground(notice);
        loader.addView(status);
        loader.setVisibility(View.GONE);
        videoFrame.addView(loader, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        setContentView(root);
        // applyScreen runs after setContentView so the window's system UI flags and the frame
        // sizes apply to the attached views.
        applyScreen();
        root.requestApplyInsets();

        // Only http and https links open. Otherwise the player is never created, and the actions
        // that check for a null player do nothing.
        if (mediaUrl == null || !(mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://"))) {
            showStatus("Enlace inv\u00e1lido");
            return;
        }
        vlc = VlcEngine.get(this);
        player = new MediaPlayer(vlc);
        // The preferred audio output is applied once at creation and recorded, so openMedia only
        // restops the player when the output later changes.
        appliedAout = currentAout();
        AudioOutputCompat.apply(player, appliedAout);
        player.setUseOrientationFromBounds(true);
        // LibVLC events are forwarded to the UI thread. The null check covers events that arrive
        // after releasePlayer cleared the field.
        player.setEventListener(event -> runOnUiThread(() -> {
            if (player == null) return;
            int kind = event.type;
            long listen = SystemClock.uptimeMillis();
            // Stage times are recorded only on their first occurrence after each open, since
            // openMedia zeroes them.
            if (kind == MediaPlayer.Event.Playing && tPlaying == 0) tPlaying = listen;
            if ((kind == MediaPlayer.Event.Vout && event.getVoutCount() > 0) && tVout == 0) tVout = listen;
            if (kind == MediaPlayer.Event.Buffering) {
                if (tBufferFirst == 0) tBufferFirst = listen;
                if (event.getBuffering() >= 99.5f && tBufferFull == 0) tBufferFull = listen;
            }
            if (kind == MediaPlayer.Event.Buffering) {
                // Below 99.5% counts as buffering. A stall is learned only once per dip, only for
                // a revealed VOD, and only when more than 12 s have passed since the last seek and
                // more than 8 s since the open.
                boolean buffering = event.getBuffering() < 99.5f;
                long now = SystemClock.uptimeMillis();
                // Cortes a mitad de reproducción (no tras un salto ni al arrancar) para aprender el búfer
                if (buffering && !vodRebuffering) {
                    vodRebuffering = true;
                    if (videoShown && !live && now - vodLastSeekAt > 12_000 && now - openedAt > 8_000)
                        vodStalls++;
                } else if (!buffering) vodRebuffering = false;
                // Before reveal the message shows the buffer percentage. After reveal it appears
                // only when buffering has actually stopped playback.
                if (!videoShown) {
                    if (buffering) showStatus("Cargando video\u2026 " + Math.round(event.getBuffering()) + "%");
                } else if (buffering && !player.isPlaying()) {
                    showStatus("Cargando video\u2026");
                } else {
                    hideStatus();
                }
            }
            if (kind == MediaPlayer.Event.Vout && event.getVoutCount() > 0) {
                voutSeen = true;
                gate.vout();
            }
            if (kind == MediaPlayer.Event.Playing) {
                // Reopens pass their position here instead of through start-time, so it is applied
                // once playback starts and then cleared.
                if (pendingResume > 0) {
                    long resumePosition = pendingResume;
                    pendingResume = 0;
                    player.setTime(resumePosition);
                }
                if (videoShown) {
                    hideStatus();
                    player.setVolume(muted ? 0 : 100);
                } else {
                    gate.playing();
                    showStatus("Cargando imagen\u2026");
                }
                updatePlayIcon();
                updateScreenAwake();
                scheduleHide();
                updatePipParams();
            }
            if (kind == MediaPlayer.Event.EndReached) {
                // Un VOD que termina antes de tiempo puede ser un corte recuperable
                if (!live && handleEarlyEnd()) return;
                savePosition();
                if (episodeIndex + 1 < episodeUrls.size())
                    handler.post(this::nextEpisode);
                else
                    showStatus("Termin\u00f3 la reproducci\u00f3n");
            }
            if (kind == MediaPlayer.Event.EncounteredError) {
                // An error stops the gate and marks the failure, so the next single tap retries
                // from the current position.
                gate.cancel();
                playFailed = true;
                showStatus("No se pudo reproducir.\nToca la pantalla para reintentar.");
            }
        }));
        // Each episode uses its downloaded copy when DownloadManager returns a local URL,
        // otherwise a built stream URL. Entries that are null or fail to build are skipped, and an
        // empty result stops before playing.
        if (episodeQueue != null && episodeQueue.length() > 0) {
            Api api = new Api(this);
            for (int i = 0; i < episodeQueue.length(); i++) {
                JSONObject chapter = episodeQueue.optJSONObject(i);
                if (chapter == null) continue;
                // Si el episodio está descargado se usa la copia local
                String download = chapter.optString("download", "");
                if (!download.isEmpty()) {
                    String out = DownloadManager.get(this).localUrl(download);
                    if (out != null) { episodeUrls.add(out); continue; }
                }
                try {
                    episodeUrls.add(api.stream(base, "series", chapter.optInt("id"),
                            chapter.optString("extension", "mp4")));
                } catch (Exception ignored) { }
            }
            if (episodeUrls.isEmpty()) {
                showStatus("No hay episodios disponibles");
                return;
            }
            // The requested index is clamped to the built list. For example, 7 with five URLs
            // becomes 4, and a negative value becomes 0.
            episodeIndex = Math.max(0, Math.min(getIntent().getIntExtra("episodeIndex", 0),
                    episodeUrls.size() - 1));
            mediaUrl = episodeUrls.get(episodeIndex);
        }
        long resume = Math.max(0, getIntent().getLongExtra("resumePosition", 0));
        String target = mediaUrl;
        // Attaching is posted to the surface so it happens after the view is laid out. It is
        // skipped if the player was released in the meantime.
        videoSurface.post(() -> {
            if (player == null) return;
            player.attachViews(videoSurface, null, true, false);
            player.setVideoScale(zoomed ? MediaPlayer.ScaleType.SURFACE_FILL
                    : MediaPlayer.ScaleType.SURFACE_BEST_FIT);
            playUrl(target, resume);
        });
        updateNext();
        // Starts the 700 ms progress loop, which keeps rescheduling itself until the handler's
        // callbacks are cleared.
        handler.post(progressTick);
    }

    private String currentAout() {
        // An override from AudioGuard wins until playUrl clears it. Otherwise the stored
        // preference applies.
        if (forcedAout != null) return forcedAout;
        return AudioOutputCompat.preferred(this);
    }

    /**
     * Folds the finished session's played time and stalls into the stored buffer step. VOD only,
     * skipping 4K and loopback URLs. Any failure is swallowed, and the counters are always reset
     * so the next title starts learning from zero.
     */
    private void learnBuffer() {
        try {
            if (!live && !ultraHd && currentUrl != null && !currentUrl.startsWith("http://127.0.0.1")
                    && vodPrefs != null) {
                int[] learned = VodBuffer.learn(vodStep, vodGood, vodPlayedMs, vodStalls);
                if (learned[0] != vodStep) {
                    NetworkLog.record(this, "VOD -> b\u00fafer " + VodBuffer.cacheMs(vodStep) + " \u2192 "
                            + VodBuffer.cacheMs(learned[0]) + " ms (tras " + vodPlayedMs / 1000 + " s con "
                            + vodStalls + " pausas)");
                }
                vodStep = learned[0];
                vodGood = learned[1];
                vodPrefs.edit().putInt("step", vodStep).putInt("good", vodGood).apply();
            }
        } catch (Throwable ignored) {
        }
        vodPlayedMs = 0;
        vodStalls = 0;
        vodRebuffering = false;
    }

    /**
     * PiP is offered only for revealed VOD while enabled and supported, not already in PiP, and
     * not while casting.
     */
    private boolean canPip() {
        return AppPrefs.pipSupported(this) && AppPrefs.pip(this) && !live
                && player != null && videoShown && !pipActive
                && (castBridge == null || !castBridge.connected());
    }

    /**
     * Uses 9:16 for mini and 16:9 otherwise. On API 31 and later it sets auto-enter and turns off
     * seamless resize. The visible video frame bounds become the source hint when available.
     */
    private PictureInPictureParams pipParams(boolean autoEnter) {
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
                .setAspectRatio(mini ? new Rational(9, 16) : new Rational(16, 9));
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setAutoEnterEnabled(autoEnter);
            builder.setSeamlessResizeEnabled(false);
        }
        try {
            Rect bounds = new Rect();
            if (videoFrame != null && videoFrame.getGlobalVisibleRect(bounds) && !bounds.isEmpty()) {
                builder.setSourceRectHint(bounds);
            }
        } catch (Throwable ignored) {
        }
        return builder.build();
    }

    /**
     * Auto-enter is enabled only while PiP is possible and the video is playing, so pausing turns
     * it off.
     */
    private void updatePipParams() {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                boolean autoEnter = canPip() && player != null && player.isPlaying();
                setPictureInPictureParams(pipParams(autoEnter));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Leaving by user action enters PiP only while playing. The return value lets back and
     * leaveFullscreen fall through to finishing.
     */
    private boolean tryEnterPip(boolean userLeaving) {
        if (!canPip()) return false;
        if (userLeaving && !player.isPlaying()) return false;
        try {
            enterPictureInPictureMode(pipParams(false));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        tryEnterPip(true);
    }

    /**
     * Only a finishing activity releases here. A plain pause keeps the player for PiP or a quick
     * return, and onStop handles the pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            savePosition();
            handler.removeCallbacksAndMessages(null);
            releasePlayer();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration configuration) {
        super.onPictureInPictureModeChanged(inPip, configuration);
        // Entering PiP hides all controls and the hint. Leaving restores the normal layout and
        // insets and shows controls.
        pipActive = inPip;
        if (inPip) {
            showControls(false);
            if (seekHint != null) seekHint.setVisibility(View.GONE);
            applyScreen();
        } else {
            applyScreen();
            root.requestApplyInsets();
            showControls(true);
        }
        updatePipParams();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If pipActive is still set while the window is no longer in PiP, the normal layout is
        // restored here.
        if (pipActive && !isInPictureInPictureMode()) {
            pipActive = false;
            applyScreen();
            root.requestApplyInsets();
            showControls(true);
        }
        updatePipParams();
    }

    @Override
    protected void onStop() {
        uiStopped = true;
        // Stopping while in PiP means the floating window was closed, so playback ends and the
        // activity finishes.
        if (pipActive) {
            // Cerrar la ventana flotante termina la reproducción
            pipActive = false;
            savePosition();
            releasePlayer();
            super.onStop();
            finish();
            return;
        }
        savePosition();
        super.onStop();
        if (player != null) {
            // A playing video is paused and the time is recorded, so a return after more than a
            // minute reopens instead of resuming.
            if (player.isPlaying()) {
                wasPlaying = true;
                player.pause();
                pausedAtUp = SystemClock.uptimeMillis();
            }
        }
        updateScreenAwake();
    }

    @Override
    protected void onStart() {
        super.onStart();
        uiStopped = false;

        resumeIfVisible();
    }

    /**
     * Resumes only if playback was intended, the window has focus and nothing is casting. Because
     * focus may come after onStart, onWindowFocusChanged calls this again. After a long VOD pause
     * it reopens at the current position rather than resuming.
     */
    private void resumeIfVisible() {
        if (player == null || !wasPlaying || !hasWindowFocus()) return;
        if (castBridge != null && castBridge.connected()) return;
        if (!player.isPlaying()) {
            if (!live && longPaused()) {
                reopenAtCurrent("volvi\u00f3 tras mucho tiempo");
                return;
            }
            player.play();
            pausedAtUp = 0;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) resumeIfVisible();
    }

    /**
     * Clearing wasPlaying keeps a late focus change from restarting playback before finish
     * completes.
     */
    private void stopSuperseded() {
        savePosition();
        wasPlaying = false;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        finish();
    }

    /**
     * Clears the fields first so pending callbacks and runnables see no player. It then detaches
     * the listener, mutes and detaches views on the UI thread, and queues stop and release on the
     * background executor. A second call releases no player, yet still gives up ownership and
     * clears the watching title.
     */
    private void releasePlayer() {
        PlaybackOwner.release(this);
        Sessions.setWatching("");
        gate.cancel();
        MediaPlayer released = player;
        LibVLC engine = vlc;
        player = null;
        vlc = null;
        updatePipParams();
        if (released == null && engine == null) return;
        if (released != null) {
            try {
                released.setEventListener(null);
            } catch (Throwable ignored) {
            }
            try {
                released.setVolume(0);
            } catch (Throwable ignored) {
            }
            try {
                released.detachViews();
            } catch (Throwable ignored) {
            }
        }
        try {
            RELEASER.execute(() -> {
                if (released == null) return;
                try {
                    released.stop();
                } catch (Throwable closing) {
                }
                try {
                    released.release();
                } catch (Throwable closing) {
                }
            });
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        // Buffer learning runs before teardown so this session's played time and stalls are
        // stored.
        learnBuffer();
        super.onDestroy();
        audioGuard.stop();
        if (castBridge != null) castBridge.close();
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
    }

    private FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Entry point for a new title or a user retry. It stores this session's buffer learning and
     * clears the per-title overrides and retry counters, then opens with reopening false so a
     * resume can use start-time.
     */
    private void playUrl(String url, long positionMs) {
        learnBuffer();

        forcedAudio = -1;
        forcedLiveCache = 0;
        escalatedLevel = -1;
        triedNoDr4k = false;
        forceHardware = false;
        reopened4k = false;
        forcedAout = null;
        audioGuard.reset();
        startRetries = 0;
        cutRetries = 0;
        restartedFromZero = false;
        initialResume = positionMs;
        openMedia(url, positionMs, false);
    }

    /**
     * Decides whether an EndReached is recoverable, returning true when it took over. A resume
     * that ends within 8 s restarts once from 0. A video that never showed gets two retries, then
     * fails. Otherwise SeekLogic decides a mid-play reconnect. For example, resuming at 30 min and
     * ending 3 s after open reopens at 0.
     */
    private boolean handleEarlyEnd() {
        if (player == null || currentUrl == null) return false;
        long duration = player.getLength();
        long sinceOpen = SystemClock.uptimeMillis() - openedAt;
        // The reconnect position comes from SeekLogic.resumeAt, which weighs the player time
        // against an in-flight seek target and the last good time.
        long position = SeekLogic.resumeAt(Math.max(0, player.getTime()), activeSeekTarget, activeSeekAt,
                lastGoodTime, SystemClock.uptimeMillis());
        String url = currentUrl;
        // Si la reanudación termina enseguida, se empieza una vez desde el principio
        if (initialResume > 0 && startRetries == 0 && cutRetries == 0 && sinceOpen < 8000 && !restartedFromZero) {
            restartedFromZero = true;
            initialResume = 0;
            showStatus("Empezando desde el principio\u2026");
            handler.postDelayed(() -> {
                if (player != null && !isFinishing()) openMedia(url, 0, false);
            }, 300);
            return true;
        }
        // Nunca hubo imagen: hasta dos reintentos de apertura
        if (!videoShown && !voutSeen) {
            if (startRetries >= 2) {
                gate.cancel();
                playFailed = true;
                showStatus("No se pudo abrir el video.\nToca la pantalla para reintentar.");
                return true;
            }
            startRetries++;
            long again = lastResume;
            showStatus("Reintentando\u2026");
            handler.postDelayed(() -> {
                if (player != null && !isFinishing()) openMedia(url, again, true);
            }, startRetries == 1 ? 400 : 1500);
            return true;
        }
        if (!SeekLogic.shouldReconnect(position, duration, cutRetries)) {
            return false;
        }
        cutRetries++;
        showStatus("Reconectando\u2026");
        NetworkLog.record(this, "reproductor -> corte a mitad: reconectando en " + clock(position)
                + " (corte " + cutRetries + ")");
        // Reconnects restart with at most 1500 ms of network cache.
        fastRestart = true;
        handler.postDelayed(() -> {
            if (player != null && !isFinishing()) openMedia(url, position, true);
        }, 500);
        return true;
    }

    /**
     * Opens url on the existing player. reopening true means the position is applied on Playing
     * and retry state is kept. False allows start-time. The steps are: audio output, per-open
     * resets, decoder choice, cache, options, play and gate, 4K probe, then title and list
     * refresh.
     */
    private void openMedia(String url, long resume, boolean reopening) {
        audioGuard.stop();
        if (player == null || vlc == null) return;
        String out = currentAout();
        // Changing the audio output needs the player stopped first.
        if (!out.equals(appliedAout)) {
            // Cambio de salida de audio: se detiene antes de aplicarla
            try { player.stop(); } catch (Throwable ignored) { }
            AudioOutputCompat.apply(player, out);
            appliedAout = out;
        }
        openedAt = SystemClock.uptimeMillis();
        lastResume = resume;
        tBufferFirst = tBufferFull = tPlaying = tVout = 0;    // marcas de la nueva apertura
        // A reopen abandons any accumulated or watched seek, so watchPlayback starts clean.
        activeSeekTarget = -1;                                 // una reapertura cancela el salto en curso
        pendingSeek = -1;
        advancingTicks = 0;
        lastTickTime = -1;
        playingSince = 0;
        currentUrl = url;
        // La posición se aplica al empezar a reproducir, salvo que vaya como start-time
        pendingResume = resume;
        showStatus("Cargando video\u2026");
        videoShown = false;
        voutSeen = false;
        playFailed = false;
        gate.cancel();

        int decodeMode = DecodeCompat.mode(this);
        gateExtended = false;
        // The 4K flag is reloaded per title on every open, so a title marked earlier starts with
        // 4K settings.
        ultraHd = getSharedPreferences("player_4k", MODE_PRIVATE)
                .getBoolean("4k_" + compatKey(), false);
        // The decode mode is settled on each open. DecodeCompat.SOFTWARE always decodes in
        // software.
        // Mode 0 switches to software only for a title that is not 4K, and only when software is
        // forced, already known to work for this title, or escalated to level 2 or more.
        boolean softwareKnownNow = decodeMode == DecodeCompat.AUTO
                && DecodeCompat.software(this, compatKey()) && !ultraHd;
        // Software is used in DecodeCompat.SOFTWARE, or in AUTO for a non-4K title that is forced,
        // remembered, or escalated. For example, in AUTO with escalatedLevel at SOFTWARE and no 4K
        // flag, software is chosen.
        softwareDecode = decodeMode == DecodeCompat.SOFTWARE
                || (decodeMode == DecodeCompat.AUTO && !ultraHd
                && (forceSoftware || softwareKnownNow || escalatedLevel >= VideoHealth.SOFTWARE));
        softwareKnown = softwareKnownNow;
        forceSoftware = false;
        // Disabling direct rendering only matters with the hardware decoder. It applies when
        // remembered for the title or when escalatedLevel reaches NO_DIRECT_RENDERING.
        boolean drOff = decodeMode != DecodeCompat.SOFTWARE
                && DecodeCompat.noDirectRendering(this, compatKey());
        noDirectKnown = drOff;
        noDirectRendering = !softwareDecode
                && (drOff || escalatedLevel >= VideoHealth.NO_DIRECT_RENDERING);

        // A pending black-picture check from the previous open must not judge this one.
        handler.removeCallbacks(blackWatch);
        Media media = new Media(vlc, Uri.parse(url));
        // Hardware decoding is enabled unless software is chosen, and forced for 4K or when
        // forceHardware is set.
        media.setHWDecoderEnabled(!softwareDecode, !softwareDecode && (ultraHd || forceHardware));
        if (softwareDecode) {
            media.addOption(":no-avcodec-hurry-up");
        }
        if (!softwareDecode && noDirectRendering) {
            media.addOption(":no-mediacodec-dr");
        }
        if (forcedAudio >= 0) media.addOption(":audio-track=" + forcedAudio);

        boolean local = url.startsWith("http://127.0.0.1");
        int netCache;
        // The cache is the fixed 4K value for remote 4K, a phone value for loopback, else the
        // learned step. A fast restart caps it. For example, a learned 3000 ms becomes 1500 ms.
        if (ultraHd && !local) {
            netCache = SeekLogic.VOD_4K_CACHE_MS;
        } else if (local) {
            netCache = SeekLogic.phoneVodCacheMs(true);
        } else {
            netCache = VodBuffer.cacheMs(vodStep);
        }
        if (fastRestart && !local)
            netCache = Math.min(netCache, 1500);
        fastRestart = false;
        vodCacheUsed = live ? 0 : netCache;
        int liveCache = SeekLogic.LIVE_CACHE_MS;
        // Live uses the larger of the default and the forced or remembered per-channel cache, so a
        // remembered value can only raise it.
        if (live) {
            int remembered = forcedLiveCache > 0 ? forcedLiveCache : DecodeCompat.liveCache(this, compatKey());
            if (remembered > liveCache) liveCache = remembered;
        }
        media.addOption(live ? ":network-caching=" + liveCache : ":network-caching=" + netCache);
        if (!live) media.addOption(":input-fast-seek");

        // A fresh VOD open resumes through start-time in seconds, for example 95,500 ms becomes
        // 95.5. The pending resume is then dropped so Playing does not seek a second time.
        if (!live && resume > 0 && !reopening) {
            media.addOption(":start-time=" + resume / 1000.0);
            pendingResume = 0;
        }

        if (!live && !local) {
            media.addOption(":http-reconnect");
        }
        player.setMedia(media);
        // The player holds the media after setMedia, so the local handle is released.
        media.release();
        player.setVolume(0);
        // When a bridge exists, remote URLs are sent to it on every open, with the title and
        // resume position.
        if (castBridge != null && !local) {
            castBridge.media(url, title.getText().toString(), live, resume);
        }
        // Con Cast conectado la reproducción sigue en el receptor
        if (local || castBridge == null || !castBridge.connected()) {
            player.play();
            wasPlaying = true;
            gate.begin(player, 0, ultraHd ? 30000 : VideoGate.NO_VOUT_TIMEOUT_MS);
        }

        handler.removeCallbacks(fourKProbe);
        if (!live && !ultraHd) {
            probeTicks = 0;
            handler.postDelayed(fourKProbe, 250);
        }

        if (episodeQueue != null) {
            JSONObject selected = episodeQueue.optJSONObject(episodeIndex);
            if (selected != null) title.setText(selected.optString("title", "Episodio"));
        }
        updateNext();

        // The list below is rebuilt 700 ms after each open so it shows the new title and current
        // episode.
        handler.removeCallbacks(below);
        handler.postDelayed(below, 700);
    }

    private TextView section(String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextColor(0xFFFFFFFF);
        label.setTextSize(17);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setPadding(dp(2), dp(14), 0, dp(10));
        return label;
    }

    private GradientDrawable rounded(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Rebuilds the area below the video for VOD: a heading from the current title, then either the
     * season's episodes or the suggestions.
     */
    private void buildBelow() {
        if (centralBelowBody == null || live) return;
        centralBelowBody.removeAllViews();
        TextView heading = new TextView(this);
        heading.setText(title.getText());
        heading.setTextColor(0xFFFFFFFF);
        heading.setTextSize(20);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setPadding(dp(2), dp(6), 0, 0);
        centralBelowBody.addView(heading);
        if (episodeQueue != null && episodeQueue.length() > 0) buildEpisodeList();
        else buildSuggestions();
    }

    /**
     * Lists only episodes from the current episode's season, or all when it has none. visible
     * numbers them within that list. The current row is highlighted and scrolled to about 70 dp
     * from the top after layout.
     */
    private void buildEpisodeList() {
        JSONObject current = episodeQueue.optJSONObject(episodeIndex);
        String season = current == null ? "" : current.optString("season", "");
        TextView episodeTitle = new TextView(this);
        episodeTitle.setText(season.isEmpty() ? "Serie" : "Temporada " + season);
        episodeTitle.setTextColor(0xFF9DA7B8);
        episodeTitle.setTextSize(13);
        episodeTitle.setPadding(dp(2), dp(3), 0, 0);
        centralBelowBody.addView(episodeTitle);
        centralBelowBody.addView(section("Cap\u00edtulos"));
        int visible = 0; View currentRow = null;
        for (int i = 0; i < episodeQueue.length(); i++) {
            JSONObject chapter = episodeQueue.optJSONObject(i);
            if (chapter == null) continue;
            // Solo los capítulos de la misma temporada
            if (!season.isEmpty() && !season.equals(chapter.optString("season", ""))) continue;
            visible++;
            boolean selected = i == episodeIndex;
            int index = i;
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(8), dp(8), dp(12), dp(8));
            GradientDrawable background = rounded(selected ? 0x2619BFD2 : 0xFF191D29, 14);
            if (selected) background.setStroke(Math.max(1, dp(1)), 0x8019BFD2);
            row.setBackground(background);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins(0, 0, 0, dp(9));
            centralBelowBody.addView(row, rowParams);

            FrameLayout artFrame = new FrameLayout(this);
            artFrame.setBackground(rounded(0xFF2A3040, 10));
            artFrame.setClipToOutline(true);
            row.addView(artFrame, new LinearLayout.LayoutParams(dp(112), dp(64)));
            ImageView preview = new ImageView(this);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            artFrame.addView(preview, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            String imageUrl = chapter.optString("image", "");
            // Without artwork, the frame shows the episode's number within the visible list.
            if (imageUrl.isEmpty()) {
                TextView number = new TextView(this);
                number.setText(String.valueOf(visible));
                number.setTextColor(0xFF6C778A);
                number.setTextSize(22);
                number.setGravity(Gravity.CENTER);
                artFrame.addView(number, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                Artwork.load(this, preview, imageUrl, 112);
            }
            if (selected) {
                ControlIcon playing = new ControlIcon(this, "\u25b6", "Reproduciendo").style(2);
                playing.setClickable(false);

                artFrame.addView(playing, new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER));
            }

            LinearLayout text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            textParams.setMargins(dp(12), 0, 0, 0);
            row.addView(text, textParams);
            TextView chapterTitle = new TextView(this);
            chapterTitle.setText(chapter.optString("title", "Episodio " + visible));
            chapterTitle.setTextColor(0xFFFFFFFF);
            chapterTitle.setTextSize(14);
            chapterTitle.setMaxLines(2);
            chapterTitle.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(chapterTitle);
            TextView state = new TextView(this);
            state.setTextSize(12);
            state.setPadding(0, dp(4), 0, 0);
            state.setText(selected ? "Reproduciendo ahora" : "Episodio " + visible);
            state.setTextColor(selected ? 0xFF19BFD2 : 0xFF9DA7B8);
            text.addView(state);
            row.setOnClickListener(button -> playEpisodeAt(index));
            if (selected) currentRow = row;
        }
        if (currentRow != null) {
            View active = currentRow;

            centralBelowScroll.post(() -> centralBelowScroll.smoothScrollTo(0, Math.max(0, active.getTop() - dp(70))));
        }
    }

    /**
     * Ignores the current index and indexes outside the URL list. Otherwise it saves the old
     * position and starts the chosen episode from 0.
     */
    private void playEpisodeAt(int index) {
        if (player == null || index == episodeIndex || index < 0 || index >= episodeUrls.size()) return;
        savePosition();
        episodeIndex = index;
        playUrl(episodeUrls.get(index), 0);
        showControls(true);
    }

    /**
     * Shows up to 12 suggestions, skipping entries without a positive stream_id and the current
     * item, in rows of three.
     */
    private void buildSuggestions() {
        int currentId = sourceItem == null ? 0 : sourceItem.optInt("stream_id");
        ArrayList<JSONObject> related = new ArrayList<>();
        for (int i = 0; i < suggestions.length() && related.size() < 12; i++) {
            JSONObject candidate = suggestions.optJSONObject(i);
            if (candidate == null || candidate.optInt("stream_id") <= 0) continue;
            if (candidate.optInt("stream_id") == currentId) continue;
            related.add(candidate);
        }
        if (related.isEmpty()) return;
        TextView group = new TextView(this);
        group.setTextColor(0xFF9DA7B8);
        group.setTextSize(13);
        group.setPadding(dp(2), dp(3), 0, 0);
        group.setText("Pel\u00edcula");
        centralBelowBody.addView(group);
        centralBelowBody.addView(section("M\u00e1s pel\u00edculas para ti"));

        LinearLayout rowView = null;

        // Tres tarjetas por fila
        int cardWidth = (getResources().getDisplayMetrics().widthPixels - dp(40)) / 3;

        for (int i = 0; i < related.size(); i++) {
            JSONObject candidate = related.get(i);
            if (i % 3 == 0) {
                rowView = new LinearLayout(this);
                centralBelowBody.addView(rowView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            cardParams.setMargins(dp(3), 0, dp(3), dp(14));
            rowView.addView(card, cardParams);

            ImageView poster = new ImageView(this);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setBackground(rounded(0xFF2A3040, 12));
            poster.setClipToOutline(true);
            card.addView(poster, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, cardWidth * 3 / 2));
            // The artwork width is given in dp, since cardWidth is divided by the pixel size of
            // one dp (323 / 3 = 107 at density 2.75).
            Artwork.load(this, poster, candidate.optString("stream_icon", candidate.optString("cover", "")), cardWidth / dp(1));

            TextView label = new TextView(this);
            label.setText(candidate.optString("name", "Pel\u00edcula"));
            label.setTextColor(0xFFFFFFFF);
            label.setTextSize(12);
            label.setMaxLines(2);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setPadding(dp(2), dp(6), dp(2), 0);
            card.addView(label);

            card.setOnClickListener(button -> playSuggestion(candidate));
        }

        // Relleno para que la última fila mantenga el ancho de las tarjetas
        if (related.size() % 3 != 0 && rowView != null) {
            // Fills the last row with weighted spacers. For example, 7 suggestions leave one card
            // in the last row, so two spacers are added.
            for (int i = related.size() % 3; i < 3; i++)
                rowView.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        }
    }

    /**
     * Switches to a suggested movie in place. The container extension must be 2 to 5 letters or
     * digits, otherwise mp4 is used. A failure to build the URL only shows a toast and keeps the
     * current playback.
     */
    private void playSuggestion(JSONObject item) {
        if (player == null) return;
        try {
            String extension = item.optString("container_extension", "mp4");
            if (!extension.matches("[A-Za-z0-9]{2,5}")) extension = "mp4";
            String url = new Api(this).stream(base, "movie", item.optInt("stream_id"), extension);
            savePosition();
            sourceItem = item;
            mediaKind = "movie";
            if (viewingState == null) viewingState = new ViewingState(this, base);
            title.setText(item.optString("name", "Pel\u00edcula"));
            playUrl(url, 0);
            showControls(true);
            centralBelowScroll.post(() -> centralBelowScroll.scrollTo(0, 0));
        } catch (Exception ignored) {
            Toast.makeText(this, "No se pudo abrir la pel\u00edcula", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Key for the remembered per-title settings: "e:" plus the episode id for series, else "m:"
     * plus the stream_id, using 0 when missing.
     */
    private String compatKey() {
        if (episodeQueue != null) {
            JSONObject selected = episodeQueue.optJSONObject(episodeIndex);
            return "e:" + (selected == null ? 0 : selected.optInt("id"));
        }
        return "m:" + (sourceItem == null ? 0 : sourceItem.optInt("stream_id"));
    }

    /**
     * Software decoding is remembered for the title only in DecodeCompat.AUTO, and only when the
     * reveal was not audio-only. Disabling direct rendering is remembered only when the reveal
     * came from a first frame. Each is written once per open.
     */
    private void onGateReveal(String reason) {
        int mode = DecodeCompat.mode(this);
        // Si el software dio imagen, se recuerda para este título
        if (mode == DecodeCompat.AUTO && softwareDecode && !softwareKnown
                && !reason.startsWith("solo audio")) {
            DecodeCompat.rememberSoftware(this, compatKey());
            softwareKnown = true;
        }
        if (noDirectRendering && !noDirectKnown && reason.startsWith("primer cuadro")) {
            DecodeCompat.rememberNoDirectRendering(this, compatKey());
            noDirectKnown = true;
            NetworkLog.record(this, "video -> con el chip de video sin render directo s\u00ed hay imagen: se recuerda para este t\u00edtulo");
        }
        // Revealing still goes through revealVideo, which may divert into a 4K reopen.
        revealVideo.run();
    }

    /**
     * A 4K frame size found while not yet marked triggers one reopen with hardware forced.
     * reopened4k stays set until the next playUrl, so this fires at most once per title start. It
     * applies only in DecodeCompat.AUTO.
     */
    private boolean detect4k() {
        if (player == null || live || currentUrl == null || ultraHd
                || reopened4k || DecodeCompat.mode(this) != DecodeCompat.AUTO) return false;
        int[] frame = TrackInfo.videoSize(player);
        if (!TrackInfo.isUltraHd(frame[0], frame[1])) return false;
        markUltraHd(frame);
        reopened4k = true;
        forceHardware = true;
        NetworkLog.record(PlayerActivity.this, "reproductor -> 4K detectado por la resoluci\u00f3n del video: se reabre una vez con el chip de video forzado");
        gate.cancel();
        showStatus("Ajustando para 4K\u2026");
        openMedia(currentUrl, Math.max(0, player.getTime()), true);
        return true;
    }

    /**
     * Persists the 4K flag under compatKey so later opens of this title use the 4K settings.
     * Device details are logged only on the first mark in this open.
     */
    private void markUltraHd(int[] frame) {
        if (!ultraHd) {
            NetworkLog.record(this, "reproductor -> video 4K detectado (" + frame[0] + "x" + frame[1] + ", "
                    + TrackInfo.videoCodec(player) + ") en " + Build.MANUFACTURER + " " + Build.MODEL
                    + " (" + Build.HARDWARE + ", Android " + Build.VERSION.RELEASE + ")");
        }
        ultraHd = true;
        getSharedPreferences("player_4k", MODE_PRIVATE).edit()
                .putBoolean("4k_" + compatKey(), true).apply();
    }

    /**
     * The 4K path first extends the gate once to 30 s. It then reopens once with hardware forced
     * and escalatedLevel NO_DIRECT_RENDERING. After that it shows whatever there is, with a toast.
     */
    private void onGateStall(String detail) {
        if (player == null) return;
        int[] detected = TrackInfo.videoSize(player);
        if (ultraHd || TrackInfo.isUltraHd(detected[0], detected[1])) {
            markUltraHd(detected);
            // Primero se da más tiempo al 4K
            if (!gateExtended) {
                gateExtended = true;
                showStatus("Cargando video 4K\u2026 puede tardar unos segundos");
                gate.begin(player, 0, 30000);
                gate.playing();
                return;
            }
            // Después, una reapertura con el chip forzado y sin render directo
            if (!triedNoDr4k && DecodeCompat.mode(this) == DecodeCompat.AUTO
                    && currentUrl != null) {
                triedNoDr4k = true;
                forceHardware = true;
                escalatedLevel = VideoHealth.NO_DIRECT_RENDERING;
                NetworkLog.record(this, "video -> 4K sin imagen en 30 s: se reintenta con el chip de video forzado y sin render directo");
                openMedia(currentUrl, Math.max(0, player.getTime()), true);
                return;
            }
            revealVideo.run();
            Toast.makeText(this, "Este video 4K no es compatible con el chip de video de este tel\u00e9fono.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Without 4K, if software is already in use, the mode is fixed, or there is no URL, the
        // picture is shown anyway with a message.
        if (softwareDecode || DecodeCompat.mode(this) != DecodeCompat.AUTO || currentUrl == null) {
            revealVideo.run();
            Toast.makeText(this, DecodeCompat.mode(this) == DecodeCompat.HARDWARE
                    ? "No se pudo mostrar la imagen de este video."
                    : "No se pudo mostrar la imagen de este video en este tel\u00e9fono.", Toast.LENGTH_LONG).show();
            return;
        }
        // Sin imagen por hardware: se prueba con el decodificador por software
        forceSoftware = true;
        playUrl(currentUrl, Math.max(0, player.getTime()));
    }

    /**
     * Messages starting with "Cargando" show only the spinner; all other messages show the text
     * without the spinner.
     */
    private void showStatus(String message) {
        loading = message.startsWith("Cargando");
        spinner.setVisibility(loading ? View.VISIBLE : View.GONE);
        status.setVisibility(loading ? View.GONE : View.VISIBLE);
        status.setText(message);
        loader.setVisibility(View.VISIBLE);
        applyCenter();
    }

    private void hideStatus() {
        loading = false;
        loader.setVisibility(View.GONE);
        applyCenter();
    }

    /**
     * The transport row is shown only when the controls are visible and nothing is loading.
     */
    private void applyCenter() {
        if (center == null) return;
        center.setVisibility(controlsVisible && !loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Lets the blackWatch lambda reschedule itself, since a field's lambda initializer cannot name
     * that field directly.
     */
    private Runnable blackWatchRef() {
        return blackWatch;
    }

    /**
     * Milliseconds from the open. For example, Playing at openedAt + 1200 prints "1200 ms".
     */
    private String stage(long at) {
        return at == 0 ? "\u2014" : (at - openedAt) + " ms";
    }

    /**
     * Builds a rounded, outlined, clickable row with a ripple, holding a non-clickable glyph and a
     * text label.
     */
    private LinearLayout pill(String glyph, String text, String description) {
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(dp(8), 0, dp(14), 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0x7012161F);
        background.setCornerRadius(dp(20));
        background.setStroke(Math.max(1, dp(1)), 0x30FFFFFF);
        layout.setBackground(new RippleDrawable(ColorStateList.valueOf(0x55FFFFFF), background, null));
        layout.setClickable(true);
        layout.setContentDescription(description);
        ControlIcon glyphIcon = new ControlIcon(this, glyph, description);
        glyphIcon.setClickable(false);
        glyphIcon.setBackground(null);
        layout.addView(glyphIcon, new LinearLayout.LayoutParams(dp(28), dp(28)));
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextColor(0xFFFFFFFF);
        label.setTextSize(13);
        label.setPadding(dp(2), 0, 0, 0);
        layout.addView(label);
        return layout;
    }

    private void updatePlayIcon() {
        if (playButton == null || player == null) return;
        playButton.setText(player.isPlaying() ? "\u2161" : "\u25b6");
    }

    /**
     * A user pause clears wasPlaying so focus changes do not resume it. Resuming after a long VOD
     * pause reopens instead, which sets the play state itself.
     */
    private void togglePlay() {
        if (player == null) return;

        if (player.isPlaying()) {
            player.pause();
            wasPlaying = false;
            pausedAtUp = SystemClock.uptimeMillis();
        } else {
            if (!live && longPaused()) {
                reopenAtCurrent("pausa larga");
                return;
            }
            player.play();
            wasPlaying = true;
            pausedAtUp = 0;
        }
        updatePlayIcon();
        updateScreenAwake();
        updatePipParams();
    }

    /**
     * For example, paused at uptime 100,000 and checked at 170,000: 70 s is over the 60 s limit.
     */
    private boolean longPaused() {
        return pausedAtUp > 0 && SystemClock.uptimeMillis() - pausedAtUp > LONG_PAUSE_MS;
    }

    /**
     * Reopens the VOD at the player position, or at lastGoodTime when the player reports 0. It
     * marks playback as intended and uses a fast restart.
     */
    private void reopenAtCurrent(String reason) {
        if (player == null || currentUrl == null || live) return;
        long at = Math.max(0, player.getTime());
        // Si el reproductor ya no sabe la posición, se usa la última buena
        if (at == 0) {
            at = Math.max(0, lastGoodTime);
        }
        NetworkLog.record(this, "reproductor -> " + reason + ": se vuelve a abrir en " + clock(at));
        showStatus("Reconectando\u2026");
        pausedAtUp = 0;
        stillSince = 0;
        wasPlaying = true;
        fastRestart = true;
        openMedia(currentUrl, at, true);
    }

    /**
     * Both buttons are dimmed to 45% and disabled at the ends of the episode list.
     */
    private void updateNext() {
        if (nextButton != null && player != null) {
            boolean hasNext = episodeIndex + 1 < episodeUrls.size();
            nextButton.setAlpha(hasNext ? 1f : 0.45f);
            nextButton.setEnabled(hasNext);
        }
        if (prevButton != null && player != null) {
            boolean hasPrevious = episodeIndex > 0;
            prevButton.setAlpha(hasPrevious ? 1f : 0.45f);
            prevButton.setEnabled(hasPrevious);
        }
    }

    private void nextEpisode() {
        if (player == null || episodeIndex + 1 >= episodeUrls.size()) return;
        savePosition();
        episodeIndex++;
        playUrl(episodeUrls.get(episodeIndex), 0);
        showControls(true);
    }

    /**
     * Taps accumulate into pendingSeek, and only the last one schedules the real seek 350 ms
     * later. For example, at 60 s three quick +10 s taps apply a single seek to 90 s. The bar and
     * time update right away.
     */
    private void seekBy(long deltaMillis) {
        if (player != null && player.isSeekable()) {
            long base = pendingSeek >= 0 ? pendingSeek : player.getTime();
            pendingSeek = SeekLogic.target(base, deltaMillis, player.getLength());
            // Actualiza la barra mientras se acumula (feedback inmediato, sin tocar el stream)
            if (player.getLength() > 0 && progress != null) {
                progress.setProgress((int) Math.min(1000, pendingSeek * 1000 / player.getLength()));
                if (time != null) time.setText(clock(pendingSeek) + " / " + clock(player.getLength()));
            }
            handler.removeCallbacks(applySeek);
            handler.postDelayed(applySeek, 350);
        }
        showControls(true);
    }

    /**
     * Arms the seek watch in watchPlayback and marks the seek time, so buffering dips in the next
     * 12 s are not learned as stalls.
     */
    private void applySeekNow(long target) {
        if (player == null || isFinishing()) return;
        long now = SystemClock.uptimeMillis();
        vodLastSeekAt = now;
        activeSeekTarget = target;
        activeSeekAt = now;
        lastMoveAt = 0;
        lastTickTime = -1;
        advancingTicks = 0;
        seekReopens = 0;
        player.setTime(target);
    }

    // Vigila que el VOD avance; si se queda quieto o un salto no arranca, reabre
    private void watchPlayback() {
        if (player == null || live || !videoShown || scrubbing) return;
        long now = SystemClock.uptimeMillis();
        long position;
        try {
            position = player.getTime();
        } catch (Throwable closing) {
            return;
        }
        boolean advanced = lastTickTime >= 0
                && Math.abs(position - lastTickTime) >= 300 && player.isPlaying();
        lastTickTime = position;
        if (advanced) {
            advancingTicks++;
            lastMoveAt = now;
            if (position > 0) lastGoodTime = position;
            if (playingSince == 0) playingSince = now;
            // Once playback has been stable, earlier retries are forgiven so later cuts get the
            // full retry budget.
            if (SeekLogic.stable(now, playingSince) && (cutRetries > 0 || startRetries > 0)) {
                cutRetries = 0;
                startRetries = 0;
                playingSince = now;
            }
            if (SeekLogic.stable(now, playingSince)) stallReopens = 0;
            // Two advancing ticks confirm the seek took effect.
            if (activeSeekTarget >= 0 && advancingTicks >= 2) activeSeekTarget = -1;
        } else {
            advancingTicks = 0;
            playingSince = 0;
        }
        if (advanced) {
            stillSince = 0;
        } else if (wasPlaying && !uiStopped && activeSeekTarget < 0 && pendingSeek < 0
                && (castBridge == null || !castBridge.connected())
                && currentUrl != null && (player.getLength() <= 0 || position < player.getLength() - 1500)) {
            if (stillSince == 0) stillSince = now;
            else if (now - stillSince > STILL_REOPEN_MS && stallReopens < 3) {
                stallReopens++;
                reopenAtCurrent("sin avanzar 25 s");
            }
        } else {
            stillSince = 0;
        }
        // A seek that SeekLogic.seekStuck reports as stuck reopens at its target, up to twice.
        // After that the target is dropped and only the normal stall watch remains.
        if (activeSeekTarget >= 0 && pendingSeek < 0
                && SeekLogic.seekStuck(now, activeSeekAt, lastMoveAt) && currentUrl != null) {
            if (seekReopens >= 2) {
                activeSeekTarget = -1; // se rinde: queda la vigilancia normal
                return;
            }
            seekReopens++;
            long target = activeSeekTarget;
            NetworkLog.record(this, "reproductor -> salto sin avanzar en 12 s: reabriendo en "
                    + clock(target) + " (intento " + seekReopens + ")");
            showStatus("Reconectando\u2026");
            fastRestart = true;
            int remembered = seekReopens;
            openMedia(currentUrl, target, true);
            // openMedia reinicia el estado del salto; se restaura para seguir vigilándolo
            seekReopens = remembered;
            activeSeekTarget = target;
            activeSeekAt = now;
        }
    }

    /**
     * Formats as mm:ss, or h:mm:ss from one hour up. For example, 3,725,000 ms prints "1:02:05",
     * 65,000 prints "01:05", and negative values print "00:00".
     */
    private String clock(long millis) {
        long seconds = Math.max(0, millis / 1000);
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d",
                    seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Records the position only for titles opened with a source item and kind. For series it adds
     * the current episode's id and title.
     */
    private void savePosition() {
        if (player == null || viewingState == null || sourceItem == null || mediaKind == null) return;
        int episodeId = 0; String episodeTitle = "";
        if (episodeQueue != null) {
            JSONObject selected = episodeQueue.optJSONObject(episodeIndex);
            if (selected != null) { episodeId = selected.optInt("id"); episodeTitle = selected.optString("title", ""); }
        }
        viewingState.record(sourceItem, mediaKind, episodeId, episodeTitle,
                player.getTime(), player.getLength());
    }

    /**
     * Drives the UI and watchdogs every 700 ms. For example, a position of 1,800,000 in a
     * 3,600,000 ms video sets progress to 500. The position is saved every 7th tick, about every
     * 4.9 s.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (player != null && !live && progress != null && player.getLength() > 0 && !scrubbing) {
                progress.setProgress((int) (player.getTime() * 1000 / player.getLength()));
                time.setText(clock(player.getTime()) + " / " + clock(player.getLength()));
            }
            if (player != null && videoShown && !live && player.isPlaying()) vodPlayedMs += 700;
            watchPlayback();
            if (++positionTicks % 7 == 0) savePosition();
            handler.postDelayed(this, 700);
        }
    };
    private int positionTicks;

    /**
     * Auto-hide takes effect only while playing and not scrubbing, so paused controls stay
     * visible.
     */
    private final Runnable hideControls = () -> {
        if (!scrubbing && player != null && player.isPlaying()) showControls(false);
    };

    private ScrollView centralBelowScroll;
    private LinearLayout centralBelowBody;

    private final Runnable below = new Runnable() { public void run() { buildBelow(); } };

    /**
     * Playback rates cycled by cycleSpeed. Index 0 is normal speed.
     */
    private final float[] speeds = {1f, 1.25f, 1.5f, 2f};

    /**
     * Keeps the screen on only while the player is playing.
     */
    private void updateScreenAwake() {
        if (player != null && player.isPlaying()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void showControls(boolean visible) {
        // En la ventana flotante no se muestran controles
        controlsVisible = visible && !pipActive;
        int visibility = controlsVisible ? View.VISIBLE : View.GONE;
        top.setVisibility(visibility);
        bottom.setVisibility(visibility);
        applyCenter();
        if (controlsVisible) scheduleHide(); else handler.removeCallbacks(hideControls);
    }

    /**
     * Restarts the 4.5 s auto-hide countdown on each interaction.
     */
    private void scheduleHide() {
        handler.removeCallbacks(hideControls);
        handler.postDelayed(hideControls, 4500);
    }

    /**
     * Labels fall back to a 1-based "Capítulo n" when an episode has no title. The chosen index
     * goes through playEpisodeAt's bounds checks.
     */
    private void chooseEpisode() {
        if (episodeQueue == null || episodeQueue.length() == 0) return;
        String[] labels = new String[episodeQueue.length()];
        for (int i = 0; i < labels.length; i++) {
            JSONObject episode = episodeQueue.optJSONObject(i);
            String label = episode == null ? "" : episode.optString("title", "");
            labels[i] = label.isEmpty() ? "Cap\u00edtulo " + (i + 1) : label;
        }
        Sheet.choose(this, "Cap\u00edtulos", "Elige el cap\u00edtulo", labels, null, episodeIndex, i -> {
            playEpisodeAt(i);
            showControls(true);
        }, null, null);
    }

    /**
     * Flips between best fit and fill. In mini mode the choice is stored so the next mini launch
     * reuses it.
     */
    private void toggleAspect() {
        if (player == null) return;
        zoomed = !zoomed;
        player.setVideoScale(scaleType());
        if (mini) getSharedPreferences("mini_cfg", MODE_PRIVATE).edit().putBoolean("fill", zoomed).apply();
        showControls(true);
    }

    /**
     * Mini fills with fit-screen scaling. Other layouts use surface fill.
     */
    private MediaPlayer.ScaleType scaleType() {
        if (!zoomed) return MediaPlayer.ScaleType.SURFACE_BEST_FIT;
        return mini ? MediaPlayer.ScaleType.SURFACE_FIT_SCREEN : MediaPlayer.ScaleType.SURFACE_FILL;
    }

    /**
     * Lists audio or subtitle tracks with the current one preselected (-1 when no id matches) and
     * applies the chosen track id directly.
     */
    private void chooseTrack(int type) {
        if (player == null) return;
        MediaPlayer.TrackDescription[] tracks = type == TRACK_AUDIO
                ? player.getAudioTracks() : player.getSpuTracks();
        if (tracks == null || tracks.length == 0) {
            Toast.makeText(this, "No hay pistas disponibles", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] labels = new String[tracks.length];
        int current = VideoGate.trackId(player, type == TRACK_AUDIO ? "getAudioTrack" : "getSpuTrack");
        int selected = -1;
        for (int i = 0; i < tracks.length; i++) {
            labels[i] = VideoGate.trackLabel(tracks[i].name, tracks[i].id, i);
            if (tracks[i].id == current) selected = i;
        }
        final MediaPlayer.TrackDescription[] finalTracks = tracks;
        Sheet.choose(this, type == TRACK_AUDIO ? "Pista de audio" : "Subt\u00edtulos",
                type == TRACK_AUDIO ? "Elige el idioma o la pista de sonido" : "Elige los subt\u00edtulos o desact\u00edvalos",
                labels, null, selected, i -> {
                    if (player == null) return;
                    if (type == TRACK_AUDIO) player.setAudioTrack(finalTracks[i].id);
                    else player.setSpuTrack(finalTracks[i].id);
                    showControls(true);
                }, null, null);
    }

    /**
     * In PiP the video takes the whole window and the list is hidden. Otherwise expanded uses
     * immersive flags and a weighted frame, while portrait sizes the frame to 16:9 of the width,
     * for example 1080 × 9 / 16 = 607 px, and moves the transport buttons under the top bar.
     */
    private void applyScreen() {
        if (pipActive) {
            videoFrame.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (centralBelowScroll != null) centralBelowScroll.setVisibility(View.GONE);
            root.setPadding(0, 0, 0, 0);
            return;
        }
        getWindow().getDecorView().setSystemUiVisibility(expanded
                ? (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                : (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));

        // Vertical: video en 16:9 con la lista debajo
        videoFrame.setLayoutParams(expanded
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDisplayMetrics().widthPixels * 9 / 16));

        if (center != null) {
            FrameLayout.LayoutParams transport = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(expanded ? 78 : 58),
                    expanded ? Gravity.CENTER : Gravity.TOP);
            if (!expanded) transport.topMargin = dp(50);
            center.setLayoutParams(transport);

            // Button sizes in dp for expanded versus portrait. Only the play button gets the side
            // gaps.
            int side = expanded ? 52 : 42;
            int play = expanded ? 68 : 54;
            int gap = expanded ? 26 : 16;
            for (int index = 0; index < center.getChildCount(); index++) {
                View child = center.getChildAt(index);
                boolean mainButton = child == playButton;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        dp(mainButton ? play : side), dp(mainButton ? play : side));
                if (mainButton) params.setMargins(dp(gap), 0, dp(gap), 0);
                child.setLayoutParams(params);
            }
        }

        if (centralBelowScroll != null) {
            centralBelowScroll.setVisibility(expanded || live ? View.GONE : View.VISIBLE);
        }

        fullButton.setText(landscape ? "\u2921" : "\u26f6");
        fullButton.setContentDescription(landscape ? "Volver a vertical" : "Pantalla completa horizontal");
        // Expanded drops the inset padding. Otherwise the insets listener's padding is kept.
        root.setPadding(0, expanded ? 0 : root.getPaddingTop(), 0,
                expanded ? 0 : root.getPaddingBottom());
    }

    /**
     * From any non-landscape layout it switches to expanded landscape. From landscape it defers to
     * leaveFullscreen.
     */
    private void cycleScreen() {
        if (!landscape) {
            expanded = true;
            landscape = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            applyScreen();
            root.requestApplyInsets();
            showControls(true);
            return;
        }
        leaveFullscreen();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Rebuilds the layout on rotation and other configuration changes.
        applyScreen();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves landscape, then collapses an expanded layout that was not expanded at
        // launch, then tries PiP, and only then closes.
        if (landscape) {
            leaveFullscreen();
            return;
        }
        if (expanded && !openedExpanded) {
            expanded = false;
            applyScreen();
            root.requestApplyInsets();
        } else if (!tryEnterPip(true)) {
            super.onBackPressed();
        }
    }

    private void leaveFullscreen() {
        // Abierto ya a pantalla completa: salir pasa a flotante o cierra
        if (openedExpanded) {
            if (!tryEnterPip(true)) finish();
            return;
        }
        landscape = false;
        expanded = false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        applyScreen();
        root.requestApplyInsets();
        showControls(true);
    }
}
