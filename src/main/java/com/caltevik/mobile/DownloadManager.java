/*
 * Tracks episode downloads by id. Each id has a JSON record in private SharedPreferences with a
 * random AES key and IV, the source URL, the resumable segment state and a complete flag. download
 * creates the record on first use, runs SegmentedDownloader on a new thread into an encrypted file
 * under files/episodios, and saves the outcome. localUrl starts the shared LocalMediaServer and
 * returns a loopback URL only once the record is complete and the file exists; the server's lookup
 * reads the same record for file, key and IV.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Episodios descargados: cada archivo se guarda cifrado (AES/CTR) con su propia clave y se
 * reproduce por LocalMediaServer, que lo descifra al vuelo en 127.0.0.1.
 */
final class DownloadManager {
    interface Listener {
        void onProgress(long done, long total);
        void onDone(boolean complete, String error);
    }

    /**
     * Single instance, created lazily by get.
     */
    private static DownloadManager instance;

    private final Context app;
    private final SharedPreferences prefs;
    private final LocalMediaServer server;

    private DownloadManager(Context context) {
        app = context.getApplicationContext();
        prefs = app.getSharedPreferences("descargas_episodios", Context.MODE_PRIVATE);
        // Lookup LocalMediaServer runs for each token: an unknown or unfinished download yields
        // null, so partial files are never handed out.
        server = new LocalMediaServer(token -> {
            JSONObject s = state(token);
            if (s == null || !s.optBoolean("complete")) return null;
            return new LocalMediaServer.Entry(file(token), PinLogic.unb64(s.optString("key")),
                    PinLogic.unb64(s.optString("iv")), "video/mp4");
        });
    }

    static synchronized DownloadManager get(Context context) {
        // Synchronized, so concurrent first calls share one instance and one server.
        if (instance == null) instance = new DownloadManager(context);
        return instance;
    }

    /** Dirección local de una descarga terminada; null si no lo está. */
    String localUrl(String id) {
        JSONObject s = state(id);
        if (s == null || !s.optBoolean("complete") || !file(id).isFile()) return null;
        try {
            // The value from server.start() is used as the port; any exception there yields null.
            return "http://127.0.0.1:" + server.start() + "/v/" + id;
        } catch (Exception e) {
            return null;
        }
    }

    boolean complete(String id) {
        // Requires a finished record and an existing file, and also starts the local server as a
        // side effect.
        return localUrl(id) != null;
    }

    /** Descarga (o retoma) url como id en un hilo aparte. */
    void download(final String id, final String url, final Listener listener) {
        new Thread(() -> {
            try {
                JSONObject s = state(id);
                // A key and IV are generated only for a new id; a resume reuses the stored pair,
                // so bytes already written still decrypt.
                if (s == null) {
                    byte[] key = new byte[16], iv = new byte[16];
                    SecureRandom random = new SecureRandom();
                    random.nextBytes(key);
                    random.nextBytes(iv);
                    s = new JSONObject().put("key", PinLogic.b64(key)).put("iv", PinLogic.b64(iv))
                            .put("url", url).put("segments", "").put("complete", false);
                    save(id, s);
                }
                SegmentedDownloader.Result r = SegmentedDownloader.download(url, file(id),
                        PinLogic.unb64(s.optString("key")), PinLogic.unb64(s.optString("iv")),
                        s.optString("segments"), new SegmentedDownloader.Listener() {
                            @Override public void onProgress(long done, long total, String bar) {
                                listener.onProgress(done, total);
                            }

                            @Override public boolean stopRequested() {
                                return false;
                            }
                        });
                // Segment state is kept only while the download is incomplete and is cleared once
                // it completes.
                s.put("complete", r.complete).put("segments", r.complete ? "" : r.segmentsState);
                save(id, s);
                listener.onDone(r.complete, null);
            } catch (Exception e) {
                // Any failure, including JSON or I/O errors, reaches onDone with its message; the
                // record saved at creation stays.
                listener.onDone(false, e.getMessage());
            }
        }, "descarga-episodio").start();
    }

    File file(String id) {
        File dir = new File(app.getFilesDir(), "episodios");
        dir.mkdirs();
        // Characters other than letters, digits, _ and - become _, e.g. id "12:3" maps to
        // 12_3.enc.
        return new File(dir, id.replaceAll("[^A-Za-z0-9_-]", "_") + ".enc");
    }

    private JSONObject state(String id) {
        try {
            String raw = prefs.getString(id, null);
            // A missing entry and an unparsable one both read as null, which download treats as a
            // fresh start.
            return raw == null ? null : new JSONObject(raw);
        } catch (Exception e) {
            return null;
        }
    }

    private void save(String id, JSONObject s) {
        // commit writes synchronously, so the state is stored before the listener hears of it.
        prefs.edit().putString(id, s.toString()).commit();
    }
}
