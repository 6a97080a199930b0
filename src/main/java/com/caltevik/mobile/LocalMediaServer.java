/*
 * Serves files over HTTP on the loopback interface, decrypting each one on the fly as it streams.
 * start binds a socket to a port the OS picks and runs an accept thread that hands every
 * connection to a pooled daemon thread. handle reads the request line and headers, asks the
 * Resolver for the Entry behind the token in a /v/ path, and answers with 200, 206, 404, 405 or
 * 416. Byte ranges are served by seeking the file and obtaining the cipher at the same offset.
 * stop closes the socket and shuts the pool down, and start may be called again afterwards.
 */
package com.caltevik.mobile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

final class LocalMediaServer {
    /**
     * Maps the text after "/v/" to an Entry; returning null, or an Entry whose file is not a
     * regular file, yields a 404.
     */
    interface Resolver { Entry resolve(String token); }
    /**
     * Key and iv go to CtrCrypto.cipherAt, and mime is sent verbatim as the Content-Type header.
     */
    static final class Entry {
        final File file; final byte[] key; final byte[] iv; final String mime;
        Entry(File file, byte[] key, byte[] iv, String mime) { this.file = file; this.key = key; this.iv = iv; this.mime = mime; }
    }

    private final Resolver resolver;
    /**
     * Cached pool whose daemon threads cannot keep the process alive; each accepted connection
     * becomes one task.
     */
    private ExecutorService pool = newPool();
    private ServerSocket socket;

    LocalMediaServer(Resolver resolver) { this.resolver = resolver; }

    private static ExecutorService newPool() {
        return Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "medios-locales");
            thread.setDaemon(true); return thread;
        });
    }

    synchronized int start() throws IOException {
        // A second start while the socket is open binds nothing new and returns the port already
        // in use.
        if (socket != null && !socket.isClosed()) return socket.getLocalPort();
        // stop() shuts the pool down, so a restart needs a fresh one.
        if (pool.isShutdown()) pool = newPool();
        ServerSocket server = new ServerSocket(0, 32, InetAddress.getByName("127.0.0.1"));
        socket = server;
        Thread accept = new Thread(() -> {
            // The loop captures this server rather than the field, so after a restart the old loop
            // stops on its own socket; accept throws once stop closes it, which ends the loop.
            while (!server.isClosed()) {
                try { Socket client = server.accept(); pool.execute(() -> handle(client)); }
                catch (IOException ignored) { break; }
            }
        }, "medios-locales-aceptar");
        accept.setDaemon(true); accept.start();
        return server.getLocalPort();
    }

    synchronized void stop() {
        try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        // shutdownNow interrupts running handlers, and clearing socket lets the next start bind
        // afresh.
        socket = null; pool.shutdownNow();
    }

    /**
     * Reads one byte at a time so that no bytes past the line are consumed; each byte becomes one
     * char, CR is dropped and LF ends the line.
     */
    private static String line(InputStream input) throws IOException {
        StringBuilder out = new StringBuilder();
        int b;
        // Lines longer than 8192 chars throw, which handle's catch turns into a silent close.
        while ((b = input.read()) != -1 && b != '\n') { if (b != '\r') out.append((char) b); if (out.length() > 8192) throw new IOException("línea demasiado larga"); }
        // null only when the stream ends before any byte; an empty string marks the blank line
        // that ends the headers.
        return b == -1 && out.length() == 0 ? null : out.toString();
    }

    private void handle(Socket client) {
        try (Socket socketReference = client) {
            // A 15 second read timeout keeps a stalled client from holding a pool thread forever.
            socketReference.setSoTimeout(15000);
            BufferedInputStream input = new BufferedInputStream(socketReference.getInputStream());
            OutputStream output = socketReference.getOutputStream();
            String first = line(input); if (first == null) return;
            String range = null;
            for (int i = 0; ; i++) {
                // Stops at the blank line, at end of stream or after 64 headers; if Range appears
                // more than once, the last one wins.
                String header = line(input); if (header == null || header.isEmpty() || i >= 64) break;
                if (header.toLowerCase(Locale.ROOT).startsWith("range:")) range = header.substring(6).trim();
            }
            String[] parts = first.split(" ");
            if (parts.length < 2 || (!parts[0].equals("GET") && !parts[0].equals("HEAD"))) { reply(output, 405, "Method Not Allowed"); return; }
            // The query string is dropped, so "/v/abc?x=1" resolves the token "abc".
            String path = parts[1]; int query = path.indexOf('?'); if (query >= 0) path = path.substring(0, query);
            if (!path.startsWith("/v/")) { reply(output, 404, "Not Found"); return; }
            Entry entry = resolver.resolve(path.substring(3));
            if (entry == null || !entry.file.isFile()) { reply(output, 404, "Not Found"); return; }
            // For an empty file end starts at -1, so any range request on it falls into the 416
            // branch.
            long length = entry.file.length(), start = 0, end = length - 1; boolean partial = false;
            if (range != null && range.toLowerCase(Locale.ROOT).startsWith("bytes=")) {
                // Only the first range of a multi-range request is served.
                String spec = range.substring(6).trim(); int comma = spec.indexOf(','); if (comma >= 0) spec = spec.substring(0, comma);
                int dash = spec.indexOf('-');
                try {
                    // Suffix form: "bytes=-500" on a 1000-byte file gives start 500 and end 999.
                    if (dash == 0) start = Math.max(0, length - Long.parseLong(spec.substring(1)));
                    else { start = Long.parseLong(spec.substring(0, dash)); if (dash < spec.length() - 1) end = Math.min(end, Long.parseLong(spec.substring(dash + 1))); }
                    partial = true;
                } catch (Exception ignored) { start = 0; end = length - 1; partial = false; }
            }
            // Examples: start 1000 on a 1000-byte file, or "bytes=-0", which sets start to length.
            if (partial && (start >= length || start > end)) {
                output.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                output.flush(); return;
            }
            long outLength = end - start + 1;
            String status = partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n";
            StringBuilder headers = new StringBuilder(status)
                    .append("Content-Type: ").append(entry.mime).append("\r\nAccept-Ranges: bytes\r\nContent-Length: ")
                    .append(outLength).append("\r\n");
            if (partial) headers.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(length).append("\r\n");
            headers.append("Cache-Control: no-store\r\nConnection: close\r\n\r\n");
            output.write(headers.toString().getBytes(StandardCharsets.US_ASCII));
            if (parts[0].equals("HEAD")) { output.flush(); return; }
            // The cipher is requested at offset start, the same offset the file is seeked to
            // below, so both must stay in step for a range to decrypt correctly.
            Cipher cipher = CtrCrypto.cipherAt(entry.key, entry.iv, start);
            try (RandomAccessFile file = new RandomAccessFile(entry.file, "r")) {
                file.seek(start); byte[] chunk = new byte[65536]; long remaining = outLength;
                while (remaining > 0) {
                    // A short or failed read ends the body early, leaving fewer bytes than
                    // Content-Length announced.
                    int read = file.read(chunk, 0, (int) Math.min(chunk.length, remaining)); if (read <= 0) break;
                    // update may return null when it produces no output; remaining counts bytes
                    // read from the file, not bytes written.
                    byte[] cooked = cipher.update(chunk, 0, read); if (cooked != null) output.write(cooked); remaining -= read;
                }
            }
            output.flush();
        } catch (Exception ignored) {}
    }

    /**
     * Sends a status line with an empty body and closes the connection; used for 404 and 405.
     */
    private static void reply(OutputStream output, int code, String text) throws IOException {
        output.write(("HTTP/1.1 " + code + " " + text + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        output.flush();
    }
}
