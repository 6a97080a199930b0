/*
 * Downloads a URL into dest encrypted with AES/CTR, resuming from dest's current length. It
 * requests a Range from that byte and positions the cipher at the same offset through
 * CtrCrypto.cipherAt. It then writes ciphertext from there, reporting progress and checking for a
 * stop request after each read.
 */
package com.caltevik.mobile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.Cipher;

/** Descarga secuencial cifrada con AES/CTR; retoma desde lo que ya tiene dest. */
final class EncryptedDownloader {

    interface Listener {
        void onProgress(long done, long total);
        boolean stopRequested();
    }

    static final class Result {
        final long done;
        final long total;
        final boolean complete;

        Result(long done, long total, boolean complete) {
            this.done = done;
            this.total = total;
            this.complete = complete;
        }
    }

    private EncryptedDownloader() {}

    static Result download(String url, File dest, byte[] key, byte[] iv, Listener listener) throws Exception {
        // The existing length is the resume point, so dest must hold only bytes this method wrote
        // with the same key and IV.
        long from = dest.exists() ? dest.length() : 0;
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) CalteVik/1.27.6");
            c.setConnectTimeout(8_000);
            c.setReadTimeout(20_000);
            if (from > 0) c.setRequestProperty("Range", "bytes=" + from + "-");
            int code = c.getResponseCode();
            // 416 means the range starts at or past the end, which is taken as already complete.
            if (code == 416) return new Result(from, from, true);
            // Sin Range aceptado se empieza de cero.
            if (code == 200) from = 0;
            else if (code != 206) throw new IOException("El servidor respondió " + code);
            // With 206, Content-Length counts only the remaining bytes, so total adds the offset:
            // 4000 on disk plus 6000 remaining gives 10000. An unknown length gives -1.
            long length = c.getContentLengthLong();
            long total = length < 0 ? -1 : from + length;
            Cipher cipher = CtrCrypto.cipherAt(key, iv, from);
            long done = from;
            try (InputStream in = c.getInputStream();
                 RandomAccessFile out = new RandomAccessFile(dest, "rw")) {
                // Truncates to the resume point, which after a 200 is zero, discarding any earlier
                // bytes.
                out.setLength(from);
                out.seek(from);
                byte[] buffer = new byte[128 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The stop check runs after a read, so that chunk is neither written nor
                    // counted.
                    if (listener.stopRequested()) return new Result(done, total, false);
                    byte[] data = cipher.update(buffer, 0, read);
                    if (data != null) out.write(data);
                    done += read;
                    listener.onProgress(done, total);
                }
            }
            // With an unknown length, reaching end of stream counts as complete and the total
            // becomes the bytes written.
            return new Result(done, total < 0 ? done : total, total < 0 || done >= total);
        } finally {
            c.disconnect();
        }
    }
}
