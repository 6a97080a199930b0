/*
 * Stand-in for the Google Cast SDK (called members only): a plain device stand-in on this
 * machine. See CastContext for how the pieces work together.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/** A session with the device stand-in. */
public class CastSession {
    private final String deviceName;
    private final RemoteMediaClient client = new RemoteMediaClient();
    private volatile boolean connected;

    CastSession(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isConnected() { return connected; }

    void setConnected(boolean connected) { this.connected = connected; }

    public String getDeviceName() { return deviceName; }

    public RemoteMediaClient getRemoteMediaClient() { return connected ? client : null; }
}
