/*
 * Drives the signed-in app through its music and video screens and checks the results. The tests
 * find and tap views by their visible text through the Host helpers. top() reads the newest
 * dialog, and waitFor polls until expected text appears there. One test hands MusicCore a queue
 * directly to check that a failed track's pending skip does not override a later manual choice.
 */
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

    /**
     * Root view of the most recently shown dialog. The music and video screens are searched here
     * rather than in the activity window, and each call re-reads the latest dialog, so it follows
     * newly opened ones.
     */
    private static View top() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void waitFor(String text) throws Exception {
        // Polls at most 40 times with settle(250) between checks. On timeout it returns quietly,
        // leaving the following find or assertion to report the failure.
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
        // After the 3000 settle the track must be out of the preparing state and playing. The
        // state text serves as the failure message, and the duration must fall within 1000 of
        // 30_000.
        assertFalse(core.preparando);
        assertTrue(core.estado, core.sonando());
        assertEquals(30_000, core.duracion(), 1000);
    }

    /** A track that fails skips on after 1.5 s, unless the user has chosen another one by then. */
    @Test
    public void trackChosenAfterAFailedOneIsNotSkipped() throws Exception {
        MusicCore core = MusicCore.get(org.robolectric.RuntimeEnvironment.getApplication());
        // Real file URI for the two playable entries; the first entry points at a path that does
        // not exist, so it fails.
        String song = new java.io.File("stubs/data/media/song.m4a").toURI().toString();
        java.util.List<Biblio.Pista> queue = new java.util.ArrayList<>();
        for (String[] t : new String[][]{{"Rota", "file:///no/such/song.m4a"}, {"Elegida", song}, {"Siguiente", song}}) {
            queue.add(Biblio.Pista.de(new org.json.JSONObject().put("t", t[0]).put("f", t[1])));
        }
        core.tocar(queue, 0, "prueba");
        // Waits up to 100 rounds of 50 for MusicCore to publish a non-empty state, which for the
        // broken first track must be the playback error.
        for (int i = 0; i < 100 && core.estado.isEmpty(); i++) Host.settle(50);
        assertTrue(core.estado, core.estado.startsWith("No se pudo reproducir"));
        // Choosing index 1 right after the failure and then settling 2500 covers the skip delay,
        // so "Siguiente" here would mean the pending skip overrode the choice.
        core.tocar(queue, 1, "prueba");
        Host.settle(2500);
        assertEquals("Elegida", core.actual().titulo);
    }

    @Test
    public void videoSearchOpensTheResultInYtPlayer() throws Exception {
        MainActivity a = Host.signIn("ana", "clave1");
        Host.tap(a, "Video");
        // Kept so the later check can tell that tapping a result opened a different dialog.
        Dialog video = ShadowDialog.getLatestDialog();
        ((EditText) Host.find(top(), "Buscar videos", true)).setText("empanadas");
        Host.click(Host.find(top(), "BUSCAR", false));
        waitFor("Receta de empanadas de queso");
        String found = Host.texts(top());
        // One matching title must appear and another must not, showing that the results are
        // filtered; the full text is the failure message.
        assertTrue(found, found.contains("Empanadas al horno paso a paso"));
        assertFalse(found, found.contains("Empanadas en 30 segundos"));
        Host.click(Host.find(top(), "Receta de empanadas de queso", false));
        Host.settle(2000);
        assertTrue(ShadowDialog.getLatestDialog() != video);
        String player = Host.texts(top());
        assertTrue(player, player.contains("Receta de empanadas de queso"));
    }
}
