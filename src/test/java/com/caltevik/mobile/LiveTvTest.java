package com.caltevik.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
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
        assertTrue(player.getIntent().getStringExtra("url").endsWith("/live/ana/clave1/101.ts"));
        assertArrayEquals(new int[]{1, 1}, new Api(a).connections(Host.provider()));
        assertNotNull(Host.find(player, "●  EN VIVO", false));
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
        new ViewingState(a, "").setPin("1234");
        Host.path(a, "TV en vivo", "🔒 Adultos +18");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Categoría bloqueada", Host.texts(ask.getWindow().getDecorView()).split("\n")[0]);
        ((EditText) Host.find(ask.getWindow().getDecorView(), "PIN de 4 a 6 dígitos", true)).setText("1234");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(300);
        assertNotNull(Host.find(a, "Noche XXX", false));
    }
}
