package com.caltevik.mobile;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  Persistence, scheduling and display of the per-match reminders.
 *
 *  Storage is a JSON array under its OWN SharedPreferences file. Every arm is
 *  persisted before {@link #schedule} runs. */
final class MatchReminders {

    static final String ACTION = "com.caltevik.mobile.MATCH_REMINDER";

    private static final String PREFS = "match_reminders";
    private static final String KEY = "items";

    private MatchReminders() {}

    private static JSONArray load(Context c) {
        try {
            // A stored value that is corrupt or not an array yields an empty list instead of
            // throwing.
            return new JSONArray(c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static void save(Context c, JSONArray a) {
        // apply() writes to disk in the background, but the in-memory preferences update at once,
        // so a following load() sees the change.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, a.toString()).apply();
    }

    /** The lead time this match is tagged with, or 0 when it is not tagged. */
    static int leadOf(Context c, String id) {
        // Pruned here but not saved, so an entry whose kickoff is over an hour ago reports 0.
        JSONObject o = MatchReminder.find(MatchReminder.prune(load(c),
                System.currentTimeMillis()), id);
        return o == null ? 0 : o.optInt("lead", 0);
    }

    /** Tag a match for a reminder, or re-tag it with a different lead time.
     *  Returns false — and tags nothing — when it is already too late for a
     *  heads-up. */
    static boolean set(Context c, MatchesLogic.Match m, int lead, String channel) {
        long now = System.currentTimeMillis();
        long at = MatchReminder.scheduleAtMs(now, m.start, lead);
        // Returns before touching storage, so a too-late request leaves any existing entry and
        // alarm for this match as they were.
        if (at < 0) return false;
        JSONArray list = MatchReminder.prune(load(c), now);
        list = MatchReminder.put(list, MatchReminder.entry(
                m.id, m.start, lead, m.title(), m.competition, channel));
        // Saved before arming, because fire() does nothing when the entry is missing from storage.
        save(c, list);
        schedule(c, m.id, at);
        return true;
    }

    static void cancel(Context c, String id) {
        // Storage is cleared even if cancelling the alarm fails. An alarm that still goes off
        // finds no entry and does nothing.
        save(c, MatchReminder.remove(load(c), id));
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) try { am.cancel(pending(c, id)); } catch (Throwable ignored) {}
    }

    /** Prunes storage and re-arms every pending reminder. */
    static void rescheduleAll(Context c) {
        long now = System.currentTimeMillis();
        JSONArray list = MatchReminder.prune(load(c), now);
        save(c, list);
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null) continue;
            long at = MatchReminder.scheduleAtMs(now,
                    o.optLong("start"), o.optInt("lead", MatchReminder.DEFAULT_LEAD));
            if (at >= 0) schedule(c, o.optString("id"), at);
        }
    }

    private static PendingIntent pending(Context c, String id) {
        Intent i = new Intent(c, MatchReminderReceiver.class)
                .setAction(ACTION)
                // Per-match data so each reminder gets its own PendingIntent —
                // extras alone do not tell them apart, so without it cancelling
                // one reminder would kill them all.
                .setData(Uri.parse("caltevik://match/" + Uri.encode(id)))
                .putExtra("id", id);
        // Request code 0 is shared by all matches, so the data URI is what tells them apart.
        // FLAG_UPDATE_CURRENT means re-arming the same match replaces its alarm.
        return PendingIntent.getBroadcast(c, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Exact-and-allow-while-idle when allowed; without the special access,
     *  an inexact while-idle alarm; plain {@code set} as the last resort. */
    private static void schedule(Context c, String id, long atMs) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = pending(c, id);
        try {
            // canScheduleExactAlarms() exists only from API 31. Below that, exact alarms need no
            // special access.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                // No special access: best-effort inexact fallback.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi);
            }
        } catch (Throwable t) {
            // Any failure, such as a SecurityException, falls back to plain set(), which the
            // system may defer while the device is idle.
            try { am.set(AlarmManager.RTC_WAKEUP, atMs, pi); } catch (Throwable ignored) {}
        }
    }

    /** A notification on its own reminder channel; tapping opens MainActivity
     *  with the matches view requested. */
    static void fire(Context c, String id) {
        JSONObject o = MatchReminder.find(load(c), id);
        if (o == null) return; // cancelled, or already delivered
        // Removed before any later check, so a reminder that is late or has notifications disabled
        // is consumed rather than retried.
        save(c, MatchReminder.remove(load(c), id));

        long now = System.currentTimeMillis();
        long start = o.optLong("start");
        long startMs = start * 1000L;
        // A few minutes late is fine; more than five minutes past kickoff the
        // heads-up would mislead.
        if (startMs < now - 300_000L) return;

        try {
            NotificationManager nm =
                    (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null || !nm.areNotificationsEnabled()) return;
            if (Build.VERSION.SDK_INT >= 26) {
                // Creating a channel that already exists does not throw. This call cannot raise
                // its importance afterwards.
                nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                        "Avisos de partidos", NotificationManager.IMPORTANCE_HIGH));
            }

            Intent open = new Intent(c, MainActivity.class)
                    .putExtra("open_matches", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
            // A per-match request code keeps each notification's tap intent separate.
            PendingIntent content = PendingIntent.getActivity(c, id.hashCode(), open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String body = MatchReminder.text(o.optString("comp"), o.optString("ch"));
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(c, CHANNEL)
                    : new Notification.Builder(c);
            b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
             .setContentTitle(MatchReminder.title(o.optString("title"),
                     MatchReminder.minutesLeft(now, start)))
             // The collapsed view shows the body on a single line.
             .setContentText(body.replace('\n', ' '))
             .setStyle(new Notification.BigTextStyle().bigText(body))
             .setContentIntent(content)
             .setAutoCancel(true)
             .setCategory(Notification.CATEGORY_EVENT)
             .setWhen(startMs)
             .setShowWhen(true);
            // Before API 26 there are no channels, so priority and sound/vibration defaults are
            // set on the notification itself.
            if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL);
            // Keyed by the match id's hash, so a second notification for the same match replaces
            // the first.
            nm.notify(id.hashCode(), b.build());
        } catch (Throwable ignored) {}
    }

    private static final String CHANNEL = "match_reminders";
}
