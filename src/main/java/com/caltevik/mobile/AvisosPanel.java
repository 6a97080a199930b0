/*
 * Shows remote notices once per process start. From a config JSON it builds a list of Runnables: a
 * maintenance window, up to three unseen notices, then a forced-update window. They run one at a
 * time, each started by the previous dialog's dismiss listener. Before building the list it polls
 * two boolean fields of the Activity by reflection until both are false or 40 tries have passed.
 * Notices are marked "visto_<key>" in SharedPreferences when shown and are also posted as system
 * notifications, while the update notification is posted as the list is built.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Panel de avisos remoto. A partir de la config recibida muestra, al abrir la app:
 *
 *   • Ventana de mantenimiento (si está activo).
 *   • Ventanas con los avisos NUEVOS (uno por vez, en cola), cada uno también
 *     como notificación de Android.
 *   • Si hay versión mayor: notificación y, si es obligatoria, una ventana que
 *     lleva al diálogo de actualización (se encola al final, así no se pisan).
 *
 * La versión actual la lee de Version.code().
 */
final class AvisosPanel {

    /**
     * Holds the "visto_<key>" flags for shown notices and the "permiso_pedido" flag; the same file
     * is read by armarCola and pedirPermisoNotificaciones.
     */
    private static final String PREFS = "avisos_panel_v01";
    /**
     * Channel id; notificar creates the channel on first use on API 26+, and later calls reuse it.
     */
    private static final String CANAL = "avisos_panel";

    private static final int CARD = 0xFF171A21;     // fondo de la ventana
    private static final int CYAN = 0xFF16B6D9;
    private static final int MUTED = 0xFFB5B9C3;

    /** La cola se arma solo una vez por ARRANQUE del proceso. La marca vive en
     *  memoria (no en preferencias): al cerrar la app y volver a abrir, vuelve
     *  a evaluarse. */
    private static boolean hechoEsteArranque = false;
    /** Avisos (aunque tengan "repeat") ya encolados en este proceso (en memoria →
     *  se pierde al cerrarlo). Así no se apilan varios del mismo aviso, pero al
     *  cerrar y reabrir la app los "repeat" vuelven a aparecer. */
    private static final Set<String> vistosEsteArranque = new HashSet<>();

    private AvisosPanel() {}

    /** Punto de entrada al abrir la app, con la config ya leída. */
    static void alAbrir(final Activity a, final JSONObject cfg) {
        // Both arguments are dereferenced right away, so a null from either caller ends the call
        // silently.
        if (a == null || cfg == null) return;
        try {
            // Runs before the hechoEsteArranque check, so every call reaches it; the preference
            // flag inside is what limits the request to once.
            pedirPermisoNotificaciones(a); // Android 13+: pide el permiso de notificaciones una sola vez
            // Solo la primera vez del arranque: mientras el proceso siga vivo
            // (hechoEsteArranque=true) no se arma la cola ni se notifica otra vez.
            if (hechoEsteArranque) return;
            // Set before scheduling the wait, so a second alAbrir during the polling returns here
            // instead of starting a second queue.
            hechoEsteArranque = true;
            esperarYMostrar(a, cfg, 0);
        } catch (Throwable ignore) {
            // el panel nunca debe romper el arranque
        }
    }

    /** Espera a que la actividad deje de tener activos splashActive y
     *  accountDialogShowing, y RECIÉN ahí arma la cola y la muestra, para no
     *  pisarse con esas pantallas. Reintenta cada 700 ms, con tope de 40
     *  intentos (~28 s); pasado el tope, muestra igual. */
    private static void esperarYMostrar(final Activity a, final JSONObject cfg, final int intento) {
        // Once the activity is finishing, no further retry is posted, so the polling chain ends
        // here.
        if (a.isFinishing()) return;
        // On intento 40 the condition is false regardless of the fields, which is how the cap
        // works: 40 × 700 ms = 28 s at most.
        boolean ocupado = intento < 40 && (campo(a, "splashActive") || campo(a, "accountDialogShowing"));
        if (ocupado) {
            // Posting to the decor view runs the retry on the UI thread, where the dialogs must be
            // created.
            a.getWindow().getDecorView().postDelayed(new Runnable() {
                @Override public void run() { esperarYMostrar(a, cfg, intento + 1); }
            }, 700L);
            return;
        }
        // The list is shared by every queued Runnable and dismiss listener; only the first item is
        // started here, and the rest are pulled by onDismiss.
        ArrayList<Runnable> cola = new ArrayList<Runnable>();
        armarCola(a, cfg, cola);
        siguiente(a, cola);
    }

    /** Lee un campo booleano del objeto por reflexión (false si no existe). */
    private static boolean campo(Object o, String nombre) {
        try {
            // getDeclaredField looks only at the runtime class's own fields, not at superclasses;
            // a missing field yields false, which ends the wait for that condition.
            Field f = o.getClass().getDeclaredField(nombre);
            f.setAccessible(true);
            return f.getBoolean(o);
        } catch (Throwable ignore) { return false; }
    }

    /** Ejecuta el siguiente ítem de la cola (si quedan y la actividad sigue viva). */
    private static void siguiente(Activity a, List<Runnable> cola) {
        if (a.isFinishing() || cola.isEmpty()) return;
        // Removing before running means each item runs at most once, even if its window is
        // dismissed several times.
        cola.remove(0).run();
    }

    /** Arma la cola con los ítems a mostrar, en orden: mantenimiento → avisos
     *  no vistos → actualización. Cada uno se lanza al cerrarse el anterior
     *  (vía onDismiss), con la actualización al final. La ventana de
     *  actualización obligatoria no se puede cancelar. */
    private static void armarCola(final Activity a, final JSONObject cfg, final List<Runnable> cola) {
        SharedPreferences sp = a.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);

        // A) Mantenimiento: ventana de info. No bloquea nada.
        JSONObject app = cfg.optJSONObject("app");
        // optBoolean yields false when "maintenance" is missing, so no maintenance window is
        // queued.
        if (app != null && app.optBoolean("maintenance")) {
            final String msg = app.optString("maintenance_message", "Estamos realizando mejoras.");
            cola.add(new Runnable() { @Override public void run() {
                ventana(a, "🛠  En mantenimiento", msg, "Entendido", true, cola, null);
            }});
        }

        // B) Avisos nuevos (máximo 3): uno por vez, marcado como visto al MOSTRARSE.
        //    La clave es "key"; si falta, "id"; si falta, título + hash del cuerpo.
        //    "repeat":true → el aviso se vuelve a mostrar en cada arranque de la app
        //    aunque ya esté marcado como visto.
        JSONArray notices = cfg.optJSONArray("notices");
        int nuevos = 0;
        // nuevos counts only notices that are actually queued, so skipped or already seen entries
        // do not use up the three slots.
        for (int i = 0; notices != null && i < notices.length() && nuevos < 3; i++) {
            JSONObject n = notices.optJSONObject(i);
            if (n == null) continue;
            boolean repeat = n.optBoolean("repeat", false);
            final String title = n.optString("title", "").trim();
            final String body = n.optString("body", "").trim();
            // A notice with neither title nor body is ignored completely and gets no key, flag or
            // notification.
            if (title.isEmpty() && body.isEmpty()) continue;
            // Fallback example: title "Hola" with a body whose hashCode is 42 gives the key
            // "Hola42"; an edited body therefore counts as a new notice.
            final String key = n.optString("key", n.optString("id", title + body.hashCode()));
            // No encolarlo de nuevo si ya se encoló en este arranque.
            if (vistosEsteArranque.contains(key)) continue;
            // repeat notices bypass the stored flag, so they are only deduplicated in memory for
            // the current process.
            if (!repeat && sp.getBoolean("visto_" + key, false)) continue; // ya visto
            // Recorded when queued, while the persistent flag below is only written when the
            // Runnable actually runs.
            vistosEsteArranque.add(key);
            // Example: a key hash of 1234 gives 7400 + 234 = 7634, so different keys usually get
            // separate notification ids and do not replace each other.
            final int notifId = 7400 + (Math.abs(key.hashCode()) % 500);
            nuevos++;
            cola.add(new Runnable() { @Override public void run() {
                // Written when the window is about to show; if the activity finishes before this
                // item runs, the notice is not marked and appears on a later start.
                sp.edit().putBoolean("visto_" + key, true).apply();
                notificar(a, notifId, title.isEmpty() ? "Aviso" : title, body);
                ventana(a, !title.isEmpty() ? title : "Aviso", body, "Entendido", true, cola, null);
            }});
        }

        // C) Actualización: notifica en el momento y, si es obligatoria, encola al
        //    final una ventana incancelable cuyo botón abre UpdateDialog.
        JSONObject upd = cfg.optJSONObject("androidUpdate");
        // A missing "enabled" counts as true, so the block runs unless the config turns it off.
        if (upd != null && upd.optBoolean("enabled", true)) {
            // A missing versionCode gives 0, which never exceeds a non-negative local code, so no
            // update is offered.
            final int remota = upd.optInt("versionCode", 0);
            final int local = Version.code(a);
            final String name = upd.optString("versionName", "");
            final String notes = upd.optString("notes", "");
            final String url = upd.optString("apkUrl", "");
            // An update is offered only with a non-empty apkUrl, because the forced window passes
            // it on to UpdateDialog.
            if (remota > local && !url.isEmpty()) {
                // Posted immediately while the list is built, not when a window shows, so it can
                // appear before the maintenance and notice windows.
                if (upd.optBoolean("notify", true)) {
                    notificar(a, 7399, "Nueva versión " + name + " disponible",
                            notes.isEmpty() ? Marca.n("Toca para actualizar TV en Directo.") : notes.replace('\n', ' '));
                }
                // Forced only below the minimum: with local 10, minVersionCode 12 and remote 15
                // the window is queued, while local 12 gets only the notification.
                if (upd.optBoolean("force", false)
                        && local < upd.optInt("minVersionCode", 0)) {
                    // Appended after all notices, so it is always the last window shown.
                    cola.add(new Runnable() { @Override public void run() {
                        ventana(a, "Actualización obligatoria",
                                Marca.n("Para seguir usando TV en Directo instala la versión ")
                                        + name + "." + (notes.isEmpty() ? "" : "\n\n" + notes),
                                "Actualizar ahora", false, cola, new Runnable() {
                                    // The button runs this instead of dismissing, so the
                                    // non-cancelable window stays open behind the update dialog
                                    // and the queue does not advance.
                                    @Override public void run() { UpdateDialog.show(a, name, remota, notes, url); }
                                });
                    }});
                }
            }
        }
    }

    /**
     * Ventana in-app con un único botón. onAccept: si se provee, el botón hace
     * esa acción (ej. "Actualizar ahora") en vez de cerrar la ventana.
     */
    private static void ventana(final Activity a, String title, String msg, String okLabel, boolean cancelable,
                                final List<Runnable> cola, final Runnable onAccept) {
        if (a.isFinishing()) return;
        final Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancelable false, the Back key cannot close the window; the forced update relies on
        // this together with onAccept not dismissing.
        d.setCancelable(cancelable);
        d.setCanceledOnTouchOutside(false);

        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(a, 22);
        root.setPadding(pad, pad, pad, dp(a, 18));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(CARD);
        bg.setCornerRadius(dp(a, 22));
        bg.setStroke(dp(a, 1), 0xFF2A2E38);
        root.setBackground(bg);

        // Decorative 56×5 dp gradient strip above the title.
        View bar = new View(a);
        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { 0xFFEF313B, 0xFFFF9F43, 0xFFA855F7, 0xFF22D3EE });
        grad.setCornerRadius(dp(a, 3));
        bar.setBackground(grad);
        root.addView(bar, new LinearLayout.LayoutParams(dp(a, 56), dp(a, 5)));

        TextView t = new TextView(a);
        t.setText(title);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(20);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(a, 14), 0, dp(a, 8));
        root.addView(t);

        TextView m = new TextView(a);
        m.setText(msg);
        m.setTextColor(MUTED);
        m.setTextSize(15);
        m.setLineSpacing(0, 1.2f);

        // Límite de altura: un mensaje largo NO se sale de la pantalla; el cuerpo
        // scrollea dentro de la tarjeta.
        ScrollView sv = new ScrollView(a);
        sv.addView(m);
        // Example: a 2000 px tall screen caps the message area at 900 px.
        final int maxBody = (int) (a.getResources().getDisplayMetrics().heightPixels * 0.45f);
        root.addView(sv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Measures the text before layout, using the screen width minus 100 dp (at most the 460 dp
        // card less the same 64 dp) as the limit and no height limit, to learn its natural height.
        m.measure(
                View.MeasureSpec.makeMeasureSpec(Math.min(a.getResources().getDisplayMetrics().widthPixels - dp(a, 100), dp(a, 396)), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Short messages get their exact height plus 4 dp; long ones are capped at maxBody and
        // scroll.
        sv.getLayoutParams().height = Math.min(maxBody, m.getMeasuredHeight() + dp(a, 4));

        TextView ok = new TextView(a);
        ok.setText(okLabel);
        ok.setGravity(Gravity.CENTER);
        ok.setTextColor(0xFF041016);
        ok.setTextSize(16);
        ok.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable okBg = new GradientDrawable();
        okBg.setColor(CYAN);
        okBg.setCornerRadius(dp(a, 12));
        ok.setBackground(okBg);
        LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 50));
        op.topMargin = dp(a, 18);
        root.addView(ok, op);
        ok.setFocusable(true);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (onAccept != null) {      // p.ej. "Actualizar ahora" → acción
                    onAccept.run();
                } else {                     // Entendido → solo cierra
                    // dismiss fires the OnDismissListener below, which is what starts the next
                    // queued item.
                    try { d.dismiss(); } catch (Throwable ignore) {}
                }
            }
        });

        // Al cerrarse esta ventana, sigue el siguiente ítem de la cola; si la cola
        // quedó vacía, no hace nada.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Called for both the button and a Back-key cancel, so either way of closing advances
            // the queue.
            @Override public void onDismiss(DialogInterface di) { siguiente(a, cola); }
        });

        d.setContentView(root);
        Window w = d.getWindow();
        if (w != null) {
            // Transparent window background lets the rounded corners of the card's own
            // GradientDrawable show.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Example at density 2 on a 720 px wide screen: min(720 − 72, 920) = 648 px.
            int width = Math.min(a.getResources().getDisplayMetrics().widthPixels - dp(a, 36),
                    dp(a, 460));
            w.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // If show throws, the exception is swallowed and no dismiss ever happens, so the remaining
        // items in the queue are not run.
        try {
            d.show();
            // Gives the button focus so it can be pressed with a D-pad or remote without touch.
            ok.requestFocus();
        } catch (Throwable ignore) {}
    }

    /**
     * Notificación de Android; al tocarla vuelve a la app.
     */
    private static void notificar(Context ctx, int id, String title, String text) {
        try {
            // Application context keeps the notification and its PendingIntent from holding the
            // Activity.
            Context app = ctx.getApplicationContext();
            // Android 13+: sin el permiso POST_NOTIFICATIONS no se notifica
            // (la ventana in-app igual se ve al abrir).
            if (Build.VERSION.SDK_INT >= 33
                    && app.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                    != PackageManager.PERMISSION_GRANTED) return;
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                if (nm.getNotificationChannel(CANAL) == null) {
                    nm.createNotificationChannel(new NotificationChannel(
                            CANAL, "Avisos y actualizaciones", NotificationManager.IMPORTANCE_HIGH));
                }
            }
            // The channel-based constructor is only available on API 26+, so older versions use
            // the plain one.
            Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                    ? new Notification.Builder(app, CANAL)
                    : new Notification.Builder(app);
            // Al tocar la notificación → abrir la app (al frente)
            Intent it = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (it != null) {
                // SINGLE_TOP avoids stacking a new copy of the launcher activity when it is
                // already on top.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                // The notification id doubles as the request code, so each notification keeps its
                // own PendingIntent.
                b.setContentIntent(PendingIntent.getActivity(app, id, it, flags));
            }
            // Id 7399 is only used for the update notification, which gets a different system icon
            // from the notices.
            b.setSmallIcon(id == 7399 ? android.R.drawable.stat_sys_download_done
                           : android.R.drawable.ic_dialog_info)
             .setContentTitle(title)
             .setContentText(text)
             .setStyle(new Notification.BigTextStyle().bigText(text))
             .setAutoCancel(true);
            // On API 26+ the channel's IMPORTANCE_HIGH sets the priority, so the builder setting
            // is only needed below 26.
            if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_HIGH);
            Bitmap big = icono(app);
            if (big != null) b.setLargeIcon(big);
            // Notifying again with an id already in use replaces that notification instead of
            // adding another.
            nm.notify(id, b.build());
        } catch (Throwable ignore) {
            // tolerante a fallos
        }
    }

    /** Icono de la app dibujado a 48 dp, como icono grande de la notificación. */
    private static Bitmap icono(Context ctx) {
        try {
            Drawable d = ctx.getPackageManager()
                    .getApplicationIcon(ctx.getPackageName());
            int px = dp(ctx, 48);
            Bitmap b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            // Bounds must be set before draw, otherwise the drawable has no area to paint into the
            // bitmap.
            d.setBounds(0, 0, px, px);
            d.draw(c);
            return b;
        } catch (Throwable ignore) {
            return null;
        }
    }

    /** Pide el permiso de notificaciones una vez (Android 13+), para que el aviso lo
     *  vean también afuera de la app. Solo si no lo tiene; si lo rechaza, la ventana
     *  in-app igual se muestra al abrir. */
    private static void pedirPermisoNotificaciones(Activity a) {
        try {
            if (Build.VERSION.SDK_INT < 33) return;
            if (a.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                    == PackageManager.PERMISSION_GRANTED) return;
            SharedPreferences sp = a.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
            if (sp.getBoolean("permiso_pedido", false)) return; // una sola vez
            // The flag is saved before the request, so the user is never asked again even if the
            // system prompt is dismissed without an answer.
            sp.edit().putBoolean("permiso_pedido", true).apply();
            // The result is not handled here; notificar checks the permission on every call
            // instead.
            a.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7301);
        } catch (Throwable ignore) {}
    }

    private static int dp(Context ctx, float v) {
        // Example: 22 dp at density 2.625 is 57.75, rounded to 58 px.
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }
}
