package com.caltevik.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Hace de sistema para abrir la app en Robolectric: crea MainActivity, deja correr el hilo
 * principal, toca en orden las vistas cuyos textos llegan como argumentos ("Campo=valor" escribe
 * en el campo con esa pista; BACK, ENTER, TAP, ALARM y NOTIFICATION son la tecla atrás, la
 * tecla de acción del teclado, un toque en la pantalla, la próxima alarma y la última notificación), imprime los textos en pantalla y guarda target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    /** Las actividades abiertas, la de arriba al final. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    public static void main(String[] args) {
        // Robolectric carga la clase de nuevo en su sandbox: los pasos van por una propiedad.
        System.setProperty("launch.steps", String.join("\u0001", args));
        org.junit.runner.Result r = JUnitCore.runClasses(Launch.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // El usuario acepta el permiso de notificaciones cuando la app lo pide.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // Los cuadros de las animaciones no adelantan el reloj: corre al paso del reloj real.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        screens.add(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
        EditText lastField = null;
        String steps = System.getProperty("launch.steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\u0001")) {
            if (step.equals("BACK")) {
                System.out.println("-- " + step);
                top().onBackPressed();
            } else if (step.equals("ENTER")) {
                // La tecla de acción del teclado en el último campo escrito.
                System.out.println("-- " + step);
                if (lastField != null) lastField.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
            } else if (step.equals("TAP")) {
                // Un toque en el centro de la pantalla, tras mirar un momento: el reproductor
                // esconde sus controles 4,5 s después de empezar y el toque los muestra.
                System.out.println("-- " + step);
                settle(2500);
                View content = top().findViewById(android.R.id.content);
                long t = android.os.SystemClock.uptimeMillis();
                float x = content.getWidth() / 2f, y = content.getHeight() / 3f;
                content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                content.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            } else if (step.equals("ALARM")) {
                // El sistema dispara la próxima alarma programada.
                AlarmManager am = (AlarmManager) top().getSystemService(Context.ALARM_SERVICE);
                ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
                System.out.println("-- " + step + (alarm == null ? ": no hay alarmas" : ""));
                if (alarm != null) {
                    alarm.operation.send();
                }
            } else if (step.equals("NOTIFICATION")) {
                // El usuario toca la última notificación.
                NotificationManager nm = (NotificationManager) top().getSystemService(Context.NOTIFICATION_SERVICE);
                List<Notification> shown = shadowOf(nm).getAllNotifications();
                System.out.println("-- " + step + (shown.isEmpty() ? ": no hay notificaciones"
                        : ": " + shown.get(shown.size() - 1).extras.getCharSequence(Notification.EXTRA_TITLE)));
                if (!shown.isEmpty()) shown.get(shown.size() - 1).contentIntent.send();
            } else {
                int eq = step.indexOf('=');
                View v = find(eq > 0 ? step.substring(0, eq) : step, eq > 0);
                if (v == null) {
                    System.out.println("-- no se encontró: " + step);
                    continue;
                }
                System.out.println("-- " + step);
                if (eq > 0) {
                    lastField = (EditText) v;
                    lastField.setText(step.substring(eq + 1));
                }
                else {
                    Host.click(v);
                }
            }
            // Tras un toque en la pantalla se espera poco: los controles se esconden solos.
            if (step.equals("TAP")) settle(700);
            else settle();
            follow();
        }
        if (org.robolectric.shadows.ShadowToast.getLatestToast() != null) {
            System.out.println("== último aviso: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        List<View> all = windows();
        View screen = top().getWindow().getDecorView();
        View topWindow = all.get(all.size() - 1);
        System.out.println("== pantalla (" + top().getClass().getSimpleName() + ")");
        print(screen);
        if (topWindow != screen && !isActivityWindow(topWindow)) {
            System.out.println("== ventana encima");
            print(topWindow);
        } else {
            topWindow = screen;
        }
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, topWindow.getWidth()), Math.max(1, topWindow.getHeight()), Bitmap.Config.ARGB_8888);
        topWindow.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== target/screen.png");
    }

    private Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    private int indexOf(String className) {
        for (int i = 0; i < screens.size(); i++) if (screens.get(i).get().getClass().getName().equals(className)) return i;
        return -1;
    }

    private boolean isActivityWindow(View v) {
        for (ActivityController<? extends Activity> c : screens) if (c.get().getWindow().getDecorView() == v) return true;
        return false;
    }

    /** Lo que hace el sistema: abre las actividades pedidas y cierra las que terminaron. */
    @SuppressWarnings("unchecked")
    private void follow() throws Exception {
        for (boolean changed = true; changed; ) {
            changed = false;
            Intent next = shadowOf(top()).getNextStartedActivity();
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            int at = next == null || next.getComponent() == null ? -1 : indexOf(next.getComponent().getClassName());
            if (at >= 0) {
                // Una pantalla que ya está abierta recibe el intent arriba de todo (singleTask).
                while (screens.size() > at + 1) screens.remove(screens.size() - 1).pause().stop().destroy();
                screens.get(at).newIntent(next);
                changed = true;
            } else if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                screens.get(screens.size() - 1).pause().stop();
                screens.add(Robolectric.buildActivity(type, next).setup());
                changed = true;
            } else if (top().isFinishing() && screens.size() > 1) {
                screens.remove(screens.size() - 1).pause().stop().destroy();
                screens.get(screens.size() - 1).restart().start().resume();
                changed = true;
            }
            if (changed) settle();
        }
    }

    /** Deja correr el hilo principal mientras los hilos de fondo terminan su trabajo. */
    private static void settle() throws InterruptedException {
        settle(Long.getLong("settle", 2500));
    }

    private static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static List<View> windows() {
        try {
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object global = g.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            return new ArrayList<>((List<View>) f.get(global));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** La vista con ese texto (o esa pista, para un campo) en la ventana más alta que la tenga. */
    private static View find(String text, boolean field) {
        List<View> all = windows();
        for (int i = all.size() - 1; i >= 0; i--) {
            View v = find(all.get(i), text, field);
            if (v != null) return v;
        }
        return null;
    }

    private static View find(View v, String text, boolean field) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = field ? t.getHint() : t.getText();
            if (s != null && (s.toString().trim().equals(text) || ("\n" + s + "\n").contains("\n" + text + "\n"))
                    && (!field || v instanceof EditText)) return v;
        }
        if (v.getContentDescription() != null && !field && text.contentEquals(v.getContentDescription())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text, field);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().toString().trim();
            if (s.isEmpty() && t.getHint() != null) s = "[" + t.getHint() + "]";
            if (!s.isEmpty()) System.out.println(s);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
