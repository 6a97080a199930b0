/*
 * Shows an update prompt built entirely in code and moves it through four states that reuse the
 * same two buttons: ready (showReady), downloading (startDownload), downloaded (showDownloaded)
 * and failed (showError). Each state swaps button labels, visibility and click listeners. show
 * creates the instance, and build lays out the card and enters the ready state. The AppUpdater
 * download handle is the state they share: listener callbacks are posted to the UI thread,
 * dismissing cancels a running handle, and the done and error paths clear it.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Ventana "hay una versión nueva": descarga el APK con barra de progreso y abre el instalador.
 */
final class UpdateDialog {

    private static final int CARD = 0xFF171B26;
    private static final int ROW = 0xFF202533;
    private static final int MUTED = 0xFF9DA7B8;
    private static final int CYAN = 0xFF19BFD2;

    /**
     * Every view, resource lookup and UI-thread post goes through this activity; url is only
     * checked and used when a download starts.
     */
    private final Activity activity;
    private final String url;

    /**
     * Assigned by build and changed afterwards by the state methods, so none of them may run
     * before build.
     */
    private Dialog dialog;
    private ProgressBar bar;
    private TextView progressText;
    private View progressBox;
    private TextView message;
    private TextView secondary;
    private TextView primary;
    /**
     * Handle of the running download, or null when none runs; showReady and the dismiss listener
     * cancel it, and the done and error handlers clear it.
     */
    private AppUpdater.Handle download;

    private UpdateDialog(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    /**
     * A null or finishing activity returns without building anything, so no dialog is attached to
     * a window that is closing.
     */
    static void show(Activity activity, String versionName, int versionCode, String notes, String url) {
        if (activity == null || activity.isFinishing()) return;
        new UpdateDialog(activity, url).build(versionName, versionCode, notes);
    }

    /**
     * Rounds to whole pixels: with density 2.75, dp(10) is 27.5 and becomes 28.
     */
    private int dp(float value) {
        return Math.round(value
                * activity.getResources().getDisplayMetrics().density);
    }

    private GradientDrawable shape(int fill, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(radiusDp));
        return d;
    }

    private TextView text(String value, float sizeSp, int color, boolean bold) {
        TextView v = new TextView(activity);
        v.setText(value);
        v.setTextSize(sizeSp);
        v.setTextColor(color);
        if (bold) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    /** Botón redondeado: con degradado si es el principal, translúcido si no. */
    private TextView button(String label, boolean gradient) {
        TextView b = text(label, 15, Color.WHITE, true);
        b.setGravity(Gravity.CENTER);
        b.setClickable(true);
        GradientDrawable base;
        if (gradient) {
            base = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFF35DCEE, 0xFF0E86A6});
            base.setCornerRadius(dp(24));
        } else {
            base = shape(0x22FFFFFF, 24);
        }
        // The ripple gets the rounded shape as content and no mask, so the press highlight stays
        // within the rounded content.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44FFFFFF), base, null));
        return b;
    }

    /**
     * The new-version box gets a translucent cyan fill, a border and cyan text, while the
     * installed one uses the plain row color. Math.max keeps the stroke at least one pixel wide
     * where dp(1) would round to zero.
     */
    private LinearLayout versionBox(String caption, String value, boolean isNew) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(10), dp(12), dp(10), dp(12));
        GradientDrawable sh = shape(isNew ? 0x2619BFD2 : ROW, 16);
        if (isNew) sh.setStroke(Math.max(1, dp(1)), 0x9919BFD2);
        box.setBackground(sh);
        box.addView(text(caption, 11, isNew ? CYAN : MUTED, false));
        TextView number = text(value, 17, isNew ? CYAN : Color.WHITE, true);
        number.setPadding(0, dp(3), 0, 0);
        box.addView(number);
        return box;
    }

    /**
     * The platform background and progress ids let ProgressBar find the track and the fill. The
     * fill is a left-anchored horizontal ClipDrawable, so a progress of 250 out of 1000 shows the
     * left quarter.
     */
    private Drawable progressDrawable() {
        GradientDrawable track = shape(0x33FFFFFF, 5);
        GradientDrawable fill = shape(CYAN, 5);
        LayerDrawable layer = new LayerDrawable(new Drawable[]{
                track, new ClipDrawable(fill, Gravity.LEFT, ClipDrawable.HORIZONTAL)});
        layer.setId(0, android.R.id.background);
        layer.setId(1, android.R.id.progress);
        return layer;
    }

    /**
     * Adds the sections to the card in a fixed order: header, version comparison, optional notes,
     * hidden progress, hidden message and buttons. It then creates the dialog and enters the ready
     * state before showing it.
     */
    private void build(String versionName, int versionCode, String notes) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(22), dp(22), dp(22), dp(18));
        GradientDrawable cardBg = shape(CARD, 26);
        cardBg.setStroke(Math.max(1, dp(1)), 0x22FFFFFF);
        card.setBackground(cardBg);

        // ── Cabecera: icono + título ──────────────────────────────────
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView icon = text("\u2191", 22, 0xFF06171B, true);
        icon.setGravity(Gravity.CENTER);
        GradientDrawable iconBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF35DCEE, 0xFF0E86A6});
        iconBg.setShape(GradientDrawable.OVAL);
        icon.setBackground(iconBg);
        header.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44)));

        LinearLayout titles = new LinearLayout(activity);
        titles.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tl.leftMargin = dp(14);
        header.addView(titles, tl);
        titles.addView(text("Nueva versión disponible", 19, Color.WHITE, true));
        TextView sub = text("Actualiza para tener las últimas mejoras", 13, MUTED, false);
        sub.setPadding(0, dp(2), 0, 0);
        titles.addView(sub);
        card.addView(header);

        // ── Versión actual → nueva versión ────────────────────────────
        LinearLayout versions = new LinearLayout(activity);
        versions.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vlp.topMargin = dp(18);
        card.addView(versions, vlp);
        String installed;
        // A failed package lookup leaves the installed label empty instead of aborting the dialog.
        try {
            installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            installed = "";
        }
        versions.addView(versionBox("Tu versión", installed, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView arrow = text("\u2192", 22, CYAN, true);
        arrow.setPadding(dp(10), 0, dp(10), 0);
        versions.addView(arrow);
        // A null or blank version name falls back to the build number, so code 42 shows
        // "compilación 42".
        versions.addView(versionBox("Nueva versión",
                        (versionName != null && !versionName.trim().isEmpty())
                                ? versionName.trim() : ("compilación " + versionCode), true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // ── Novedades ─────────────────────────────────────────────────
        if (notes != null && !notes.trim().isEmpty()) {
            TextView label = text("Novedades", 14, Color.WHITE, true);
            label.setPadding(dp(2), dp(18), 0, dp(8));
            card.addView(label);
            // The notes scroller is measured with an AT_MOST cap of 30% of the screen height, so
            // short notes wrap their content and long ones scroll: a 2400 px tall screen caps it
            // at 720 px.
            int maxHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.30f);
            ScrollView scroll = new ScrollView(activity) {
                @Override
                protected void onMeasure(int w, int h) {
                    int capped = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                    super.onMeasure(w, capped);
                }
            };
            scroll.setVerticalScrollBarEnabled(false);
            GradientDrawable notesBg = shape(ROW, 16);
            scroll.setBackground(notesBg);
            TextView body = text(notes.trim(), 14, 0xFFC9D3DC, false);
            body.setLineSpacing(dp(3), 1f);
            body.setPadding(dp(14), dp(12), dp(14), dp(12));
            scroll.addView(body);
            card.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // ── Progreso de la descarga (oculto al principio) ─────────────
        progressBox = new LinearLayout(activity);
        ((LinearLayout) progressBox).setOrientation(LinearLayout.VERTICAL);
        progressBox.setVisibility(View.GONE);
        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // The bar counts in thousandths for finer steps than percent; showProgress switches it
        // between determinate and indeterminate depending on whether a total is known.
        bar.setMax(1000);
        bar.setProgressDrawable(progressDrawable());
        bar.setIndeterminateTintList(ColorStateList.valueOf(CYAN));
        ((LinearLayout) progressBox).addView(bar,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(10)));
        progressText = text("Preparando la descarga…", 13, MUTED, false);
        progressText.setPadding(dp(2), dp(8), 0, 0);
        ((LinearLayout) progressBox).addView(progressText);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plp.topMargin = dp(18);
        card.addView(progressBox, plp);

        // ── Mensaje (permiso denegado, error, etc.) ───────────────────
        message = text("", 13, MUTED, false);
        message.setVisibility(View.GONE);
        message.setLineSpacing(dp(2), 1f);
        message.setPadding(dp(2), dp(14), dp(2), 0);
        card.addView(message);

        // ── Botones ───────────────────────────────────────────────────
        LinearLayout buttons = new LinearLayout(activity);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        blp.topMargin = dp(20);
        card.addView(buttons, blp);
        secondary = button("Después", false);
        primary = button("Actualizar", true);
        LinearLayout.LayoutParams secondaryLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        secondaryLp.rightMargin = dp(6);
        buttons.addView(secondary, secondaryLp);
        LinearLayout.LayoutParams primaryLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        primaryLp.leftMargin = dp(6);
        buttons.addView(primary, primaryLp);

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(card);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Un sesenta y cinco por ciento de velo.
        window.setDimAmount(0.65f);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The width is the screen width minus 32 dp, capped at 400 dp: at 1080 px and density
        // 2.625 that is min(996, 1050) = 996 px.
        window.setLayout(Math.min(dm.widthPixels - dp(32), dp(400)), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        // Cerrar la ventana cancela la descarga en curso.
        dialog.setOnDismissListener(d -> {
            // The handle is null once the download has finished or failed, so dismissing then
            // cancels nothing.
            if (download != null) download.cancel();
        });
        // showReady runs before show, so the buttons already carry their listeners when the dialog
        // first appears.
        showReady();
        dialog.show();
    }

    /**
     * A null text hides the message row; any non-null text, even an empty one, makes it visible.
     */
    private void setMessage(String text, int color) {
        message.setText(text);
        message.setTextColor(color);
        message.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /**
     * The initial state, and also the Cancel action during a download, so it first cancels and
     * drops any handle and then lets back and outside touches dismiss the dialog again.
     */
    private void showReady() {
        if (download != null) {
            download.cancel();
            download = null;
        }
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        progressBox.setVisibility(View.GONE);
        setMessage(null, MUTED);
        secondary.setText("Después");
        secondary.setVisibility(View.VISIBLE);
        secondary.setOnClickListener(v -> dialog.dismiss());
        primary.setText("Actualizar");
        primary.setVisibility(View.VISIBLE);
        primary.setOnClickListener(v -> startDownload());
    }

    private void startDownload() {
        // Nunca una descarga sin cifrar: sin link `https://` el botón ni arranca.
        if (url == null || !url.startsWith("https://")) {
            // A missing or non-https url keeps the ready state and only shows this error.
            setMessage("La actualización todavía no está disponible. Inténtalo más tarde.", 0xFFFF7A8A);
            return;
        }
        // No se puede cerrar a medias: o se descarga entera o se cancela del todo.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        setMessage(null, MUTED);
        // The bar spins indeterminately until a progress report with a known total arrives.
        bar.setIndeterminate(true);
        progressBox.setVisibility(View.VISIBLE);
        progressText.setText("Conectando con el servidor…");
        primary.setVisibility(View.GONE);
        secondary.setText("Cancelar");
        // Cancel routes to showReady, which cancels the handle and restores the Update button.
        secondary.setOnClickListener(v -> showReady());

        // Each listener method posts its work through runOnUiThread, so the view updates run on
        // the UI thread whatever thread the reports come from.
        download = AppUpdater.download(activity, url, new AppUpdater.Listener() {
            @Override
            public void onProgress(long received, long total) {
                activity.runOnUiThread(() -> showProgress(received, total));
            }

            @Override
            public void onDone() {
                activity.runOnUiThread(UpdateDialog.this::showDownloaded);
            }

            @Override
            public void onError(String error) {
                activity.runOnUiThread(() -> showError(error));
            }
        });
    }

    /**
     * Updates that arrive after the dialog closed are dropped. With a known total the bar value is
     * per-mille and the text shows percent: 512 KB of 2048 KB gives progress 250 and "25 %".
     * Math.min keeps the bar at 1000 if received exceeds total. A zero or negative total switches
     * to an indeterminate bar with only the received size.
     */
    private void showProgress(long received, long total) {
        if (!dialog.isShowing()) return;
        if (total > 0) {
            bar.setIndeterminate(false);
            bar.setProgress((int) Math.min(1000, received * 1000 / total));
            String done = Formatter.formatShortFileSize(activity, received);
            String all = Formatter.formatShortFileSize(activity, total);
            progressText.setText("Descargando…  " + done + " de " + all
                    + "  ·  " + (received * 100 / total) + " %");
        } else {
            bar.setIndeterminate(true);
            progressText.setText("Descargando…  "
                    + Formatter.formatShortFileSize(activity, received));
        }
    }

    private void showDownloaded() {
        if (!dialog.isShowing()) return;
        // Clearing the handle first means a later dismiss does not cancel the finished download;
        // the Install button set below lets the user repeat the attempt after leaving the
        // installer.
        download = null;
        bar.setIndeterminate(false);
        bar.setProgress(1000);
        progressText.setText("Descarga completa ✓");
        // Ya se puede salir de la ventana.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        secondary.setText("Cerrar");
        secondary.setOnClickListener(v -> dialog.dismiss());
        primary.setVisibility(View.VISIBLE);
        primary.setText("Instalar");
        primary.setOnClickListener(v -> install());
        // Se intenta instalar ya; el aviso del permiso solo se muestra si hace falta.
        install();
    }

    /**
     * Without install permission it shows instructions and turns the primary button into a
     * settings shortcut. That shortcut ignores a failure to open settings and then restores the
     * Install action, so the next tap checks permission again. With permission it starts the
     * installer intent and reports the exception's class name if starting it throws.
     */
    private void install() {
        if (!AppUpdater.canInstall(activity)) {
            setMessage("Android necesita tu permiso para instalar la actualización desde GX MAX. "
                            + "En la pantalla que se abre, activa «Permitir desde esta fuente», "
                            + "vuelve atrás y toca Instalar.",
                    0xFFFFC266);
            primary.setText("Abrir ajustes");
            primary.setOnClickListener(v -> {
                try {
                    activity.startActivity(AppUpdater.permissionSettings(activity));
                } catch (Throwable ignored) {
                }
                // Y vuelve a ofrecer el botón normal para cuando vuelva.
                primary.setText("Instalar");
                primary.setOnClickListener(view -> install());
            });
            return;
        }
        try {
            activity.startActivity(AppUpdater.installIntent(activity));
            setMessage("Confirma la instalación en la ventana de Android. La app se reiniciará con la versión nueva.",
                    MUTED);
        } catch (Throwable e) {
            setMessage("No se pudo abrir el instalador de Android ("
                    + e.getClass().getSimpleName() + ").", 0xFFFF7A8A);
        }
    }

    /**
     * Errors that arrive after dismissal are ignored. The progress area is hidden, the dialog can
     * be dismissed again, and Retry calls startDownload, which checks the url again and starts a
     * fresh handle. A null error leaves the message row hidden.
     */
    private void showError(String error) {
        if (!dialog.isShowing()) return;
        download = null;
        progressBox.setVisibility(View.GONE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        setMessage(error, 0xFFFF7A8A);
        secondary.setText("Cerrar");
        secondary.setOnClickListener(v -> dialog.dismiss());
        primary.setVisibility(View.VISIBLE);
        primary.setText("Reintentar");
        primary.setOnClickListener(v -> startDownload());
    }
}
