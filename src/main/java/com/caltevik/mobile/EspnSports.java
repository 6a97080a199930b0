/*
 * Downloads daily scoreboards from ESPN's public site API, keeps them as a cached list of events,
 * and uses them to fill in or build match entries. ensure starts at most one background fetch when
 * the cache is stale, fetchAll pulls three dated pages per league in parallel, and parseScoreboard
 * turns each page into Ev records. The same cache is also stored in SharedPreferences for cold
 * starts. enrich and partidos read that list, match events to matches by team-name tokens, and
 * record each pairing in byMatch. detail later uses byMatch to fetch an event summary and reshape
 * it for MatchDetail.parse.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Capa de DATOS de FIXTURES de deportes a partir de los endpoints públicos de ESPN:
 *   site.api.espn.com/apis/site/v2/sports/{sport}/{slug}/scoreboard?dates=YYYYMMDD
 * Da la lista diaria de partidos con metadatos del evento: hora de inicio,
 * marcador/estado en vivo, logos de ambos equipos, liga con logo, estadio y
 * ciudad. Se usa para eventos con forma identificable "A vs B".
 *
 * Ese metadato ENRIQUECE los partidos ya armados: se les cargan los datos de
 * ESPN (hora real + logos + liga) y se les agregan opciones de canal casadas
 * por nombre con el catálogo recibido.
 *
 * Solo HTTP puro (HttpURLConnection), sin SDK. Las descargas corren en hilos de fondo.
 */
final class EspnSports {

    /**
     * Never instantiated; all state is static and shared by every caller in the process.
     */
    private EspnSports() {}

    /**
     * The sport and league slug are appended to this prefix, followed by either a scoreboard query
     * (fetchAll) or a summary query (detail).
     */
    private static final String BASE = System.getProperty("caltevik.espn", "https://site.api.espn.com") + "/apis/site/v2/sports/";

    // Ligas consultadas en ESPN: {deporte, slug}.
    static final String[][] LEAGUES = {
        {"soccer", "uefa.champions"}, {"soccer", "uefa.europa"}, {"soccer", "uefa.europa.conf"},
        {"soccer", "conmebol.libertadores"}, {"soccer", "conmebol.sudamericana"},
        {"soccer", "concacaf.champions"}, {"soccer", "concacaf.leagues.cup"},
        {"soccer", "chi.1"}, {"soccer", "chi.copa_chi"}, {"soccer", "arg.1"},
        {"soccer", "bra.1"}, {"soccer", "mex.1"}, {"soccer", "col.1"}, {"soccer", "ecu.1"},
        {"soccer", "per.1"}, {"soccer", "uru.1"}, {"soccer", "par.1"}, {"soccer", "bol.1"}, {"soccer", "ven.1"},
        {"soccer", "usa.1"},
        {"soccer", "eng.1"}, {"soccer", "eng.2"}, {"soccer", "eng.fa"}, {"soccer", "eng.league_cup"},
        {"soccer", "esp.1"}, {"soccer", "esp.2"}, {"soccer", "esp.copa_del_rey"},
        {"soccer", "ita.1"}, {"soccer", "ita.coppa_italia"},
        {"soccer", "ger.1"}, {"soccer", "ger.dfb_pokal"}, {"soccer", "fra.1"}, {"soccer", "por.1"},
        {"soccer", "ned.1"}, {"soccer", "bel.1"}, {"soccer", "tur.1"}, {"soccer", "sco.1"},
        {"soccer", "ksa.1"}, {"soccer", "fifa.friendly"},
        {"soccer", "fifa.worldq.conmebol"}, {"soccer", "fifa.worldq.concacaf"},
        {"soccer", "fifa.worldq.uefa"},
        {"basketball", "nba"},
        {"basketball", "wnba"},
        {"football", "nfl"},
        {"hockey", "nhl"},
        {"baseball", "mlb"}
    };

    // Refresco del cache
    private static final long DAY_REFRESH_MS = 60L * 60L * 1000L;   // por defecto 1 h
    /**
     * Applies only while liveMatched is true, so the shorter interval depends on the last enrich
     * having paired at least one in-progress event.
     */
    private static final long LIVE_REFRESH_MS = 2L * 60L * 1000L;   // si hay un partido en vivo: 2 min

    private static final String PREFS = "espn_sports";

    /**
     * Always replaced as a whole list and never edited in place, so a reader that copies the
     * reference into a local gets a stable snapshot even if a fetch finishes meanwhile.
     */
    private static volatile List<Ev> events = new ArrayList<>();
    /**
     * Compared with today(); the empty initial value, and the value forzar sets, make the next
     * ensure fetch again.
     */
    private static volatile String fetchedDay = "";
    /**
     * Wall-clock milliseconds of the last good fetch. After a failure it is also moved back so
     * that the next retry comes about 5 minutes later.
     */
    private static volatile long fetchedAt = 0L;
    /**
     * Set by ensure before it starts the fetch thread and cleared in that thread's finally block.
     * While true, later ensure calls return without starting another download.
     */
    private static volatile boolean loading = false;
    /**
     * Written only by enrich, from the matches of its most recent call, and read by ensure to pick
     * the refresh interval.
     */
    private static volatile boolean liveMatched = false;

    /** Desfase (minutos, en cuartos de hora) entre la hora "HH:MM" del rótulo del
     *  proveedor y la hora UTC del evento ESPN emparejado. Se elige por mayoría
     *  entre los partidos casados y se conserva entre ciclos, para corregir la hora
     *  de los que no casan. Integer.MIN_VALUE = aún desconocido. */
    private static volatile int lastOffset = Integer.MIN_VALUE;
    /** Último error de descarga (HTTP o excepción) — para diagnosticar fallos. */
    private static volatile String lastError = "";
    /**
     * Set once and never cleared in this class, so at most one failure toast appears per process,
     * even if later fetches succeed and fail again.
     */
    private static volatile boolean errorShown = false;
    // Partidos ENRIQUECIDOS: id del partido → evento ESPN.
    private static final Map<String, Ev> byMatch = new ConcurrentHashMap<>();

    /**
     * Holds the context from the latest ensure call weakly, so background threads never keep an
     * Activity alive. If it has been collected, notifyUi and showError do nothing.
     */
    private static volatile WeakReference<Context> listener = new WeakReference<>(null);

    // Palabras que NO identifican un club (se ignoran al emparejar por nombre).
    private static final Set<String> STOP_WORDS = new HashSet<>();
    static {
        // tokens already drops any word shorter than three letters, so only the longer entries
        // here (such as club, united or sporting) change the result. Two-letter entries have no
        // effect.
        for (String w : new String[]{"fc", "cf", "sc", "ac", "cd", "ca", "club", "de", "del", "la", "el", "los", "las",
                "the", "vs", "fk", "sk", "nk", "hnk", "afc", "sv", "as", "us", "ud", "sd", "if", "bk", "cfc", "sporting",
                "atletico", "deportivo", "deportes", "real", "city", "united", "fbc", "jk", "en", "espanol", "spanish",
                "hd", "fhd", "sd", "uhd", "4k", "live", "vivo"})
            STOP_WORDS.add(w);
    }

    // Hora "HH:MM" o "HH.MM" al inicio de un rótulo.
    private static final Pattern LEAD_TIME = Pattern.compile("^\\s*(\\d{1,2})[:.](\\d{2})\\b");

    /**
     * One ESPN event. Strings default to "" so the matching code can call isEmpty without null
     * checks. hs and as are -1 while there is no score, state takes the values pre, in or post
     * that apply maps, and start is in UTC epoch seconds. homeTokens and awayTokens are null until
     * index runs, and they must be rebuilt whenever a name changes.
     */
    static final class Ev {
        String sport = "", league = "", id = "", leagueName = "", leagueLogo = "";
        String home = "", away = "", homeAlt = "", awayAlt = "", homeLogo = "", awayLogo = "", venue = "", city = "";
        String state = "pre";
        long start = 0L;
        int hs = -1, as = -1, elapsed = 0;
        Set<String> homeTokens, awayTokens;

        /**
         * Writes every field except the token sets, which are not serialized. fromJson rebuilds
         * them through index.
         */
        JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject();
            o.put("sport", sport); o.put("league", league); o.put("id", id);
            o.put("leagueName", leagueName); o.put("leagueLogo", leagueLogo);
            o.put("home", home); o.put("away", away); o.put("homeAlt", homeAlt); o.put("awayAlt", awayAlt);
            o.put("homeLogo", homeLogo); o.put("awayLogo", awayLogo); o.put("venue", venue); o.put("city", city);
            o.put("state", state); o.put("start", start); o.put("hs", hs); o.put("as", as); o.put("elapsed", elapsed);
            return o;
        }

        /**
         * The defaults mirror the field initializers: a missing state becomes pre, missing scores
         * become -1, and a missing start becomes 0.
         */
        static Ev fromJson(JSONObject o) {
            Ev e = new Ev();
            e.sport = o.optString("sport"); e.league = o.optString("league"); e.id = o.optString("id");
            e.leagueName = o.optString("leagueName"); e.leagueLogo = o.optString("leagueLogo");
            e.home = o.optString("home"); e.away = o.optString("away");
            e.homeAlt = o.optString("homeAlt"); e.awayAlt = o.optString("awayAlt");
            e.homeLogo = o.optString("homeLogo"); e.awayLogo = o.optString("awayLogo");
            e.venue = o.optString("venue"); e.city = o.optString("city");
            e.state = o.optString("state", "pre"); e.start = o.optLong("start");
            e.hs = o.optInt("hs", -1); e.as = o.optInt("as", -1); e.elapsed = o.optInt("elapsed", 0);
            e.index();
            return e;
        }

        /**
         * Joins the display name with the alternate names (short name, name, location,
         * abbreviation), so a provider label that uses any of these can still match.
         */
        void index() {
            homeTokens = tokens(home + " " + homeAlt);
            awayTokens = tokens(away + " " + awayAlt);
        }
    }

    /** Palabras significativas de un nombre de equipo (sin palabras genéricas). */
    static Set<String> tokens(String name) {
        // Splits on single spaces, so runs of spaces produce empty pieces that the length check
        // discards. For example, if norm returns "real madrid cf", only "madrid" is kept: "real"
        // is a stop word and "cf" is too short.
        HashSet<String> out = new HashSet<>();
        for (String t : MatchesLogic.norm(name).split(" ")) {
            if (t.length() < 3 || STOP_WORDS.contains(t)) continue;
            out.add(t);
        }
        return out;
    }

    /** Puntaje de coincidencia de las palabras de {@code a} en {@code b}: una palabra
     *  idéntica vale 2; una palabra de 5+ letras que sea prefijo de otra de 5+ letras
     *  (o al revés) vale 1. Las palabras más cortas solo cuentan si son idénticas. */
    private static int overlap(Set<String> a, Set<String> b) {
        // Each word of a scores at most once. With a = {manchester, utd} and b = {manchester,
        // united}, "manchester" adds 2, while "utd" is under five letters and is not identical, so
        // the total is 2. "inter" against "internazionale" adds 1 through the prefix rule.
        int n = 0;
        for (String t : a) {
            if (b.contains(t)) { n += 2; continue; }
            if (t.length() < 5) continue;
            for (String u : b) if (u.length() >= 5 && (u.startsWith(t) || t.startsWith(u))) { n++; break; }
        }
        return n;
    }

    // Separador "vs" con guion incluido (no usado por teamsOf, que compila el suyo).
    private static final Pattern VS = Pattern.compile("\\s+(vs\\.?|v\\.?|x|@|at|-)\\s+", Pattern.CASE_INSENSITIVE);

    /** Extrae el cruce {local, visita} de un título "A vs B" (quitando code-tags y competición). */
    static String[] teamsOf(String title) {
        // A null title yields null, which enrich treats the same as an unparseable one and adds
        // the match to the time-correction list.
        if (title == null) return null;
        // Removes bracketed or parenthesized tags such as quality or language markers before any
        // splitting, so their contents cannot be read as team names.
        String t = title.replaceAll("[\\[\\(][^\\]\\)]*[\\]\\)]", " ");
        // Queda solo el bloque del partido: el que tiene el "vs", separando por
        // " | " o " - " los prefijos de competición ("Soccer - NHL: A vs B").
        String seg = null;
        // The title is split on " | ", " - " or a spaced en dash. The first piece that contains a
        // spaced separator word (vs, v, x, @, at) is taken as the match block; if no piece has
        // one, the result is null.
        for (String p : t.split("\\s+[|]\\s+|\\s+[-\u2013]\\s+"))
            if (p.matches("(?i).*\\s(vs\\.?|v\\.?|x|@|at)\\s.*")) { seg = p; break; }
        if (seg == null) return null;
        // A colon preceded by a non-digit is treated as a competition prefix and everything before
        // it is dropped: "NHL: A vs B" becomes " A vs B". In "20:30 A vs B" the text before the
        // colon ends in a digit, so the time is kept here and removed a few lines below.
        int c = seg.lastIndexOf(':');
        if (c >= 0 && c < seg.length() - 1 && !seg.substring(0, c).matches(".*\\d$"))
            seg = seg.substring(c + 1);
        // The separator must have whitespace on both sides, so letters inside names (such as the x
        // in "Alex") never split a title. Only the first separator in the block is used.
        Matcher m = Pattern.compile("\\s+(vs\\.?|v\\.?|x|@|at)\\s+", Pattern.CASE_INSENSITIVE).matcher(seg);
        if (!m.find()) return null;
        String a = seg.substring(0, m.start()).trim();
        String b = seg.substring(m.end()).trim();
        // Only the first team can carry a leading time such as "20:30 " or "20.30 ", so only it is
        // stripped. The time is stripped before the emptiness check, so a block made only of a
        // time and a separator is rejected.
        a = a.replaceAll("^\\d{1,2}[:.]\\d{2}\\s*", "").trim();
        if (a.isEmpty() || b.isEmpty()) return null;
        String sep = m.group(1).toLowerCase(Locale.ROOT);
        // With "@" or "at", the first-named team is the visitor, so the order is swapped: "Lakers
        // @ Celtics" gives {Celtics, Lakers}.
        if (sep.equals("@") || sep.equals("at")) return new String[]{b, a};
        return new String[]{a, b};
    }

    /** Enriquece con logos+hora reales de ESPN sin agregar opciones de canal. */
    static void enrich(List<MatchesLogic.Match> matches) { enrich(matches, null); }

    // ── Opciones de canal casadas por nombre con el catálogo recibido ──────────
    /** Canal del catálogo con sus tokens de nombre precomputados. */
    private static final class ChanTok {
        /**
         * A catalog channel with its numeric id, its raw name, and its precomputed name tokens.
         * Instances are shared by every match that gets this channel as an option.
         */
        final int id; final String name; final Set<String> tokens;
        ChanTok(int id, String name, Set<String> tokens) { this.id = id; this.name = name; this.tokens = tokens; }
    }
    /**
     * The catalog array last tokenized, compared by identity. Together with chanSourceLen and
     * chanTokens it is only read and written inside the synchronized methods.
     */
    private static JSONArray chanSource;
    /**
     * Starts at -1 so that it can never equal a real length.
     */
    private static int chanSourceLen = -1;
    /**
     * The tokenized form of chanSource; it is replaced as a whole list whenever the catalog
     * changes.
     */
    private static List<ChanTok> chanTokens = new ArrayList<>();
    // Cache por evento: liga:eventId → los canales casados con ESE evento.
    private static final Map<String, List<ChanTok>> optionsCache = new HashMap<>();

    /** Tokens del catálogo cacheados (se recalculan si cambia el array o su largo). */
    private static synchronized List<ChanTok> channelTokens(JSONArray arr) {
        // The cache is reused only for the same array object with the same length. Appending
        // entries invalidates it, but editing entries in place without changing the length does
        // not.
        if (arr == chanSource && arr.length() == chanSourceLen) return chanTokens;
        List<ChanTok> l = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject c = arr.optJSONObject(i);
            if (c == null) continue;
            // Entries without a positive stream_id or without a name are skipped, so every option
            // added later has a usable id and label.
            int id = c.optInt("stream_id", 0);
            String nm = c.optString("name", "");
            if (id <= 0 || nm.isEmpty()) continue;
            // ≥2 tokens: descarta canales de una sola palabra significativa, que
            // casarían por casualidad con cualquier evento.
            Set<String> tk = tokens(nm);
            if (tk.size() >= 2) l.add(new ChanTok(id, nm, tk));
        }
        // The candidate lists in optionsCache point to ChanTok objects built from the old catalog.
        // They are dropped so that events are matched again against the new one.
        chanSource = arr; chanSourceLen = arr.length(); chanTokens = l;
        optionsCache.clear();
        return chanTokens;
    }

    /** Agrega al partido los canales del catálogo cuyo nombre casa con ambos
     *  equipos del evento, sin repetir ids ni nombres ya presentes. */
    private static synchronized void addOptions(MatchesLogic.Match m, Ev ev, JSONArray channels) {
        // With no catalog, the match keeps only its existing channels, and neither cache is
        // touched.
        if (channels == null || channels.length() == 0) return;
        List<ChanTok> all = channelTokens(channels);
        // Casados UNA vez por evento y reutilizados en cada ciclo de enrich.
        String key = ev.league + ":" + ev.id;
        List<ChanTok> cand = optionsCache.get(key);
        if (cand == null) {
            cand = new ArrayList<>();
            for (ChanTok c : all) {
                // El nombre del canal debe casar en ambos sentidos con local y con visita.
                int ah = overlap(ev.homeTokens, c.tokens), ha = overlap(c.tokens, ev.homeTokens);
                int aa = overlap(ev.awayTokens, c.tokens), ag = overlap(c.tokens, ev.awayTokens);
                if (ah == 0 || ha == 0 || aa == 0 || ag == 0) continue;
                cand.add(c);
            }
            optionsCache.put(key, cand);
        }
        // Se omiten los canales cuyo id o nombre normalizado ya tiene el partido.
        Set<Object> have = new HashSet<>();
        Set<String> nameSeen = new HashSet<>();
        for (MatchesLogic.Channel existing : m.channels) {
            have.add(existing.id);
            nameSeen.add(MatchesLogic.norm(existing.name));
        }
        for (ChanTok c : cand) {
            if (!have.contains(c.id) && !nameSeen.contains(MatchesLogic.norm(c.name))) {
                // New options go after the match's existing channels, in catalog order. have is
                // updated so that a repeated id within the candidates is added only once.
                m.channels.add(new MatchesLogic.Channel(c.id, c.name));
                have.add(c.id);
            }
        }
    }

    /** Enriquece los partidos YA armados con logos, liga y hora reales. */
    static void enrich(List<MatchesLogic.Match> matches, JSONArray channels) {
        // An empty or null list returns early and leaves liveMatched as it was after the previous
        // call.
        if (matches == null || matches.isEmpty()) return;
        // The events reference is read once, so every match in this call is paired against the
        // same list even if a fetch replaces it mid-loop.
        List<Ev> es = events;
        // Seconds, to match Ev.start, which is in UTC epoch seconds.
        long now = System.currentTimeMillis() / 1000L;
        // 1) Emparejar los partidos y votar el desfase entre la hora del rótulo y
        //    el epoch UTC de cada par casado nuevo. 2) Corregir la hora de los que
        //    no casaron usando el desfase más votado.
        Map<Integer, Integer> votes = new HashMap<>();
        List<MatchesLogic.Match> auxiliares = new ArrayList<>();
        boolean live = false;
        for (MatchesLogic.Match m : matches) {
            if (m == null) continue;
            // Con logo y visita propios y sin enriquecer antes: se deja como está.
            if (!m.homeLogo.isEmpty() && !m.away.isEmpty() && !byMatch.containsKey(m.id)) continue;
            // A match with no away team has its whole label in home, so that label is parsed as
            // is. The label is read before apply overwrites home with the ESPN name.
            String title = m.away.isEmpty() ? m.home : m.home + " vs " + m.away;
            Ev ev = byMatch.get(m.id);
            if (ev != null) {
                // Ya enriquecido: adoptar su versión vigente del cache fresco.
                Ev nuevo = findById(es, ev);
                if (nuevo != null) ev = nuevo;
            } else {
                // Matches whose label cannot be split into two teams, or that find no ESPN event,
                // are collected for time correction instead of being enriched.
                String[] tv = teamsOf(title);
                if (tv == null) {
                    auxiliares.add(m);
                    continue;
                }
                ev = bestMatch(es, tv[0], tv[1], now);
                if (ev == null) {
                    auxiliares.add(m);
                    continue;
                }
                // Only first-time pairings vote, because later cycles skip this branch. Each vote
                // compares the provider's label time with the event's real UTC start.
                Integer oct = providerOffset(title, ev.start);
                if (oct != null) {
                    Integer count = votes.get(oct);
                    votes.put(oct, count == null ? 1 : count + 1);
                }
            }
            // Recording the pairing makes later cycles take the findById branch, and makes
            // enriched and detail recognize this match id.
            byMatch.put(m.id, ev);
            apply(m, ev);
            // A failure while adding channel options is swallowed so that it cannot stop the
            // remaining matches from being enriched.
            try { addOptions(m, ev, channels); } catch (Throwable ignored) {}
            if ("in".equals(ev.state)) live = true;
        }
        // Reflects only the matches passed in this call. If none of them is live, ensure returns
        // to the hourly interval.
        liveMatched = live;
        // Desfase más votado en este ciclo.
        if (!votes.isEmpty()) {
            // Counts must be strictly greater to win, so on a tie the winner is whichever offset
            // HashMap iteration reaches first. When this call produced no votes, the previous
            // lastOffset is kept.
            int best = 0, bestN = -1;
            for (Map.Entry<Integer, Integer> e : votes.entrySet())
                if (e.getValue() > bestN) { bestN = e.getValue(); best = e.getKey(); }
            lastOffset = best;
        }
        // Partidos sin emparejar con rótulo "HH:MM": su hora se recalcula con el
        // desfase conocido, tomando el día (±1) más cercano a ahora. Solo se aplica
        // si queda más de 5 min en el futuro y difiere en más de 10 min.
        if (lastOffset != Integer.MIN_VALUE && !auxiliares.isEmpty()) {
            int off = lastOffset;
            for (MatchesLogic.Match m : auxiliares) {
                Matcher lt = LEAD_TIME.matcher(m.home);
                if (!lt.find()) continue;
                // Example: with lastOffset -180, a label of "21:00" gives tmin 1260 and tl = (1260
                // + 180) mod 1440 = 0, which is 00:00 UTC. Hours of 24 or more make tmin reach
                // 1440 and are skipped.
                int tmin = Integer.parseInt(lt.group(1)) * 60 + Integer.parseInt(lt.group(2));
                if (tmin >= 1440) continue;
                int tl = (tmin - off) % 1440; if (tl < 0) tl += 1440;
                // This is UTC midnight of the current day. The loop tries that midnight for
                // yesterday, today and tomorrow, adds tl minutes to each, and keeps the candidate
                // closest to now.
                long day = now / 86400L * 86400L;
                long target = -1, bd = Long.MAX_VALUE;
                for (int dd = -1; dd <= 1; dd++) {
                    long cand = day + dd * 86400L + tl * 60L;
                    long x = Math.abs(cand - now);
                    if (x < bd) { bd = x; target = cand; }
                }
                // A corrected time is written only if it is more than 5 minutes ahead and more
                // than 10 minutes away from the stored start. Because the new time lies in the
                // future, a match marked live is turned back to upcoming.
                if (target > now + 300 && Math.abs(target - m.start) > 600) {
                    m.start = target;
                    if ("live".equals(m.status)) m.status = "upcoming";
                }
            }
        }
    }

    /** Desfase de un rótulo "HH:MM" contra el minuto UTC del inicio del evento,
     *  llevado a -720..720 y redondeado al cuarto de hora; null si no hay hora
     *  o supera ±14 h. */
    private static Integer providerOffset(String title, long start) {
        // Example: label "19:30" gives tmin 1170, and an event starting at 22:30 UTC gives u 1350.
        // d = (1170 - 1350) mod 1440 = 1260, which is folded to -180, and rounding to 15 minutes
        // keeps -180, so the label runs three hours behind UTC.
        Matcher lt = LEAD_TIME.matcher(title);
        if (!lt.find()) return null;
        int tmin = Integer.parseInt(lt.group(1)) * 60 + Integer.parseInt(lt.group(2));
        if (tmin >= 1440) return null;
        // Epoch seconds count from UTC midnight, so the remainder modulo 86400 divided by 60 is
        // the UTC minute of the day.
        int u = (int) ((start % 86400L) / 60L);
        int d = (tmin - u) % 1440; if (d < 0) d += 1440;
        if (d > 720) d -= 1440;
        int oct = Math.round(d / 15f) * 15;
        return Math.abs(oct) <= 840 ? oct : null;
    }

    /** Localiza, en la lista VIGENTE, el mismo partido (id estable de ESPN) de uno
     *  ya enriquecido, para reaplicar su estado/marcador del ciclo actual. */
    private static Ev findById(List<Ev> es, Ev cached) {
        // Linear scan matching on both id and league, which is the same pair used as the
        // deduplication key when fetching.
        for (Ev e : es)
            if (e.id.equals(cached.id) && e.league.equals(cached.league)) return e;
        return null;
    }

    /** Evento de ESPN más afín al par de equipos (tolerando orden local/visita). */
    private static Ev bestMatch(List<Ev> es, String h, String a, long now) {
        // A team whose name reduces to no significant words, such as one made only of stop words,
        // cannot be matched, so the method returns null at once.
        Set<String> H = tokens(h), A = tokens(a);
        if (H.isEmpty() || A.isEmpty()) return null;
        Ev best = null; long bestScore = 0;
        for (Ev e : es) {
            // Events more than 40 hours from now are ignored, so a fixture from another week with
            // the same teams is not picked.
            if (Math.abs(e.start - now) > 40 * 3600L) continue;
            // Cada equipo debe casar (bidireccional) en su lado, O los dos cruzados.
            int direct = Math.min(overlap(H, e.homeTokens), overlap(e.homeTokens, H)) > 0
                    && Math.min(overlap(A, e.awayTokens), overlap(e.awayTokens, A)) > 0
                    ? overlap(H, e.homeTokens) + overlap(A, e.awayTokens) : 0;
            int cross = Math.min(overlap(H, e.awayTokens), overlap(e.awayTokens, H)) > 0
                    && Math.min(overlap(A, e.homeTokens), overlap(e.homeTokens, A)) > 0
                    ? overlap(H, e.awayTokens) + overlap(A, e.homeTokens) : 0;
            int s = Math.max(direct, cross);
            if (s <= 0) continue;
            // Token score dominates, and distance in minutes breaks ties. For example, s = 4 with
            // a start 90 minutes away scores 3,999,910. Within the 40-hour window the distance
            // never exceeds 2,400 minutes, so any positive s beats the initial 0.
            long score = (long) s * 1_000_000L - Math.abs(e.start - now) / 60L;
            if (score > bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    /** Vuelca los metadatos ENRIQUECIDOS en el partido (sin tocar sus channels). */
    private static void apply(MatchesLogic.Match m, Ev e) {
        // Overwrites names, logos, competition, start, venue and status with the ESPN values, and
        // clears round. The channel list is left as it is.
        m.home = e.home; m.away = e.away;
        m.homeLogo = e.homeLogo; m.awayLogo = e.awayLogo;
        m.competition = e.leagueName; m.competitionLogo = e.leagueLogo;
        m.round = "";
        m.start = e.start; m.venue = e.venue; m.city = e.city;
        // in maps to live, post to finished, and every other state to upcoming.
        m.status = "in".equals(e.state) ? "live" : ("post".equals(e.state) ? "finished" : "upcoming");
        // Before kickoff, or when either score is missing, the scores become -1 and elapsed
        // becomes 0, so the app does not show a 0-0 for a game that has not started.
        if ("pre".equals(e.state) || e.hs < 0 || e.as < 0) { m.scoreHome = -1; m.scoreAway = -1; m.elapsed = 0; }
        else { m.scoreHome = e.hs; m.scoreAway = e.as; m.elapsed = e.elapsed; }
    }

    /**
     * PARTIDOS de ESPN dentro de la ventana visible (de 6 h atrás a 36 h adelante),
     * con horario real, logos y liga, y con las opciones de canal casadas con el
     * catálogo recibido. Consume el cache de {@link #ensure}.
     */
    static List<MatchesLogic.Match> partidos(Context ctx, JSONArray channels, long now) {
        // ensure only starts a background fetch, so this call works on whatever is cached now. On
        // a first cold start with no saved cache it returns an empty list.
        ArrayList<MatchesLogic.Match> out = new ArrayList<>();
        try {
            ensure(ctx);
            // The window keeps games that started up to 6 hours ago (possibly live or just
            // finished) and games up to 36 hours ahead.
            long desde = now - 6L * 3600;  // 6 h atrás
            long hasta = now + 36L * 3600; // 36 h adelante
            for (Ev e : events) {
                if (e == null || e.home.isEmpty() || e.away.isEmpty()) continue;
                if (e.start < desde || e.start > hasta) continue;
                MatchesLogic.Match m = new MatchesLogic.Match();
                // Each match id is "espn:" plus the league:id key. Storing it in byMatch lets
                // detail load the summary and lets enriched report true for it.
                m.id = "espn:" + e.league + ":" + e.id;
                apply(m, e);
                byMatch.put(m.id, e);
                try { addOptions(m, e, channels); } catch (Throwable ignored) {}
                out.add(m);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** ¿El partido viene enriquecido con datos de ESPN? */
    static boolean enriched(String matchId) { return matchId != null && byMatch.containsKey(matchId); }

    /** Fuerza el REFRESCO del cache en el próximo {@link #ensure}, aunque sea el
     *  mismo día y no haya vencido el intervalo de refresco. */
    static void forzar() { fetchedDay = ""; fetchedAt = 0; }

    // ── Descarga periódica + cache ──
    //
    // El cache se persiste en SharedPreferences y se recarga al primer uso, para
    // tener datos desde un arranque en frío.

    private static volatile boolean cacheLoaded = false;

    /** Garantiza el cache (en memoria y persistido) del scoreboard de ESPN. Asíncrono. */
    static void ensure(Context ctx) {
        // A null context does nothing, not even replacing the listener.
        if (ctx == null) return;
        // The latest caller becomes the target for the refresh or error notice.
        listener = new WeakReference<>(ctx);
        Context app = ctx.getApplicationContext();
        if (!cacheLoaded) loadCache(app);
        long age = System.currentTimeMillis() - fetchedAt;
        // Returns early when the cache is from today's local date and younger than one hour. The
        // exception is when a live match was paired and the cache is older than two minutes. For
        // example, a cache fetched 3 minutes ago is kept with no live match but refetched with
        // one.
        if (today().equals(fetchedDay) && age <= DAY_REFRESH_MS && !(liveMatched && age > LIVE_REFRESH_MS)) return;
        if (loading) return;
        loading = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    // May take up to the 90-second pool timeout. It runs on this dedicated thread,
                    // never on the caller's.
                    List<Ev> fresh = fetchAll();
                    if (!fresh.isEmpty()) {
                        // Solo se CONFIRMA el cache si la descarga trajo algo: un
                        // scoreboard fallido no pisa los eventos buenos.
                        events = fresh;
                        // fetchedAt and fetchedDay are set before saveCache, because saveCache
                        // writes these fields as they are at that moment.
                        fetchedAt = System.currentTimeMillis();
                        fetchedDay = today();
                        saveCache(app, fresh);
                        ok = true;
                    } else {
                        // Backoff: reintento a los ~5 min en vez de en cada ciclo. The day is
                        // marked too, or ensure's day check would retry at once.
                        fetchedAt = System.currentTimeMillis() - DAY_REFRESH_MS + 5L * 60L * 1000L;
                        fetchedDay = today();
                    }
                } catch (Throwable ignored) {
                    // Mismo backoff ante un fallo de descarga.
                    fetchedAt = System.currentTimeMillis() - DAY_REFRESH_MS + 5L * 60L * 1000L;
                    fetchedDay = today();
                } finally { loading = false; }
                // Runs after loading is cleared. A success asks the screen to refresh, and any
                // failure, including an empty result, leads to the one-time toast.
                if (ok) notifyUi(); else showError();
            }
        }, "espn-deportes");
        // A daemon thread does not keep the process alive if the app shuts down mid-download.
        t.setDaemon(true);
        t.start();
    }

    /**
     * The toast shows lastError, which holds whatever the most recent failing request recorded in
     * any thread. When every page returned fine but with no events, it may be empty.
     */
    private static void showError() {
        if (errorShown) return;
        errorShown = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Context c = listener.get();
                    if (c != null) Toast.makeText(c,
                            "No se pudieron cargar los datos de partidos (ESPN): " + lastError,
                            Toast.LENGTH_LONG).show();
                } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Posts to the main looper and refreshes the screen only if the stored context is a
     * MainActivity that is not finishing. Any other context is ignored.
     */
    private static void notifyUi() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Context c = listener.get();
                    if (c instanceof MainActivity && !((Activity) c).isFinishing())
                        ((MainActivity) c).evxRefresh();
                } catch (Throwable ignored) {}
            }
        });
    }

    /** Día local (yyyyMMdd). */
    private static String today() {
        // Uses the device's local day, so the cache counts as stale from local midnight even
        // though the fetched pages are dated in New York time.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
        f.setTimeZone(TimeZone.getDefault());
        return f.format(new Date());
    }

    /**
     * Produces the merged, de-duplicated event list. The list is empty only if no page yielded a
     * complete event.
     */
    private static List<Ev> fetchAll() throws Exception {
        // Se piden los scoreboards de ayer, hoy y mañana (fechas en hora de
        // Nueva York) de cada liga, en paralelo, sin repetir eventos.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Yesterday, today and tomorrow are taken from the device's current instant but formatted
        // in New York time. The three dates always span the day before through the day after.
        f.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        List<String> days = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        // Formats the current day minus one, then adds one day per step, giving three consecutive
        // dates.
        for (int d = 0; d < 3; d++) { days.add(f.format(c.getTime())); c.add(Calendar.DATE, 1); }
        // Both collections are synchronized because up to eight pool threads add to them at once.
        // seen.add returns false for an event already stored, so an event listed on two dated
        // pages is kept once, in whichever copy arrived first.
        final List<Ev> all = Collections.synchronizedList(new ArrayList<Ev>());
        final Set<String> seen = Collections.synchronizedSet(new HashSet<String>());
        // With 47 leagues and 3 days, that is 141 requests spread over eight threads.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        for (final String[] lg : LEAGUES) {
            for (final String d : days) {
                pool.execute(new Runnable() { @Override public void run() {
                    try {
                        JSONObject root = getJson(BASE + lg[0] + "/" + lg[1] + "/scoreboard?dates=" + d);
                        if (root == null) return;
                        for (Ev e : parseScoreboard(root, lg[0], lg[1]))
                            if (seen.add(e.league + ":" + e.id)) all.add(e);
                    } catch (Throwable ignored) {}
                }});
            }
        }
        pool.shutdown();
        // The result of the wait is ignored. After 90 seconds, whatever has been collected is
        // copied, and tasks that finish later never reach the returned list.
        pool.awaitTermination(90, TimeUnit.SECONDS);
        return new ArrayList<>(all);
    }

    /** HTTP GET → JSONObject, o null ante cualquier error (guardado en lastError). */
    static JSONObject getJson(String url) {
        // Any outcome other than HTTP 200 with valid JSON returns null and records a short reason
        // in lastError, which all threads share, so the last writer wins.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile)");
            int code = conn.getResponseCode();
            if (code != 200) { lastError = "HTTP " + code; return null; }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] tmp = new byte[16384];
            int nr;
            while ((nr = in.read(tmp)) > 0) bo.write(tmp, 0, nr);
            in.close();
            return new JSONObject(bo.toString("UTF-8"));
        } catch (Throwable t) {
            lastError = t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
            return null;
        } finally {
            // The connection is released on every path, including errors.
            if (conn != null) conn.disconnect();
        }
    }

    /** Fecha ISO en UTC ("…T20:30Z") → epoch segundos; 0 ante cualquier error. */
    private static long parseDate(String iso) {
        // Tries the minute, second and millisecond variants in turn and returns the first that
        // parses. A new formatter is built per attempt because SimpleDateFormat is not thread-safe
        // and the parsing runs on parallel pool threads.
        if (iso == null || iso.isEmpty()) return 0;
        String[] fmts = {"yyyy-MM-dd'T'HH:mm'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"};
        for (String fm : fmts) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(fm, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(iso).getTime() / 1000L;
            } catch (Throwable ignored) {}
        }
        return 0;
    }

    // Logo de un equipo/liga: campo "logo" directo o, si no, el primero del array "logos".
    private static String logoOf(JSONObject teamOrLeague) {
        // Returns "" when there is no object, or when neither a logo field nor a first logos entry
        // with an href exists.
        if (teamOrLeague == null) return "";
        String l = teamOrLeague.optString("logo", "");
        if (l.isEmpty()) {
            JSONArray logos = teamOrLeague.optJSONArray("logos");
            if (logos != null && logos.length() > 0 && logos.optJSONObject(0) != null)
                l = logos.optJSONObject(0).optString("href", "");
        }
        return l;
    }

    /**
     * Takes the first number as minutes and adds any "+N" stoppage time, so "90+5'" gives 95 and
     * "67'" gives 67. Text with no digits gives 0.
     */
    private static int clockMinutes(String display) {
        if (display == null) return 0;
        Matcher m = Pattern.compile("(\\d+)").matcher(display);
        if (m.find()) try {
            int v = Integer.parseInt(m.group(1));
            // "90+5'" → 95; "45+2'" → 47
            Matcher plus = Pattern.compile("\\+(\\d+)").matcher(display);
            if (plus.find()) v += Integer.parseInt(plus.group(1));
            return v;
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * The league name and logo come from the page's first leagues entry and are shared by every
     * event on that page. Only the first competition of each event is read.
     */
    static List<Ev> parseScoreboard(JSONObject root, String sport, String league) {
        ArrayList<Ev> out = new ArrayList<>();
        String leagueName = "", leagueLogo = "";
        JSONArray leagues = root.optJSONArray("leagues");
        if (leagues != null && leagues.length() > 0) {
            JSONObject lg = leagues.optJSONObject(0);
            if (lg != null) {
                // Uses name, falls back to abbreviation, and otherwise leaves the value empty.
                leagueName = lg.optString("name", lg.optString("abbreviation", ""));
                leagueLogo = logoOf(lg);
            }
        }
        JSONArray events = root.optJSONArray("events");
        if (events == null) return out;
        for (int i = 0; i < events.length(); i++) {
            JSONObject ev = events.optJSONObject(i);
            if (ev == null) continue;
            JSONArray comps = ev.optJSONArray("competitions");
            JSONObject comp = (comps != null && comps.length() > 0) ? comps.optJSONObject(0) : null;
            if (comp == null) continue;
            JSONArray cm = comp.optJSONArray("competitors");
            // Events with fewer than two competitors cannot form a pairing and are skipped.
            if (cm == null || cm.length() < 2) continue;

            Ev e = new Ev();
            e.sport = sport; e.league = league; e.id = ev.optString("id", "");
            e.leagueName = leagueName; e.leagueLogo = leagueLogo;
            // Prefers the competition's date over the event's. An unparseable date gives 0, and
            // that event is then dropped by the final check.
            e.start = parseDate(comp.optString("date", ev.optString("date", "")));

            for (int k = 0; k < cm.length(); k++) {
                JSONObject c = cm.optJSONObject(k);
                if (c == null) continue;
                JSONObject team = c.optJSONObject("team");
                if (team == null) continue;
                String name = team.optString("displayName", team.optString("name", ""));
                // Joins short name, name, location and abbreviation with spaces. Missing parts
                // leave extra spaces, which tokens ignores.
                String alt = team.optString("shortDisplayName", "") + " " + team.optString("name", "")
                        + " " + team.optString("location", "") + " " + team.optString("abbreviation", "");
                int score = -1;
                // The score is parsed as a double and truncated, so "2" gives 2. An empty or
                // non-numeric score stays -1.
                try { String s = c.optString("score", ""); if (!s.isEmpty()) score = (int) Double.parseDouble(s); } catch (Throwable ignored) {}
                // Any competitor not marked away is stored as home. If neither competitor is
                // marked away, the last one read ends up as home and the away fields stay empty,
                // so the event is dropped.
                if ("away".equals(c.optString("homeAway"))) {
                    e.away = name; e.awayAlt = alt; e.awayLogo = logoOf(team); e.as = score;
                } else {
                    e.home = name; e.homeAlt = alt; e.homeLogo = logoOf(team); e.hs = score;
                }
            }
            // Prefers the competition's status over the event's.
            JSONObject st = comp.optJSONObject("status");
            if (st == null) st = ev.optJSONObject("status");
            if (st != null) {
                JSONObject tp = st.optJSONObject("type");
                if (tp != null) e.state = tp.optString("state", "pre");
                // Only soccer fills elapsed; other sports keep 0.
                if ("soccer".equals(sport))
                    e.elapsed = clockMinutes(st.optString("displayClock", ""));
            }
            JSONObject v = comp.optJSONObject("venue");
            if (v != null) {
                e.venue = v.optString("fullName", "");
                JSONObject addr = v.optJSONObject("address");
                if (addr != null) e.city = addr.optString("city", "");
            }
            // Only events with an id, both team names and a parsed start are kept, and their
            // tokens are built before they are added.
            if (!e.id.isEmpty() && !e.home.isEmpty() && !e.away.isEmpty() && e.start > 0) {
                e.index();
                out.add(e);
            }
        }
        return out;
    }

    // ── Cache persistente (arranque en frío con datos) ─────────────────────────

    private static void saveCache(Context ctx, List<Ev> fresh) {
        // Stores the list together with the current fetchedDay and fetchedAt, so a cold start can
        // decide whether the saved data is still fresh. The write is asynchronous, and any failure
        // is ignored.
        try {
            JSONArray arr = new JSONArray();
            for (Ev e : fresh) arr.put(e.toJson());
            JSONObject root = new JSONObject();
            root.put("day", fetchedDay);
            root.put("at", fetchedAt);
            root.put("events", arr);
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
               .edit().putString("cache", root.toString()).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Runs only once per process, because the flag is set first. A missing or corrupt entry leaves
     * the in-memory state unchanged.
     */
    private static void loadCache(Context ctx) {
        // Se marca cargado ANTES de leer: si el prefs falla no se reintenta en
        // cada ciclo.
        cacheLoaded = true;
        try {
            String s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("cache", null);
            if (s == null) return;
            JSONObject root = new JSONObject(s);
            JSONArray arr = root.optJSONArray("events");
            if (arr == null) return;
            ArrayList<Ev> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) list.add(Ev.fromJson(o));
            }
            // Un scoreboard fresco (de red) nunca se pisa con el cache viejo.
            if (events.isEmpty()) {
                events = list;
                fetchedDay = root.optString("day", "");
                fetchedAt = root.optLong("at", 0);
            }
        } catch (Throwable ignored) {}
    }

    // ── Detalle (marcador/estado + lineups/tabla/h2h via summary de ESPN) ──────
    // Solo para los partidos ENRIQUECIDOS; el resto usa MatchesStore.detail.

    /** Detalle del evento desde el summary de ESPN, en un hilo de fondo. */
    static void detail(final Context ctx, final String matchId, final MatchDetail.Callback cb) {
        // Only matches recorded in byMatch use the ESPN summary. Every other id is passed to
        // MatchesStore.detail with the same callback.
        final Ev ev = matchId == null ? null : byMatch.get(matchId);
        if (ev == null) { MatchesStore.detail(ctx, matchId, cb); return; }
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                // Starts as an empty MatchDetail, so the callback always gets a value even when
                // fetching or parsing fails. The callback always runs on the main thread.
                MatchDetail d = new MatchDetail();
                try {
                    String url = BASE + ev.sport + "/" + ev.league + "/summary?event=" + ev.id;
                    // getJson returns null on any error. toDetailJson then builds the status,
                    // venue and score from the cached Ev alone.
                    d = MatchDetail.parse(toDetailJson(getJson(url), ev));
                } catch (Throwable ignored) {}
                final MatchDetail result = d;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() { cb.done(result); }
                });
            }
        }, "espn-detalle");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Reads displayName or name from an object. Any other non-null value is converted to text, and
     * null becomes "".
     */
    private static String teamName(Object team) {
        if (team instanceof JSONObject) {
            JSONObject t = (JSONObject) team;
            return t.optString("displayName", t.optString("name", ""));
        }
        return team == null ? "" : String.valueOf(team);
    }

    /** Normaliza el summary de ESPN al JSON que consume {@link MatchDetail#parse}. */
    static JSONObject toDetailJson(JSONObject summary, Ev ev) throws Exception {
        // Builds the JSON shape that MatchDetail.parse reads: status, venue, an optional score,
        // and, when a summary exists, lineups, standings and h2h.
        JSONObject out = new JSONObject();
        out.put("limited", false);
        // Partido (marcador + estado) — desde el header del summary.
        String state = ev.state; int hs = ev.hs, as = ev.as, elapsed = ev.elapsed;
        String homeTeamId = "", awayTeamId = "";
        if (summary != null) {
            JSONObject header = summary.optJSONObject("header");
            JSONArray comps = header == null ? null : header.optJSONArray("competitions");
            JSONObject comp = (comps != null && comps.length() > 0) ? comps.optJSONObject(0) : null;
            if (comp != null) {
                JSONObject st = comp.optJSONObject("status");
                if (st != null) {
                    JSONObject tp = st.optJSONObject("type");
                    if (tp != null) state = tp.optString("state", state);
                    if ("soccer".equals(ev.sport)) elapsed = clockMinutes(st.optString("displayClock", ""));
                }
                JSONArray cm = comp.optJSONArray("competitors");
                if (cm != null) for (int k = 0; k < cm.length(); k++) {
                    JSONObject c = cm.optJSONObject(k);
                    if (c == null) continue;
                    int s = -1;
                    // An empty or non-numeric score fails the parse and stays -1, so a missing
                    // score in the header removes the score block below.
                    try { s = (int) Double.parseDouble(c.optString("score", "")); } catch (Throwable ignored) {}
                    String tid = c.optString("id", "");
                    if (tid.isEmpty() && c.optJSONObject("team") != null) tid = c.optJSONObject("team").optString("id", "");
                    // The team ids saved here are what sameTeam uses later to find both clubs in
                    // the standings.
                    if ("away".equals(c.optString("homeAway"))) { as = s; awayTeamId = tid; } else { hs = s; homeTeamId = tid; }
                }
            }
        }
        // Same state-to-status mapping as apply.
        out.put("status", "in".equals(state) ? "live" : ("post".equals(state) ? "finished" : "upcoming"));
        // "Info" — estadio/ciudad (por defecto los guardados en el evento).
        JSONObject venue = new JSONObject();
        venue.put("name", ev.venue); venue.put("city", ev.city);
        if (summary != null) {
            JSONObject gi = summary.optJSONObject("gameInfo");
            JSONObject v = gi == null ? null : gi.optJSONObject("venue");
            if (v != null) {
                venue.put("name", v.optString("fullName", ev.venue));
                JSONObject addr = v.optJSONObject("address");
                if (addr != null) venue.put("city", addr.optString("city", ev.city));
            }
        }
        out.put("venue", venue);
        // The score block is left out before kickoff and whenever either score is missing.
        if (!"pre".equals(state) && hs >= 0 && as >= 0) {
            JSONObject sc = new JSONObject();
            sc.put("home", hs); sc.put("away", as); sc.put("elapsed", elapsed);
            out.put("score", sc);
        }
        // Without a summary, the output holds only status, venue and score. Lineups, standings and
        // h2h are absent rather than empty.
        if (summary == null) return out;
        // Alineaciones — rosters: starter=true es el 11 titular.
        JSONArray rosters = summary.optJSONArray("rosters");
        if (rosters != null && rosters.length() > 0) {
            JSONObject lineups = new JSONObject();
            boolean any = false;
            for (int r = 0; r < rosters.length(); r++) {
                JSONObject ro = rosters.optJSONObject(r);
                if (ro == null) continue;
                JSONObject team = new JSONObject();
                team.put("team", teamName(ro.opt("team")));
                team.put("formation", ro.optString("formation", ""));
                JSONArray start = new JSONArray(), bench = new JSONArray();
                JSONArray list = ro.optJSONArray("roster");
                if (list != null) for (int i = 0; i < list.length(); i++) {
                    JSONObject p = list.optJSONObject(i);
                    if (p == null) continue;
                    JSONObject ath = p.optJSONObject("athlete");
                    String pname = ath == null ? "" : ath.optString("displayName", "");
                    if (pname.isEmpty()) continue;
                    JSONObject pj = new JSONObject();
                    int n = 0;
                    // A missing or non-numeric jersey number becomes 0.
                    try { n = Integer.parseInt(p.optString("jersey", "0").trim()); } catch (Throwable ignored) {}
                    pj.put("n", n); pj.put("name", pname);
                    JSONObject pos = p.optJSONObject("position");
                    pj.put("pos", pos == null ? "" : pos.optString("abbreviation", ""));
                    // Players flagged as starters go to startXI; everyone else goes to subs.
                    if (p.optBoolean("starter", false)) start.put(pj); else bench.put(pj);
                }
                team.put("startXI", start); team.put("subs", bench);
                if (start.length() > 0) any = true;
                // A roster not marked away is stored as home. A later roster with the same side
                // replaces the earlier one.
                boolean isHome = !"away".equals(ro.optString("homeAway"));
                lineups.put(isHome ? "home" : "away", team);
            }
            // True if at least one team listed any starter.
            lineups.put("available", any);
            out.put("lineups", lineups);
        }
        // Clasificación — grupo que contiene a alguno de los dos equipos.
        JSONObject std = summary.optJSONObject("standings");
        JSONArray groups = std == null ? null : std.optJSONArray("groups");
        if (groups != null && groups.length() > 0) {
            JSONObject pick = null;
            // Picks the first group listing either club, by id or normalized name. If no group
            // does, the first group is used.
            for (int g = 0; g < groups.length() && pick == null; g++) {
                JSONObject grp = groups.optJSONObject(g);
                JSONArray entries = entriesOf(grp);
                if (entries == null) continue;
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject en = entries.optJSONObject(i);
                    if (en == null) continue;
                    if (sameTeam(en, ev.home, homeTeamId) || sameTeam(en, ev.away, awayTeamId)) { pick = grp; break; }
                }
            }
            if (pick == null) pick = groups.optJSONObject(0);
            JSONArray entries = entriesOf(pick);
            if (entries != null && entries.length() > 0) {
                JSONArray rows = new JSONArray();
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject en = entries.optJSONObject(i);
                    if (en == null) continue;
                    Map<String, Double> s = stats(en);
                    JSONObject r = new JSONObject();
                    // Falls back to the 1-based position in the entry list when no rank stat
                    // exists.
                    r.put("rank", (int) get(s, i + 1, "rank"));
                    r.put("team", teamName(en.opt("team")));
                    // Logo: en "logo" (string o array) y, si no, dentro del objeto "team".
                    Object lo = en.opt("logo");
                    String url = "";
                    if (lo instanceof JSONArray && ((JSONArray) lo).length() > 0 && ((JSONArray) lo).optJSONObject(0) != null)
                        url = ((JSONArray) lo).optJSONObject(0).optString("href", "");
                    else if (lo instanceof String) url = (String) lo;
                    if (url.isEmpty() && en.opt("team") instanceof JSONObject) url = logoOf(en.optJSONObject("team"));
                    r.put("logo", url);
                    // For each column the candidate stat names are tried in order, and the first
                    // present and non-NaN value wins, otherwise 0. Points fall back to wins for
                    // tables that have no points column.
                    r.put("played", (int) get(s, 0, "gamesPlayed", "gp"));
                    r.put("won", (int) get(s, 0, "wins", "w"));
                    r.put("draw", (int) get(s, 0, "ties", "draws", "t"));
                    r.put("lost", (int) get(s, 0, "losses", "l"));
                    r.put("gf", (int) get(s, 0, "pointsFor", "goalsFor"));
                    r.put("ga", (int) get(s, 0, "pointsAgainst", "goalsAgainst"));
                    r.put("gd", (int) get(s, 0, "pointDifferential", "goalDifference", "differential"));
                    r.put("points", (int) get(s, 0, "points", "wins"));
                    r.put("home", sameTeam(en, ev.home, homeTeamId));
                    r.put("away", sameTeam(en, ev.away, awayTeamId));
                    rows.put(r);
                }
                JSONObject st = new JSONObject();
                st.put("available", rows.length() > 0);
                // Uses the group header, then its name, and prepends the league name when either
                // exists.
                String gname = pick.optString("header", pick.optString("name", ""));
                st.put("title", gname.isEmpty() ? ev.leagueName : ev.leagueName + " · " + gname);
                st.put("rows", rows);
                out.put("standings", st);
            }
        }
        // Enfrentamientos — headToHeadGames[]: se toma el primer bloque de equipo
        // con cruces (hasta 6), resolviendo local/visita por id del equipo.
        JSONArray h2h = new JSONArray();
        JSONArray h2hGames = summary.optJSONArray("headToHeadGames");
        if (h2hGames != null)
        for (int g = 0; g < h2hGames.length() && h2h.length() == 0; g++) {
            JSONObject grp = h2hGames.optJSONObject(g);
            if (grp == null) continue;
            JSONObject teamObj = grp.optJSONObject("team");
            String myName = teamName(teamObj);
            String myId = teamObj == null ? "" : teamObj.optString("id", "");
            JSONArray evs = grp.optJSONArray("events");
            if (evs == null) continue;
            // At most six meetings are kept.
            for (int i = 0; i < evs.length() && h2h.length() < 6; i++) {
                JSONObject e = evs.optJSONObject(i);
                if (e == null) continue;
                JSONObject opp = e.optJSONObject("opponent");
                String oppName = teamName(opp);
                // ¿El local de ESTE cruce fue mi equipo? Sin homeTeamId se usa
                // atVs: "@" = el rival recibió.
                String myHomeId = e.optString("homeTeamId", "");
                // Uses homeTeamId when present. Otherwise the team counts as home unless atVs is
                // "@".
                boolean myWasHome = myHomeId.isEmpty() ? !"@".equals(e.optString("atVs", ""))
                                                       : myHomeId.equals(myId);
                JSONObject m = new JSONObject();
                m.put("ts", parseDate(e.optString("gameDate", "")));
                m.put("competition", e.optString("leagueName", e.optString("leagueAbbreviation", "")));
                m.put("home", myWasHome ? myName : oppName);
                m.put("away", myWasHome ? oppName : myName);
                String hsc = e.optString("homeTeamScore", "");
                String asc = e.optString("awayTeamScore", "");
                // If a numeric score fails to parse, the two numbers of an "N - M" score text are
                // used instead. When that also fails, the entry may lack one or both scores.
                try {
                    m.put("hs", (int) Double.parseDouble(hsc));
                    m.put("as", (int) Double.parseDouble(asc));
                } catch (Throwable ignored) {
                    // Plan B: los dos números "N - M" del campo "score".
                    String sc = e.optString("score", "");
                    Matcher nm = Pattern.compile("(\\d+)\\s*-\\s*(\\d+)").matcher(sc);
                    if (nm.find()) { m.put("hs", Integer.parseInt(nm.group(1))); m.put("as", Integer.parseInt(nm.group(2))); }
                }
                // Meetings where either team name is unknown are dropped.
                if (!oppName.isEmpty() && !myName.isEmpty()) h2h.put(m);
            }
        }
        out.put("h2h", h2h);
        return out;
    }

    /** Entradas de tabla de un grupo standings (probando las variantes del JSON). */
    private static JSONArray entriesOf(JSONObject grp) {
        // Accepts entries nested under standings or placed directly on the group. Returns null
        // when neither exists.
        if (grp == null) return null;
        JSONObject standings = grp.optJSONObject("standings");
        if (standings != null && standings.optJSONArray("entries") != null) return standings.optJSONArray("entries");
        return grp.optJSONArray("entries");
    }

    /** ¿La entrada de tabla corresponde a este equipo? (por id, o por nombre normalizado). */
    private static boolean sameTeam(JSONObject en, String teamName, String teamId) {
        // Matches by id first, taking it from the entry or else from its team, and only when a
        // team id is known. Otherwise it compares normalized names, and an empty name never
        // matches.
        JSONObject t = en.opt("team") instanceof JSONObject ? en.optJSONObject("team") : null;
        String eid = en.optString("id", t == null ? "" : t.optString("id", ""));
        if (!teamId.isEmpty() && teamId.equals(eid)) return true;
        String entryName = teamName(en.opt("team"));
        return !entryName.isEmpty() && MatchesLogic.norm(entryName).equals(MatchesLogic.norm(teamName));
    }

    /** Estadísticas de una entrada de tabla indexadas por name (caen a displayValue). */
    private static Map<String, Double> stats(JSONObject en) {
        // Each stat is stored under its name, or its type if no name exists. Numeric value is
        // preferred; otherwise displayValue is parsed with "+" removed, so "+12" gives 12. Stats
        // that still cannot be parsed are skipped.
        HashMap<String, Double> m = new HashMap<>();
        JSONArray a = en.optJSONArray("stats");
        if (a == null) return m;
        for (int i = 0; i < a.length(); i++) {
            JSONObject s = a.optJSONObject(i);
            if (s == null) continue;
            String nm = s.optString("name", s.optString("type", ""));
            double v;
            if (s.has("value") && !s.isNull("value")) v = s.optDouble("value", 0);
            else try { v = Double.parseDouble(s.optString("displayValue", "0").replace("+", "")); } catch (Throwable e) { continue; }
            m.put(nm, v);
        }
        return m;
    }

    /**
     * Returns the value of the first listed key that is present and not NaN, or the default if
     * none is.
     */
    private static double get(Map<String, Double> m, double dflt, String... keys) {
        for (String k : keys) { Double v = m.get(k); if (v != null && !v.isNaN()) return v; }
        return dflt;
    }
}
