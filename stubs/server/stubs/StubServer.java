/*
 * Stand-in for the outside servers the app talks to, all on this machine: the IPTV provider
 * (Xtream Codes player_api.php and its stream files), the app's panel (/api/...), an ESPN-style
 * scoreboard, the video site read by the NewPipe stand-in, a Wikipedia-like front page, and an
 * HTTPS file host for the update APK. Answers are computed from the request and stubs/data.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    private final Path data;
    private final HttpServer http;
    private HttpsServer https;
    /** Conexiones de stream abiertas por usuario. */
    private final Map<String, AtomicInteger> open = new ConcurrentHashMap<>();
    /** Dispositivos que laten en /api/profiles/sessions: id -> {name, watching, since, seen}. */
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    public final List<String> log = new ArrayList<>();

    private StubServer(Path data, int port) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::route);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    /** Arranca en el puerto dado (0 = uno libre); los datos salen de stubs/data. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(Paths.get(System.getProperty("stubs.data", "stubs/data")), port);
    }

    /** Arranca además el servidor de archivos HTTPS con el almacén de claves dado. */
    public void startHttps(int port, String keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::route);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public int httpsPort() { return https == null ? -1 : https.getAddress().getPort(); }

    public String origin() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        http.stop(0);
        if (https != null) https.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 2) s.startHttps(Integer.parseInt(args[1]), args[2], "stubpass".toCharArray());
        System.out.println("stand-in servers on " + s.origin() + (s.https != null ? " and https://127.0.0.1:" + s.httpsPort() : ""));
    }

    void note(String line) {
        synchronized (log) {
            log.add(line);
        }
        System.out.println("[stubs] " + line);
    }

    // ───────────────────────── Rutas ─────────────────────────

    private void route(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/player_api.php")) playerApi(ex, q);
            else if (path.matches("/(live|movie|series)/[^/]+/[^/]+/[^/]+")) stream(ex, path, q.get("seg"));
            else if (path.equals("/api/config")) config(ex);
            else if (path.equals("/api/profiles/sessions")) sessions(ex);
            else if (path.equals("/api/devices/heartbeat")) heartbeat(ex);
            else if (path.equals("/api/matches")) json(ex, matches());
            else if (path.equals("/api/matches/detail")) matchDetail(ex, q.getOrDefault("id", ""));
            else if (path.equals("/api/catalog/marker")) json(ex, new JSONObject().put("marker", catalogMarker()));
            else if (path.matches("/apis/site/v2/sports/[^/]+/[^/]+/scoreboard")) scoreboard(ex, path, q.get("dates"));
            else if (path.matches("/apis/site/v2/sports/[^/]+/[^/]+/summary")) summary(ex, path, q.getOrDefault("event", ""));
            else if (path.equals("/update.apk")) serveFile(ex, data.resolve("update.apk"), "application/vnd.android.package-archive");
            else if (path.startsWith("/img/")) serveFile(ex, data.resolve("poster.png"), "image/png");
            else if (path.equals("/yt/search")) json(ex, videoSearch(q.getOrDefault("q", ""), q.getOrDefault("filter", ""),
                    Integer.parseInt(q.getOrDefault("page", "0"))));
            else if (path.equals("/yt/video")) video(ex, q.getOrDefault("id", ""));
            else if (path.startsWith("/yt/media/")) serveFile(ex, data.resolve("media").resolve(path.substring(10).replaceAll("[^A-Za-z0-9._-]", "")),
                    path.endsWith(".m4a") ? "audio/mp4" : "video/mp4");
            else if (path.startsWith("/wiki/")) send(ex, 200, "text/html", read("wikipedia.html").getBytes(StandardCharsets.UTF_8));
            else send(ex, 404, "text/plain", "no encontrado".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            note("error " + e);
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // la respuesta ya había empezado
            }
        } finally {
            ex.close();
        }
    }

    // ───────────────────────── Proveedor IPTV ─────────────────────────

    private JSONObject account(String user, String pass) throws Exception {
        JSONArray all = new JSONArray(read("accounts.json"));
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            if (a.getString("username").equals(user) && a.getString("password").equals(pass)) return a;
        }
        return null;
    }

    private JSONObject userInfo(JSONObject a) throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        // A provider keeps a fixed expiry date, but here expiry and creation time are worked out
        // from the current clock on every call, so an account stays the same distance from
        // expiring while the server runs; with neither expires_in field set the total is zero, exp
        // equals now, and the account counts as expired.
        long exp = now + a.optLong("expires_in_days", 0) * 86400L + a.optLong("expires_in_hours", 0) * 3600L;
        boolean expired = exp <= now;
        // active_cons counts the requests that stream() is serving at this moment; max_connections
        // is only reported, and stream() does not refuse requests beyond it.
        AtomicInteger cons = open.get(a.getString("username"));
        return new JSONObject()
                .put("username", a.getString("username"))
                .put("password", a.getString("password"))
                .put("auth", expired ? 0 : 1)
                .put("status", expired ? "Expired" : a.optString("status", "Active"))
                .put("exp_date", String.valueOf(exp))
                .put("is_trial", String.valueOf(a.optInt("is_trial")))
                .put("active_cons", String.valueOf(cons == null ? 0 : cons.get()))
                .put("max_connections", String.valueOf(a.optInt("max_connections", 1)))
                .put("created_at", String.valueOf(now - a.optLong("created_days_ago", 0) * 86400L));
    }

    private void playerApi(HttpExchange ex, Map<String, String> q) throws Exception {
        JSONObject a = account(q.getOrDefault("username", ""), q.getOrDefault("password", ""));
        String action = q.getOrDefault("action", "");
        if (a == null) {
            note("player_api: credenciales rechazadas para " + q.get("username"));
            json(ex, new JSONObject().put("user_info", new JSONObject().put("auth", 0)));
            return;
        }
        JSONObject catalog = catalog();
        switch (action) {
            case "":
                note("player_api: login de " + a.getString("username"));
                json(ex, new JSONObject().put("user_info", userInfo(a)).put("server_info",
                        new JSONObject().put("url", "127.0.0.1").put("port", String.valueOf(port()))
                                .put("server_protocol", "http")
                                .put("timestamp_now", System.currentTimeMillis() / 1000L)));
                return;
            case "get_live_categories":
                json(ex, catalog.getJSONArray("live_categories"));
                return;
            case "get_vod_categories":
                json(ex, catalog.getJSONArray("vod_categories"));
                return;
            case "get_series_categories":
                json(ex, catalog.getJSONArray("series_categories"));
                return;
            case "get_live_streams":
                json(ex, items(catalog.getJSONArray("live_streams"), q.get("category_id"), "live"));
                return;
            case "get_vod_streams":
                json(ex, items(catalog.getJSONArray("vod_streams"), q.get("category_id"), "movie"));
                return;
            case "get_series":
                json(ex, items(catalog.getJSONArray("series"), q.get("category_id"), "series"));
                return;
            case "get_series_info":
                json(ex, seriesInfo(catalog, q.getOrDefault("series_id", "")));
                return;
            default:
                json(ex, new JSONArray());
        }
    }

    private JSONObject catalog() throws Exception {
        return new JSONObject(read("catalog.json"));
    }

    private JSONArray items(JSONArray all, String category, String kind) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = new JSONObject(all.getJSONObject(i).toString());
            if (category != null && !category.equals(o.optString("category_id"))) continue;
            o.remove("file");
            o.remove("seasons");
            o.put("stream_type", kind);
            String id = String.valueOf(o.optInt(kind.equals("series") ? "series_id" : "stream_id"));
            // Every icon and cover URL points under /img/, and route() answers any such path with
            // the same poster.png.
            o.put(kind.equals("series") ? "cover" : "stream_icon", origin() + "/img/" + kind + "-" + id + ".png");
            out.put(o);
        }
        return out;
    }

    private JSONObject seriesInfo(JSONObject catalog, String id) throws Exception {
        JSONArray all = catalog.getJSONArray("series");
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            if (!String.valueOf(s.getInt("series_id")).equals(id)) continue;
            JSONObject episodes = new JSONObject();
            JSONArray seasons = new JSONArray();
            for (String season : keys(s.getJSONObject("seasons"))) {
                JSONArray list = s.getJSONObject("seasons").getJSONArray(season);
                JSONArray out = new JSONArray();
                for (int e = 0; e < list.length(); e++) {
                    JSONObject ep = new JSONObject(list.getJSONObject(e).toString());
                    ep.remove("file");
                    ep.put("season", Integer.parseInt(season)).put("episode_num", e + 1)
                            .put("info", new JSONObject().put("movie_image", origin() + "/img/ep-" + ep.getInt("id") + ".png"));
                    out.put(ep);
                }
                episodes.put(season, out);
                seasons.put(new JSONObject().put("season_number", Integer.parseInt(season)));
            }
            return new JSONObject().put("seasons", seasons)
                    .put("info", new JSONObject().put("name", s.getString("name")))
                    .put("episodes", episodes);
        }
        return new JSONObject();
    }

    /** El archivo de un stream: /{live|movie|series}/{user}/{pass}/{id}.{ext}. */
    private String streamFile(String kind, int id) throws Exception {
        JSONObject catalog = catalog();
        if (kind.equals("series")) {
            JSONArray all = catalog.getJSONArray("series");
            for (int i = 0; i < all.length(); i++) {
                JSONObject seasons = all.getJSONObject(i).getJSONObject("seasons");
                for (String season : keys(seasons)) {
                    JSONArray eps = seasons.getJSONArray(season);
                    for (int e = 0; e < eps.length(); e++)
                        if (eps.getJSONObject(e).getInt("id") == id) return eps.getJSONObject(e).optString("file");
                }
            }
            return "";
        }
        JSONArray all = catalog.getJSONArray(kind.equals("live") ? "live_streams" : "vod_streams");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getInt("stream_id") == id) return all.getJSONObject(i).optString("file");
        return "";
    }

    private void stream(HttpExchange ex, String path, String segment) throws Exception {
        String[] p = path.split("/");
        String kind = p[1];
        String user = URLDecoder.decode(p[2], StandardCharsets.UTF_8);
        JSONObject a = account(user, URLDecoder.decode(p[3], StandardCharsets.UTF_8));
        String name = p[4];
        int id = Integer.parseInt(name.replaceAll("\\..*", ""));
        String file = a == null || userInfo(a).getInt("auth") != 1 ? "" : streamFile(kind, id);
        if (file.isEmpty()) {
            note("stream " + path + " -> 403");
            send(ex, 403, "text/plain", "stream no disponible".getBytes(StandardCharsets.UTF_8));
            return;
        }
        AtomicInteger cons = open.computeIfAbsent(user, k -> new AtomicInteger());
        cons.incrementAndGet();
        note("stream " + kind + " " + id + " abierto por " + user + " (" + cons.get() + " abiertos)");
        try {
            Path media = data.resolve("media").resolve(file);
            if (kind.equals("live") && name.endsWith(".m3u8")) playlist(ex, id);
            else if (kind.equals("live") && segment != null) serveFile(ex, media, "video/mp2t");
            else if (kind.equals("live")) live(ex, media);
            else serveFile(ex, media, name.endsWith(".ts") ? "video/mp2t" : "video/mp4");
        } catch (IOException closed) {
            // el cliente cerró la conexión
        } finally {
            cons.decrementAndGet();
            note("stream " + kind + " " + id + " cerrado por " + user);
        }
    }

    /** HLS del canal: una lista en vivo de tramos de 10 s, cada uno el clip del canal. */
    private void playlist(HttpExchange ex, int id) throws Exception {
        // Segment names come from a counter that moves on every 10 s, so each refresh slides the
        // three-entry window forward; each segment request is answered with the channel's whole
        // clip, not a 10-second piece of it.
        long sequence = System.currentTimeMillis() / 10_000L;
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n")
                .append("#EXT-X-MEDIA-SEQUENCE:").append(sequence).append('\n');
        for (long s = sequence; s < sequence + 3; s++) m3u8.append("#EXTINF:10.0,\n").append(id).append(".ts?seg=").append(s).append('\n');
        send(ex, 200, "application/vnd.apple.mpegurl", m3u8.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Un canal en vivo: el mismo clip una y otra vez, sin fin; la primera vuelta sale de una vez
     * (lo que el proveedor tiene en su búfer) y las siguientes a ritmo de reproducción.
     */
    private void live(HttpExchange ex, Path media) throws Exception {
        byte[] clip = Files.readAllBytes(media);
        ex.getResponseHeaders().set("Content-Type", "video/mp2t");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        // Unlike a real channel, the response ends after stubs.liveMs milliseconds, 600000 (ten
        // minutes) by default. After the first pass, which is sent without pauses, each 16
        // 384-byte chunk is followed by a 200 ms sleep, which gives about 80 KiB per second.
        long until = System.currentTimeMillis() + Long.getLong("stubs.liveMs", 600_000L);
        for (boolean buffered = true; System.currentTimeMillis() < until; buffered = false) {
            for (int off = 0; off < clip.length; off += 16_384) {
                out.write(clip, off, Math.min(16_384, clip.length - off));
                out.flush();
                if (buffered) continue;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Un archivo con soporte de Range (bytes=a-b, bytes=a-). */
    void serveFile(HttpExchange ex, Path file, String type) throws Exception {
        long size = Files.size(file);
        long from = 0, to = size - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int code = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            from = r[0].isEmpty() ? size - Long.parseLong(r[1]) : Long.parseLong(r[0]);
            if (!r[0].isEmpty() && !r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1]));
            if (from >= size || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        long length = to - from + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, length);
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
            in.seek(from);
            byte[] buffer = new byte[16_384];
            OutputStream out = ex.getResponseBody();
            while (length > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
                if (n < 0) break;
                out.write(buffer, 0, n);
                length -= n;
            }
        }
    }

    // ───────────────────────── Panel ─────────────────────────

    /** La config del panel: config.json, u otra de stubs/data que nombre el ajuste stubs.config. */
    private void config(HttpExchange ex) throws Exception {
        JSONObject cfg = new JSONObject(read(System.getProperty("stubs.config", "config.json")));
        JSONObject update = cfg.optJSONObject("androidUpdate");
        if (update != null && https != null) {
            update.put("apkUrl", "https://127.0.0.1:" + httpsPort() + update.optString("apkPath"));
        }
        json(ex, cfg);
    }

    /**
     * Cada dispositivo late con lo que mira. Cuando miran más dispositivos de los que admite la
     * cuenta ("screens" en config.json), el que empezó antes recibe kicked con el nombre del
     * último en empezar.
     */
    private void sessions(HttpExchange ex) throws Exception {
        JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String id = body.optString("id");
        int screens = new JSONObject(read("config.json")).optInt("screens", 1);
        JSONObject reply = new JSONObject().put("ok", true);
        synchronized (devices) {
            if (body.optBoolean("leave")) devices.remove(id);
            else {
                JSONObject d = devices.computeIfAbsent(id, k -> new JSONObject());
                String watching = body.optString("watching");
                if (!watching.equals(d.optString("watching"))) d.put("since", watching.isEmpty() ? 0L : System.nanoTime());
                d.put("name", body.optString("name")).put("watching", watching);
                List<Map.Entry<String, JSONObject>> active = new ArrayList<>();
                for (Map.Entry<String, JSONObject> e : devices.entrySet())
                    if (!e.getValue().optString("watching").isEmpty()) active.add(e);
                active.sort((x, y) -> Long.compare(x.getValue().optLong("since"), y.getValue().optLong("since")));
                if (active.size() > screens && active.get(0).getKey().equals(id)) {
                    String by = active.get(active.size() - 1).getValue().optString("name");
                    reply.put("kicked", new JSONObject().put("by", by));
                    d.put("watching", "").put("since", 0L);
                }
            }
        }
        note("sesiones: " + id + " (" + body.optString("name") + ") mira '" + body.optString("watching") + "'"
                + (body.optBoolean("leave") ? " sale" : "") + (reply.has("kicked") ? " -> desalojado" : ""));
        json(ex, reply);
    }

    private void heartbeat(HttpExchange ex) throws Exception {
        JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        note("heartbeat: " + body.optString("id") + " versión " + body.optString("appVersion"));
        json(ex, new JSONObject().put("ok", true));
    }

    // ───────────────────────── Partidos ─────────────────────────

    /** Inicio en segundos: ahora más "in_minutes", redondeado al minuto. */
    private static long startOf(JSONObject o) {
        // Fixture times are relative to the request: in_minutes 30 puts the start at the current
        // whole minute plus 30, so the match is still 30 minutes away each time it is asked for.
        return (System.currentTimeMillis() / 60_000L + o.optLong("in_minutes")) * 60L;
    }

    private JSONObject matches() throws Exception {
        JSONObject all = new JSONObject(read("matches.json"));
        JSONArray list = all.getJSONArray("matches");
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            m.put("start", startOf(m));
            m.remove("in_minutes");
        }
        return all;
    }

    private void matchDetail(HttpExchange ex, String id) throws Exception {
        JSONArray list = matches().getJSONArray("matches");
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            if (!m.getString("id").equals(id)) continue;
            json(ex, new JSONObject().put("status", m.optString("status"))
                    .put("venue", new JSONObject().put("name", m.optString("venue")).put("city", m.optString("city"))));
            return;
        }
        send(ex, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
    }

    /** Cambia cuando cambia el catálogo del proveedor. */
    private String catalogMarker() throws Exception {
        return Integer.toHexString(read("catalog.json").hashCode());
    }

    private void scoreboard(HttpExchange ex, String path, String dates) throws Exception {
        String[] p = path.split("/");
        String key = p[5] + "/" + p[6];
        JSONObject league = new JSONObject(read("espn.json")).optJSONObject(key);
        JSONObject out = new JSONObject().put("events", new JSONArray());
        if (league == null) {
            json(ex, out);
            return;
        }
        // Days are compared in New York time; without a dates parameter the current New York day
        // is used, and any event starting on another day is left out.
        java.time.ZoneId ny = ZoneId.of("America/New_York");
        java.time.format.DateTimeFormatter ymd = java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd");
        String day = dates != null ? dates : ymd.format(LocalDate.now(ny));
        out.put("leagues", new JSONArray().put(new JSONObject().put("name", league.optString("name"))
                .put("abbreviation", league.optString("abbreviation"))
                .put("logos", new JSONArray().put(new JSONObject().put("href", origin() + "/img/league-" + p[6] + ".png")
                        .put("rel", new JSONArray().put("full").put("default"))))));
        JSONArray events = league.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            java.time.Instant start = java.time.Instant.ofEpochSecond(startOf(e));
            if (!ymd.format(start.atZone(ny)).equals(day)) continue;
            String date = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'")
                    .format(start.atZone(java.time.ZoneOffset.UTC));
            JSONObject score = e.optJSONObject("score");
            JSONArray competitors = new JSONArray();
            for (String side : new String[]{"home", "away"}) {
                JSONObject t = e.getJSONObject(side);
                competitors.put(new JSONObject().put("homeAway", side).put("id", t.optString("id"))
                        .put("score", score == null ? "" : score.optString(side))
                        .put("team", new JSONObject().put("id", t.optString("id")).put("displayName", t.optString("name"))
                                .put("shortDisplayName", t.optString("short")).put("name", t.optString("short"))
                                .put("abbreviation", t.optString("abbreviation")).put("location", t.optString("location"))
                                .put("logo", origin() + "/img/team-" + t.optString("id") + ".png")));
            }
            JSONObject status = new JSONObject().put("type", new JSONObject().put("state", e.optString("state", "pre")))
                    .put("displayClock", e.optString("clock", ""));
            out.getJSONArray("events").put(new JSONObject().put("id", e.getString("id")).put("date", date)
                    .put("competitions", new JSONArray().put(new JSONObject().put("date", date)
                            .put("competitors", competitors).put("status", status)
                            .put("venue", new JSONObject().put("fullName", e.optString("venue"))
                                    .put("address", new JSONObject().put("city", e.optString("city")))))));
        }
        json(ex, out);
    }

    private void summary(HttpExchange ex, String path, String id) throws Exception {
        String[] p = path.split("/");
        JSONObject league = new JSONObject(read("espn.json")).optJSONObject(p[5] + "/" + p[6]);
        JSONArray events = league == null ? new JSONArray() : league.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            if (!e.getString("id").equals(id)) continue;
            JSONObject score = e.optJSONObject("score");
            JSONArray competitors = new JSONArray();
            JSONArray rosters = new JSONArray();
            for (String side : new String[]{"home", "away"}) {
                JSONObject t = e.getJSONObject(side);
                competitors.put(new JSONObject().put("homeAway", side).put("id", t.optString("id"))
                        .put("score", score == null ? "" : score.optString(side)));
                JSONObject formation = e.optJSONObject("formation");
                JSONArray starters = e.optJSONObject("starters") == null ? null : e.getJSONObject("starters").optJSONArray(side);
                if (formation == null || starters == null) continue;
                JSONArray roster = new JSONArray();
                for (int k = 0; k < starters.length(); k++) {
                    roster.put(new JSONObject().put("starter", true).put("jersey", String.valueOf(k + 1))
                            .put("athlete", new JSONObject().put("displayName", starters.getString(k))));
                }
                rosters.put(new JSONObject().put("homeAway", side).put("team", new JSONObject().put("displayName", t.optString("name")))
                        .put("formation", formation.optString(side)).put("roster", roster));
            }
            json(ex, new JSONObject()
                    .put("header", new JSONObject().put("competitions", new JSONArray().put(new JSONObject()
                            .put("status", new JSONObject().put("type", new JSONObject().put("state", e.optString("state", "pre")))
                                    .put("displayClock", e.optString("clock", "")))
                            .put("competitors", competitors))))
                    .put("gameInfo", new JSONObject().put("venue", new JSONObject().put("fullName", e.optString("venue"))
                            .put("address", new JSONObject().put("city", e.optString("city")))))
                    .put("rosters", rosters));
            return;
        }
        send(ex, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
    }

    // ───────────────────────── Sitio de videos ─────────────────────────

    private static final int PAGE = 3;

    /** Lo que el sitio lista de un video: título, autor, duración, vistas y miniaturas. */
    private static JSONObject listed(JSONObject v) throws Exception {
        return new JSONObject().put("id", v.getString("id")).put("title", v.getString("title"))
                .put("uploader", v.getString("uploader")).put("duration", v.optLong("duration"))
                .put("views", v.optLong("views")).put("short", v.optBoolean("short"))
                .put("thumbnails", new JSONArray()
                        .put(new JSONObject().put("url", "/img/" + v.getString("id") + "-mq.png").put("height", 180).put("width", 320))
                        .put(new JSONObject().put("url", "/img/" + v.getString("id") + "-hq.png").put("height", 360).put("width", 480)));
    }

    /**
     * Canciones (filtro music_songs) o videos cuyo título, autor o etiquetas tienen alguna de las
     * palabras buscadas, primero los que tienen más.
     */
    private JSONObject videoSearch(String query, String filter, int page) throws Exception {
        JSONArray all = new JSONArray(read("videos.json"));
        String kind = filter.equals("music_songs") ? "song" : "video";
        List<JSONObject> found = new ArrayList<>();
        Map<JSONObject, Integer> hits = new HashMap<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject v = all.getJSONObject(i);
            if (!v.getString("kind").equals(kind)) continue;
            List<String> words = java.util.Arrays.asList(fold(v.getString("title") + " " + v.getString("uploader")
                    + " " + v.optString("tags")).split("[^a-z0-9]+"));
            int n = 0;
            for (String word : fold(query).split("[^a-z0-9]+")) if (!word.isEmpty() && words.contains(word)) n++;
            if (n == 0) continue;
            hits.put(v, n);
            found.add(v);
        }
        // Sorts videos with more matching words first. With PAGE at 3, page 1 lists found items 3
        // to 5 and gets a next link only when more than 6 were found.
        found.sort((x, y) -> hits.get(y) - hits.get(x));
        JSONArray items = new JSONArray();
        for (int i = page * PAGE; i < Math.min(found.size(), (page + 1) * PAGE); i++) items.put(listed(found.get(i)));
        note("videos: '" + query + "' (" + kind + ") página " + page + " -> " + items.length());
        return new JSONObject().put("items", items).put("next", (page + 1) * PAGE < found.size()
                ? "/yt/search?q=" + java.net.URLEncoder.encode(query, "UTF-8") + "&filter=" + filter + "&page=" + (page + 1) : "");
    }

    private static String fold(String s) {
        return java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                .toLowerCase(java.util.Locale.ROOT).trim();
    }

    /** Los streams de un video (audio M4A, MP4 con audio, MP4 solo video) y los relacionados. */
    private void video(HttpExchange ex, String id) throws Exception {
        JSONArray all = new JSONArray(read("videos.json"));
        JSONObject v = null;
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("id").equals(id)) v = all.getJSONObject(i);
        if (v == null) {
            send(ex, 404, "application/json", "{\"error\":\"no existe\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        note("videos: info de " + id);
        JSONArray streams = new JSONArray();
        // The itag, height and codec are fixed for each stream kind (140 for audio, 18 at 360 for
        // muxed, 134 at 480 for video), whatever the file holds.
        if (v.has("audio")) streams.put(stream("audio", v.getString("audio"), "M4A", 140, 0));
        if (v.has("muxed")) streams.put(stream("muxed", v.getString("muxed"), "MPEG_4", 18, 360));
        if (v.has("video")) streams.put(stream("video", v.getString("video"), "MPEG_4", 134, 480));
        JSONArray related = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (!o.getString("id").equals(id) && o.getString("kind").equals(v.getString("kind"))) related.put(listed(o));
        }
        JSONObject out = listed(v).put("streams", streams).put("related", related);
        json(ex, out);
    }

    private JSONObject stream(String kind, String file, String format, int itag, int height) throws Exception {
        long size = Files.size(data.resolve("media").resolve(file));
        return new JSONObject().put("kind", kind).put("url", "/yt/media/" + file).put("format", format)
                .put("itag", itag).put("height", height).put("codec", kind.equals("audio") ? "mp4a.40.2" : "avc1.42c01e")
                .put("bitrate", kind.equals("audio") ? 24_000 : 96_000).put("size", size);
    }

    // ───────────────────────── Utilidades ─────────────────────────

    static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        o.keys().forEachRemaining(out::add);
        return out;
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            out.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static void json(HttpExchange ex, Object value) throws Exception {
        send(ex, 200, "application/json", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
