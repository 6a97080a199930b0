/*
 * Robolectric tests that send a title from the player to the listed Cast device and check what the
 * cast session loads. castFrom signs in, walks the menus, opens PlayerActivity, taps the
 * Chromecast button and picks the device in the route dialog. loaded then reads the remote media
 * status as "state contentId". The @After hook ends the session and destroys the opened screens,
 * so each test starts unconnected.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.android.gms.cast.framework.CastContext;

@RunWith(RobolectricTestRunner.class)
public class CastTest {

    @After
    public void closePlayer() throws Exception {
        // El usuario deja de transmitir antes de la prueba siguiente.
        CastContext.getSharedInstance(org.robolectric.RuntimeEnvironment.getApplication()).getSessionManager().endCurrentSession(true);
        Host.closeOpened();
    }

    private static PlayerActivity castFrom(String... path) throws Exception {
        MainActivity a = Host.signIn("ana", "clave1");
        Host.path(a, path);
        PlayerActivity p = Host.opened(a, 8000);
        Host.tap(p, "Enviar a Chromecast");
        AlertDialog routes = ShadowAlertDialog.getLatestAlertDialog();
        Host.click(Host.find(routes.getWindow().getDecorView(), "Televisor de la sala (en este equipo)", false));
        // Waits four real seconds so the session connects and the load reaches the device before
        // any status is read.
        Host.settle(4000);
        return p;
    }

    private static String loaded(PlayerActivity p) {
        com.google.android.gms.cast.MediaStatus s = CastContext.getSharedInstance(p).getSessionManager()
                .getCurrentCastSession().getRemoteMediaClient().getMediaStatus();
        // In the Cast MediaStatus constants, player state 2 is PLAYING, so every expected status
        // starts with "2 ".
        return s.getPlayerState() + " " + s.getMediaInfo().getContentId();
    }

    @Test
    public void playingFilmLoadsOnTheDevice() throws Exception {
        PlayerActivity p = castFrom("Películas", "Acción", "Persecución Final");
        String status = loaded(p);
        // The film loads by its direct provider URL, with user and password in the path, not
        // through a proxy.
        assertTrue(status, status.equals("2 " + Host.provider() + "/movie/ana/clave1/1001.mp4"));
    }

    /** The local player waits paused while the device plays: its stall watch leaves the film alone. */
    @Test
    public void castFilmIsNotReopenedWhileTheDevicePlays() throws Exception {
        castFrom("Películas", "Acción", "Persecución Final");
        int opens = opens();
        // Advances the main looper by 30 s without waiting in real time, then counts the open
        // lines for film 1001 again. An unchanged count means the local player did not reopen the
        // stream.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        Host.settle(1500);
        assertEquals(opens, opens());
    }

    private static int opens() throws Exception {
        int n = 0;
        // Counts over a copy of the server log, so lines added while counting do not disturb the
        // loop.
        for (String line : new java.util.ArrayList<>(Host.server().log)) if (line.startsWith("stream movie 1001 abierto")) n++;
        return n;
    }

    @Test
    public void liveStreamWithoutCorsGoesThroughTheProxy() throws Exception {
        PlayerActivity p = castFrom("TV en vivo", "Noticias 24");
        String status = loaded(p);
        // URLEncoder leaves dots unencoded, so they are escaped for the regex. The pattern accepts
        // any port on 127.0.0.1.
        String proxied = "http://127.0.0.1:[0-9]+/p\\?u=" + java.net.URLEncoder.encode(Host.provider() + "/live/ana/clave1/101.m3u8", "UTF-8")
                .replace(".", "\\.");
        assertTrue(status, status.matches("2 " + proxied));
    }

    @Test
    public void streamTheDeviceCannotFetchShowsTheFailure() throws Exception {
        castFrom("TV en vivo", "Canal Roto");
        // Waits five more seconds for the device's failure to arrive before reading the latest
        // dialog.
        Host.settle(5000);
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Host.texts(failure.getWindow().getDecorView()).contains("El Chromecast no pudo reproducir"));
    }
}
