/*
 * Runs a small HTTP forwarder on the phone's LAN address so a Cast receiver can fetch streams
 * through it. start binds a server socket on a free port, and an accept thread hands each
 * connection to a pooled worker. wrap turns an origin URL into a /p?u= address on that socket.
 * handle reads the request, fetches the origin with the app's agent and the client's Range, and
 * streams back the status, selected headers and body with CORS headers added. start, stop and the
 * host/port getters synchronize on the instance, so wrap reads a consistent host and port.
 */
package com.caltevik.mobile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reenviador HTTP en la red local del teléfono para el Chromecast: pide el stream con el agente
 * de la app, pasa el Range y agrega las cabeceras CORS que el servidor original no envía.
 */
final class CastProxy {
    /**
     * Sink for progress and error lines from handle.
     */
    interface Log { void line(String line); }

    private final String userAgent;
    /**
     * Creates a thread per concurrent request and reuses idle ones; daemon threads do not keep the
     * process alive.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "cast-reenviador");
        t.setDaemon(true);
        return t;
    });
    private ServerSocket socket;
    private String host;
    /**
     * No-op default, so handle can log before setLog is called.
     */
    private Log log = line -> { };

    CastProxy(String userAgent) {
        this.userAgent = userAgent;
    }

    void setLog(Log log) { this.log = log; }

    /** TRUE si el servidor responde con Access-Control-Allow-Origin, FALSE si no, null sin respuesta. */
    static Boolean hasCors(String url, String ua) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setRequestProperty("User-Agent", ua);
            // Imitates a receiver request: a cross-origin Origin header and a one-byte Range keep
            // the probe small.
            c.setRequestProperty("Origin", "https://www.gstatic.com");
            c.setRequestProperty("Range", "bytes=0-0");
            c.getResponseCode();
            // Only the header's presence counts, not its value, and it is read whatever the status
            // code.
            return c.getHeaderField("Access-Control-Allow-Origin") != null;
        } catch (Exception e) {
            // Failure to connect or read maps to null, distinct from FALSE.
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** La dirección IPv4 del teléfono en la red local; null si no hay. */
    static String lanAddress() {
        // The system property caltevik.lan, when set, bypasses interface detection.
        String set = System.getProperty("caltevik.lan");
        if (set != null) return set;
        try {
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!n.isUp() || n.isLoopback()) continue;
                for (InetAddress a : Collections.list(n.getInetAddresses())) {
                    // The first up, non-loopback interface with a site-local IPv4 address (10/8,
                    // 172.16/12, 192.168/16) wins, in enumeration order.
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) return a.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    synchronized void start(String host) throws IOException {
        // Closes any previous socket first, so each instance has one listener at a time.
        stop();
        // Port 0 picks a free port; the backlog is 16 and the socket listens only on host's
        // address.
        final ServerSocket server = new ServerSocket(0, 16, InetAddress.getByName(host));
        socket = server;
        this.host = host;
        Thread accept = new Thread(() -> {
            // stop closes the socket, which makes accept throw and ends this loop. The captured
            // server reference ties this thread to its own socket even after a restart replaces
            // the field.
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    pool.execute(() -> handle(client));
                } catch (IOException e) {
                    break;
                }
            }
        }, "cast-reenviador-aceptar");
        accept.setDaemon(true);
        accept.start();
    }

    synchronized boolean isRunning() { return socket != null && !socket.isClosed(); }

    synchronized String host() { return host; }

    synchronized int port() { return socket == null ? -1 : socket.getLocalPort(); }

    synchronized void stop() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        // With the field null, port() returns -1 and isRunning returns false.
        socket = null;
    }

    /** La URL que el Chromecast pide al reenviador en lugar de la original. */
    String wrap(String url) {
        try {
            return "http://" + host() + ":" + port() + "/p?u=" + URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            // If encoding fails, the original URL is returned unchanged.
            return url;
        }
    }

    private void handle(Socket client) {
        HttpURLConnection up = null;
        try (Socket s = client) {
            // A client that stops sending or reading for 20 s ends the exchange with an
            // IOException.
            s.setSoTimeout(20000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String first = line(in);
            if (first == null) return;
            String range = null;
            // Reads headers up to the blank line and keeps only Range, matched case-insensitively,
            // with the value trimmed.
            for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
                if (h.toLowerCase(Locale.ROOT).startsWith("range:")) range = h.substring(6).trim();
            }
            String[] parts = first.split(" ");
            OutputStream out = s.getOutputStream();
            String cors = "Access-Control-Allow-Origin: *\r\nAccess-Control-Allow-Headers: Range, Content-Type\r\n"
                    + "Access-Control-Expose-Headers: Content-Length, Content-Range\r\n";
            // A CORS preflight is answered locally with 204 and never forwarded.
            if (parts.length > 1 && parts[0].equals("OPTIONS")) {
                out.write(("HTTP/1.1 204 No Content\r\n" + cors + "Connection: close\r\n\r\n").getBytes("UTF-8"));
                return;
            }
            // Any request line without ?u= in its target, including a one-word or empty one, gets
            // 404.
            int q = parts.length > 1 ? parts[1].indexOf("?u=") : -1;
            if (q < 0) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                return;
            }
            // Everything after ?u= is decoded as the origin URL.
            String target = URLDecoder.decode(parts[1].substring(q + 3), "UTF-8");
            log.line("el Chromecast pide " + NetworkLog.safeAddress(target) + (range == null ? "" : " (" + range + ")"));
            up = (HttpURLConnection) new URL(target).openConnection();
            up.setConnectTimeout(8000);
            up.setReadTimeout(20000);
            up.setRequestProperty("User-Agent", userAgent);
            if (range != null) up.setRequestProperty("Range", range);
            int code = up.getResponseCode();
            // The reason phrase is always OK while the origin's code is passed through, e.g. 206
            // for a ranged reply.
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(" OK\r\n").append(cors);
            // Only these four headers are copied from the origin; all others are dropped.
            for (String name : new String[]{"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"}) {
                String v = up.getHeaderField(name);
                if (v != null) head.append(name).append(": ").append(v).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes("UTF-8"));
            // HEAD ends after the headers.
            if (parts[0].equals("HEAD")) return;
            // For error statuses the origin's error body is relayed, so the receiver sees what the
            // origin sent.
            InputStream body = code >= 400 ? up.getErrorStream() : up.getInputStream();
            if (body == null) return;
            byte[] buffer = new byte[16384];
            for (int n; (n = body.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            // A hang-up or timeout during the copy lands here; try-with-resources still closes the
            // client socket.
            log.line("se cortó: " + e.getMessage());
        } finally {
            if (up != null) up.disconnect();
        }
    }

    /**
     * Reads byte by byte, drops CR and stops at LF. It returns null only at end of stream with
     * nothing read, so a blank line returns "" and marks the end of the headers. Each byte becomes
     * one char, which suits ASCII header text.
     */
    private static String line(InputStream in) throws IOException {
        StringBuilder out = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && b != '\n') if (b != '\r') out.append((char) b);
        return b == -1 && out.length() == 0 ? null : out.toString();
    }
}
