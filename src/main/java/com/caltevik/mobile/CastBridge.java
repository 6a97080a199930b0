/*
 * Sends the phone's current video to a Chromecast and reports each step to the network log. The
 * button places the SDK's invisible MediaRouteButton under a custom icon, registers this object as
 * the session listener and keeps the icon's opacity up to date. media() stores what is playing,
 * and each session start or resume calls prepare(). prepare() builds an ordered list of
 * candidates, which are the direct or proxied HLS/MPEG-TS forms of a live stream or just the plain
 * URL. load() sends the current candidate, and receiver status updates move to the next candidate
 * until one plays or all have failed. mediaToken drops CORS-probe results that arrive after the
 * media changed or close() ran.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.function.Supplier;

/**
 * Integración con Google Cast (Chromecast).
 *
 * Esta clase:
 *   - Pone el botón de Cast del SDK detrás de un icono propio; si falla, muestra el error en un toast.
 *   - Envía el video actual al Chromecast probando varias variantes (HLS/MPEG-TS, directo o
 *     reenviado por un proxy local en el teléfono) hasta que una funcione.
 *   - Deja cada paso en el diagnóstico de red.
 */
final class CastBridge implements SessionManagerListener<CastSession> {

    /**
     * User agent handed to the CORS probe and to every local proxy this class creates.
     */
    private static final String UA = "Mozilla/5.0 (Linux; Android 13; Mobile) CalteVik/1.27.6";

    // Proxy compartido entre instancias; se protege con CastBridge.class.
    private static CastProxy sharedProxy;

    private final Activity activity;
    private final Runnable onCast;
    private final Context appContext;
    /**
     * Current media as given to media(); a null url means there is nothing to cast, and prepare(),
     * load() and failureMessage() all check for it.
     */
    private String url, title;
    /**
     * casting follows the session listener callbacks, preparing holds back load() while the CORS
     * probe runs, and initialized becomes true once this object is registered as session listener
     * in button().
     */
    private boolean live, casting, preparing, initialized;
    private long position;
    /**
     * Main-looper handler: the icon refresh loop and the CORS probe's result both run through it,
     * and close() clears it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Supplies a text description of the stream; the text goes into the log and the failure
     * dialog.
     */
    private Supplier<String> infoSource;
    private String streamInfo = "";
    /**
     * Proxy this bridge wraps URLs with; set by ensureProxy(), cleared by stopProxy().
     */
    private CastProxy proxy;

    // Callback de estado del receptor: detecta cuándo el Chromecast falla para probar otra variante.
    private RemoteMediaClient.Callback statusCallback;
    /**
     * RemoteMediaClient that statusCallback is registered on, or null when nothing is being
     * watched.
     */
    private RemoteMediaClient registeredOn;
    /**
     * Uptime in ms of the last load, used to ignore receiver errors that come right after it.
     */
    private long loadedAt;

    /**
     * Index into candidates of the variant currently loaded.
     */
    private int attempt;
    /**
     * Incremented by media(), prepare() and close(); a pending CORS result compares it with the
     * value it captured and is discarded if they differ.
     */
    private int mediaToken;
    private final ArrayList<Candidate> candidates = new ArrayList<>();

    // Intento cuyo error ya se atendió, para no reaccionar dos veces al mismo fallo.
    private int errorHandledFor = -1;

    /**
     * onCast runs after each load request is sent to the receiver.
     */
    CastBridge(Activity activity, Runnable onCast) {
        this.activity = activity;
        this.onCast = onCast;
        this.appContext = activity.getApplicationContext();
    }

    void setInfoSource(Supplier<String> source) { this.infoSource = source; }

    View button() {
        return button(0);
    }

    /**
     * Returns the holder at once; the SDK button is set up later on the holder's message queue and
     * skipped if the holder has no window by then, in which case the icon gets no click listener.
     */
    View button(int style) {
        FrameLayout holder = new FrameLayout(activity);
        ControlIcon icon = new ControlIcon(activity, "cast", "Enviar a Chromecast").style(style);
        icon.setAlpha(0.55f);
        holder.addView(icon, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        holder.post(() -> {
            if (holder.getWindowToken() == null) return;
            try {
                // El botón del SDK queda invisible debajo del icono propio.
                MediaRouteButton route = new MediaRouteButton(activity);
                route.setAlpha(0f);
                // Index 0 puts the route button below the icon, so taps reach the icon, which
                // opens the route dialog itself.
                holder.addView(route, 0, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                CastContext castContext = CastContext.getSharedInstance(activity);
                // The listener is added only once per bridge, even if button() is called several
                // times; close() removes it.
                if (!initialized) {
                    castContext.getSessionManager().addSessionManagerListener(this, CastSession.class);
                    initialized = true;
                }
                CastButtonFactory.setUpMediaRouteButton(activity, route);
                // Seeds casting from the live session so a session already connected before the
                // listener existed still counts.
                casting = connectedSession();
                // Refresca la opacidad del icono mientras siga en pantalla.
                new Runnable() {
                    @Override
                    public void run() {
                        // The loop stops once the holder leaves the window; until then it reruns
                        // every 2500 ms, dimming the icon to 0.55 when the route is disabled and
                        // no session is connected.
                        if (holder.getWindowToken() == null) return;
                        icon.setAlpha(!route.isEnabled() && !connectedSession() ? 0.55f : 1f);
                        handler.postDelayed(this, 2500L);
                    }
                }.run();
                icon.setOnClickListener(v -> {
                    try {
                        // A false return from showDialog is treated as no devices found.
                        if (!route.showDialog()) {
                            note("no hay dispositivos disponibles");
                            say("No se encontró ningún Chromecast. Revisa que el teléfono y el Chromecast estén en el mismo Wi-Fi (sin VPN) y que el Chromecast esté encendido.");
                        }
                    } catch (Throwable t) {
                        showError(t);
                    }
                });
            } catch (Throwable t) {
                showError(t);
                // After a failed setup, every tap on the icon shows the same error again.
                icon.setOnClickListener(v -> showError(t));
            }
        });
        return holder;
    }

    /**
     * Logging errors are swallowed so a log failure never interrupts the cast flow.
     */
    private void note(String message) {
        try {
            NetworkLog.record(appContext, "cast -> " + message);
        } catch (Throwable ignored) { }
    }

    /**
     * Builds "código N", adds " - name" when the SDK returns a name for the code, and for timeout
     * or network errors adds a Wi-Fi hint; if the lookup throws, only the code and any hint
     * remain.
     */
    private String reason(int code) {
        String s;
        try { s = CastStatusCodes.getStatusCodeString(code); if (s == null) s = ""; }
        catch (Throwable t) { s = ""; }
        String hint = (code == CastStatusCodes.TIMEOUT || code == CastStatusCodes.NETWORK_ERROR)
                ? " · el Chromecast no respondió: revisa que esté encendido y en el mismo Wi-Fi que el teléfono (sin VPN ni red de invitados)"
                : "";
        return "código " + code + (s.isEmpty() ? "" : " - " + s) + hint;
    }

    private void say(String message) {
        try {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) { }
    }

    /**
     * Walks to the root cause, stopping if a throwable names itself as its cause, and toasts its
     * class and message.
     */
    private void showError(Throwable t) {
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        Toast.makeText(activity, "Cast: " + t.getClass().getSimpleName() + ": " + t.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Resets the candidates and bumps the token so a pending probe for the old media is ignored;
     * if no session is active yet, prepare() runs later from onSessionStarted or onSessionResumed.
     */
    void media(String url, String title, boolean live, long position) {
        this.url = url; this.title = title; this.live = live; this.position = position;
        mediaToken++;
        candidates.clear(); attempt = 0; errorHandledFor = -1; preparing = false;
        if (initialized && casting) prepare();
    }

    private void prepare() {
        if (url == null) return;
        try {
            Supplier<String> source = this.infoSource;
            // A throwing source counts as no info; a null result is turned into "" by the else
            // branch below.
            streamInfo = source == null ? "" : source.get();
        } catch (Throwable t) {
            streamInfo = "";
        }
        if (streamInfo != null && !streamInfo.isEmpty()) {
            note("lo que se ve ahora en el teléfono: " + streamInfo);
        } else {
            streamInfo = "";
        }
        // Token captured for the probe; prepare() bumps it again on top of media()'s increment.
        final int token = ++mediaToken;
        candidates.clear(); attempt = 0; errorHandledFor = -1; preparing = false;
        String path = url.split("\\?", 2)[0].toLowerCase();
        // Only live .m3u8/.ts URLs go through the probe; everything else gets one direct candidate
        // below.
        if (live && (path.endsWith(".m3u8") || path.endsWith(".ts"))) {
            // Keeps load(), for example from a session event, from sending anything until the
            // probe result posts.
            preparing = true;
            final String hls = CastUrl.withExtension(url, ".m3u8");
            final String ts = CastUrl.withExtension(url, ".ts");
            // Prueba de CORS fuera del hilo principal; el orden de candidatos depende del resultado.
            Thread preflight = new Thread(() -> {
                // A null result means the server did not answer the probe, as the log line below
                // states.
                Boolean cors = CastProxy.hasCors(hls, UA);
                handler.post(() -> {
                    // Stale result: media changed or close() ran while the probe was running.
                    if (token != mediaToken) return;
                    candidates.clear();
                    boolean proxyReady = ensureProxy();
                    // Order by result: CORS yes gives direct HLS, direct TS, then the proxied pair
                    // if the proxy is up; CORS no with a proxy gives only the proxied pair; no
                    // answer with a proxy gives proxied then direct; no proxy gives direct only.
                    if (Boolean.TRUE.equals(cors)) {
                        candidates.add(new Candidate(hls, false));
                        candidates.add(new Candidate(ts, false));
                        if (proxyReady) {
                            candidates.add(new Candidate(hls, true));
                            candidates.add(new Candidate(ts, true));
                        }
                    } else if (proxyReady) {
                        candidates.add(new Candidate(hls, true));
                        candidates.add(new Candidate(ts, true));
                        if (cors == null) {
                            candidates.add(new Candidate(hls, false));
                            candidates.add(new Candidate(ts, false));
                        }
                    } else {
                        candidates.add(new Candidate(hls, false));
                        candidates.add(new Candidate(ts, false));
                    }
                    note("el servidor del video "
                            + (cors == null ? "no respondió a la prueba de CORS"
                                    : cors ? "sí envía CORS" : "NO envía CORS")
                            + (proxyReady ? "" : " y no hay red local para reenviar"));
                    // Clears the hold and sends the first candidate.
                    preparing = false; attempt = 0;
                    load();
                });
            }, "cast-cors");
            // Daemon so the probe thread never keeps the process alive.
            preflight.setDaemon(true);
            preflight.start();
            return;
        }
        // A single candidate, so a receiver error here leads straight to the failure dialog.
        candidates.add(new Candidate(url, false));
        load();
    }

    /**
     * Reuses the shared proxy when it runs and is bound to the phone's current Wi-Fi address;
     * otherwise stops it and starts a new one on that address. Returns false when there is no
     * Wi-Fi address or anything throws.
     */
    private boolean ensureProxy() {
        try {
            String host = CastProxy.lanAddress();
            if (host == null) {
                note("no se encontró la dirección del teléfono en el Wi-Fi");
                return false;
            }
            // sharedProxy is static and shared by all bridges, so the check and the replace happen
            // under the class lock.
            synchronized (CastBridge.class) {
                if (sharedProxy != null && sharedProxy.isRunning() && host.equals(sharedProxy.host())) {
                    this.proxy = sharedProxy;
                    return true;
                }
                // Address changed or proxy not running: the old one is stopped before a new one
                // replaces it.
                if (sharedProxy != null) sharedProxy.stop();
                CastProxy created = new CastProxy(UA);
                created.setLog(new CastProxy.Log() {
                    @Override
                    public void line(String line) {
                        note("reenviador: " + line);
                    }
                });
                created.start(host);
                sharedProxy = created;
                this.proxy = created;
                note("reenviador local listo en " + host + ":" + created.port());
                return true;
            }
        } catch (Throwable t) {
            note("no se pudo iniciar el reenviador: " + t.getMessage());
            return false;
        }
    }

    /**
     * Stops the shared proxy for every bridge, not only the one this bridge uses.
     */
    private void stopProxy() {
        proxy = null;
        synchronized (CastBridge.class) {
            if (sharedProxy != null) {
                try {
                    sharedProxy.stop();
                } catch (Throwable ignored) { }
            }
            sharedProxy = null;
        }
    }

    /**
     * Uses the listener-tracked flag, unlike connectedSession(), which asks the SDK directly.
     */
    boolean connected() { return initialized && casting; }

    /**
     * Any SDK exception counts as not connected.
     */
    private boolean connectedSession() {
        try {
            CastSession s = CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession();
            return s != null && s.isConnected();
        } catch (Throwable t) { return false; }
    }

    private void load() {
        if (url == null || candidates.isEmpty() || preparing || !connectedSession()) return;
        // Math.min keeps the index on the last candidate if attempt ever runs past the end.
        Candidate c = candidates.get(Math.min(attempt, candidates.size() - 1));
        // A proxied candidate is sent directly when no proxy is set.
        String target = c.proxied && proxy != null ? proxy.wrap(c.url) : c.url;
        try {
            RemoteMediaClient client = CastContext.getSharedInstance(activity).getSessionManager()
                    .getCurrentCastSession().getRemoteMediaClient();
            // With no client the method returns without watching or calling onCast.
            if (client == null) return;
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            metadata.putString(MediaMetadata.KEY_TITLE, title == null ? "GX MAX" : title);
            // The type comes from the unwrapped candidate URL, so a proxied URL keeps the same
            // type; .ts and any unknown extension fall through to MPEG-TS.
            String path = c.url.split("\\?", 2)[0].toLowerCase();
            final String contentType;
            if (path.endsWith(".m3u8")) {
                contentType = "application/x-mpegURL";
            } else if (path.endsWith(".mp4")) {
                contentType = "video/mp4";
            } else if (path.endsWith(".mkv")) {
                contentType = "video/x-matroska";
            } else {
                contentType = "video/mp2t";
            }
            MediaInfo info = new MediaInfo.Builder(target)
                    .setStreamType(live ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType(contentType)
                    .setMetadata(metadata)
                    .build();
            // Live streams always start at 0; other media resume at the stored position in ms.
            MediaLoadRequestData request = new MediaLoadRequestData.Builder()
                    .setMediaInfo(info)
                    .setAutoplay(true)
                    .setCurrentTime(live ? 0L : position)
                    .build();
            // This callback only logs and warns the user; moving to the next candidate is done by
            // playbackChanged() from receiver status.
            client.load(request).setResultCallback(result -> {
                if (result.getStatus().isSuccess()) {
                    note("el Chromecast aceptó el video (" + contentType + ")");
                    return;
                }
                int code = result.getStatus().getStatusCode();
                note("el Chromecast no pudo reproducir (" + contentType + "): " + reason(code));
                say("El Chromecast rechazó el video (código " + code
                        + "). Detalle en Cuenta > Diagnóstico de red.");
            });
            note("enviando al Chromecast (" + contentType + ", "
                    + (live ? "en vivo" : "película o serie")
                    + (c.proxied ? ", reenviado por el teléfono" : ", directo")
                    + ", intento " + (attempt + 1) + " de " + candidates.size() + ")");
            // Set after sending, so receiver errors within the next 1500 ms are ignored.
            loadedAt = SystemClock.uptimeMillis();
            watch(client);
            onCast.run();
        } catch (Throwable t) {
            showError(t);
        }
    }

    /**
     * The callback is created once and registered again only when the client object changes, after
     * removing it from the previous client.
     */
    private void watch(RemoteMediaClient client) {
        if (statusCallback == null) {
            statusCallback = new RemoteMediaClient.Callback() {
                @Override
                public void onStatusUpdated() {
                    playbackChanged();
                }
            };
        }
        if (registeredOn != client) {
            unwatch();
            try {
                client.registerCallback(statusCallback);
                registeredOn = client;
            } catch (Throwable ignored) { }
        }
    }

    private void unwatch() {
        if (registeredOn != null && statusCallback != null) {
            try {
                registeredOn.unregisterCallback(statusCallback);
            } catch (Throwable ignored) { }
        }
        registeredOn = null;
    }

    /**
     * Reacts only to the receiver going idle because of an error, on the client being watched.
     */
    private void playbackChanged() {
        if (registeredOn == null) return;
        MediaStatus status = registeredOn.getMediaStatus();
        // Solo cuenta un error del receptor pasado un momento tras la carga.
        if (status == null || status.getPlayerState() != MediaStatus.PLAYER_STATE_IDLE
                || status.getIdleReason() != MediaStatus.IDLE_REASON_ERROR
                || SystemClock.uptimeMillis() - loadedAt < 1500L) return;
        // Many status updates can report the same failure; errorHandledFor lets each attempt
        // advance only once. With four candidates, failures move attempt 0→1→2→3, and the fourth
        // failure (3+1 is not below 4) shows the dialog.
        if (errorHandledFor == attempt) return;
        errorHandledFor = attempt;
        if (attempt + 1 < candidates.size()) {
            attempt++;
            note("el Chromecast falló con ese formato; se prueba otro");
            load();
            return;
        }
        showFailure();
    }

    private void showFailure() {
        note("el Chromecast no pudo reproducir con ningún formato");
        try {
            // No dialog for a finishing activity; the log line above is still written.
            if (activity.isFinishing()) return;
            new AlertDialog.Builder(activity)
                    .setTitle("El Chromecast no pudo reproducir")
                    .setMessage(failureMessage())
                    .setPositiveButton("Entendido", null)
                    .show();
        } catch (Throwable t) {
            // Toast fallback when the dialog cannot be shown.
            say("El Chromecast no pudo reproducir esto. Detalle en Cuenta > Diagnóstico de red.");
        }
    }

    /**
     * Order of messages: the track hint wins, then the live-channel text, then a format named by
     * the VOD file extension, then a generic codec text; the stream-info prefix is added only to
     * the first two.
     */
    private String failureMessage() {
        String path = url == null ? "" : url.split("\\?", 2)[0].toLowerCase();
        String hint = TrackInfo.chromecastHint(streamInfo);
        String prefix = "";
        if (!streamInfo.isEmpty()) {
            prefix = "Este video trae " + streamInfo + ".\n" + (hint.isEmpty() ? "" : hint + "\n") + "\n";
        }
        if (!hint.isEmpty()) {
            return prefix + "Míralo en el teléfono.\n\nEl detalle quedó en Cuenta > Diagnóstico de red.";
        }
        if (live) {
            return prefix + "Probé los dos formatos de transmisión (HLS y MPEG-TS), directo y reenviado desde el teléfono, y tu Chromecast no pudo reproducir este canal.\n\nLo más común: el canal usa un códec que tu Chromecast no admite (por ejemplo H.265/HEVC) o el servidor del video lo bloquea. Míralo en el teléfono.\n\nEl detalle quedó en Cuenta > Diagnóstico de red.";
        }
        // Checked only for non-live media, because live media returned earlier.
        String[] unsupported = {".mkv", ".avi", ".wmv", ".flv", ".mov", ".mpg", ".mpeg", ".ts"};
        for (String ext : unsupported) {
            if (path.endsWith(ext)) {
                return "Esta película está en formato " + ext.substring(1).toUpperCase()
                        + " y el Chromecast no lo reproduce. Mírala en el teléfono (o pide una versión MP4).";
            }
        }
        return "El Chromecast no pudo reproducir esta película. Suele ser por el códec (por ejemplo video H.265/HEVC o audio AC3/DTS) que tu Chromecast no admite. Mírala en el teléfono.\n\nEl detalle quedó en Cuenta > Diagnóstico de red.";
    }

    /**
     * Cancels the icon loop and any queued probe result, stops watching and bumps the token so a
     * probe still running is dropped. The shared proxy keeps running.
     */
    void close() {
        handler.removeCallbacksAndMessages(null);
        unwatch();
        mediaToken++;
        if (initialized) {
            try {
                CastContext.getSharedInstance(activity).getSessionManager()
                        .removeSessionManagerListener(this, CastSession.class);
            } catch (Throwable ignored) { }
        }
    }

    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
        note("sesión iniciada");
        casting = true;
        prepare();
    }

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended) {
        note("sesión retomada");
        casting = true;
        prepare();
    }

    @Override
    public void onSessionStarting(CastSession session) {
        note("conectando…");
    }

    @Override
    public void onSessionStartFailed(CastSession session, int error) {
        casting = false;
        note("no se pudo conectar: " + reason(error));
        say("No se pudo conectar con el Chromecast (" + reason(error) + ")");
    }

    @Override
    public void onSessionSuspended(CastSession session, int reasonCode) {
        note("conexión interrumpida (motivo " + reasonCode + ")");
        say("Se interrumpió la conexión con el Chromecast.");
    }

    @Override
    public void onSessionResuming(CastSession session, String sessionId) {
        note("reconectando…");
    }

    @Override
    public void onSessionResumeFailed(CastSession session, int error) {
        casting = false;
        note("no se pudo reconectar: " + reason(error));
    }

    @Override
    public void onSessionEnded(CastSession session, int error) {
        casting = false;
        unwatch();
        stopProxy();
    }

    @Override
    public void onSessionEnding(CastSession session) { }

    /**
     * One variant to try: the unwrapped URL and whether load() sends it through the local proxy.
     */
    private static final class Candidate {
        final String url;
        final boolean proxied;
        Candidate(String url, boolean proxied) { this.url = url; this.proxied = proxied; }
    }
}
