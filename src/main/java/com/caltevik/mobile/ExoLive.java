package com.caltevik.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Motor de reproduccion en vivo basado en ExoPlayer. Lleva ademas una bitacora
 *  corta de eventos con marca de tiempo para diagnosticar la conexion. */
final class ExoLive {

    /** Eventos del motor. */
    interface Listener {
        void onBuffering(boolean buffering);
        void onFirstFrame();
        void onError(String message);
        void onEnded();
    }

    static final int FIT = 0;
    static final int FILL = 1;
    static final int ZOOM = 2;

    // Variante Android TV: dibuja en TextureView, apaga los renderers de
    // extensiones y puede preferir decodificadores por software. En esta
    // compilacion siempre es false.
    static final boolean TV = false;

    // Extractor flags for TS outside the TV variant, in both the TS and the HLS path.
    private static final int TS_FLAGS = DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
            | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS;

    private final Context context;
    private final boolean softwareVideo;
    private final boolean factoryTs;
    private volatile Listener listener;

    /** Cuadro propio para el video en vivo: coloca la superficie segun la
     *  relacion de aspecto del video y el modo elegido (ajustar, llenar o
     *  recortar) y redibuja al cambiar. */
    static final class Frame extends FrameLayout {
        private int mode = FIT;
        private float videoAspect;
        final boolean texture;
        final View surface;

        Frame(Context context) { this(context, false); }

        /** texture=true usa un TextureView; false, un SurfaceView. */
        Frame(Context c, boolean texture) {
            super(c);
            setBackgroundColor(Color.BLACK);
            this.texture = texture;
            surface = texture ? new TextureView(c) : new SurfaceView(c);
            addView(surface, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        void setMode(int m) { mode = m; requestLayout(); }

        /**
         * Copying the aspect lets the new frame lay out correctly without waiting for another
         * video size report.
         */
        void copyFrom(Frame o) { mode = o.mode; videoAspect = o.videoAspect; requestLayout(); }

        void setVideo(int width, int height, float pixelRatio) {
            // A zero or negative width or height gives 0, which onLayout treats as an unknown
            // aspect, so the surface fills the frame. A pixel ratio of 0 or less counts as 1. For
            // example, 1440x1080 with ratio 4/3 gives 1920/1080, about 1.78.
            videoAspect = (height > 0 && width > 0)
                    ? (float) width * (pixelRatio <= 0 ? 1f : pixelRatio) / height : 0f;
            requestLayout();
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // The frame always takes the full size it is offered. The surface gets only a
            // provisional AT_MOST measure here; its real size is set in onLayout.
            int w = MeasureSpec.getSize(widthSpec), h = MeasureSpec.getSize(heightSpec);
            setMeasuredDimension(w, h);
            surface.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        }

        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = r - l, h = b - t, vw = w, vh = h;
            // Worked case: a 1000x1000 panel (aspect 1.0) with 16:9 video (1.78). In FIT, 1.0 <=
            // 1.78 gives full width, so vh = 563 and oy = 218, leaving bars above and below. In
            // ZOOM, vw = 1778 and ox = -389, so the sides overflow the frame. In FILL, this block
            // is skipped and the surface stretches to 1000x1000.
            if (videoAspect > 0 && mode != FILL && w > 0 && h > 0) {
                float panel = (float) w / h;
                // Any mode other than FIT or FILL takes the ZOOM branch. Only setAspect narrows
                // the values.
                boolean fullWidth = mode == FIT ? panel <= videoAspect : panel > videoAspect;
                if (fullWidth) vh = Math.round(w / videoAspect);  // ocupa todo el ancho
                else vw = Math.round(h * videoAspect);            // ocupa todo el alto
            }
            int ox = (w - vw) / 2, oy = (h - vh) / 2;
            // The surface must be measured again with EXACTLY, because onMeasure only gave it
            // AT_MOST.
            surface.measure(MeasureSpec.makeMeasureSpec(vw, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(vh, MeasureSpec.EXACTLY));
            surface.layout(ox, oy, ox + vw, oy + vh);
        }
    }

    /**
     * This is volatile because rehome replaces it while other callers, such as lastFrame, may read
     * it. Readers copy it to a local first.
     */
    private volatile Frame frame;
    private ExoPlayer player;
    private DataSource.Factory dataFactory;

    // Bitacora corta de esta conexion.
    private final StringBuilder events = new StringBuilder();
    /**
     * Event times in note() are offsets from this uptime value, so they are unaffected by
     * wall-clock changes.
     */
    private final long startedAt = SystemClock.uptimeMillis();
    private boolean released;
    // Ultima direccion abierta.
    private String url = "";
    // Momento de la pausa, para reabrir si estuvo pausado demasiado tiempo.
    private long pausedAt;

    ExoLive(Context c, Listener l) { this(c, l, false); }

    /** softwareVideo: en la variante Android TV, prefiere los decodificadores de
     *  video por software. */
    ExoLive(Context c, Listener l, boolean softwareVideo) {
        this(c, l, softwareVideo, false);
    }

    /** factoryTs: usa los extractores TS sin banderas extra. */
    ExoLive(Context c, Listener l, boolean softwareVideo, boolean factoryTs) {
        this.softwareVideo = softwareVideo;
        this.factoryTs = factoryTs;
        this.context = c.getApplicationContext();
        this.listener = l;
        // The frame must exist before build(), which attaches the player's video output to
        // frame.surface. The view uses the caller's context, while the player keeps only the
        // application context.
        this.frame = new Frame(c, TV);
        build();
    }

    void setListener(Listener l) { this.listener = l; }

    View view() { return frame; }

    /** Pasa el reproductor a un cuadro nuevo creado con otro Context, conservando
     *  el modo y la relacion de aspecto, y desprende el cuadro anterior. */
    void rehome(Context c) {
        Frame old = frame;
        Frame nuevo = new Frame(c, TV);
        nuevo.copyFrom(old);
        frame = nuevo;
        // The player is pointed at the new surface before the old frame is removed from its
        // parent. After release, only the view swap happens.
        if (player != null && !released) {
            if (nuevo.texture) player.setVideoTextureView((TextureView) nuevo.surface);
            else player.setVideoSurfaceView((SurfaceView) nuevo.surface);
        }
        if (old.getParent() instanceof ViewGroup)
            ((ViewGroup) old.getParent()).removeView(old);
    }

    /** El ultimo cuadro pintado, a la mitad de tamano. Solo funciona con el cuadro
     *  TextureView; si no hay imagen devuelve null. */
    Bitmap lastFrame() {
        // Any failure, including while copying the bitmap, returns null. Since TV is false, every
        // frame built here is a SurfaceView, so this returns null. With a texture, 1280x720 gives
        // a 640x360 bitmap, and never less than 2x2.
        try {
            Frame f = frame;
            if (f == null || !f.texture) return null;
            TextureView t = (TextureView) f.surface;
            if (t.getWidth() < 2 || t.getHeight() < 2) return null;
            return t.getBitmap(Math.max(2, t.getWidth() / 2), Math.max(2, t.getHeight() / 2));
        } catch (Throwable ignored) { return null; }
    }

    /** Desprende la vista de su padre sin soltar el reproductor. */
    void detachView() {
        if (frame.getParent() instanceof ViewGroup)
            ((ViewGroup) frame.getParent()).removeView(frame);
    }

    void setAspect(int mode) {
        // Unknown values fall back to FIT.
        frame.setMode(mode == FILL ? FILL : mode == ZOOM ? ZOOM : FIT);
    }

    /** Si la URL no es TS pero su variante TS existe, usa la TS; si no, la deja
     *  como esta. */
    static String preferTs(String url) {
        // A null URL is returned unchanged. The swapped address is used only if it is itself a TS
        // address.
        if (url != null && !LiveFormat.isTs(url)) {
            String ts = LiveFormat.swap(url);
            if (LiveFormat.isTs(ts)) return ts;
        }
        return url;
    }

    void play(String url) {
        this.url = preferTs(url);
        open();
    }

    private void open() {
        // Nothing opens until play() has set a non-empty address or after release.
        if (player == null || released || url.isEmpty()) return;
        // Velocidad fija: no acelera ni frena para acercarse al borde en vivo.
        MediaItem item = new MediaItem.Builder().setUri(url)
                .setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                        .setMinPlaybackSpeed(1f)
                        .setMaxPlaybackSpeed(1f)
                        .build())
                .build();
        // TS goes through the media source factory from build(), which carries the TS extractor
        // flags. HLS is built here on the same dataFactory, with flags picked by the same
        // TV/factoryTs rule.
        if (LiveFormat.isTs(url)) {
            // Transport stream: lo abre la fabrica de fuentes por defecto.
            player.setMediaItem(item);
        } else {
            // HLS con sus propias banderas de extractor.
            HlsMediaSource source = new HlsMediaSource.Factory(dataFactory)
                    .setAllowChunklessPreparation(false)
                    .setExtractorFactory(new DefaultHlsExtractorFactory(
                            (TV || factoryTs) ? 0 : TS_FLAGS, false))
                    .createMediaSource(item);
            player.setMediaSource(source);
        }
        player.prepare();
        player.setPlayWhenReady(true);
        // Clearing pausedAt keeps the next resume() from reconnecting again.
        pausedAt = 0L;
    }

    /** Detiene y vuelve a abrir la misma direccion. */
    void reconnect() {
        if (player == null || released) return;
        // stop() drops the loaded media, so open() prepares the same address from scratch.
        player.stop();
        open();
    }

    void setMuted(boolean muted) { if (player != null) player.setVolume(muted ? 0f : 1f); }

    /** Cuadros de video mostrados y bufers de audio entregados, o null si aun no
     *  hay decodificadores. */
    synchronized long[] frameCounters() {
        // Both decoders must exist. Until then this returns null.
        if (player == null || released) return null;
        try {
            DecoderCounters v = player.getVideoDecoderCounters();
            DecoderCounters a = player.getAudioDecoderCounters();
            if (v == null || a == null) return null;
            return new long[]{ v.renderedOutputBufferCount, a.renderedOutputBufferCount };
        } catch (Throwable t) { return null; }
    }

    /** Posicion actual del reproductor, o -1 si no hay reproductor. */
    long positionMs() {
        if (player == null || released) return -1;
        return player.getCurrentPosition();
    }

    boolean isPlaying() { return player != null && !released && player.isPlaying(); }
    boolean isBuffering() {
        if (player == null || released) return false;
        return player.getPlaybackState() == Player.STATE_BUFFERING;
    }
    /** Si se pidio reproducir, aunque todavia no haya empezado. */
    boolean wantsToPlay() {
        if (player == null || released) return false;
        return player.getPlayWhenReady();
    }

    void pause() {
        if (player != null && !released) {
            player.setPlayWhenReady(false);
            // A pausedAt of 0 means not paused. Wall-clock milliseconds are compared in resume().
            pausedAt = System.currentTimeMillis();
        }
    }

    void resume() {
        if (player == null || released) return;
        // Tras mas de 6 s en pausa se reabre la transmision en vez de continuar.
        if (pausedAt > 0 && System.currentTimeMillis() - pausedAt > 6000) {
            reconnect();
            return;
        }
        player.setPlayWhenReady(true);
        pausedAt = 0L;
    }
    void stop() { if (player != null && !released) player.stop(); }

    void release() {
        // Repeated calls do nothing. Once released is set, player callbacks stop reaching the
        // listener.
        if (released) return;
        released = true;
        // Se desprende la vista y se suelta la superficie antes de liberar.
        detachView();
        try { player.clearVideoSurface(); } catch (Throwable ignored) {}
        try { player.release(); } catch (Throwable ignored) {}
        player = null;
    }

    private void build() {
        // Connect timeout is 9 s and read timeout is 15 s. Redirects may switch between http and
        // https.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Linux; Android 13; Mobile) CalteVik/1.27.6")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(9_000)
                .setReadTimeoutMs(15_000);
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory()
                .setTsExtractorFlags((TV || factoryTs) ? 0 : TS_FLAGS);
        // Extension renderers are preferred and decoder fallback is on. The TV variant overrides
        // the extension mode to OFF for video only.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(context) {
            @Override
            protected void buildVideoRenderers(Context context, int extensionRendererMode,
                    MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback,
                    Handler eventHandler,
                    VideoRendererEventListener eventListener,
                    long allowedVideoJoiningTimeMs,
                    ArrayList<Renderer> out) {
                MediaCodecSelector sel = mediaCodecSelector;
                // En TV con softwareVideo, los decodificadores por software van primero.
                if (TV && softwareVideo) {
                    // Stable partition: order within each group is kept. For example [hwA, swB,
                    // hwC] becomes [swB, hwA, hwC], so hardware decoders remain as fallbacks.
                    sel = (mimeType, sec, ins) -> {
                        List<MediaCodecInfo> all = mediaCodecSelector.getDecoderInfos(mimeType, sec, ins);
                        List<MediaCodecInfo> sw = new ArrayList<>(), hw = new ArrayList<>();
                        for (MediaCodecInfo i : all) (i.softwareOnly ? sw : hw).add(i);
                        sw.addAll(hw);
                        return sw;
                    };
                }
                // En TV sin renderers de extensiones.
                super.buildVideoRenderers(context, TV ? EXTENSION_RENDERER_MODE_OFF : extensionRendererMode,
                        sel, enableDecoderFallback, eventHandler, eventListener, allowedVideoJoiningTimeMs, out);
            }
        }
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                .setEnableDecoderFallback(true);

        // Buffer sizes are: keep at least 8 s and at most 30 s, start after 1.5 s buffered, and
        // restart after a stall once 3 s are buffered.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(8_000, 30_000, 1_500, 3_000)
                .build();
        // This wraps the HTTP factory for network addresses and is shared by the TS and HLS paths.
        dataFactory = new DefaultDataSource.Factory(context, http);
        player = new ExoPlayer.Builder(context, renderers)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataFactory, extractors))
                .setLoadControl(loadControl)
                .build();

        // With true, the player handles audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), true);
        // Si hay varias pistas de audio, se prefiere espanol.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                .buildUpon().setPreferredAudioLanguages("es", "spa").build());
        if (frame.texture) player.setVideoTextureView((TextureView) frame.surface);
        else player.setVideoSurfaceView((SurfaceView) frame.surface);

        // Eventos para la bitacora.
        player.addAnalyticsListener(new AnalyticsListener() {
            // These flags live as long as the player, which is built once, so reconnects do not
            // note the first connection or first data again.
            private boolean firstLoad = true;
            private boolean firstData = true;
            // Only the first three bandwidth estimates are noted.
            private int bandwidthNotes;

            @Override
            public void onPlaybackStateChanged(EventTime t, int state) {
                note("estado: " + (state == Player.STATE_IDLE ? "detenido"
                        : state == Player.STATE_BUFFERING ? "cargando"
                        : state == Player.STATE_READY ? "listo" : "terminó"));
            }

            @Override
            public void onLoadStarted(EventTime t, LoadEventInfo info, MediaLoadData data) {
                // Only host and port are logged, never the path or query.
                if (firstLoad) { firstLoad = false; note("conectando con " + hostOf(info.uri)); }
            }

            @Override
            public void onLoadCompleted(EventTime t, LoadEventInfo info, MediaLoadData data) {
                if (firstData) {
                    firstData = false;
                    note("primeros datos recibidos: " + info.bytesLoaded + " bytes en "
                            + info.loadDurationMs + " ms");
                }
            }

            @Override
            public void onLoadError(EventTime t, LoadEventInfo info, MediaLoadData data,
                                    IOException e, boolean canceled) {
                String code = e instanceof HttpDataSource.InvalidResponseCodeException
                        ? " (el servidor respondió " + ((HttpDataSource.InvalidResponseCodeException) e).responseCode + ")"
                        : "";
                note("error de red" + code + ": " + e.getClass().getSimpleName()
                        + (e.getMessage() == null ? "" : " · " + e.getMessage()));
            }

            @Override
            public void onBandwidthEstimate(EventTime t, int totalLoadTimeMs, long totalBytesLoaded,
                                            long bitrateEstimate) {
                if (++bandwidthNotes <= 3) note("velocidad medida: " + (bitrateEstimate / 1000) + " kbps");
            }

            @Override
            public void onVideoDecoderInitialized(EventTime t, String name, long a, long b) {
                // b is the decoder initialization time passed by the callback.
                note("video: decodificador " + name + " (" + b + " ms)");
            }

            @Override
            public void onAudioDecoderInitialized(EventTime t, String name, long a, long b) {
                note("audio: decodificador " + name + " (" + b + " ms)");
            }

            @Override
            public void onVideoCodecError(EventTime t, Exception e) {
                note("video: error del decodificador " + e.getClass().getSimpleName() + " " + e.getMessage());
            }

            @Override
            public void onAudioCodecError(EventTime t, Exception e) {
                note("audio: error del decodificador " + e.getClass().getSimpleName() + " " + e.getMessage());
            }

            @Override
            public void onAudioSinkError(EventTime t, Exception e) {
                note("audio: error de salida " + e.getClass().getSimpleName() + " " + e.getMessage());
            }

            @Override
            public void onDroppedVideoFrames(EventTime t, int count, long ms) {
                note("video: " + count + " cuadros perdidos en " + ms + " ms");
            }

            @Override
            public void onRenderedFirstFrame(EventTime t, Object surface, long ms) {
                note("video: primera imagen");
            }

            @Override
            public void onPlayerError(EventTime t, PlaybackException error) {
                note("error: " + error.getErrorCodeName()
                        + (error.getMessage() == null ? "" : " · " + error.getMessage()));
            }
        });

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (released) return;
                // The listener is read once because setListener may swap it at any time.
                Listener l = listener;
                if (state == Player.STATE_BUFFERING) l.onBuffering(true);
                else if (state == Player.STATE_READY) l.onBuffering(false);
                else if (state == Player.STATE_ENDED) l.onEnded();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (released) return;
                listener.onError(error.getErrorCodeName()
                        + (error.getMessage() == null ? "" : ": " + error.getMessage()));
            }

            @Override
            public void onRenderedFirstFrame() {
                if (!released) listener.onFirstFrame();
            }

            @Override
            public void onVideoSizeChanged(VideoSize size) {
                // There is no released check. The current frame is read on each call, so after
                // rehome the new frame receives sizes.
                frame.setVideo(size.width, size.height, size.pixelWidthHeightRatio);
            }
        });
    }

    /** Una pista de audio: grupo e indice (para pedirla despues), una etiqueta
     *  legible, el nombre y el idioma declarados, si ya es la elegida y si hay
     *  decodificador para ella. */
    static final class AudioTrack {
        final int group, index;
        final String label, name, lang;
        final boolean selected, supported;
        AudioTrack(int group, int index, String label, String name, String lang, boolean selected,
                boolean supported) {
            this.group = group; this.index = index; this.label = label;
            this.name = name; this.lang = lang; this.selected = selected;
            this.supported = supported;
        }
    }

    /** Todas las pistas de audio, en orden. */
    ArrayList<AudioTrack> audioTracks() {
        ArrayList<AudioTrack> out = new ArrayList<>();
        if (player == null || released) return out;
        // group counts every track group, not only audio, so AudioTrack.group matches the counting
        // in selectAudio.
        int group = 0;
        for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
            if (g.getType() == C.TRACK_TYPE_AUDIO) {
                for (int i = 0; i < g.length; i++) {
                    // Numbering runs across all audio groups and starts at 1.
                    String label = label(g.getTrackFormat(i), out.size() + 1)
                            + (g.isTrackSupported(i) ? "" : " · sin decodificador");
                    Format f = g.getTrackFormat(i);
                    out.add(new AudioTrack(group, i, label,
                            f.label == null ? "" : f.label,
                            f.language == null ? "" : f.language,
                            g.isTrackSelected(i),
                            g.isTrackSupported(i)));
                }
            }
            group++;
        }
        return out;
    }

    /** Elige la pista cuyo idioma coincide con la preferencia guardada; si no hay,
     *  la primera en espanol; si tampoco, no toca nada. Solo considera pistas
     *  decodificables. Devuelve true si cambio la seleccion. */
    boolean selectPreferred(String preferredLangKey) {
        ArrayList<AudioTrack> all = audioTracks();
        // With fewer than two tracks there is nothing to choose between.
        if (all.size() < 2) return false;            // con una sola ya es esa
        AudioTrack pick = null;
        // 1) La que coincide con la preferencia guardada.
        if (preferredLangKey != null && !preferredLangKey.isEmpty()) {
            for (AudioTrack a : all) {
                if (!a.supported) continue;
                // The key is compared by exact string equality.
                if (AudioPreference.languageKey(a.name, a.lang).equals(preferredLangKey)) {
                    pick = a; break;
                }
            }
        }
        // 2) Si no, la primera en espanol.
        if (pick == null) {
            for (AudioTrack a : all) {
                if (a.supported && (AudioPreference.isSpanish(a.lang)
                        || AudioPreference.isSpanish(a.name))) { pick = a; break; }
            }
        }
        // 3) Si no hay ninguna o ya esta elegida, no se toca nada.
        if (pick == null || pick.selected) return false;
        selectAudio(pick);
        return true;
    }

    /** Resumen de una linea de las pistas de audio, marcando la elegida. */
    String tracksSummary() {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (AudioTrack a : audioTracks()) {
            n++;
            if (n > 1) sb.append(" | ");
            sb.append(n).append(": ").append(a.label).append(a.selected ? " (elegida)" : "");
        }
        return n == 0 ? "sin pistas de audio" : sb.toString();
    }

    /** Fuerza la pista de audio indicada. */
    void selectAudio(AudioTrack chosen) {
        if (player == null || released) return;
        int group = 0;
        for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
            // group++ runs for every group before the type check, mirroring audioTracks. If the
            // groups changed since listing, nothing matches and nothing is set.
            if (group++ != chosen.group || g.getType() != C.TRACK_TYPE_AUDIO) continue;
            // This override replaces any earlier audio override.
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), chosen.index))
                    .build());
            return;
        }
    }

    private static String label(Format f, int n) {
        StringBuilder sb = new StringBuilder();
        // Example: no label, language "es", mime "audio/mp4a-latm", 2 channels, n=1 gives "Pista 1
        // · ES · AAC · estéreo". The language "und" is left out. Counts of 3–5 and 6 or more both
        // read "N canales".
        sb.append(f.label != null && !f.label.isEmpty() ? f.label : "Pista " + n);
        if (f.language != null && !f.language.isEmpty() && !"und".equals(f.language))
            sb.append(" · ").append(f.language.toUpperCase(Locale.ROOT));
        String mime = f.sampleMimeType == null ? "" : f.sampleMimeType
                .replace("audio/", "").replace("mp4a-latm", "AAC").toUpperCase(Locale.ROOT);
        if (!mime.isEmpty()) sb.append(" · ").append(mime);
        if (f.channelCount > 0) {
            sb.append(" · ").append(f.channelCount >= 6
                    ? f.channelCount + " canales" : f.channelCount == 2 ? "estéreo"
                    : f.channelCount == 1 ? "mono" : f.channelCount + " canales");
        }
        return sb.toString();
    }

    /** true si hay pistas de audio pero ninguna quedo elegida. */
    boolean audioProblem() {
        // This is true when audio groups exist but none has a selected track.
        if (player == null || released) return false;
        boolean hay = false, seleccionada = false;
        for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
            if (g.getType() != C.TRACK_TYPE_AUDIO) continue;
            hay = true;
            for (int i = 0; i < g.length; i++) if (g.isTrackSelected(i)) seleccionada = true;
        }
        return hay && !seleccionada;
    }

    private static String hostOf(Uri uri) {
        if (uri == null) return "?";
        // The port appears only when the address states one.
        return uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
    }

    /** Anota un evento con el tiempo transcurrido desde que se armo este
     *  reproductor. Las direcciones http(s) del texto se reemplazan. */
    private synchronized void note(String msg) {
        // When the log passes 4000 characters it keeps the last 3000, possibly cutting mid-line.
        // For example, 4100 characters drop the first 1100. The trim runs before appending, so the
        // log can exceed 4000 by one message.
        if (events.length() > 4000) events.delete(0, events.length() - 3000);
        events.append('+').append(SystemClock.uptimeMillis() - startedAt).append("ms  ")
                .append(msg == null ? "" : msg.replaceAll("https?://\\S+", "<dirección>"))
                .append('\n');
    }

    /** Foto del estado actual: estado, memoria, formatos y contadores de los
     *  decodificadores. */
    synchronized String snapshot() {
        // This returns empty after release. On a failure midway, the text gathered so far is
        // returned.
        if (player == null || released) return "";
        StringBuilder sb = new StringBuilder();
        try {
            int st = player.getPlaybackState();
            sb.append("foto: estado ")
                    .append(st == Player.STATE_IDLE ? "detenido"
                            : st == Player.STATE_BUFFERING ? "cargando"
                            : st == Player.STATE_READY ? "listo" : "terminó")
                    .append(" · en memoria ").append(player.getTotalBufferedDuration()).append(" ms")
                    .append(" · quiere reproducir: ").append(player.getPlayWhenReady() ? "sí" : "no");
            Format v = player.getVideoFormat();
            Format a = player.getAudioFormat();
            sb.append("\n  video: ").append(v == null ? "sin formato todavía"
                    : v.sampleMimeType + " " + v.width + "x" + v.height
                    + (v.frameRate > 0 ? " " + v.frameRate + " fps" : "")
                    + (v.codecs == null ? "" : " " + v.codecs));
            sb.append("\n  audio: ").append(a == null ? "sin formato todavía"
                    : a.sampleMimeType + " " + a.channelCount + " canales " + a.sampleRate + " Hz");
            DecoderCounters vc = player.getVideoDecoderCounters();
            DecoderCounters ac = player.getAudioDecoderCounters();
            // Discarded counts both dropped and skipped output buffers.
            sb.append("\n  decodificador de video: ").append(vc == null ? "aún no se creó"
                    : "entran " + vc.queuedInputBufferCount + " · mostrados "
                    + vc.renderedOutputBufferCount + " · descartados "
                    + (vc.droppedBufferCount + vc.skippedOutputBufferCount));
            sb.append("\n  decodificador de audio: ").append(ac == null ? "aún no se creó"
                    : "entran " + ac.queuedInputBufferCount + " · salen "
                    + ac.renderedOutputBufferCount);
        } catch (Throwable ignore) {}
        return sb.toString();
    }

    /** Los eventos anotados desde la ultima llamada, y los borra. */
    synchronized String takeEvents() {
        // This clears the log, so the next call returns only later events.
        String s = events.toString().trim();
        events.setLength(0);
        return s;
    }

    /** Todos los eventos anotados, sin borrarlos. */
    synchronized String events() {
        // Unlike takeEvents, this leaves the log intact.
        return events.length() == 0 ? "" : events.toString().trim();
    }

    /** Resumen de los formatos de video y audio actuales. */
    String describe() {
        if (player == null || released) return "sin reproductor";
        Format v = player.getVideoFormat();
        Format a = player.getAudioFormat();
        return "ExoPlayer: "
                + (v == null ? "sin video" : v.sampleMimeType + " " + v.width + "x" + v.height)
                + "; " + (a == null ? "sin audio" : a.sampleMimeType + " " + a.channelCount
                + " canales " + a.sampleRate + " Hz");
    }
}
