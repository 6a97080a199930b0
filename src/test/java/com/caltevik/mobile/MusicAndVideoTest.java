package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MusicAndVideoTest {

    private static View top() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void waitFor(String text) throws Exception {
        for (int i = 0; i < 40 && Host.find(top(), text, false) == null; i++) Host.settle(250);
    }

    @Test
    public void songFromTheSearchPlaysInMusicCore() throws Exception {
        MainActivity a = Host.signIn("ana", "clave1");
        Host.tap(a, "Música");
        waitFor("Luna de Agosto");
        Host.click(Host.find(top(), "Luna de Agosto", false));
        Host.settle(3000);
        MusicCore core = MusicCore.get(a);
        assertEquals("Luna de Agosto", core.actual().titulo);
        assertFalse(core.preparando);
        assertTrue(core.estado, core.sonando());
        assertEquals(30_000, core.duracion(), 1000);
    }

    @Test
    public void videoSearchOpensTheResultInYtPlayer() throws Exception {
        MainActivity a = Host.signIn("ana", "clave1");
        Host.tap(a, "Video");
        Dialog video = ShadowDialog.getLatestDialog();
        ((EditText) Host.find(top(), "Buscar videos", true)).setText("empanadas");
        Host.click(Host.find(top(), "BUSCAR", false));
        waitFor("Receta de empanadas de queso");
        String found = Host.texts(top());
        assertTrue(found, found.contains("Empanadas al horno paso a paso"));
        assertFalse(found, found.contains("Empanadas en 30 segundos"));
        Host.click(Host.find(top(), "Receta de empanadas de queso", false));
        Host.settle(2000);
        assertTrue(ShadowDialog.getLatestDialog() != video);
        String player = Host.texts(top());
        assertTrue(player, player.contains("Receta de empanadas de queso"));
    }
}
