/*
 * Builds and shows the three account popups: the welcome after login, the near-expiry reminder and
 * the expired or disabled notice. Each static entry point first checks that the activity can still
 * host a dialog, and if not runs the closed callback at once so the caller's flow continues.
 * Otherwise it creates an instance, and a build method stacks a card with a header, rows or text
 * and a button, all measured through dp(). show() then creates the Dialog, sizes its window and
 * runs closed when the dialog is dismissed. Texts and dates come from AccountStatus and
 * AccountNotice.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Popups informativos de la cuenta: notificación de sesión iniciada, recordatorio de
 * renovación y vencimiento.
 */
final class AccountDialog {

    /**
     * Opaque ARGB colours shared by the cards, rows and texts; AMBER marks values that need
     * attention, such as a trial account type or a close expiry.
     */
    private static final int CARD = 0xFF171B26;
    private static final int AMBER = 0xFFF5B942;
    private static final int RED = 0xFFFF6B7A;
    private static final int CYAN = 0xFF19BFD2;
    private static final int MUTED = 0xFF9DA7B8;
    private static final int ROW = 0xFF202533;

    private final Activity activity;
    /**
     * May be null; every use checks it first.
     */
    private final Runnable closed;
    /**
     * Stays null until show() assigns it, so the button listeners can only dismiss after show()
     * has run.
     */
    private Dialog dialog;

    private AccountDialog(Activity activity, Runnable closed) {
        this.activity = activity;
        this.closed = closed;
    }

    /** Bienvenida al iniciar sesión. */
    static void showWelcome(Activity activity, String serverHost, AccountStatus st,
                            long now, Runnable closed) {
        // Running closed here keeps the caller's continuation going even when no popup appears.
        if (activity == null || activity.isFinishing()) {
            if (closed != null) closed.run();
            return;
        }
        new AccountDialog(activity, closed).buildWelcome(serverHost, st, now);
    }

    /** Aviso de cuenta vencida o desactivada. */
    static void showExpired(Activity activity, AccountStatus st, Runnable closed) {
        if (activity == null || activity.isFinishing()) {
            if (closed != null) closed.run();
            return;
        }
        new AccountDialog(activity, closed).buildExpired(st);
    }

    /** Recordatorio de que la cuenta está por vencer. */
    static void showReminder(Activity activity, AccountStatus st, long now, Runnable closed) {
        if (activity == null || activity.isFinishing()) {
            if (closed != null) closed.run();
            return;
        }
        new AccountDialog(activity, closed).buildReminder(st, now);
    }

    /**
     * Converts density-independent units to pixels, rounding to the nearest pixel; with density
     * 2.75, dp(14) is round(38.5) = 39.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private GradientDrawable shape(int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * setTextSize(float) takes scaled pixels, so sp follows the user's font-size setting.
     */
    private TextView text(String value, float sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private TextView button(String value, boolean filled, int colorA, int colorB) {
        TextView view = text(value, 15, 0xFFFFFFFF, true);
        view.setGravity(Gravity.CENTER);
        view.setClickable(true);
        GradientDrawable base;
        if (filled) {
            base = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{colorA, colorB});
            base.setCornerRadius(dp(24));
        } else {
            // Translucent white pill used when the button is not filled.
            base = shape(0x22FFFFFF, 24);
        }
        // With a null mask the ripple is clipped to the base shape, so the press effect keeps the
        // rounded corners.
        view.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x44FFFFFF), base, null));
        return view;
    }

    /** Fila etiqueta/valor de las tarjetas de la cuenta. */
    private LinearLayout row(String label, String value, int valueColor) {
        LinearLayout block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setPadding(dp(14), dp(10), dp(14), dp(11));
        block.setBackground(shape(ROW, 16));
        block.addView(text(label, 12, MUTED, false));
        TextView valueView = text(value, 16, valueColor, true);
        valueView.setPadding(0, dp(3), 0, 0);
        block.addView(valueView);
        return block;
    }

    /** Insignia, título y subtítulo de cada popup. */
    private LinearLayout head(String icon, int startColor, int endColor,
                              String title, String subtitle) {
        LinearLayout block = new LinearLayout(activity);
        block.setGravity(Gravity.CENTER_VERTICAL);

        TextView badge = text(icon, 22, 0xFF06171B, true);
        badge.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{startColor, endColor});
        circle.setShape(GradientDrawable.OVAL);
        badge.setBackground(circle);
        // Equal 44dp width and height make the oval drawable render as a circle.
        block.addView(badge, new LinearLayout.LayoutParams(dp(44), dp(44)));

        LinearLayout titleBlock = new LinearLayout(activity);
        titleBlock.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the title block all space left after the badge, which is
        // what lets the subtitle ellipsize at its end.
        LinearLayout.LayoutParams grow = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        grow.leftMargin = dp(14);
        block.addView(titleBlock, grow);

        titleBlock.addView(text(title, 19, 0xFFFFFFFF, true));
        // A null or empty subtitle adds no line, so a missing host leaves only the title.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView vigencia = text(subtitle, 13, MUTED, false);
            vigencia.setPadding(0, dp(2), 0, 0);
            vigencia.setSingleLine(true);
            vigencia.setEllipsize(TextUtils.TruncateAt.END);
            titleBlock.addView(vigencia);
        }
        return block;
    }

    private LinearLayout card() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(22), dp(22), dp(22), dp(18));
        GradientDrawable background = shape(CARD, 26);
        // Math.max keeps the border at least one pixel wide on very low densities, where dp(1)
        // could round to 0.
        background.setStroke(Math.max(1, dp(1)), 0x22FFFFFF);
        root.setBackground(background);
        return root;
    }

    private void show(LinearLayout root, boolean cancelable) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0.65f);
        // Leaves 16dp on each side but caps the width at 400dp; a 1080px screen at density 2.75
        // gives min(1080 - 88, 1100) = 992px.
        int width = Math.min(
                activity.getResources().getDisplayMetrics().widthPixels - dp(32), dp(400));
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        // All three popups pass true, so back or an outside touch also dismisses, and that still
        // runs closed through the dismiss listener.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        // The single place closed runs once a dialog exists; the button click, back and outside
        // touch all end here.
        dialog.setOnDismissListener(d -> {
            if (closed != null) closed.run();
        });
        dialog.show();
    }

    private void addGap(LinearLayout parent, View view, int marginDp) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(marginDp);
        parent.addView(view, layout);
    }

    private void buildWelcome(String host, AccountStatus st, long now) {
        LinearLayout root = card();
        root.addView(head("✓", 0xFF35DCEE, 0xFF0E86A6, "Sesión iniciada", host));

        // Trial accounts show their type in amber.
        addGap(root, row("Tipo de cuenta", st.kind(), st.trial ? AMBER : Color.WHITE), 18);
        // Empty for non-trial accounts or when creation or expiry dates are missing, so the
        // duration row is skipped.
        String duration = AccountNotice.durationLine(st);
        if (!duration.isEmpty()) {
            addGap(root, row("Duración de la prueba", duration, Color.WHITE), 8);
        }
        // The validity turns amber when endingSoon reports a known, unexpired expiry within seven
        // days.
        addGap(root, row("Vigencia", st.expiryText(now),
                st.endingSoon(now) ? AMBER : Color.WHITE), 8);
        addGap(root, row("Conexiones permitidas", st.connectionsText(), Color.WHITE), 8);

        String note = null;
        int noteColor = AMBER;
        // Branches are checked in order: the reminder window (three days or less) wins over the
        // trial note, which wins over the seven-day warning. A non-trial account with 5 days left
        // gets the renewal note in amber; a trial with 10 days left gets the muted trial note; a
        // trial with 2 days left gets the full reminder body.
        if (AccountNotice.inReminderWindow(st, now)) {
            note = AccountNotice.reminderBody(st, now);
        } else if (st.trial) {
            note = "Es una cuenta de prueba: cuando termine el tiempo dejará de funcionar.";
            noteColor = MUTED;
        } else if (st.endingSoon(now)) {
            note = "Tu cuenta vence pronto. Renuévala a tiempo para no quedarte sin servicio.";
        }
        // A non-trial account with no close expiry shows no note.
        if (note != null) {
            TextView aviso = text(note, 13, noteColor, false);
            aviso.setLineSpacing(dp(2), 1f);
            aviso.setPadding(dp(2), dp(12), dp(2), 0);
            root.addView(aviso);
        }

        TextView ok = button("Continuar", true, 0xFF35DCEE, 0xFF0E86A6);
        LinearLayout.LayoutParams okLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        okLayout.topMargin = dp(20);
        root.addView(ok, okLayout);

        show(root, true);
        // The listener reads the dialog field when clicked, after show() has set it; dismissing
        // then fires the dismiss listener and closed.
        ok.setOnClickListener(v -> dialog.dismiss());
    }

    private void buildReminder(AccountStatus st, long now) {
        LinearLayout root = card();
        // Amber badge with the account kind as subtitle; the title depends on whether the account
        // is a trial.
        root.addView(head("!", 0xFFF8CD6A, 0xFFE08A1F,
                AccountNotice.reminderTitle(st), st.kind()));

        // reminderBody words the remaining time as a date when a day or more is left, or as today
        // or tomorrow with the hour when less.
        TextView aviso = text(AccountNotice.reminderBody(st, now), 15, 0xFFC9D3DC, false);
        aviso.setLineSpacing(dp(3), 1f);
        aviso.setPadding(dp(2), dp(16), dp(2), 0);
        root.addView(aviso);

        TextView ok = button("Entendido", true, 0xFF35DCEE, 0xFF0E86A6);
        LinearLayout.LayoutParams okLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        okLayout.topMargin = dp(22);
        root.addView(ok, okLayout);

        show(root, true);
        ok.setOnClickListener(v -> dialog.dismiss());
    }

    private void buildExpired(AccountStatus st) {
        LinearLayout root = card();
        // Red badge; expiredTitle gives the disabled title only when the account is disabled but
        // not expired, otherwise a trial or regular expired title.
        root.addView(head("!", 0xFFFF8F9C, 0xFFD6455A,
                AccountNotice.expiredTitle(st), st.kind()));

        // The body names the expiry date when one is known and falls back to a dateless sentence
        // otherwise.
        TextView aviso = text(AccountNotice.expiredBody(st), 15, 0xFFC9D3DC, false);
        aviso.setLineSpacing(dp(3), 1f);
        aviso.setPadding(dp(2), dp(16), dp(2), 0);
        root.addView(aviso);

        TextView ok = button("Entendido", true, 0xFF35DCEE, 0xFF0E86A6);
        LinearLayout.LayoutParams okLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        okLayout.topMargin = dp(22);
        root.addView(ok, okLayout);

        show(root, true);
        ok.setOnClickListener(v -> dialog.dismiss());
    }
}
