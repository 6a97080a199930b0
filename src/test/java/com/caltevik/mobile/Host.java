package com.caltevik.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;

import stubs.StubServer;

/** Lo que hacen el sistema y el usuario en las pruebas: servidores suplentes, esperas y toques. */
final class Host {
    private static StubServer server;

    /** Los servidores suplentes, arrancados una vez, con los ajustes de la app apuntando a ellos. */
    static synchronized StubServer server() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
            server.startHttps(0, "target/stubs.p12", "stubpass".toCharArray());
            System.setProperty("caltevik.panel", server.origin());
            System.setProperty("caltevik.espn", server.origin());
            System.setProperty("caltevik.video", server.origin());
            System.setProperty("caltevik.lan", "127.0.0.1");
        }
        return server;
    }

    /**
     * El proveedor IPTV se nombra "localhost": PlayerActivity toma cualquier dirección
     * http://127.0.0.1 por la copia local de un episodio descargado.
     */
    static String provider() throws Exception {
        return "http://localhost:" + server().port();
    }

    /** Deja correr el hilo principal mientras trabajan los hilos de fondo. */
    static void settle(long ms) throws InterruptedException {
        // Los cuadros de las animaciones no adelantan el reloj: corre al paso del reloj real.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Abre la app e inicia sesión con el formulario, como un usuario. */
    static MainActivity signIn(String user, String password) throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) find(a, "Servidor (http://host:puerto)", true)).setText(provider());
        ((EditText) find(a, "Usuario", true)).setText(user);
        ((EditText) find(a, "Contraseña", true)).setText(password);
        tap(a, "Entrar");
        settle(1500);
        return a;
    }

    /** La actividad que a pidió abrir (esperando hasta ms), creada como lo haría el sistema. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T opened(Activity a, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        android.content.Intent next;
        // Lo que no es una pantalla de la app (permisos del sistema) se deja pasar.
        while (((next = shadowOf(a).getNextStartedActivity()) == null || next.getComponent() == null)
                && System.currentTimeMillis() < end) settle(100);
        if (next == null) throw new AssertionError("no se abrió ninguna pantalla");
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(type, next).setup();
        OPEN.add(c);
        settle(1500);
        return c.get();
    }

    private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> OPEN = new java.util.ArrayList<>();

    /** Cierra las pantallas abiertas con opened() y espera a que sus streams se cierren. */
    static void closeOpened() throws Exception {
        for (org.robolectric.android.controller.ActivityController<?> c : OPEN) c.pause().stop().destroy();
        OPEN.clear();
        settle(1500);
    }

    /** Toca en orden, dejando cargar cada lista. */
    static void path(Activity a, String... texts) throws InterruptedException {
        for (String t : texts) {
            tap(a, t);
            settle(600);
        }
    }

    static void tap(Activity a, String text) throws InterruptedException {
        View v = find(a, text, false);
        if (v == null) throw new AssertionError("no está en pantalla: " + text + "\n" + texts(a.getWindow().getDecorView()));
        click(v);
        settle(300);
    }

    /** Toca la vista como un dedo: una fila de lista se elige, otra vista pulsa lo pulsable. */
    static void click(View v) {
        for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) child.getParent();
                int at = list.getPositionForView(child);
                list.performItemClick(child, at, list.getItemIdAtPosition(at));
                return;
            }
        }
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    static View find(Activity a, String text, boolean hint) {
        return find(a.getWindow().getDecorView(), text, hint);
    }

    static View find(View v, String text, boolean hint) {
        if (v instanceof TextView) {
            CharSequence s = hint ? ((TextView) v).getHint() : ((TextView) v).getText();
            if (s != null && (s.toString().trim().equals(text) || ("\n" + s + "\n").contains("\n" + text + "\n"))) return v;
        }
        if (!hint && v.getContentDescription() != null && text.contentEquals(v.getContentDescription())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text, hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }
}
