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
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pantalla principal: inicio de sesión en el proveedor y una fila por sección. */
public class MainActivity extends Activity {
    private static final int BG = 0xFF0E1118;
    private static final int ROW = 0xFF202533;
    private static final int MUTED = 0xFF9DA7B8;
    private static final int CYAN = 0xFF19BFD2;
    private static final String PREFS = "principal";

    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Leídos por AvisosPanel: mientras alguno esté activo no se muestran avisos. */
    private boolean splashActive;
    private boolean accountDialogShowing;

    private Api api;
    private AccountStatus status;
    private FrameLayout root;
    private LinearLayout column;
    private String shown = "";
    private JSONArray liveCategories = new JSONArray();
    private JSONArray liveStreams = new JSONArray();
    private List<MatchesLogic.Match> events = new ArrayList<>();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        CrashReport.install(this);
        CrashReport.watchMainThread(this);
        api = new Api(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        ScrollView scroll = new ScrollView(this);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(16), dp(16), dp(16), dp(16));
        scroll.addView(column);
        root.addView(scroll);
        setContentView(root);
        if (api.user().isEmpty()) signInForm("");
        else {
            home();
            opened(false);
        }
        CrashReport.showIfPresent(this);
    }

    @Override
    protected void onPostCreate(Bundle state) {
        super.onPostCreate(state);
        Sessions.checkOnOpen(this);
    }

    // ───────────────────────── Inicio de sesión ─────────────────────────

    private void signInForm(String message) {
        column.removeAllViews();
        column.addView(text("TV en Directo", 24, Color.WHITE, true));
        column.addView(text("Inicia sesión con los datos de tu proveedor", 14, MUTED, false));
        final EditText server = field("Servidor (http://host:puerto)", false);
        final EditText user = field("Usuario", false);
        final EditText pass = field("Contraseña", true);
        column.addView(server);
        column.addView(user);
        column.addView(pass);
        final TextView error = text(message, 14, 0xFFFF6B6B, false);
        column.addView(error);
        column.addView(row("Entrar", "", v -> {
            error.setText("Conectando…");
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
                info = Api.login(base, user, pass).optJSONObject("user_info");
            } catch (Exception e) {
                problem = "No se pudo conectar con el servidor.";
            }
            final JSONObject userInfo = info;
            final String failure = problem;
            main.post(() -> {
                if (!AccountStatus.acceptsLogin(userInfo)) {
                    error.setText(failure.isEmpty() ? "Usuario o contraseña incorrectos." : failure);
                    return;
                }
                api.save(base, user, pass);
                home();
                account(userInfo, true);
                opened(true);
            });
        });
    }

    /** Ventana de bienvenida, de vencida o de recordatorio según el estado de la cuenta. */
    private void account(JSONObject userInfo, boolean welcome) {
        long now = System.currentTimeMillis();
        status = AccountStatus.from(userInfo, now);
        Runnable closed = () -> accountDialogShowing = false;
        if (status.expired || status.disabled) {
            accountDialogShowing = true;
            AccountDialog.showExpired(this, status, closed);
        } else if (welcome) {
            accountDialogShowing = true;
            AccountDialog.showWelcome(this, Uri.parse(api.base()).getHost(), status, now, closed);
        } else {
            long offset = TimeZone.getDefault().getOffset(now);
            String last = getSharedPreferences(PREFS, MODE_PRIVATE).getString("recordatorio", "");
            if (AccountNotice.reminderDue(status, now, offset, last)) {
                getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                        .putString("recordatorio", AccountNotice.dayKey(now, offset)).apply();
                accountDialogShowing = true;
                AccountDialog.showReminder(this, status, now, closed);
            }
        }
    }

    /** Trabajo de arranque con una cuenta guardada. */
    private void opened(boolean signedInNow) {
        final String base = api.base();
        Sessions.setServer(base);
        if (signedInNow) Sessions.checkOnOpen(this);
        DeviceHeartbeat.send(this);
        final Context app = getApplicationContext();
        IO.execute(() -> {
            JSONObject userInfo = null;
            if (!signedInNow) {
                try {
                    userInfo = Api.login(base, api.user(), api.password()).optJSONObject("user_info");
                } catch (Exception ignored) {}
            }
            JSONObject cfg = null;
            try {
                cfg = api.config();
                TmdbKeys.applyRemote(app, cfg);
                KidsFilter.configure(cfg);
            } catch (Exception ignored) {}
            final JSONObject info = userInfo;
            final JSONObject config = cfg;
            main.post(() -> {
                if (isFinishing()) return;
                if (info != null) account(info, false);
                AvisosPanel.alAbrir(this, config);
            });
        });
    }

    /** Películas, series y TV en vivo quedan cerradas con la cuenta vencida o desactivada. */
    private boolean closed() {
        if (status == null || !(status.expired || status.disabled)) return false;
        accountDialogShowing = true;
        AccountDialog.showExpired(this, status, () -> accountDialogShowing = false);
        return true;
    }

    // ───────────────────────── Inicio ─────────────────────────

    private void home() {
        shown = "";
        column.removeAllViews();
        column.addView(text("TV en Directo", 24, Color.WHITE, true));
        String[] sections = {"TV en vivo", "Películas", "Series", "Eventos", "Música", "Video", "Perfil"};
        for (final String name : sections) column.addView(row(name, "", v -> open(name)));
    }

    private void open(String section) {
        if ((section.equals("TV en vivo") || section.equals("Películas") || section.equals("Series")) && closed()) return;
        switch (section) {
            case "Perfil":
                profile();
                break;
            case "Eventos":
                showEvents();
                evxRefresh();
                break;
            default:
                break;
        }
    }

    /** Una sección nueva en la columna, con su fila para volver al inicio. */
    private void section(String title) {
        shown = title;
        column.removeAllViews();
        column.addView(row("‹ Volver", "", v -> home()));
        column.addView(text(title, 22, Color.WHITE, true));
    }

    // ───────────────────────── Perfil ─────────────────────────

    private void profile() {
        section("Perfil");
        column.addView(text(api.user() + " · " + api.base(), 14, MUTED, false));
        Refresco.fila(this);
    }

    /** Agrega una fila a la sección Perfil. */
    private void profileAction(String icon, String title, String subtitle, View.OnClickListener listener) {
        column.addView(row(icon + "  " + title, subtitle, listener));
    }

    // ───────────────────────── Eventos ─────────────────────────

    /** Recarga canales, películas, series y partidos. */
    private void refresh() {
        MatchesStore.refresh(this, true, this::evxRefresh);
        IO.execute(() -> {
            loadLive();
            main.post(this::evxRefresh);
        });
    }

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

    private List<?> eventMatches() {
        return events;
    }

    /** Vuelve a armar la lista de Eventos del día. */
    void evxRefresh() {
        final JSONArray categories = liveCategories, streams = liveStreams;
        IO.execute(() -> {
            final List<MatchesLogic.Match> list = EventosXtream.source(this, categories, streams,
                    System.currentTimeMillis() / 1000L);
            main.post(() -> {
                events = list;
                if (shown.equals("Eventos")) showEvents();
            });
        });
    }

    private void showEvents() {
        section("Eventos");
        if (events.isEmpty()) column.addView(text("No hay eventos por ahora.", 14, MUTED, false));
        for (MatchesLogic.Match m : events) {
            TextView t = text(EventosXtream.label(m, m.competition) + "\n" + m.title()
                    + "\n" + AccountStatus.time(m.start * 1000L), 15, Color.WHITE, false);
            View r = EventoLogo.fila(this, t, m);
            r.setOnClickListener(v -> {});
            column.addView(r);
        }
    }

    // ───────────────────────── Vistas ─────────────────────────

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, float sizeSp, int color, boolean bold) {
        TextView v = new TextView(this);
        v.setText(value);
        v.setTextSize(sizeSp);
        v.setTextColor(color);
        if (bold) v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setPadding(0, dp(6), 0, dp(6));
        return v;
    }

    private EditText field(String hint, boolean secret) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setTextColor(Color.WHITE);
        e.setHintTextColor(MUTED);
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
        if (!subtitle.isEmpty()) {
            TextView s = text(subtitle, 13, MUTED, false);
            s.setPadding(0, dp(2), 0, 0);
            r.addView(s);
        }
        r.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        r.setLayoutParams(lp);
        r.setGravity(Gravity.CENTER_VERTICAL);
        return r;
    }
}
