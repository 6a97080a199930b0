/*
 * Forwards a reminder alarm broadcast to MatchReminders.fire with its match id, ignoring other
 * actions, null intents and intents without an id.
 */
package com.caltevik.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the per-match reminder alarms armed by {@link MatchReminders}. */
public final class MatchReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null || !MatchReminders.ACTION.equals(intent.getAction())) return;
        String id = intent.getStringExtra("id");
        // fire looks the id up in storage, so a reminder already cancelled or delivered shows
        // nothing.
        if (id != null) MatchReminders.fire(context, id);
    }
}
