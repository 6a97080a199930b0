/*
 * Returns logo bitmaps for a platform kind, looking first in a process-wide memory map, then in a
 * file under the app's files directory, then downloading from the URL given by TmdbKeys.logoUrl.
 * Downloaded bytes go to disk only when they decode as an image. Any non-null result is kept in
 * memory and an older-named file is deleted. ensure does blocking network and file I/O, while
 * cached only reads memory.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

final class PlatformLogos {
    private PlatformLogos() {}

    private static final ConcurrentHashMap<String, Bitmap> CACHE = new ConcurrentHashMap<>();
    static Bitmap cached(String kind) { return CACHE.get(kind); }

    static void clearMemory() { CACHE.clear(); }

    /**
     * Every character that is not an ASCII letter or digit becomes '_', so "Disney+" maps to
     * logo_w300_Disney_.img.
     */
    static File file(Context c, String kind) {
        return new File(c.getFilesDir(), "logo_w300_" + kind.replaceAll("[^A-Za-z0-9]", "_") + ".img");
    }

    /**
     * An older file name without the w300 part; it is deleted after any successful load.
     */
    private static File legacyFile(Context c, String kind) {
        return new File(c.getFilesDir(), "logo_" + kind.replaceAll("[^A-Za-z0-9]", "_") + ".img");
    }

    /** Memoria, luego archivo local, luego descarga; el archivo solo se guarda si la imagen decodifica. */
    static Bitmap ensure(Context c, String kind) {
        Bitmap b = CACHE.get(kind);
        if (b != null) return b;

        File local = file(c, kind);
        try {
            // decodeFile returns null for a missing or corrupt file, which falls through to a
            // download that overwrites it.
            if (local.isFile()) b = BitmapFactory.decodeFile(local.getPath());
            if (b == null) {
                String url = TmdbKeys.logoUrl(c, kind);
                // A null return stores nothing, so the next call for this kind tries again.
                if (url.isEmpty()) return null;
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                try {
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(7000);
                    conn.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Linux; Android 13; Mobile) CalteVik/1.27.6");
                    if (conn.getResponseCode() != 200) return null;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    try (InputStream in = conn.getInputStream()) {
                        byte[] buf = new byte[4096];
                        int n;
                        // The size is checked before each write, so the body is cut off just past
                        // 600000 bytes (at most 4095 bytes over). A cut-off image that fails to
                        // decode is not saved.
                        while ((n = in.read(buf)) != -1 && bos.size() < 600000) {
                            bos.write(buf, 0, n);
                        }
                    }
                    byte[] raw = bos.toByteArray();
                    b = BitmapFactory.decodeByteArray(raw, 0, raw.length);
                    if (b != null) {
                        try (FileOutputStream out = new FileOutputStream(local)) {
                            out.write(raw);
                        }
                    }
                } finally {
                    conn.disconnect();
                }
            }
        } catch (Throwable ignored) {}

        if (b != null) {
            CACHE.put(kind, b);
            try {
                File old = legacyFile(c, kind);
                if (old.isFile()) old.delete();
            } catch (Throwable ignored) {}
        }
        return b;
    }
}
