/*
 * Stand-in for the Google Cast SDK (called members only): a plain device stand-in on this
 * machine. See CastContext for how the pieces work together.
 */
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SessionManager {
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession current;

    @SuppressWarnings("unchecked")
    public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        if (!listeners.contains(listener)) listeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() { return current; }

    /** Connects to the chosen device and tells the listeners, as the route dialog does. */
    public void startSession(String deviceName) {
        CastSession s = new CastSession(deviceName);
        current = s;
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionStarting(s);
        s.setConnected(true);
        String id = UUID.randomUUID().toString();
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionStarted(s, id);
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession s = current;
        if (s == null) return;
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionEnding(s);
        s.setConnected(false);
        current = null;
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionEnded(s, 0);
    }
}
