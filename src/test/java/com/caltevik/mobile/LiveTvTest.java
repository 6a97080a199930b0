/*
 * Tests live TV through Host: a channel opens the player with the account's stream URL, and the
 * panel's connection count stays {1, 1} while the loading ring goes away. A second device's
 * heartbeat closes the player with the kicked message. A refused stream shows the retry error, and
 * a PIN-locked category opens after the right PIN. One test checks the loading ring alone in a
 * bare activity. Each test signs in afresh, and Host.closeOpened closes any player afterwards.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
    @After
    public void closePlayer() throws Exception {
        Host.closeOpened();
    }

    @Test
    public void channelFromTheListPlays() throws Exception {
        MainActivity a = Host.signIn("ana", "clave1");
        Host.path(a, "TV en vivo", "Noticias", "Noticias 24");
        PlayerActivity player = Host.opened(a, 8000);
        // The stream URL carries the signed-in user and password in its path.
        assertTrue(player.getIntent().getStringExtra("url").endsWith("/live/ana/clave1/101.ts"));
        // Asked again once the ring is gone, so the count must not change after the picture
        // appears.
        assertArrayEquals(new int[]{1, 1}, new Api(a).connections(Host.provider()));
        assertNotNull(Host.find(player, "●  EN VIVO", false));
        // La imagen se revela dentro de un paso (2,5 s): el anillo de carga se va.
        View ring = ring(player.getWindow().getDecorView());
        // Polls at most ten times, 100 ms apiece, so about one second, and stops as soon as the
        // ring is hidden.
        for (int i = 0; i < 10 && ring.isShown(); i++) Host.settle(100);
        assertFalse(ring.isShown());
        assertArrayEquals(new int[]{1, 1}, new Api(a).connections(Host.provider()));
    }

    /** A ring taken off the screen while it spins stops drawing. */
    @Test
    public void ringRemovedWhileSpinningStops() throws Exception {
        // A bare Activity keeps the app's own screens out of this check, so only the ring can be
        // invalidated.
        android.app.Activity host = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        android.widget.FrameLayout box = new android.widget.FrameLayout(host);
        host.setContentView(box);
        LoadingRing ring = new LoadingRing(host);
        box.addView(ring, 80, 80);
        Host.settle(200);
        // While attached and spinning, the ring redraws itself, which the shadow records as an
        // invalidation.
        assertTrue(org.robolectric.Shadows.shadowOf(ring).wasInvalidated());
        box.removeView(ring);
        // Cleared after the removal, so any invalidation seen next can only come from the 300 ms
        // that follow.
        org.robolectric.Shadows.shadowOf(ring).clearWasInvalidated();
        Host.settle(300);
        assertFalse(org.robolectric.Shadows.shadowOf(ring).wasInvalidated());
    }

    /**
     * Depth-first search for the first LoadingRing in the tree; null when there is none.
     */
    private static View ring(View v) {
        if (v instanceof LoadingRing) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = ring(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Otro dispositivo de la cuenta empieza a mirar: el panel desaloja al que miraba antes. */
    @Test
    public void anotherScreenOverTheLimitStopsThePlayer() throws Exception {
        // Un proceso nuevo: Robolectric vacía el hilo principal entre pruebas y con él el bucle
        // de latidos que Sessions arranca una sola vez por proceso.
        for (String field : new String[]{"started", "visible"}) {
            // Sets the private static started back to false and visible back to 0, so the next
            // sign-in starts the heartbeat loop again.
            java.lang.reflect.Field f = Sessions.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, field.equals("started") ? (Object) false : (Object) 0);
        }
        MainActivity a = Host.signIn("ana", "clave1");
        Host.path(a, "TV en vivo", "Noticias 24");
        PlayerActivity player = Host.opened(a, 8000);
        // El latido de la app llega a más tardar en un minuto: el panel sabe que mira.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        Host.settle(1000);
        otherDevice("{\"id\":\"tele\",\"name\":\"Tele del living\",\"watching\":\"Fútbol\"}");
        // Mientras mira, la app late cada 20 s.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21));
        Host.settle(1500);
        assertTrue(player.isFinishing());
        assertEquals(SessionsLogic.kickedMessage("Tele del living"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The stub server is shared by every test through Host.server, so the other device leaves
        // to stop counting against the account.
        otherDevice("{\"id\":\"tele\",\"leave\":true}");
    }

    /** Un latido de otro dispositivo de la cuenta al panel. */
    private static void otherDevice(String body) throws Exception {
        // Writing to the output stream after setDoOutput sends the body as a POST to the stub
        // panel's sessions endpoint; anything but 200 fails the test.
        java.net.HttpURLConnection other = (java.net.HttpURLConnection)
                new java.net.URL(Host.server().origin() + "/api/profiles/sessions").openConnection();
        other.setDoOutput(true);
        other.getOutputStream().write(body.getBytes("UTF-8"));
        assertEquals(200, other.getResponseCode());
    }

    @Test
    public void refusedStreamShowsThePlayerError() throws Exception {
        MainActivity a = Host.signIn("ana", "clave1");
        Host.path(a, "TV en vivo", "Canal Roto");
        PlayerActivity player = Host.opened(a, 8000);
        assertNotNull(Host.find(player, "No se pudo reproducir.\nToca la pantalla para reintentar.", false));
    }

    @Test
    public void lockedCategoryAsksForThePin() throws Exception {
        MainActivity a = Host.signIn("ana", "clave1");
        // The PIN is stored before the section opens, so the lock applies to the category.
        new ViewingState(a, "").setPin("1234");
        Host.path(a, "TV en vivo", "🔒 Adultos +18");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The first text line of the dialog is its title.
        assertEquals("Categoría bloqueada", Host.texts(ask.getWindow().getDecorView()).split("\n")[0]);
        ((EditText) Host.find(ask.getWindow().getDecorView(), "PIN de 4 a 6 dígitos", true)).setText("1234");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(300);
        assertNotNull(Host.find(a, "Noche XXX", false));
    }
}
