/*
 * Checks the startup notice sequence across two launches: a maintenance window, news and support
 * notices shown once, posted notifications, and a forced update that downloads and hands an
 * installer to the system. newProcess resets AvisosPanel's per-launch static fields by reflection,
 * because statics outlive an activity in the same JVM. windows dismisses each dialog containing
 * "Entendido" and records its title, so the order can be asserted. The stubs.config system
 * property selects a configuration file and is cleared after each test.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;

import java.lang.reflect.Field;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    @After
    public void calmConfig() {
        // Clears the property so a later test in the same JVM does not inherit the maintenance
        // configuration.
        System.clearProperty("stubs.config");
    }

    /** Lo que pasa al cerrar y volver a abrir la app: AvisosPanel olvida lo hecho en memoria. */
    private static void newProcess() throws Exception {
        Field done = AvisosPanel.class.getDeclaredField("hechoEsteArranque");
        done.setAccessible(true);
        // Only these two static fields are reset. Anything stored elsewhere survives, and the
        // second launch relies on that to avoid repeating the news.
        done.setBoolean(null, false);
        Field seen = AvisosPanel.class.getDeclaredField("vistosEsteArranque");
        seen.setAccessible(true);
        ((Set<?>) seen.get(null)).clear();
    }

    private static String top() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when no dialog is showing, so callers can use contains without a null check.
        return d != null && d.isShowing() ? Host.texts(d.getWindow().getDecorView()) : "";
    }

    /** Cierra ventanas con "Entendido" y devuelve sus títulos, en orden. */
    private static String windows(MainActivity a) throws Exception {
        StringBuilder titles = new StringBuilder();
        // Capped at 6 so a dialog that keeps reappearing cannot loop forever. The first text line
        // is taken as the title, and the settle lets the next queued dialog appear.
        for (int i = 0; i < 6 && top().contains("Entendido"); i++) {
            titles.append(top().split("\n")[0]).append('|');
            ShadowDialog.getLatestDialog().dismiss();
            Host.settle(300);
        }
        return titles.toString();
    }

    @Test
    public void maintenanceThenUnseenNoticesOnceThenForcedUpdateDownloadsAndInstalls() throws Exception {
        newProcess();
        System.setProperty("stubs.config", "config-mantenimiento.json");
        // El usuario acepta el permiso de notificaciones que pide la app.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = Host.signIn("ana", "clave1");
        // The notice windows are read only after Continuar on the newest dialog is pressed and the
        // app has settled.
        Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Continuar", false).performClick();
        Host.settle(1500);
        assertEquals("🛠  En mantenimiento|Novedades de diciembre|Soporte|", windows(a));
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        String posted = "";
        // Joins the title extra of every posted notification with |, so both expected titles can
        // be checked in any order.
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) posted += n.extras.getCharSequence("android.title") + "|";
        assertTrue(posted, posted.contains("Nueva versión 1.27.7 disponible") && posted.contains("Soporte"));

        // The forced-update dialog is left once windows() stops; it has no "Entendido", otherwise
        // it would have been dismissed and counted.
        assertTrue(top().contains("Actualización obligatoria"));
        // El usuario ya permitió instalar desde esta app.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Actualizar ahora", false).performClick();
        Host.settle(300);
        Dialog update = ShadowDialog.getLatestDialog();
        Host.find(update.getWindow().getDecorView(), "Actualizar", false).performClick();
        // Polls the update dialog, up to 40 rounds of 250, until "Cerrar" appears, which marks the
        // download as finished.
        for (int i = 0; i < 40 && !Host.texts(update.getWindow().getDecorView()).contains("Cerrar"); i++) Host.settle(250);
        String verdict = Host.texts(update.getWindow().getDecorView());
        assertTrue(verdict, verdict.contains("Descarga completa ✓"));
        // The install request is the next started activity. Its ACTION_VIEW data URI must resolve
        // through the content resolver to bytes equal to stubs/data/update.apk.
        android.content.Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, install.getAction());
        try (java.io.InputStream in = a.getContentResolver().openInputStream(install.getData())) {
            org.junit.Assert.assertArrayEquals(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/data/update.apk")), in.readAllBytes());
        }

        newProcess();
        // A fresh activity after newProcess acts as a relaunch: maintenance shows again, but the
        // already-seen news does not.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle(1500);
        String second = windows(again);
        assertEquals("🛠  En mantenimiento|", second);
        assertFalse(second.contains("Novedades"));
    }
}
