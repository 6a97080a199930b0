/*
 * Main screen built entirely in code: a vertical column inside a ScrollView inside a FrameLayout
 * root, refilled for each screen. With no saved user it shows a sign-in form; otherwise it shows a
 * home list of sections and starts background start-up work. Network calls run on one shared
 * background executor, and their results come back through the main-thread handler, where the
 * fields the UI reads are assigned. It also serves as the host for the live-TV panel, giving it
 * channel lists, lock checks and playback. Every player launch goes through start(), which checks
 * the account's screen limit first.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pantalla principal: inicio de sesión en el proveedor y una fila por sección. */
public class MainActivity extends Activity implements LiveListPanel.Host {
    /**
     * ARGB colors: page background, row fill, secondary text and the accent used for download
     * links.
     */
    private static final int BG = 0xFF0E1118;
    private static final int ROW = 0xFF202533;
    private static final int MUTED = 0xFF9DA7B8;
    private static final int CYAN = 0xFF19BFD2;
    /**
     * Name of the shared preferences file that holds the day key of the last account reminder.
     */
    private static final String PREFS = "principal";

    /**
     * Static, so all instances of this activity share it. With a single thread, tasks run one at a
     * time in the order they are submitted, so a list request waits behind a loadLive already in
     * the queue.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Brings background results back to the UI thread, because views may only be changed there.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Leídos por AvisosPanel: mientras alguno esté activo no se muestran avisos. */
    private boolean splashActive;
    /**
     * Set to true just before each AccountDialog is shown and set back to false by the closed
     * callback passed to that dialog.
     */
    private boolean accountDialogShowing;

    private Api api;
    /**
     * Stays null until account() runs; blocked() treats null as not blocked.
     */
    private AccountStatus status;
    private FrameLayout root;
    private LinearLayout column;
    /**
     * Empty on the home screen, otherwise the title given to section(); evxRefresh compares it
     * with "Eventos" before redrawing.
     */
    private String shown = "";
    /**
     * Both lists start empty, so the host getters never return null before the first loadLive
     * finishes.
     */
    private JSONArray liveCategories = new JSONArray();
    private JSONArray liveStreams = new JSONArray();
    private List<MatchesLogic.Match> events = new ArrayList<>();
    /**
     * Category ids unlocked with the PIN. Ids are only added here, so they stay unlocked for the
     * life of this activity instance.
     */
    private final Set<String> unlocked = new HashSet<>();
    /**
     * Last channel passed to play(); it is set even when the screen-limit dialog stops the launch.
     */
    private JSONObject playing;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Crash reporting is installed before any other setup in onCreate.
        CrashReport.install(this);
        CrashReport.watchMainThread(this);
        // An empty api.user() means no saved account, which picks the sign-in branch below.
        api = new Api(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        ScrollView scroll = new ScrollView(this);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(16), dp(16), dp(16), dp(16));
        scroll.addView(column);
        // Panels such as LiveListPanel get root, so they can draw over the scrolling column.
        root.addView(scroll);
        setContentView(root);
        if (api.user().isEmpty()) signInForm();
        else {
            home();
            // The account was loaded from storage, so opened(false) checks the login again in the
            // background.
            opened(false);
        }
        CrashReport.showIfPresent(this);
        // Runs after the home screen is built, so Eventos replaces it when the intent asks for it.
        openMatches(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to an activity that is already running gets the same check as the
        // launch intent.
        openMatches(intent);
    }

    /** La notificación de un recordatorio abre Eventos. */
    private void openMatches(Intent intent) {
        // Needs a saved user; on the sign-in form the extra is ignored.
        if (intent != null && intent.getBooleanExtra("open_matches", false) && !api.user().isEmpty()) open("Eventos");
    }

    @Override
    protected void onPostCreate(Bundle state) {
        super.onPostCreate(state);
        // Runs after onCreate, when a saved account has already set the server through
        // opened(false). On a first launch no server is set yet, so opened(true) calls checkOnOpen
        // again after signing in.
        Sessions.checkOnOpen(this);
    }

    // ───────────────────────── Inicio de sesión ─────────────────────────

    private void signInForm() {
        // Clears any earlier screen, because the same column holds every screen.
        column.removeAllViews();
        column.addView(text("TV en Directo", 24, Color.WHITE, true));
        column.addView(text("Inicia sesión con los datos de tu proveedor", 14, MUTED, false));
        final EditText server = field("Servidor (http://host:puerto)", false);
        final EditText user = field("Usuario", false);
        final EditText pass = field("Contraseña", true);
        column.addView(server);
        column.addView(user);
        column.addView(pass);
        final TextView error = text("", 14, 0xFFFF6B6B, false);
        column.addView(error);
        // The error line doubles as a status line and shows "Conectando…" while the request runs.
        column.addView(row("Entrar", "", v -> {
            error.setText("Conectando…");
            // Server and user are trimmed but the password is not, so spaces inside it are kept.
            signIn(server.getText().toString().trim(), user.getText().toString().trim(),
                    pass.getText().toString(), error);
        }));
    }

    private void signIn(String server, final String user, final String pass, final TextView error) {
        final String base = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
        IO.execute(() -> {
            JSONObject info = null;
            String problem = "";
            try {
                // A response without "user_info" leaves info null and problem empty, which leads
                // to the wrong-credentials message below.
                info = Api.login(base, user, pass).optJSONObject("user_info");
            } catch (Exception e) {
                // Any exception, whether network or parsing, gets the same connection message.
                problem = "No se pudo conectar con el servidor.";
            }
            final JSONObject userInfo = info;
            final String failure = problem;
            main.post(() -> {
                // acceptsLogin decides on the main thread. A non-empty failure means the request
                // itself failed, so its message is shown instead.
                if (!AccountStatus.acceptsLogin(userInfo)) {
                    error.setText(failure.isEmpty() ? "Usuario o contraseña incorrectos." : failure);
                    return;
                }
                // Credentials are stored only after the login is accepted.
                api.save(base, user, pass);
                // Home is built first, so the welcome dialog from account() opens over it before
                // opened(true) starts the background work.
                home();
                account(userInfo, true);
                opened(true);
            });
        });
    }

    /** Ventana de bienvenida, de vencida o de recordatorio según el estado de la cuenta. */
    private void account(JSONObject userInfo, boolean welcome) {
        long now = System.currentTimeMillis();
        // Replaces the stored status; blocked() reads this value later.
        status = AccountStatus.from(userInfo, now);
        Runnable closed = () -> accountDialogShowing = false;
        // An expired or disabled account always gets the expired dialog, even on a fresh sign-in.
        if (status.expired || status.disabled) {
            accountDialogShowing = true;
            AccountDialog.showExpired(this, status, closed);
        } else if (welcome) {
            accountDialogShowing = true;
            // The welcome dialog shows only the host part of the saved server address.
            AccountDialog.showWelcome(this, Uri.parse(api.base()).getHost(), status, now, closed);
        } else {
            // The zone offset at this moment, daylight saving included, is used so the day key
            // follows the local calendar day.
            long offset = TimeZone.getDefault().getOffset(now);
            // The key of the last day a reminder was shown, or empty if none was ever shown, is
            // passed to reminderDue.
            String last = getSharedPreferences(PREFS, MODE_PRIVATE).getString("recordatorio", "");
            if (AccountNotice.reminderDue(status, now, offset, last)) {
                // Today's key is written before the dialog opens, so a later call on the same day
                // finds it already stored.
                getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                        .putString("recordatorio", AccountNotice.dayKey(now, offset)).apply();
                accountDialogShowing = true;
                AccountDialog.showReminder(this, status, now, closed);
            }
        }
    }

    /** Trabajo de arranque con una cuenta guardada. */
    private void opened(boolean signedInNow) {
        // Read on the main thread, before the work is handed to the background task.
        final String base = api.base();
        Sessions.setServer(base);
        // After a fresh sign-in the session check has to run here, because the onPostCreate check
        // ran before any server was set.
        if (signedInNow) Sessions.checkOnOpen(this);
        DeviceHeartbeat.send(this);
        VlcEngine.warmUp(this);
        MatchesStore.refresh(this, false, this::evxRefresh);
        Refresco.alAbrir(this);
        // The application context is captured for the background task in place of the activity.
        final Context app = getApplicationContext();
        IO.execute(() -> {
            JSONObject userInfo = null;
            // After a fresh sign-in, signIn has already passed its user_info to account(), so
            // login is repeated only for a saved account.
            if (!signedInNow) {
                try {
                    // A failed login leaves userInfo null, and no account dialog is shown.
                    userInfo = Api.login(base, api.user(), api.password()).optJSONObject("user_info");
                } catch (Exception ignored) {}
            }
            JSONObject cfg = null;
            try {
                // If any step in this block throws, the steps after it are skipped. For example,
                // if applyRemote fails, the kids filter is not configured, but cfg keeps the
                // config that was already fetched.
                cfg = api.config();
                TmdbKeys.applyRemote(app, cfg);
                KidsFilter.configure(cfg);
            } catch (Exception ignored) {}
            final JSONObject info = userInfo;
            final JSONObject config = cfg;
            main.post(() -> {
                // The activity may have closed while the requests ran.
                if (isFinishing()) return;
                if (info != null) account(info, false);
                // Receives the config even when it is null because fetching it failed.
                AvisosPanel.alAbrir(this, config);
            });
        });
    }

    /** Películas, series y TV en vivo quedan cerradas con la cuenta vencida o desactivada. */
    private boolean blocked() {
        // Allows access while status is still null, for example before a saved account's
        // background login returns. Otherwise it shows the expired dialog as a side effect.
        if (status == null || !(status.expired || status.disabled)) return false;
        accountDialogShowing = true;
        AccountDialog.showExpired(this, status, () -> accountDialogShowing = false);
        return true;
    }

    // ───────────────────────── Inicio ─────────────────────────

    private void home() {
        // Clearing shown stops a pending evxRefresh from drawing Eventos over the home screen.
        shown = "";
        column.removeAllViews();
        column.addView(text("TV en Directo", 24, Color.WHITE, true));
        String[] sections = {"TV en vivo", "Películas", "Series", "Eventos", "Música", "Video", "Perfil"};
        // Each row's listener captures its own section name.
        for (final String name : sections) column.addView(row(name, "", v -> open(name)));
    }

    private void open(String section) {
        // Only these three sections check the account state; the rest open whatever the status.
        if ((section.equals("TV en vivo") || section.equals("Películas") || section.equals("Series")) && blocked()) return;
        switch (section) {
            case "TV en vivo":
                // loadLive posts its assignment of the lists before this task posts the panel. The
                // handler runs posts in order, so the panel sees the new lists; if loading fails,
                // it opens with the previous lists.
                IO.execute(() -> {
                    loadLive();
                    main.post(() -> new LiveListPanel(this, root, this).open());
                });
                break;
            case "Películas":
                categories("Películas", "get_vod_categories", "get_vod_streams", this::film);
                break;
            case "Series":
                categories("Series", "get_series_categories", "get_series", this::series);
                break;
            case "Perfil":
                profile();
                break;
            case "Música":
            case "Video":
                // abrir returns false when the section cannot open, and a toast explains why.
                if (!Tube.abrir(this, section.equals("Música"))) {
                    android.widget.Toast.makeText(this, section + " necesita Android 8 o más reciente.", android.widget.Toast.LENGTH_LONG).show();
                }
                break;
            case "Eventos":
                // The cached events are shown at once; evxRefresh redraws them if Eventos is still
                // on screen when it finishes.
                showEvents();
                evxRefresh();
                break;
            default:
                break;
        }
    }

    /** Una sección nueva en la columna, con su fila para volver al inicio. */
    private void section(String title) {
        // shown is set before the column is cleared, so the visible title and shown always agree.
        shown = title;
        column.removeAllViews();
        column.addView(row("‹ Volver", "", v -> home()));
        column.addView(text(title, 22, Color.WHITE, true));
    }

    // ───────────────────────── Perfil ─────────────────────────

    private void profile() {
        section("Perfil");
        column.addView(text(api.user() + " · " + api.base(), 14, MUTED, false));
        // PIN state is kept per server base.
        final ViewingState state = new ViewingState(this, api.base());
        // The subtitle is fixed when the row is built; profile() is called again after a change to
        // rebuild it.
        profileAction("🔒", "PIN parental", state.hasPin() ? "Cambiar o quitar el PIN" : "Bloquea las categorías para adultos", v -> {
            if (!state.hasPin()) {
                PinPrompt.askNewPin(this, "PIN parental", "Elige un PIN de 4 a 6 dígitos", pin -> {
                    state.setPin(pin);
                    profile();
                });
                return;
            }
            // The current PIN must be verified first; in the options, index 0 changes the PIN and
            // index 1 removes it.
            PinPrompt.askPin(this, Profiles.activeId(this), "PIN parental", "Escribe el PIN actual",
                    state::verifyPin, pin -> Vista.opciones(this, "PIN parental", new String[]{"Cambiar el PIN", "Quitar el PIN"}, i -> {
                        if (i == 1) {
                            state.clearPin();
                            profile();
                        } else {
                            // Changing the PIN does not rebuild the screen; the subtitle stays
                            // correct because a PIN still exists.
                            PinPrompt.askNewPin(this, "Nuevo PIN", "Elige un PIN de 4 a 6 dígitos", next -> state.setPin(next));
                        }
                    }),
                    () -> {
                        state.clearPin();
                        profile();
                    });
        });
        Refresco.fila(this);
    }

    /** Agrega una fila a la sección Perfil. */
    private void profileAction(String icon, String title, String subtitle, View.OnClickListener listener) {
        column.addView(row(icon + "  " + title, subtitle, listener));
    }

    // ───────────────────────── TV en vivo ─────────────────────────

    @Override
    public JSONArray channels() {
        // loadLive replaces this array as a whole, so the panel holds whichever copy it last read.
        return liveStreams;
    }

    @Override
    public JSONArray categories() {
        return liveCategories;
    }

    /**
     * Linear search by category_id; an unknown id returns "". The id must not be null.
     */
    private String categoryName(String id) {
        for (int i = 0; i < liveCategories.length(); i++) {
            JSONObject c = liveCategories.optJSONObject(i);
            if (c != null && id.equals(c.optString("category_id"))) return c.optString("category_name");
        }
        return "";
    }

    @Override
    public boolean channelBlocked(JSONObject ch) {
        // Applies only to kids profiles and filters by both category name and channel name.
        return Profiles.kids(this) && !KidsFilter.allowed("live", categoryName(ch.optString("category_id")), ch.optString("name"));
    }

    /** Las categorías para adultos quedan bloqueadas mientras el perfil tenga PIN parental. */
    @Override
    public boolean categoryLocked(String categoryId) {
        // Checks run from cheapest to dearest: unlocked ids first, then the adult name, and only
        // then a new ViewingState to read the PIN.
        return !unlocked.contains(categoryId) && KidsFilter.adult(categoryName(categoryId))
                && new ViewingState(this, api.base()).hasPin();
    }

    @Override
    public void unlockCategory(String categoryId, Runnable onUnlocked) {
        // Categories that are not locked call back right away, without asking for the PIN.
        if (!categoryLocked(categoryId)) {
            onUnlocked.run();
            return;
        }
        ViewingState state = new ViewingState(this, api.base());
        PinPrompt.askPin(this, Profiles.activeId(this), "Categoría bloqueada", "Escribe el PIN parental",
                state::verifyPin, pin -> {
                    // The id is recorded before the callback, so a callback that checks
                    // categoryLocked again gets false.
                    unlocked.add(categoryId);
                    onUnlocked.run();
                }, null);
    }

    @Override
    public int playingId() {
        // Returns 0 when nothing has been played.
        return playing == null ? 0 : playing.optInt("stream_id");
    }

    @Override
    public String playingCategory() {
        return playing == null ? null : playing.optString("category_id");
    }

    @Override
    public void play(JSONObject ch) {
        playing = ch;
        // Live channels are always requested as "ts" streams.
        Intent i = new Intent(this, PlayerActivity.class)
                .putExtra("url", api.stream(api.base(), "live", ch.optInt("stream_id"), "ts"))
                .putExtra("title", ch.optString("name"))
                .putExtra("item", ch.toString())
                .putExtra("base", api.base());
        start(i);
    }

    @Override
    public void touched() {
    }

    @Override
    public void closed() {
    }

    /** Abre el reproductor salvo que la cuenta ya use todas sus pantallas. */
    private void start(final Intent player) {
        // conns holds two numbers that over() compares; null means the query gave no answer, and
        // playback goes ahead.
        ConnectionLimit.query(this, api.base(), conns -> {
            if (conns != null && ConnectionLimit.over(conns[0], conns[1])) {
                new android.app.AlertDialog.Builder(this).setTitle("Límite de pantallas")
                        .setMessage(ConnectionLimit.message(conns[0]))
                        .setPositiveButton("Reintentar", (d, w) -> start(player))
                        .setNegativeButton("Cancelar", null).show();
                return;
            }
            startActivity(player);
        });
    }

    // ───────────────────────── Películas y series ─────────────────────────

    private interface Pick { void on(JSONObject item, JSONArray all); }

    /** Categorías de una sección; al elegir una se listan sus títulos. */
    private void categories(final String title, final String categoriesAction, final String itemsAction, final Pick pick) {
        // The section title appears first; rows are added under it when the request returns.
        section(title);
        IO.execute(() -> {
            try {
                JSONArray cats = api.list(api.base(), categoriesAction);
                main.post(() -> {
                    for (int i = 0; i < cats.length(); i++) {
                        final JSONObject c = cats.optJSONObject(i);
                        // Each row captures its own category object for the items request.
                        column.addView(row(c.optString("category_name"), "", v -> items(title, c, itemsAction, pick)));
                    }
                });
            } catch (Exception e) {
                main.post(() -> column.addView(text("No se pudo cargar la lista.", 14, MUTED, false)));
            }
        });
    }

    private void items(final String title, JSONObject category, final String itemsAction, final Pick pick) {
        section(category.optString("category_name"));
        final String id = category.optString("category_id");
        IO.execute(() -> {
            try {
                // The id is URL-encoded and added to the action, for example
                // "get_vod_streams&category_id=12".
                JSONArray all = api.list(api.base(), itemsAction + "&category_id=" + Uri.encode(id));
                main.post(() -> {
                    for (int i = 0; i < all.length(); i++) {
                        final JSONObject item = all.optJSONObject(i);
                        // The whole list is passed along, so film() can pick suggestions from the
                        // same category.
                        column.addView(row(item.optString("name"), "", v -> pick.on(item, all)));
                    }
                });
            } catch (Exception e) {
                main.post(() -> column.addView(text("No se pudo cargar la lista.", 14, MUTED, false)));
            }
        });
    }

    private void film(JSONObject film, JSONArray sameCategory) {
        String base = api.base();
        JSONArray suggestions = new JSONArray();
        // Takes up to 12 other titles, skipping nulls and the film itself by stream_id. With 20
        // items and the film at index 3, indexes 0–2 and 4–12 are used.
        for (int i = 0; i < sameCategory.length() && suggestions.length() < 12; i++) {
            JSONObject o = sameCategory.optJSONObject(i);
            if (o == null || o.optInt("stream_id") == film.optInt("stream_id")) continue;
            try {
                // Only four fields are copied, which keeps the intent extra small.
                suggestions.put(new JSONObject().put("stream_id", o.optInt("stream_id")).put("name", o.optString("name"))
                        .put("stream_icon", o.optString("stream_icon")).put("container_extension", o.optString("container_extension")));
            } catch (Exception ignored) {}
        }
        JSONObject history = new ViewingState(this, base).findHistory(film, "movie");
        // The container defaults to mp4, and the resume position is 0 when there is no history.
        start(new Intent(this, PlayerActivity.class)
                .putExtra("url", api.stream(base, "movie", film.optInt("stream_id"), film.optString("container_extension", "mp4")))
                .putExtra("kind", "movie")
                .putExtra("base", base)
                .putExtra("item", film.toString())
                .putExtra("title", film.optString("name"))
                .putExtra("resumePosition", history == null ? 0L : history.optLong("position"))
                .putExtra("suggestions", suggestions.toString()));
    }

    /** Episodios de una serie, de todas las temporadas; cada uno se puede ver o descargar. */
    private void series(final JSONObject show, JSONArray sameCategory) {
        section(show.optString("name"));
        IO.execute(() -> {
            try {
                JSONObject info = api.seriesInfo(api.base(), show.optInt("series_id"));
                final JSONArray episodes = new JSONArray();
                JSONObject bySeason = info.optJSONObject("episodes");
                // Season keys come from names(), which returns null for an empty object; the loop
                // condition handles that case.
                JSONArray seasons = bySeason == null ? new JSONArray() : bySeason.names();
                for (int s = 0; seasons != null && s < seasons.length(); s++) {
                    JSONArray list = bySeason.optJSONArray(seasons.optString(s));
                    for (int e = 0; list != null && e < list.length(); e++) {
                        JSONObject ep = list.optJSONObject(e);
                        JSONObject epInfo = ep.optJSONObject("info");
                        // Each episode becomes a compact object that episodes() and episode() read
                        // by these keys.
                        episodes.put(new JSONObject().put("id", ep.optInt("id")).put("title", ep.optString("title"))
                                .put("season", ep.optInt("season"))
                                .put("image", epInfo == null ? "" : epInfo.optString("movie_image"))
                                .put("extension", ep.optString("container_extension", "mp4")));
                    }
                }
                main.post(() -> episodes(show, episodes));
            } catch (Exception e) {
                main.post(() -> column.addView(text("No se pudo cargar la serie.", 14, MUTED, false)));
            }
        });
    }

    private void episodes(final JSONObject show, final JSONArray episodes) {
        final JSONObject history = new ViewingState(this, api.base()).findHistory(show, "series");
        for (int i = 0; i < episodes.length(); i++) {
            // The "Continuar" row goes above the list, for the episode whose id matches the saved
            // episode_id.
            if (history != null && episodes.optJSONObject(i).optInt("id") == history.optInt("episode_id")) {
                final int at = i;
                column.addView(row("▶ Continuar", history.optString("episode_name"), v -> episode(show, episodes, at)));
            }
        }
        final DownloadManager downloads = DownloadManager.get(this);
        for (int i = 0; i < episodes.length(); i++) {
            final JSONObject ep = episodes.optJSONObject(i);
            final int at = i;
            LinearLayout line = new LinearLayout(this);
            line.setGravity(Gravity.CENTER_VERTICAL);
            View r = row(ep.optString("title"), "Temporada " + ep.optInt("season"), v -> episode(show, episodes, at));
            // Weight 1 lets the row fill the width left beside the download label.
            line.addView(r, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            final String id = String.valueOf(ep.optInt("id"));
            final TextView get = text(downloads.complete(id) ? "Descargado" : "Descargar", 14, CYAN, true);
            get.setPadding(dp(12), dp(8), 0, dp(8));
            get.setOnClickListener(v -> {
                // A tap on an episode that has finished downloading does nothing.
                if (downloads.complete(id)) return;
                get.setText("Descargando…");
                String url = api.stream(api.base(), "series", ep.optInt("id"), ep.optString("extension"));
                downloads.download(id, url, new DownloadManager.Listener() {
                    @Override public void onProgress(long done, long total) {
                        // Long arithmetic, for example done 512 of total 2048 gives 25%. When
                        // total is 0 or less, the label stays "Descargando…".
                        if (total > 0) main.post(() -> get.setText("Descargando " + done * 100 / total + "%"));
                    }

                    @Override public void onDone(boolean complete, String error) {
                        // A failed download changes the label to a retry prompt; tapping it starts
                        // the download again.
                        main.post(() -> get.setText(complete ? "Descargado" : "Reintentar descarga"));
                    }
                });
            });
            line.addView(get);
            column.addView(line);
        }
    }

    private void episode(JSONObject show, JSONArray episodes, int index) {
        String base = api.base();
        DownloadManager downloads = DownloadManager.get(this);
        JSONArray queue = new JSONArray();
        for (int i = 0; i < episodes.length(); i++) {
            try {
                // Each episode is copied through toString, so adding "download" leaves the shared
                // episodes array unchanged.
                JSONObject ep = new JSONObject(episodes.optJSONObject(i).toString());
                String id = String.valueOf(ep.optInt("id"));
                // Downloaded episodes carry their id under "download" for the player.
                if (downloads.complete(id)) ep.put("download", id);
                queue.put(ep);
            } catch (Exception ignored) {}
        }
        JSONObject ep = queue.optJSONObject(index);
        JSONObject history = new ViewingState(this, base).findHistory(show, "series");
        // The saved position is used only when history points to this episode. With episode_id 55
        // and episode 56 tapped, playback starts at 0.
        long resume = history != null && history.optInt("episode_id") == ep.optInt("id") ? history.optLong("position") : 0L;
        // The item and title are the series itself; the episode comes from the queue and the
        // index.
        start(new Intent(this, PlayerActivity.class)
                .putExtra("url", api.stream(base, "series", ep.optInt("id"), ep.optString("extension")))
                .putExtra("kind", "series")
                .putExtra("base", base)
                .putExtra("item", show.toString())
                .putExtra("title", show.optString("name"))
                .putExtra("episodes", queue.toString())
                .putExtra("episodeIndex", index)
                .putExtra("resumePosition", resume));
    }

    // ───────────────────────── Eventos ─────────────────────────

    /** Recarga canales, películas, series y partidos. */
    private void refresh() {
        // The true flag asks MatchesStore for a new fetch. The live lists then reload, and
        // evxRefresh is posted after loadLive's own assignment, so it sees the new streams.
        MatchesStore.refresh(this, true, this::evxRefresh);
        IO.execute(() -> {
            loadLive();
            main.post(this::evxRefresh);
        });
    }

    /**
     * Must run off the main thread. Both lists are fetched before either is assigned, so if the
     * second request fails, both old lists are kept.
     */
    private void loadLive() {
        try {
            String base = api.base();
            JSONArray categories = api.list(base, "get_live_categories");
            JSONArray streams = api.list(base, "get_live_streams");
            main.post(() -> {
                liveCategories = categories;
                liveStreams = streams;
            });
        } catch (Exception ignored) {}
    }

    List<?> eventMatches() {
        return events;
    }

    /** Vuelve a armar la lista de Eventos del día. */
    void evxRefresh() {
        // A snapshot taken on the main thread is handed to the background task.
        final JSONArray categories = liveCategories, streams = liveStreams;
        IO.execute(() -> {
            // Match times are handled in seconds, not milliseconds.
            final long now = System.currentTimeMillis() / 1000L;
            final List<MatchesLogic.Match> list = MatchesLogic.visibleFor(
                    EventosXtream.source(this, categories, streams, now), now, 0, streams);
            main.post(() -> {
                events = list;
                // Redraws only if Eventos is still on screen; otherwise the new list waits for the
                // next showEvents.
                if (shown.equals("Eventos")) showEvents();
            });
        });
    }

    private void showEvents() {
        section("Eventos");
        final long now = System.currentTimeMillis() / 1000L;
        // Shows how old the cached match data is.
        column.addView(text(MatchesLogic.ageLabel(MatchesStore.ageSeconds()), 12, MUTED, false));
        if (events.isEmpty()) column.addView(text("No hay eventos por ahora.", 14, MUTED, false));
        for (MatchesLogic.Day group : MatchesLogic.groupByCompetition(events)) {
            column.addView(text(group.label, 17, Color.WHITE, true));
            for (MatchesLogic.Match m : group.matches) {
                TextView t = text(EventosXtream.label(m, m.competition) + "\n" + MatchesLogic.headline(m, now)
                        + "\n" + MatchesLogic.shortWhen(m, now, TimeZone.getDefault()), 15, Color.WHITE, false);
                View r = EventoLogo.fila(this, t, m);
                // The detail is fetched by match id and opens the dialog when it arrives.
                r.setOnClickListener(v -> EspnSports.detail(this, m.id, d -> match(m, d)));
                column.addView(r);
            }
        }
    }

    /** Detalle de un partido: ver su canal y recordarlo antes del inicio. */
    private void match(final MatchesLogic.Match m, MatchDetail d) {
        final TimeZone tz = TimeZone.getDefault();
        StringBuilder body = new StringBuilder(m.competition);
        body.append("\n").append(MatchesLogic.fullDate(m.start, tz)).append(", ").append(AccountStatus.time(m.start * 1000L));
        body.append("\n").append(MatchesLogic.countdown(m, System.currentTimeMillis() / 1000L));
        // Lineups, standings and meetings are added only when the detail reports them.
        if (d.hasScore()) body.append("\nMarcador: ").append(d.scoreHome).append(" - ").append(d.scoreAway);
        if (!d.venue.isEmpty()) body.append("\n").append(d.venue).append(d.city.isEmpty() ? "" : ", " + d.city);
        if (d.lineupsAvailable) for (MatchDetail.Side side : new MatchDetail.Side[]{d.home, d.away}) {
            body.append("\n\n").append(side.team).append(side.formation.isEmpty() ? "" : " (" + side.formation + ")");
            for (MatchDetail.Player p : side.startXI) body.append("\n").append(p.number > 0 ? p.number + " " : "").append(p.name);
            if (!side.coach.isEmpty()) body.append("\nDT: ").append(side.coach);
        }
        if (d.standingsAvailable) {
            body.append("\n\n").append(d.standingsTitle.isEmpty() ? "Tabla" : d.standingsTitle);
            // Only the window of up to 10 table rows returned by window() is listed.
            for (MatchDetail.Row row : MatchDetail.window(d.rows, 10))
                body.append("\n").append(row.rank).append(". ").append(row.team).append(" · ").append(row.points).append(" pts");
        }
        if (!d.meetings.isEmpty()) body.append("\n\nÚltimos enfrentamientos");
        for (MatchDetail.Meeting g : d.meetings) body.append("\n").append(MatchesLogic.shortDate(g.ts, tz)).append(": ")
                .append(g.home).append(g.homeScore >= 0 ? " " + g.homeScore + " - " + g.awayScore + " " : " vs ").append(g.away);
        final JSONObject channel = channelOf(m);
        final String channelName = channel == null ? "" : channel.optString("name");
        if (!channelName.isEmpty()) body.append("\nCanal: ").append(channelName);
        // A positive lead means a reminder is set, so the button removes it instead of adding one.
        final boolean reminded = MatchReminders.leadOf(this, m.id) > 0;
        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(this).setTitle(m.title())
                .setMessage(body.toString())
                .setNegativeButton(reminded ? "Quitar recordatorio" : "Recordar", (dialog, w) -> {
                    if (reminded) {
                        MatchReminders.cancel(this, m.id);
                        android.widget.Toast.makeText(this, "Recordatorio quitado", android.widget.Toast.LENGTH_SHORT).show();
                    } else if (MatchReminders.set(this, m, MatchReminder.DEFAULT_LEAD, channelName)) {
                        android.widget.Toast.makeText(this, MatchReminder.confirmation(m.title(), MatchReminder.DEFAULT_LEAD),
                                android.widget.Toast.LENGTH_LONG).show();
                    }
                })
                .setNeutralButton("Cerrar", null);
        // "Ver" appears only when a provider channel matched, and it goes through play() and the
        // screen-limit check.
        if (channel != null) b.setPositiveButton("Ver", (dialog, w) -> play(channel));
        b.show();
    }

    /** El canal del proveedor que transmite el partido. */
    private JSONObject channelOf(MatchesLogic.Match m) {
        // The first listed channel found in the provider's streams wins. Before loadLive fills the
        // list, no channel matches.
        for (MatchesLogic.Channel c : m.channels) {
            JSONObject s = MatchesLogic.find(c, liveStreams);
            if (s != null) return s;
        }
        return null;
    }

    // ───────────────────────── Vistas ─────────────────────────

    private int dp(float value) {
        // Converts dp to pixels: at density 2.75, dp(16) = round(44.0) = 44.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, float sizeSp, int color, boolean bold) {
        TextView v = new TextView(this);
        v.setText(value);
        v.setTextSize(sizeSp);
        v.setTextColor(color);
        if (bold) v.setTypeface(Typeface.DEFAULT_BOLD);
        // Default padding of 6dp above and below; row() sets it to zero for its own lines.
        v.setPadding(0, dp(6), 0, dp(6));
        return v;
    }

    private EditText field(String hint, boolean secret) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setTextColor(Color.WHITE);
        e.setHintTextColor(MUTED);
        // The password variation hides the typed characters.
        e.setInputType(secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        return e;
    }

    /** Fila pulsable con título y, si hay, un subtítulo. */
    private View row(String title, String subtitle, View.OnClickListener click) {
        LinearLayout r = new LinearLayout(this);
        r.setOrientation(LinearLayout.VERTICAL);
        r.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ROW);
        bg.setCornerRadius(dp(12));
        r.setBackground(bg);
        TextView t = text(title, 17, Color.WHITE, true);
        t.setPadding(0, 0, 0, 0);
        r.addView(t);
        // Callers pass "" when there is no subtitle; the value must not be null.
        if (!subtitle.isEmpty()) {
            TextView s = text(subtitle, 13, MUTED, false);
            s.setPadding(0, dp(2), 0, 0);
            r.addView(s);
        }
        r.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 8dp top margin spaces the rows apart in the column.
        lp.topMargin = dp(8);
        r.setLayoutParams(lp);
        r.setGravity(Gravity.CENTER_VERTICAL);
        return r;
    }
}
