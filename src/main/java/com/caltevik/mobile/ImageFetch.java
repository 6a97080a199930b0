/*
 * Downloads one image over HTTP, following redirects by hand and capping the body size. fetch
 * loops over hops, opening a fresh connection for each hop and disconnecting it in a finally
 * block. It returns a Result holding either the bytes or a failure reason with a retryable flag;
 * fail builds the failure form. Any exception along the way becomes a retryable failure.
 */
package com.caltevik.mobile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Minimal image downloader: bounded size, bounded redirects, filterable failure reasons. */
final class ImageFetch {

    /** 12 MB ceiling; larger responses are refused. */
    static final int MAX_BYTES = 12_000_000;
    /**
     * Maximum number of redirects followed; the loop makes at most MAX_REDIRECTS + 1 requests.
     */
    static final int MAX_REDIRECTS = 5;
    static final String BROWSER_AGENT =
            "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36";

    /** data = raw bytes; retryable = transient (worth another attempt). */
    static final class Result {
        final byte[] data;
        final boolean retryable;
        /** human-readable cause (empty on success). */
        final String reason;
        /**
         * The two-argument form gives a fixed reason when data is null and an empty reason
         * otherwise.
         */
        Result(byte[] d, boolean r) { this(d, r, d == null ? "sin datos" : ""); }
        Result(byte[] d, boolean r, String why) { data = d; retryable = r; reason = why; }
    }

    private ImageFetch() {}

    static Result fetch(String startUrl, int userAgentMode, String customUA) {
        String url = startUrl;
        try {
            // hop runs from 0 to 5 inclusive, which is six requests. If the sixth answer is also a
            // redirect, the loop ends and the too-many-redirects failure is returned.
            for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                try {
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(12000);
                    // Redirects are handled below so that each hop is counted and its Location is
                    // resolved against the current URL.
                    c.setInstanceFollowRedirects(false);
                    c.setRequestProperty("User-Agent",
                            userAgentMode == 0 ? customUA : BROWSER_AGENT);
                    c.setRequestProperty("Accept",
                            "image/webp,image/png,image/jpeg,image/*;q=0.8,*/*;q=0.5");
                    int code = c.getResponseCode();

                    // 304 is excluded here, so it falls through to the non-200 branch and fails as
                    // non-retryable.
                    if (code >= 300 && code < 400 && code != HttpURLConnection.HTTP_NOT_MODIFIED) {
                        String loc = c.getHeaderField("Location");
                        if (loc == null) {
                            return fail(false, "redirección HTTP " + code + " sin destino");
                        }
                        // Resolving against the current URL handles relative Location values; a
                        // bare path keeps the current scheme and host.
                        url = new URL(new URL(url), loc).toString();
                        continue;
                    }
                    if (code != HttpURLConnection.HTTP_OK) {
                        // transient conditions retry; a firm 404 / hard error does not
                        boolean retryable = code == 408 || code == 429 || code >= 500
                                || (code == 403 && userAgentMode == 0);
                        return fail(retryable, "HTTP " + code);
                    }
                    // The declared length is checked first. An unknown length (-1) passes this
                    // check, and the read loop enforces the cap instead.
                    if (c.getContentLength() > MAX_BYTES) {
                        return fail(false, "demasiado grande (" + (c.getContentLength() / 1_000_000) + " MB)");
                    }
                    try (InputStream in = c.getInputStream();
                         ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                        byte[] buf = new byte[8192];
                        int n;
                        int total = 0;
                        while ((n = in.read(buf)) != -1) {
                            total += n;
                            // The running total is checked before writing, so at most one 8 KB
                            // buffer past the limit is read and nothing beyond 12,000,000 bytes is
                            // kept.
                            if (total > MAX_BYTES) {
                                return fail(false, "demasiado grande (más de 12 MB)");
                            }
                            out.write(buf, 0, n);
                        }
                        // A 200 response with an empty body is treated as transient.
                        if (out.size() == 0) return fail(true, "respuesta vacía");
                        return new Result(out.toByteArray(), false, "");
                    }
                } finally {
                    c.disconnect();
                }
            }
            return fail(false, "demasiadas redirecciones");
        } catch (Throwable t) {
            // timeouts / DNS / flaky link are treated as transient
            return fail(true, "sin conexión o tiempo agotado (" + t.getClass().getSimpleName() + ")");
        }
    }

    private static Result fail(boolean retryable, String reason) {
        return new Result(null, retryable, reason);
    }
}
