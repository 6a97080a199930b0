/*
 * Covers MainActivity's start and sign-in. Saved credentials show every section on launch, and an
 * uncaught crash appears in a report dialog on the next start. A right password stores the user
 * and shows a welcome, while a wrong one keeps the user empty and shows an error. An expired
 * account shows a notice and opens a new dialog when a section is tapped.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void signedInStartShowsEverySection() throws Exception {
        // The credentials are saved through an activity that is built but not set up, so the
        // launch that follows already starts signed in.
        new Api(Robolectric.buildActivity(MainActivity.class).get()).save(Host.provider(), "ana", "clave1");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String shown = Host.texts(a.getWindow().getDecorView());
        for (String s : new String[]{"TV en vivo", "Películas", "Series", "Eventos", "Música", "Video", "Perfil"}) {
            assertTrue(s, shown.contains(s));
        }
    }

    @Test
    public void crashIsReportedWhenTheAppOpensAgain() throws Exception {
        // No handler is left over from earlier tests, so the setup below decides what catches the
        // crash thrown next.
        Thread.setDefaultUncaughtExceptionHandler(null);   // un proceso nuevo
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("fallo de prueba");
        });
        crash.start();
        // join returns only after the thread has died, and the default handler runs in that thread
        // before it dies.
        crash.join();
        // Cleared again before the second launch, as on a fresh start, so the report has to come
        // from what was kept during the crash.
        Thread.setDefaultUncaughtExceptionHandler(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle(200);
        android.app.AlertDialog report = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        String shown = Host.texts(report.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Informe del cierre anterior")
                && shown.contains("java.lang.IllegalStateException: fallo de prueba"));
    }

    @Test
    public void activeAccountSignsInWithWelcome() throws Exception {
        MainActivity a = Host.signIn("ana", "clave1");
        assertEquals("ana", new Api(a).user());
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(Host.texts(d.getWindow().getDecorView()).contains("Sesión iniciada"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        MainActivity a = Host.signIn("ana", "mala");
        // An empty user means the refused sign-in saved nothing.
        assertEquals("", new Api(a).user());
        assertNotNull(Host.find(a, "Usuario o contraseña incorrectos.", false));
    }

    @Test
    public void expiredAccountKeepsContentClosed() throws Exception {
        MainActivity a = Host.signIn("luis", "clave2");
        Dialog expired = ShadowDialog.getLatestDialog();
        String shown = Host.texts(expired.getWindow().getDecorView());
        assertTrue(shown.contains("Tu cuenta ha vencido"));
        expired.dismiss();
        Host.tap(a, "Películas");
        // While expired, tapping a section shows a fresh dialog instead of the content, and the
        // section list stays on screen.
        assertTrue(ShadowDialog.getLatestDialog() != expired && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(Host.find(a, "TV en vivo", false));
    }
}
