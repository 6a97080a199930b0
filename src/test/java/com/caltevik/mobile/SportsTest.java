/*
 * Exercises the events screen: ordering and grouping of live and upcoming matches, the line-up
 * detail, and a match reminder whose alarm, notification and tap reopen the events screen.
 * events() signs in, opens Eventos and polls until a known match title is shown. The reminder test
 * fires the scheduled alarm and the notification's content intent by hand, then builds a new
 * MainActivity from the started intent.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SportsTest {

    private static MainActivity events() throws Exception {
        MainActivity a = Host.signIn("ana", "clave1");
        Host.tap(a, "Eventos");
        // Up to 40 rounds of 250 for a known title, which marks the list as loaded; on timeout the
        // later assertions fail instead.
        for (int i = 0; i < 40 && Host.find(a, "Boca Juniors vs River Plate", false) == null; i++) Host.settle(250);
        return a;
    }

    @Test
    public void eventsListCurrentPlayableMatchesByStartUnderTheirCompetitions() throws Exception {
        MainActivity a = events();
        List<String> titles = new ArrayList<>();
        // eventMatches yields Objects, so each is cast to MatchesLogic.Match to read its title;
        // the expected list fixes the order.
        for (Object m : a.eventMatches()) titles.add(((MatchesLogic.Match) m).title());
        assertEquals(Arrays.asList("Real Betis vs Valencia", "Liga Local: Tigres vs Leones",
                "Atlético Norte vs Unión Sur", "Boca Juniors vs River Plate", "Barcelona SC vs Emelec"), titles);
        String shown = Host.texts(a.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Actualizado "));
        // (?s) lets .* cross line breaks. The pattern fixes the order of competition headers, the
        // live score line, the EN VIVO tags and the EVENTO block, and accepts Hoy or Mañana for
        // the upcoming start so the check does not depend on the time of day.
        assertTrue(shown, shown.matches("(?s).*\nLaLiga\n.*\nReal Betis 1 – 0 Valencia\nEN VIVO\nEventos del día\n.*"
                + "\nEVENTO\nLiga Local: Tigres vs Leones\nEN VIVO\nCopa de Clubes\n.*\nAtlético Norte vs Unión Sur\n(Hoy|Mañana) .*"));

        Host.tap(a, "Boca Juniors vs River Plate");
        // Waits for the detail alert to show before reading its text.
        for (int i = 0; i < 20 && !ShadowAlertDialog.getLatestAlertDialog().isShowing(); i++) Host.settle(250);
        String detail = Host.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertTrue(detail, detail.contains("Boca Juniors (4-4-2)\n1 Sergio Romero"));
        assertTrue(detail, detail.contains("River Plate (4-3-3)\n1 Franco Armani"));
    }

    @Test
    public void reminderNotificationOpensTheEvents() throws Exception {
        MainActivity a = events();
        Host.tap(a, "Atlético Norte vs Unión Sur");
        Host.settle(500);
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Host.texts(detail.getWindow().getDecorView()).contains("Canal: Fútbol Total"));
        // The negative button must record a reminder for panel-2 with the default lead.
        detail.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle(200);
        assertEquals(MatchReminder.DEFAULT_LEAD, MatchReminders.leadOf(a, "panel-2"));

        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // Sends the alarm's operation at once instead of waiting for its time, then expects
        // exactly one notification titled with the match.
        alarm.operation.send();
        Host.settle(300);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("Atlético Norte vs Unión Sur"));
        // A notification tap is simulated by sending its content intent; the activity built from
        // the started intent must open on Eventos with a back control.
        shown.get(0).contentIntent.send();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertNotNull(Host.find(again, "Eventos", false));
        assertNotNull(Host.find(again, "‹ Volver", false));
    }
}
