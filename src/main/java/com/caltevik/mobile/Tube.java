/*
 * Shared plumbing for the YouTube video and music screens: a lazily set up NewPipe extractor
 * backed by an HttpURLConnection downloader, a cached search, small formatting and view helpers,
 * an update check, and ExoPlayer source selection. abrir runs init before opening either screen,
 * because NewPipe.init installs Net together with the Spanish localization and the country.
 * Background work runs on the shared IO pool, and results come back to the main thread through UI.
 * Fuentes turns an extracted StreamInfo into a MediaSource by ranking its streams, picking HLS,
 * muxed, split or fallback sources depending on live status and the requested mode.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.stream.StreamType;
import org.schabi.newpipe.extractor.stream.VideoStream;

/**
 * Video y Música: búsqueda y reproducción de YouTube con NewPipe Extractor y
 * ExoPlayer.
 */
final class Tube {
    /**
     * Four-thread pool for network work such as the update check; it is never shut down here.
     */
    static final ExecutorService IO = Executors.newFixedThreadPool(4);
    /**
     * Posts background results back to the main thread, where views and toasts must be touched.
     */
    static final Handler UI = new Handler(Looper.getMainLooper());
    private static final int BG = 0xFF191A23, CARD = 0xFF252734, PURPLE = 0xFFB21FFF,
            CYAN = 0xFF19BFD2, DIM = 0xFF9DA7B8, RED = 0xFFFF0033;
    /**
     * Sent whenever a request or a stream link does not call for another User-Agent.
     */
    private static final String WEB_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/138.0.0.0 Safari/537.36";
    private static final String[] CHIPS_VIDEO = {"Tendencias", "Noticias en vivo", "Fútbol", "Música",
            "Películas completas", "Infantil", "Humor", "Recetas", "Videojuegos"};
    private static final String[] CHIPS_MUSIC = {"Éxitos 2026", "Reggaetón", "Cumbia", "Bachata", "Salsa",
            "Baladas", "Rock en español", "Electrónica", "Urbano chileno", "Música de los 80"};
    private Tube() {}

    /** Caché de búsquedas por orden de acceso, con un máximo de 60 entradas. */
    private static final LinkedHashMap<String, List<StreamInfoItem>> CACHE =
            new LinkedHashMap<String, List<StreamInfoItem>>(64, 0.75f, true) {
                // The map is in access order, so a get counts as use; after each put, a 61st
                // distinct key evicts the entry left untouched the longest.
                @Override protected boolean removeEldestEntry(Map.Entry<String, List<StreamInfoItem>> eldest) {
                    return size() > 60;
                }
            };

    private static volatile boolean inited;

    /**
     * Synchronized, so concurrent callers initialise only once; inited is set only after
     * NewPipe.init returns, so a failed init is retried on the next call.
     */
    private static synchronized void init() {
        if (inited) return;
        Locale locale = Locale.getDefault();
        // A locale without a region, such as plain "es", falls back to CL.
        String country = locale.getCountry().isEmpty() ? "CL" : locale.getCountry();
        // idioma fijo en español; el país es el del sistema, o CL si no hay
        NewPipe.init(new Net(), new Localization("es", country), new ContentCountry(country));
        inited = true;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> T sneaky(Throwable throwable) throws T { throw (T) throwable; }

    private static int dp(Context context, float value) {
        // Converts dp to pixels, for example 8 dp at density 2.0 gives 16.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static GradientDrawable round(int color, float rounding, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, rounding));
        return drawable;
    }

    private static TextView label(Context context, String text, int size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private static String duration(long seconds) {
        if (seconds <= 0) return "";
        // Example: 3725 seconds gives "1:02:05" and 125 gives "2:05"; zero or negative gives an
        // empty string.
        long hour = seconds / 3600, minute = seconds % 3600 / 60, second = seconds % 60;
        return hour > 0 ? String.format(Locale.US, "%d:%02d:%02d", hour, minute, second)
                : String.format(Locale.US, "%d:%02d", minute, second);
    }

    /**
     * Negative millis clamp to 0 and so give ""; 65000 gives "1:05".
     */
    private static String clock(long millis) { return duration(Math.max(0, millis / 1000)); }

    private static String bestThumb(List<Image> images) {
        if (images == null || images.isEmpty()) return "";
        Image best = null;
        for (Image image : images) {
            if (image == null || image.getUrl() == null) continue;
            if (best == null) { best = image; continue; }
            int height = image.getHeight();
            // Keeps the tallest image no taller than 400 px: heights 90, 360 and 720 end on 360. A
            // first pick of unknown height or over 400 is replaced by any image from 1 to 400 px,
            // and images of unknown height never replace the pick.
            if (height > 0 && height <= 400 && (best.getHeight() <= 0 || height > best.getHeight() || best.getHeight() > 400)) best = image;
        }
        return best == null ? "" : best.getUrl();
    }

    private static Dialog fullDialog(Activity activity) {
        // A full-screen theme without a title bar; the window flags turn on hardware acceleration,
        // keep the screen on and resize content for the keyboard.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        Window window = dialog.getWindow();
        if (window != null) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return dialog;
    }

    /** Abre Música o Video; false si el sistema es anterior a Android 8 o si falla. */
    static boolean abrir(Activity activity, boolean musica) {
        // SDK 26 is Android 8.0, the lowest level the caller accepts here.
        if (Build.VERSION.SDK_INT < 26) return false;
        try {
            init();
            if (musica) MusicApp.abrir(activity); else YtApp.abrir(activity);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Búsqueda contra YouTube, para hilo de fondo. En música usa el filtro
     * "music_songs"; en video descarta los shorts. Si la primera página trae
     * menos de 12 resultados se suma la siguiente. Los resultados quedan en caché.
     */
    static List<StreamInfoItem> buscar(String query, boolean musica) throws Exception {
        // The prefix keeps music and video results for the same text apart.
        String key = (musica ? "m:" : "v:") + query;
        synchronized (CACHE) {
            List<StreamInfoItem> cached = CACHE.get(key);
            // A hit returns the very list that was cached, so every caller shares one instance.
            if (cached != null) return cached;
        }
        String filter = musica ? "music_songs" : "videos";
        // The single content filter selects songs or videos, and the empty string leaves the sort
        // filter unset.
        SearchExtractor search = ServiceList.YouTube.getSearchExtractor(
                query, Collections.singletonList(filter), "");
        // The page must be fetched before getInitialPage can read it; a failure here propagates
        // and nothing is cached.
        search.fetchPage();
        List<StreamInfoItem> done = new ArrayList<>();
        ListExtractor.InfoItemsPage<?> page = search.getInitialPage();
        for (Object raw : page.getItems()) {
            if (raw instanceof StreamInfoItem) {
                StreamInfoItem item = (StreamInfoItem) raw;
                if (!musica && item.isShortFormContent()) continue;
                done.add(item);
            }
        }
        // Example: 8 usable items on the first page pull in the next page, whose items are all
        // appended, so the total may go past 12.
        if (done.size() < 12 && page.hasNextPage()) {
            try {
                for (Object raw : search.getPage(page.getNextPage()).getItems()) {
                    if (raw instanceof StreamInfoItem && (musica || !((StreamInfoItem) raw).isShortFormContent()))
                        done.add((StreamInfoItem) raw);
                }
            } catch (Throwable ignored) {
                // una página suelta no rompe lo que ya llegó
            }
        }
        // Put only after both pages, so the page-two failure path still caches the partial list.
        synchronized (CACHE) { CACHE.put(key, done); }
        return done;
    }

    /** Vacía la caché de búsquedas. */
    static void limpiarCache() { synchronized (CACHE) { CACHE.clear(); } }

    static String miniatura(List<Image> images) { return bestThumb(images); }

    static String tiempo(long seconds) { return duration(seconds); }

    /** Consulta la configuración del API y ofrece el APK nuevo si trae una versión mayor. */
    static void buscarActualizacion(final Activity activity) {
        // Shows a toast on the calling thread, so this must be called from the main thread.
        Toast.makeText(activity, "Buscando actualización…", Toast.LENGTH_SHORT).show();
        IO.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject config = null;
                try {
                    // Any failure leaves config null, which the UI step reports as a connection
                    // problem.
                    config = new Api(activity).config();
                } catch (Throwable ignored) {
                }
                final JSONObject result = config;
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is dropped if the activity finished while the request was
                        // running.
                        if (activity.isFinishing()) return;
                        if (result == null) {
                            Toast.makeText(activity, "No se pudo consultar. Revisa tu internet.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        JSONObject update = result.optJSONObject("androidUpdate");
                        // The update fields may come nested under androidUpdate or at the top
                        // level, and each has an alternative key name.
                        if (update == null) update = result;
                        int code = update.optInt("versionCode", update.optInt("androidVersionCode", 0));
                        String apk = update.optString("apkUrl", update.optString("androidApkUrl", ""));
                        // The dialog needs a strictly higher version code and a non-empty APK
                        // link; anything else shows the up-to-date message.
                        if (code > Version.code(activity) && !apk.isEmpty()) {
                            UpdateDialog.show(activity, update.optString("versionName", ""), code,
                                    update.optString("notes", update.optString("androidReleaseNotes", "")), apk);
                        } else {
                            Toast.makeText(activity,
                                    "Ya tienes la última versión. Si Video no funciona, vuelve a intentar más tarde.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    static final class Net extends Downloader {
        @Override
        public Response execute(Request request) {
            try {
                return run(request);
            } catch (IOException io) {
                throw Tube.sneaky(io);
            }
        }

        private Response run(Request request) throws IOException {
            // A missing method defaults to GET.
            String method = request.httpMethod() == null ? "GET" : request.httpMethod().toUpperCase(Locale.US);
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod(method);
            boolean ua = false;
            Map<String, List<String>> headers = request.headers();
            // For multi-valued headers the first value replaces any existing one and the rest are
            // added alongside it.
            if (headers != null) for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (header.getKey() == null || header.getValue() == null) continue;
                if (header.getKey().equalsIgnoreCase("User-Agent")) ua = true;
                boolean first = true;
                for (String value : header.getValue()) {
                    if (first) connection.setRequestProperty(header.getKey(), value);
                    else connection.addRequestProperty(header.getKey(), value);
                    first = false;
                }
            }
            // The fallback User-Agent is added only when the request did not carry its own.
            if (!ua) connection.setRequestProperty("User-Agent", WEB_UA);
            byte[] body = request.dataToSend();
            // Only POST writes a body; with no data, a zero-length fixed body is sent.
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                byte[] data = body != null ? body : new byte[0];
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream out = connection.getOutputStream();
                out.write(data);
                out.close();
            }
            int status = connection.getResponseCode();
            // Status 429 becomes an IOException instead of a Response, so the extractor sees a
            // failure.
            if (status == 429) {
                connection.disconnect();
                throw new IOException("YouTube pidió verificación (429)");
            }
            String answer = "";
            if (!"HEAD".equals(method)) {
                // Above 400 the error stream is read, so the body of an error page still reaches
                // the extractor.
                InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (stream != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = stream.read(buffer)) > 0) out.write(buffer, 0, read);
                    stream.close();
                    // The body is always decoded as UTF-8, whatever charset the reply declares.
                    answer = out.toString("UTF-8");
                }
            }
            Map<String, List<String>> replyHeaders = new HashMap<>();
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet())
                if (field.getKey() != null) replyHeaders.put(field.getKey(), field.getValue());
            // The final URL after any redirects, not the one requested.
            String url = connection.getURL().toString();
            String message = connection.getResponseMessage();
            connection.disconnect();
            return new Response(status, message == null ? "" : message, replyHeaders, answer, url);
        }
    }

    /**
     * Orígenes de ExoPlayer para los streams de YouTube. El User-Agent depende del
     * link: los enlaces del cliente visionOS usan el UA de visionOS que da
     * {@link YoutubeParsingHelper}; el resto, el UA web.
     */
    static final class Fuentes {
        static String uaFor(String url) {
            try {
                Localization loc = NewPipe.getPreferredLocalization();
                // Any of three signs of a visionOS link picks that client's UA; if the check
                // throws, the web UA is used.
                if (YoutubeParsingHelper.isVisionOsStreamingUrl(url)
                        || url.toLowerCase(Locale.ROOT).contains("visionos")
                        || url.contains("/api/manifest/hls"))
                    return YoutubeParsingHelper.getVisionOsUserAgent(loc);
            } catch (Throwable ignored) {
            }
            return WEB_UA;
        }

        static DefaultHttpDataSource.Factory http(String url) {
            Map<String, String> headers = new HashMap<>();
            // Every source gets its own factory, with the YouTube Referer and Origin plus the UA
            // matched to its link.
            headers.put("Referer", "https://www.youtube.com/");
            headers.put("Origin", "https://www.youtube.com");
            return new DefaultHttpDataSource.Factory()
                    .setUserAgent(uaFor(url))
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(15000)
                    .setReadTimeoutMs(20000)
                    .setDefaultRequestProperties(headers);
        }

        static MediaSource progressive(String url) {
            return new ProgressiveMediaSource.Factory(http(url))
                    .createMediaSource(MediaItem.fromUri(Uri.parse(url)));
        }

        static AudioStream bestAudio(StreamInfo info) {
            AudioStream top = null;
            for (AudioStream audio : info.getAudioStreams()) {
                if (audio == null || !audio.isUrl() || audio.getContent() == null) continue;
                boolean m4a = audio.getFormat() == MediaFormat.M4A;
                boolean topM4a = top != null && top.getFormat() == MediaFormat.M4A;
                // M4A beats any other format, and within the same format the higher average
                // bitrate wins; for example, 128 kbps M4A beats 160 kbps Opus.
                if (top == null || m4a && !topM4a
                        || m4a == topM4a && audio.getAverageBitrate() > top.getAverageBitrate()) top = audio;
            }
            return top;
        }

        static MediaSource audio(StreamInfo info) {
            // Live streams go straight to HLS; otherwise the order is the best adaptive audio,
            // then HLS, then a muxed stream of up to 360p.
            if (isLive(info) && notEmpty(info.getHlsUrl())) return hls(info.getHlsUrl());
            AudioStream audio = bestAudio(info);
            if (audio != null) return progressive(audio.getContent());
            if (notEmpty(info.getHlsUrl())) return hls(info.getHlsUrl());
            VideoStream muxed = bestMuxed(info, 360);
            return muxed == null ? null : progressive(muxed.getContent());
        }

        static MediaSource audioAlt(StreamInfo info) {
            // Skips the adaptive audio streams and tries only HLS, then a muxed stream of up to
            // 360p.
            if (notEmpty(info.getHlsUrl())) return hls(info.getHlsUrl());
            VideoStream muxed = bestMuxed(info, 360);
            return muxed == null ? null : progressive(muxed.getContent());
        }

        static boolean notEmpty(String value) { return value != null && !value.isEmpty(); }

        static boolean isLive(StreamInfo info) {
            StreamType type = info.getStreamType();
            return type == StreamType.LIVE_STREAM || type == StreamType.AUDIO_LIVE_STREAM;
        }

        static MediaSource hls(String url) {
            return new HlsMediaSource.Factory(http(url)).createMediaSource(MediaItem.fromUri(Uri.parse(url)));
        }

        static boolean avc(VideoStream video) {
            String codec = video.getCodec() == null ? "" : video.getCodec().toLowerCase(Locale.ROOT);
            // H.264 is recognised by its codec string, or by MPEG-4 as the container format.
            return codec.contains("avc") || codec.contains("h264") || video.getFormat() == MediaFormat.MPEG_4;
        }

        /** Mejor progresivo con audio hasta maxHeight: primero H.264, luego mayor altura. */
        static VideoStream bestMuxed(StreamInfo info, int maxHeight) {
            VideoStream top = null;
            for (VideoStream video : info.getVideoStreams()) {
                if (video == null || video.isVideoOnly() || !video.isUrl()
                        || video.getContent() == null || video.getHeight() > maxHeight) continue;
                // Example: with AVC at 360p and VP9 at 720p under a 720 cap, the AVC 360p wins,
                // because the codec ranks above height.
                if (top == null || avc(video) && !avc(top)
                        || avc(video) == avc(top) && video.getHeight() > top.getHeight()) top = video;
            }
            return top;
        }

        static VideoStream bestVideoOnly(StreamInfo info, int maxHeight) {
            VideoStream top = null;
            for (VideoStream video : info.getVideoOnlyStreams()) {
                // Only AVC video-only streams qualify, and the tallest under the cap is chosen.
                if (video == null || !video.isUrl() || video.getContent() == null
                        || !avc(video) || video.getHeight() > maxHeight) continue;
                if (top == null || video.getHeight() > top.getHeight()) top = video;
            }
            return top;
        }

        /**
         * Elige la fuente de video: HLS para los directos (o primero, si se pide),
         * luego el progresivo con audio hasta 720p, luego video y audio por
         * separado (hasta 720p si se pidió HLS, 480p si no) y por último HLS.
         */
        static MediaSource video(StreamInfo info, boolean fullscreen) {
            if (isLive(info) && notEmpty(info.getHlsUrl())) return hls(info.getHlsUrl());
            if (fullscreen && notEmpty(info.getHlsUrl())) return hls(info.getHlsUrl());
            VideoStream muxed = bestMuxed(info, 720);
            if (muxed != null) return progressive(muxed.getContent());
            VideoStream only = bestVideoOnly(info, fullscreen ? 720 : 480);
            AudioStream audio = bestAudio(info);
            if (only != null && audio != null) {
                // Used only when both halves exist; the true flag asks ExoPlayer to adjust period
                // time offsets so the two tracks line up.
                return new MergingMediaSource(true,
                        progressive(only.getContent()), progressive(audio.getContent()));
            }
            if (notEmpty(info.getHlsUrl())) return hls(info.getHlsUrl());
            // Null when nothing is playable, so callers must handle a missing source.
            return null;
        }
    }
}
