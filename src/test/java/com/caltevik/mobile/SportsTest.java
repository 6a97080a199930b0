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
        for (int i = 0; i < 40 && Host.find(a, "Boca Juniors vs River Plate", false) == null; i++) Host.settle(250);
        return a;
    }

    @Test
    public void eventsMergePanelEspnAndProvider() throws Exception {
        MainActivity a = events();
        String shown = Host.texts(a.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Barcelona SC vs Emelec"));
        assertTrue(shown, shown.contains("Boca Juniors vs River Plate"));
        assertTrue(shown, shown.contains("Real Betis vs Valencia"));
        assertTrue(shown, shown.contains("EVENTO\nLiga Local: Tigres vs Leones"));
        assertEquals(5, a.eventMatches().size());
    }

    @Test
    public void reminderNotificationOpensTheEvents() throws Exception {
        MainActivity a = events();
        Host.tap(a, "Atlético Norte vs Unión Sur");
        Host.settle(500);
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Host.texts(detail.getWindow().getDecorView()).contains("Canal: Fútbol Total"));
        detail.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle(200);
        assertEquals(MatchReminder.DEFAULT_LEAD, MatchReminders.leadOf(a, "panel-2"));

        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        alarm.operation.send();
        Host.settle(300);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("Atlético Norte vs Unión Sur"));
        shown.get(0).contentIntent.send();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertNotNull(Host.find(again, "Eventos", false));
        assertNotNull(Host.find(again, "‹ Volver", false));
    }
}
