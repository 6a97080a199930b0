/*
 * Downloads a URL into a file and decrypts it on the fly. It first probes the file's size and
 * Range support, then either hands off to EncryptedDownloader or splits the file into 2 to 4 byte
 * ranges, each fetched by its own thread. Each thread seeks to its range's offset in the same file
 * and decrypts with a cipher positioned at that offset by CtrCrypto.cipherAt, so ranges can finish
 * in any order. Per-range byte counts live in one shared array guarded by a lock. They are
 * reported through the Listener and returned as a comma-separated string that a later call passes
 * back as priorSegments to resume.
 */
package com.caltevik.mobile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.Cipher;

/**
 * Descarga en <b>varios tramos a la vez</b> usando HTTP Range.
 *
 * Pide N rangos en paralelo, descifra cada tramo con {@link CtrCrypto#cipherAt}
 * y lo escribe en su sitio. El estado por tramos permite reanudar entre pausas.
 *
 * Si el servidor no acepta Range (o el archivo es muy pequeño), cae a la
 * descarga secuencial {@link EncryptedDownloader}.
 */
final class SegmentedDownloader {

    /**
     * Connect and read timeouts in milliseconds, applied to the probe and to every range request.
     */
    private static final int CONNECT_MS = 8_000;
    private static final int READ_MS = 20_000;

    /** Tamaño mínimo para partir el archivo en tramos. */
    static final long MIN_TOTAL_FOR_SEGMENTS = 8L * 1024 * 1024;

    /**
     * Called from worker threads while they hold the shared lock. onProgress receives the
     * comma-separated per-range counts, or an empty string on the sequential path. stopRequested
     * is polled after every buffer.
     */
    interface Listener {
        void onProgress(long done, long total, String segmentsBar);
        boolean stopRequested();
    }

    /**
     * segmentsState holds the serialized per-range counts only when the download is incomplete. It
     * is empty otherwise, including on the sequential path.
     */
    static final class Result {
        final long done;
        final long total;
        final boolean complete;
        final String segmentsState; // estado por tramos, solo si no completó

        Result(long done, long total, boolean complete, String segmentsState) {
            this.done = done;
            this.total = total;
            this.complete = complete;
            this.segmentsState = segmentsState;
        }
    }

    private SegmentedDownloader() {
    }

    /**
     * Sondea el archivo: tamaño total y si acepta rangos. Si el servidor rechaza
     * `HEAD` (405 o 501), prueba con un `GET Range: bytes=0-0`.
     */
    private static long[] probe(String url) throws Exception {
        // Returns {total length, 1 if ranges are accepted else 0}. The total may be -1 when the
        // server gives no length, and download then treats the file as not splittable.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) CalteVik/1.27.6");
        try {
            c.setConnectTimeout(CONNECT_MS);
            c.setReadTimeout(READ_MS);
            c.setInstanceFollowRedirects(true);
            c.setRequestMethod("HEAD");
            int code = c.getResponseCode();
            // Algunos servidores rechazan HEAD; probamos con un GET mínimo.
            if (code == 405 || code == 501) {
                c.disconnect();
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) CalteVik/1.27.6");
                c.setConnectTimeout(CONNECT_MS);
                c.setReadTimeout(READ_MS);
                c.setInstanceFollowRedirects(true);
                // Asking for only the first byte works as a test. A 206 reply proves Range support
                // and carries the full size after the slash of Content-Range. A 200 means Range
                // was ignored, so the length comes from Content-Length and ranges are reported as
                // unsupported.
                c.setRequestProperty("Range", "bytes=0-0");
                code = c.getResponseCode();
                boolean partial = (code == 206);
                long total = partial ? totalFromContentRange(c.getHeaderField("Content-Range"))
                        : c.getContentLengthLong();
                // Vaciamos el cuerpo antes de cerrar.
                try (InputStream is = c.getInputStream()) {
                    byte[] tmp = new byte[8192];
                    while (is.read(tmp) != -1) {
                        // descarta
                    }
                }
                if (code == 200 || code == 206) {
                    return new long[]{total, partial ? 1L : 0L};
                }
                throw new java.io.IOException("El servidor respondió " + code);
            }
            // On the HEAD path only 200 is accepted; any other code surfaces as an IOException.
            if (code != 200) {
                throw new java.io.IOException("El servidor respondió " + code);
            }
            long length = c.getContentLengthLong();
            // Range support on the HEAD path comes only from "Accept-Ranges: bytes". A server that
            // accepts ranges without advertising it gets the sequential download.
            boolean ranges = "bytes".equalsIgnoreCase(c.getHeaderField("Accept-Ranges"));
            return new long[]{length, ranges ? 1L : 0L};
        } finally {
            c.disconnect();
        }
    }

    /** Extrae el total de una cabecera `Content-Range: bytes 0-0/12345`. */
    private static long totalFromContentRange(String value) {
        if (value == null) return -1L;
        int slash = value.lastIndexOf('/');
        if (slash < 0) return -1L;
        try {
            return Long.parseLong(value.substring(slash + 1).trim());
        } catch (Exception ignored) {
            return -1L;
        }
    }

    static Result download(String url, File dest, byte[] aesKey, byte[] iv, String priorSegments,
                           Listener listener) throws Exception {
        long[] info = probe(url);
        long total = info[0];
        boolean canRanges = info[1] == 1;
        // The sequential fallback ignores priorSegments and always reports an empty segment state,
        // so saved range progress is not reused on this path.
        if (total <= 0 || !canRanges || total < MIN_TOTAL_FOR_SEGMENTS) {
            // No conviene partir: descarga secuencial.
            EncryptedDownloader.Result r = EncryptedDownloader.download(url, dest, aesKey, iv,
                    new EncryptedDownloader.Listener() {
                        @Override
                        public void onProgress(long done, long total) {
                            listener.onProgress(done, total, "");
                        }

                        @Override
                        public boolean stopRequested() {
                            return listener.stopRequested();
                        }
                    });
            return new Result(r.done, r.total, r.complete, "");
        }

        // For example, a 30 MiB file gives 3 ranges.
        int segments = segmentsFor(total);
        // Saved counts are reused only if their number matches the current range count. If the
        // total size changes enough to alter the count, every range restarts from zero.
        long[] done = parsePrior(priorSegments, segments);

        // Rangos fijos por tramo (los tramos restantes retoman donde quedaron).
        long segSize = total / segments;
        long[] start = new long[segments];
        long[] end = new long[segments];
        for (int i = 0; i < segments; i++) {
            start[i] = i * segSize;
            end[i] = (i == segments - 1) ? total - 1 : start[i] + segSize - 1;
            // Lo ya bajado no puede pasar del tamaño del tramo.
            done[i] = Math.min(done[i], end[i] - start[i] + 1);
        }

        // State shared by all workers: lock guards done, stop, error and lastTick. The
        // single-element arrays let the lambdas change them.
        final Object lock = new Object();
        final boolean[] stop = {false};
        final Throwable[] error = {null};
        final long[] lastTick = {0};

        Thread[] pool = new Thread[segments];
        for (int i = 0; i < segments; i++) {
            final int idx = i;
            pool[i] = new Thread(() -> {
                // The resume point is the range start plus the bytes already written, so each
                // range is requested from its first missing byte.
                long from = start[idx] + done[idx];
                if (from > end[idx]) return; // ya terminó
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(url).openConnection();
                    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) CalteVik/1.27.6");
                    c.setConnectTimeout(CONNECT_MS);
                    c.setReadTimeout(READ_MS);
                    c.setInstanceFollowRedirects(true);
                    c.setRequestProperty("Range", "bytes=" + from + "-" + end[idx]);
                    int code = c.getResponseCode();
                    // Anything but 206 counts as failure, including a 200 full-body reply, because
                    // writing a whole body at this offset would misplace the data.
                    if (code != 206) {
                        throw new java.io.IOException("El servidor respondió " + code);
                    }
                    // The cipher is positioned at the absolute file offset, not the range start,
                    // so the decrypted bytes match what a sequential pass would produce at that
                    // position.
                    javax.crypto.Cipher cipher = CtrCrypto.cipherAt(aesKey, iv, from);
                    try (InputStream in = c.getInputStream();
                         RandomAccessFile out = new RandomAccessFile(dest, "rw")) {
                        out.seek(from);
                        byte[] buffer = new byte[128 * 1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            synchronized (lock) {
                                // A stop seen here returns before decrypting and leaves done
                                // unchanged for this buffer, so the saved count matches what was
                                // written.
                                if (stop[0]) return;
                            }
                            byte[] plain = cipher.update(buffer, 0, read);
                            if (plain != null) out.write(plain);
                            synchronized (lock) {
                                // done counts bytes read from the network, and the next resume
                                // offset is derived from it.
                                done[idx] += read;
                                long now = System.currentTimeMillis();
                                // Across all workers, progress is reported at most once per 400 ms
                                // through the shared lastTick. The final report after join is not
                                // throttled.
                                if (now - lastTick[0] > 400) {
                                    lastTick[0] = now;
                                    long sum = 0;
                                    for (long d : done) sum += d;
                                    listener.onProgress(sum, total, serialize(done));
                                }
                                // The listener is only called under the lock, so two workers never
                                // call it at the same time.
                                if (listener.stopRequested()) stop[0] = true;
                            }
                            if (stop[0]) break;
                        }
                    }
                } catch (Throwable t) {
                    // A failure in one worker sets stop, so the others quit at their next buffer.
                    // Only the first error is kept.
                    synchronized (lock) {
                        stop[0] = true;
                        if (error[0] == null) error[0] = t;
                    }
                } finally {
                    if (c != null) c.disconnect();
                }
            }, "descarga-tramo-" + i);
            // Daemon threads do not keep the JVM alive, but the caller still blocks in join until
            // every worker ends.
            pool[i].setDaemon(true);
        }
        for (Thread t : pool) t.start();
        for (Thread t : pool) t.join();

        long sum = 0;
        for (long d : done) sum += d;
        listener.onProgress(sum, total, serialize(done));

        // The first worker error is rethrown only after the final progress report, so the listener
        // has already seen the last counts.
        if (error[0] != null) {
            if (error[0] instanceof Exception) throw (Exception) error[0];
            throw new java.io.IOException(error[0]);
        }
        boolean complete = true;
        for (int i = 0; i < segments; i++) {
            if (done[i] < (end[i] - start[i] + 1)) complete = false;
        }
        // An incomplete result without a stop request means a stream ended early without an error.
        // It is reported as a failure, not as a resumable pause.
        if (!complete && !stop[0]) {
            throw new java.io.IOException("La descarga se cortó a mitad (" + sum + " de " + total + " bytes)");
        }
        // After a pause, the returned state, e.g. "4194304,0,1048576", lets the next call resume
        // each range from its saved count.
        return new Result(sum, total, complete, complete ? "" : serialize(done));
    }

    private static int segmentsFor(long total) {
        // At least 64 MiB gives 4 ranges and at least 24 MiB gives 3. Anything smaller that
        // reaches this point (at least 8 MiB) gives 2.
        if (total >= 64L * 1024 * 1024) return 4;
        if (total >= 24L * 1024 * 1024) return 3;
        return 2;
    }

    private static long[] parsePrior(String prior, int count) {
        long[] result = new long[count];
        if (prior == null || prior.isEmpty()) return result;
        String[] parts = prior.split(",");
        // A count mismatch or an unparseable entry discards all saved progress. Negative entries
        // are clamped to zero here, and oversized ones are clamped later by download.
        if (parts.length != count) return result;
        for (int i = 0; i < count; i++) {
            try {
                result[i] = Math.max(0, Long.parseLong(parts[i].trim()));
            } catch (Exception e) {
                return new long[count]; // estado corrupto: empieza de cero
            }
        }
        return result;
    }

    /**
     * Joins the per-range counts with commas, the format parsePrior reads back. An empty array
     * yields an empty string.
     */
    private static String serialize(long[] done) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < done.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(done[i]);
        }
        return sb.toString();
    }
}
