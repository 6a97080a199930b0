/*
 * Downloads a YouTube song or video picked in the app and keeps a record of it. elegir extracts
 * the streams on Tube.IO, turns them into options through opciones and peso, and shows them on the
 * UI thread. A chosen option goes to iniciar, which queues the job on COLA: bajar fetches each
 * stream in ranges, unir muxes separate video and audio, guardarPublico copies the result out of a
 * per-job cache folder, and registrar adds it to the "descargas" list in Biblio. lista, existe and
 * eliminar read and prune that list later, and aviso reports progress under a notification id
 * taken from NOTIF.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.services.youtube.ItagItem;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.VideoStream;

/**
 * Descargar móvil: al elegir una canción o un video se muestran opciones con su peso y, al
 * aceptar, se baja en segundo plano (con notificación de avance) a Descargas/TV en Directo,
 * y se registra en la biblioteca local.
 */
final class Descargas {
    /**
     * Channel id used by aviso; on API 26+ the channel is created the first time a notification is
     * posted.
     */
    private static final String CANAL = "tvd_descargas";
    /**
     * One worker thread, so queued downloads run one at a time in the order they were accepted,
     * while extraction in elegir runs separately on Tube.IO.
     */
    private static final ExecutorService COLA = Executors.newSingleThreadExecutor();
    /**
     * Each download takes incrementAndGet, so the first gets 7301; the number is both its
     * notification id and the name of its cache folder "dl_<id>".
     */
    private static final AtomicInteger NOTIF = new AtomicInteger(7300);

    private Descargas() {}

    /** Extrae las opciones, muestra el diálogo y, si se acepta, lanza la descarga. */
    static void elegir(Activity actividad, Biblio.Pista pista, boolean musica) {
        // Shown right away, because the stream extraction below needs the network and can take a
        // while.
        Toast.makeText(actividad, "Preparando descarga…", Toast.LENGTH_SHORT).show();
        Tube.IO.execute(new Runnable() { public void run() {
            try {
                // Blocking network call, which is why it runs on Tube.IO and not on the UI thread.
                StreamInfo info = StreamInfo.getInfo(ServiceList.YouTube, pista.url);
                final List<Opcion> ops = opciones(info, musica);
                Tube.UI.post(new Runnable() { public void run() {
                    // The activity may have closed while extraction ran, so no toast or dialog is
                    // shown then.
                    if (actividad.isFinishing()) return;
                    if (ops.isEmpty()) {
                        Toast.makeText(actividad, "Este contenido no se puede descargar.",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Each label is name, line break, detail and, only when the size is known, the
                    // size, e.g. "Audio M4A\nSolo audio, ideal para música · 3.1 MB"; an option
                    // with bytes -1 gets no size.
                    String[] items = new String[ops.size()];
                    for (int i = 0; i < items.length; i++) {
                        Opcion o = ops.get(i);
                        items[i] = o.nombre + "\n" + o.detalle
                                + (o.bytes > 0 ? " · " + mb(o.bytes) : "");
                    }
                    Vista.opciones(actividad, musica ? "Descargar canción" : "Descargar video",
                            items, new Vista.Elegir() { public void en(int indice) {
                                // The dialog index maps straight into ops because items was built
                                // in the same order.
                                iniciar(actividad, pista, ops.get(indice));
                            }});
                }});
            } catch (Throwable e) {
                // Any failure in extraction or option building, of any Throwable type, ends here
                // as one generic message on the UI thread.
                Tube.UI.post(new Runnable() { public void run() {
                    Toast.makeText(actividad, "No se pudo preparar la descarga. Intenta de nuevo.",
                            Toast.LENGTH_LONG).show();
                }});
            }
        }});
    }

    /* ------------------------------- Opciones ------------------------------- */

    /** Peso estimado (bytes) a partir de tamaño de contenido, bitrate y duración. */
    private static long peso(ItagItem it, long durSeg, int bitrateFallback) {
        // An exact content length from the itag wins over any estimate.
        if (it != null && it.getContentLength() > 0) return it.getContentLength();
        // A positive fallback rate in bits per second takes precedence over the itag bitrate.
        int rate = bitrateFallback > 0 ? bitrateFallback
                : (it != null ? it.getBitrate() : 0);
        // Example: 128000 bits/s for 200 s gives 16000 × 200 = 3,200,000 bytes; with no rate or no
        // duration the size is -1, meaning unknown.
        if (rate > 0 && durSeg > 0) return (rate / 8L) * durSeg;
        return -1;
    }

    /**
     * Builds the list in a fixed order: the M4A audio, then video-only MP4 options from tallest to
     * shortest, then the stream with audio already included, and trims it for songs.
     */
    private static List<Opcion> opciones(StreamInfo info, boolean soloCancion) {
        List<Opcion> out = new ArrayList<>();
        // Duration in seconds, used by every peso estimate below.
        long dur = info.getDuration();

        // Mejor audio M4A.
        AudioStream aud = null;
        // Keeps the M4A stream with the highest average bitrate among those with a direct URL and
        // content.
        for (AudioStream a : info.getAudioStreams()) {
            if (a == null || !a.isUrl() || a.getContent() == null) continue;
            if (a.getFormat() != MediaFormat.M4A) continue;
            if (aud == null || a.getAverageBitrate() > aud.getAverageBitrate()) aud = a;
        }
        // The average bitrate is multiplied by 1000 before being passed as the fallback rate; with
        // no M4A stream this stays -1.
        long peAudio = aud != null
                ? peso(aud.getItagItem(), dur, aud.getAverageBitrate() * 1000)
                : -1;

        if (aud != null) {
            Opcion o = new Opcion();
            o.nombre = "Audio M4A";
            o.detalle = "Solo audio, ideal para música";
            o.bytes = peAudio;
            o.audio = aud.getContent();
            o.ext = "m4a";
            o.mime = "audio/mp4";
            o.esAudio = true;
            out.add(o);
        }

        // Video mp4/avc sin audio (calidad alta) + audio para muxear.
        VideoStream mixto = Tube.Fuentes.bestMuxed(info, 720);
        // Keyed by height, so each height from 480 to 1080 keeps only the first AVC video-only
        // stream found for it.
        TreeMap<Integer, VideoStream> vids = new TreeMap<>();
        for (VideoStream v : info.getVideoOnlyStreams()) {
            if (v == null || !v.isUrl() || v.getContent() == null) continue;
            if (!Tube.Fuentes.avc(v)) continue;
            int alt = v.getHeight();
            if (alt >= 480 && alt <= 1080 && !vids.containsKey(alt)) vids.put(alt, v);
        }
        // Video-only options are offered only when an audio stream exists to mux with them.
        if (aud != null) {
            for (int alt : vids.descendingKeySet()) {
                VideoStream v = vids.get(alt);
                Opcion o = new Opcion();
                o.nombre = "MP4 " + alt + "p";
                o.detalle = "Video con audio";
                long pv = peso(v.getItagItem(), dur, v.getBitrate());
                // The total is given only when both parts are known, e.g. 40,000,000 + 3,200,000 =
                // 43,200,000; otherwise -1 so no size is shown.
                o.bytes = (pv > 0 && peAudio > 0) ? pv + peAudio : -1;
                o.video = v.getContent();
                o.audio = aud.getContent();
                o.ext = "mp4";
                o.mime = "video/mp4";
                out.add(o);
            }
        }
        // Added last, so for songs it becomes the second choice; it has no audio field because
        // unir is not needed.
        if (mixto != null) {
            Opcion o = new Opcion();
            o.nombre = "MP4 " + mixto.getHeight() + "p";
            o.detalle = "Video liviano con audio incluido";
            o.bytes = peso(mixto.getItagItem(), dur, mixto.getBitrate());
            o.video = mixto.getContent();
            o.ext = "mp4";
            o.mime = "video/mp4";
            out.add(o);
        }

        // Para una canción basta con la primera y la última opción.
        if (soloCancion && out.size() > 1) {
            List<Opcion> dos = new ArrayList<>();
            dos.add(out.get(0));
            dos.add(out.get(out.size() - 1));
            return dos;
        }
        return out;
    }

    /**
     * Binary units: 3,200,000 bytes is 3.05 MB and prints as "3.1 MB", 1536 MB prints as "1.5 GB",
     * and zero or negative gives an empty string.
     */
    static String mb(long bytes) {
        if (bytes <= 0) return "";
        double m = bytes / (1024.0 * 1024.0);
        if (m >= 1024) return String.format(Locale.US, "%.1f GB", m / 1024);
        return String.format(Locale.US, "%.1f MB", m);
    }

    /* ------------------------------ Descarga ------------------------------ */

    private static void iniciar(Activity actividad, Biblio.Pista pista, Opcion op) {
        // The application context is kept because the job can outlive the activity.
        final Context app = actividad.getApplicationContext();
        final int notifId = NOTIF.incrementAndGet();
        Toast.makeText(actividad, "Descargando «" + pista.titulo + "». Verás el avance en las notificaciones.",
                Toast.LENGTH_LONG).show();
        // An indeterminate bar is shown until the single worker reaches this job.
        aviso(app, notifId, pista.titulo, "En cola…", 0, true);

        COLA.execute(new Runnable() { public void run() {
            // A private work folder per download; the finally block removes it whether the job
            // succeeds or fails.
            File tmp = new File(app.getCacheDir(), "dl_" + notifId);
            tmp.mkdirs();
            try {
                String base = limpio(pista.titulo);
                // Example: title "Song" with option "MP4 720p" gives "Song (720p).mp4", while
                // audio gives "Song.m4a".
                String nombre = base + (op.esAudio ? "" : " (" + op.nombre.replace("MP4 ", "") + ")") + "." + op.ext;
                File archivo;
                if (op.video != null && op.audio != null) {
                    File fv = new File(tmp, "v.mp4");
                    File fa = new File(tmp, "a.m4a");
                    // Video fills 0 to 85 percent of the bar and audio 85 to 97, so the two
                    // downloads read as one progress run.
                    bajar(app, notifId, pista.titulo, op.video, fv, 0, 85, op.bytes);
                    bajar(app, notifId, pista.titulo, op.audio, fa, 85, 97, op.bytes);
                    aviso(app, notifId, pista.titulo, "Uniendo video y audio…", 98, false);
                    archivo = new File(tmp, "final.mp4");
                    unir(fv, fa, archivo);
                    // The parts are deleted once muxed; the final file stays until guardarPublico
                    // has copied or moved it.
                    fv.delete();
                    fa.delete();
                } else {
                    archivo = new File(tmp, "final." + op.ext);
                    bajar(app, notifId, pista.titulo, op.video != null ? op.video : op.audio,
                            archivo, 0, 98, op.bytes);
                }
                // Saving happens before registering, so the record only ever points at a stored
                // file.
                String destino = guardarPublico(app, archivo, nombre, op.mime, op.esAudio);
                registrar(app, pista, destino, op.esAudio ? "audio" : "video");
                aviso(app, notifId, pista.titulo, "Descarga completa · Descargas/TV en Directo", 100, false);
                Tube.UI.post(new Runnable() { public void run() {
                    Toast.makeText(app, "Descargado: " + pista.titulo, Toast.LENGTH_SHORT).show();
                }});
            } catch (Throwable e) {
                // A pct of -1 makes aviso show a finished, dismissible notification with no bar.
                aviso(app, notifId, pista.titulo, "No se pudo descargar. Intenta de nuevo.", -1, false);
                Tube.UI.post(new Runnable() { public void run() {
                    Toast.makeText(app, "Falló la descarga de «" + pista.titulo + "»", Toast.LENGTH_LONG).show();
                }});
            } finally {
                borrar(tmp);
            }
        }});
    }

    /**
     * Replaces characters that file names reject and line breaks with spaces, collapses runs of
     * whitespace and caps at 80 characters; e.g. "a/b:c" becomes "a b c", and a title left empty
     * becomes "descarga".
     */
    private static String limpio(String t) {
        String s = t.replaceAll("[\\\\/:*?\"<>|\\n\\r]", " ").replaceAll("\\s+", " ").trim();
        if (s.length() > 80) s = s.substring(0, 80).trim();
        return s.isEmpty() ? "descarga" : s;
    }

    /**
     * Depth-first, because a folder can only be deleted once its children are gone.
     */
    private static void borrar(File f) {
        if (f == null || !f.exists()) return;
        File[] hijos = f.listFiles();
        if (hijos != null) for (File h : hijos) borrar(h);
        f.delete();
    }

    /** Descarga por rangos de 8 MB, avisando el avance en la notificación. */
    private static final long TROZO = 8L * 1024 * 1024;

    /**
     * Requests TROZO bytes at a time on a new connection per range, appending to salida and
     * mapping position over total onto the p0..p1 slice of the bar.
     */
    private static void bajar(Context c, int notifId, String titulo, String url, File salida,
                              final int p0, final int p1, long estimado) throws IOException {
        final String ua = Tube.Fuentes.uaFor(url);
        long total = -1;
        long pos = 0;
        long ultAviso = 0;
        OutputStream os = new FileOutputStream(salida);
        try {
            byte[] buf = new byte[64 * 1024];
            while (true) {
                // Each range gets its own connection with the same User-Agent from
                // Tube.Fuentes.uaFor.
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(15000);
                con.setReadTimeout(30000);
                con.setRequestProperty("User-Agent", ua);
                // Example: pos 0 asks for "bytes=0-8388607", and the next pass asks for
                // "bytes=8388608-16777215".
                con.setRequestProperty("Range", "bytes=" + pos + "-" + (pos + TROZO - 1));
                int code = con.getResponseCode();
                // Any other status aborts; the finally block still closes the partly written file
                // and iniciar reports the failure.
                if (code != 206 && code != 200) {
                    con.disconnect();
                    throw new IOException("HTTP " + code);
                }
                // The total is read once; for "bytes 0-8388607/20000000" it is 20000000, and an
                // unreadable value leaves it at -1.
                if (total < 0) {
                    String cr = con.getHeaderField("Content-Range"); // bytes a-b/TOTAL
                    if (cr != null && cr.contains("/")) {
                        try {
                            total = Long.parseLong(cr.substring(cr.lastIndexOf('/') + 1).trim());
                        } catch (Throwable ignorar) {}
                    }
                    // A 200 reply carries the whole file, so its content length is the total.
                    if (total < 0 && code == 200) total = con.getContentLengthLong();
                }
                InputStream is = con.getInputStream();
                int n;
                long antes = pos;
                try {
                    while ((n = is.read(buf)) > 0) {
                        os.write(buf, 0, n);
                        pos += n;
                        long ahora = System.currentTimeMillis();
                        // Updates are limited to one per 700 ms so the notification is not flooded.
                        if (ahora - ultAviso > 700) {
                            // Example: p0 0, p1 85, 10,000,000 of 20,000,000 bytes gives 42; the
                            // product is long because pos is long, and with an unknown total the bar
                            // stays at p0.
                            int pct = total > 0 ? (int) (p0 + (p1 - p0) * pos / total) : p0;
                            aviso(c, notifId, titulo,
                                    total > 0 ? mb(pos) + " de " + mb(total) : mb(pos), pct, false);
                            ultAviso = ahora;
                        }
                    }
                } finally {
                    // A read error still releases the stream and the connection.
                    is.close();
                    con.disconnect();
                }
                if (code == 200) break;                 // servidor ignoró el rango: vino todo
                if (pos == antes) break;                // sin avance: evitar bucle infinito
                if (total > 0 && pos >= total) break;   // terminamos
            }
        } finally {
            os.close();
        }
        // A download that wrote nothing is treated as a failure, not an empty file.
        if (pos == 0) throw new IOException("vacío");
    }

    /** Une un video (sin audio) y un audio en un MP4 copiando muestras, sin recodificar. */
    private static void unir(File video, File audio, File destino) throws IOException {
        // The muxer creates destino itself, so it must not already be open.
        MediaMuxer mux = new MediaMuxer(destino.getAbsolutePath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaExtractor ev = new MediaExtractor();
        MediaExtractor ea = new MediaExtractor();
        try {
            ev.setDataSource(video.getAbsolutePath());
            ea.setDataSource(audio.getAbsolutePath());
            // Only the first video track of one file and the first audio track of the other are
            // used; if either is missing the merge fails.
            int tv = pista(ev, "video/");
            int ta = pista(ea, "audio/");
            if (tv < 0 || ta < 0) throw new IOException("formato no compatible");
            ev.selectTrack(tv);
            ea.selectTrack(ta);
            // Both tracks must be added before start, and samples are written only after it.
            int ov = mux.addTrack(ev.getTrackFormat(tv));
            int oa = mux.addTrack(ea.getTrackFormat(ta));
            mux.start();
            // One 4 MB buffer is reused for every sample of both tracks; video is copied in full
            // before audio.
            ByteBuffer buf = ByteBuffer.allocate(4 * 1024 * 1024);
            copiar(ev, mux, ov, buf);
            copiar(ea, mux, oa, buf);
            mux.stop();
        } finally {
            // Errors from releasing the muxer are swallowed so the extractors are still released.
            try { mux.release(); } catch (Throwable ignorar) {}
            ev.release();
            ea.release();
        }
    }

    /**
     * Returns the index of the first track whose MIME type starts with the prefix, or -1 when none
     * does.
     */
    private static int pista(MediaExtractor e, String prefijo) {
        for (int i = 0; i < e.getTrackCount(); i++) {
            String mime = e.getTrackFormat(i).getString(android.media.MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefijo)) return i;
        }
        return -1;
    }

    /**
     * Reads samples until readSampleData returns a negative size at end of stream, keeping each
     * sample's timestamp and turning the sync flag into the key-frame flag.
     */
    private static void copiar(MediaExtractor e, MediaMuxer m, int dst, ByteBuffer buf) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            buf.clear();
            int sz = e.readSampleData(buf, 0);
            if (sz < 0) break;
            info.offset = 0;
            info.size = sz;
            info.presentationTimeUs = e.getSampleTime();
            info.flags = (e.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            m.writeSampleData(dst, buf, info);
            e.advance();
        }
    }

    /**
     * Copia el archivo temporal a Descargas/TV en Directo (MediaStore en Android 10+, carpeta
     * de la app antes) y devuelve su URI (content:// en Android 10+, file:// antes).
     */
    private static String guardarPublico(Context c, File origen, String nombre, String mime,
                                         boolean audio) throws IOException {
        // On API 29+ the file goes through MediaStore Downloads and is marked pending while it is
        // written.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver r = c.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, nombre);
            cv.put(MediaStore.Downloads.MIME_TYPE, mime);
            cv.put(MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/TV en Directo");
            cv.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri uri = r.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            // A null insert means no entry was created, which is reported as a failure.
            if (uri == null) throw new IOException("sin destino");
            OutputStream os = r.openOutputStream(uri);
            InputStream is = new FileInputStream(origen);
            try {
                byte[] b = new byte[256 * 1024];
                int n;
                while ((n = is.read(b)) > 0) os.write(b, 0, n);
            } catch (IOException e) {
                // The pending entry would stay hidden in Downloads; it goes with the failure.
                r.delete(uri, null, null);
                throw e;
            } finally {
                is.close();
                if (os != null) os.close();
            }
            // The values are cleared so the update changes only the pending flag and releases the
            // item.
            cv.clear();
            cv.put(MediaStore.Downloads.IS_PENDING, 0);
            r.update(uri, cv, null, null);
            return uri.toString();
        }
        // Before API 29 the file goes into the app's own external Downloads folder.
        File dir = new File(c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "TV en Directo");
        dir.mkdirs();
        File out = new File(dir, nombre);
        // A rename is tried first; if it fails the data is copied and the original stays in the
        // work folder for borrar to remove.
        if (!origen.renameTo(out)) {
            InputStream is = new FileInputStream(origen);
            OutputStream os = new FileOutputStream(out);
            try {
                byte[] b = new byte[256 * 1024];
                int n;
                while ((n = is.read(b)) > 0) os.write(b, 0, n);
            } finally {
                is.close();
                os.close();
            }
        }
        return Uri.fromFile(out).toString();
    }

    /* ---------------------------- Biblioteca / registro ---------------------------- */

    private static synchronized void registrar(Context c, Biblio.Pista p, String uri, String tipo) {
        // Synchronized because it reads, edits and saves the list; earlier entries with the same
        // id and type are dropped, so a track keeps at most one audio and one video download, and
        // the new one goes first.
        List<Biblio.Pista> lista = Biblio.lista(c, Biblio.DESCARGAS);
        for (Iterator<Biblio.Pista> it = lista.iterator(); it.hasNext(); ) {
            Biblio.Pista h = it.next();
            if (h.id().equals(p.id()) && h.tipo.equals(tipo)) it.remove();
        }
        // A new Pista is built from p's JSON, so setting local and tipo does not touch the
        // caller's object.
        Biblio.Pista n = Biblio.Pista.de(p.json());
        n.local = uri;
        n.tipo = tipo;
        lista.add(0, n);
        Biblio.guardar(c, Biblio.DESCARGAS, lista);
    }

    /**
     * Descargas cuyo archivo aún existe, filtradas por tipo si se indica. Las que se borraron a
     * mano se purgan del registro.
     */
    static synchronized List<Biblio.Pista> lista(Context c, String tipo) {
        // A null tipo returns every live download; the list is saved back only when an entry was
        // purged.
        List<Biblio.Pista> vivas = new ArrayList<>();
        List<Biblio.Pista> todas = Biblio.lista(c, Biblio.DESCARGAS);
        boolean cambio = false;
        for (Iterator<Biblio.Pista> it = todas.iterator(); it.hasNext(); ) {
            Biblio.Pista p = it.next();
            if (!existe(c, p.local)) {
                it.remove();
                cambio = true;
                continue;
            }
            if (tipo == null || tipo.equals(p.tipo)) vivas.add(p);
        }
        if (cambio) Biblio.guardar(c, Biblio.DESCARGAS, todas);
        return vivas;
    }

    /**
     * file URIs are checked on disk; any other URI counts as existing only if the resolver can
     * open it, and any error means false.
     */
    static boolean existe(Context c, String uri) {
        if (uri == null || uri.isEmpty()) return false;
        try {
            Uri u = Uri.parse(uri);
            if ("file".equals(u.getScheme())) return new File(u.getPath()).exists();
            InputStream is = c.getContentResolver().openInputStream(u);
            if (is != null) is.close();
            return is != null;
        } catch (Throwable e) { return false; }
    }

    /**
     * Deletes the file or content entry, ignoring errors, then removes every record with the same
     * local URI even if the delete failed.
     */
    static synchronized void eliminar(Context c, Biblio.Pista p) {
        try {
            Uri u = Uri.parse(p.local);
            if ("file".equals(u.getScheme())) new File(u.getPath()).delete();
            else c.getContentResolver().delete(u, null, null);
        } catch (Throwable ignorar) {}
        List<Biblio.Pista> lista = Biblio.lista(c, Biblio.DESCARGAS);
        for (Iterator<Biblio.Pista> it = lista.iterator(); it.hasNext(); )
            if (it.next().local.equals(p.local)) it.remove();
        Biblio.guardar(c, Biblio.DESCARGAS, lista);
    }

    /* ----------------------------- Notificaciones ----------------------------- */

    private static void aviso(Context c, int id, String titulo, String texto, int pct, boolean indet) {
        // Any notification error is swallowed so progress updates never interrupt a download.
        try {
            NotificationManager nm = (NotificationManager)
                    c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26
                    && nm.getNotificationChannel(CANAL) == null) {
                nm.createNotificationChannel(new NotificationChannel(CANAL,
                        "Descargas de YouTube y Música",
                        NotificationManager.IMPORTANCE_LOW));
            }
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(c, CANAL) : new Notification.Builder(c);
            // 100 or any negative value means finished: done icon, not ongoing, removed on tap and
            // no bar.
            boolean fin = pct >= 100 || pct < 0;
            b.setSmallIcon(fin ? android.R.drawable.stat_sys_download_done
                            : android.R.drawable.stat_sys_download)
                    .setContentTitle(titulo)
                    .setContentText(texto)
                    .setOnlyAlertOnce(true)
                    .setOngoing(!fin)
                    .setAutoCancel(fin);
            if (!fin) b.setProgress(100, Math.max(0, pct), indet);
            // Reusing the same id replaces the previous notification for this download instead of
            // adding another.
            nm.notify(id, b.build());
        } catch (Throwable ignorar) {}
    }

    /**
     * With only audio it is the M4A, with only video the stream with audio included, and with both
     * the parts are muxed by unir; bytes is -1 when unknown.
     */
    private static final class Opcion {
        String nombre, detalle, ext, mime;
        long bytes;
        String video, audio;   // uno o ambos
        boolean esAudio;
    }
}
