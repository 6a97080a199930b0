/*
 * Stand-in for the Google Cast SDK (called members only): a plain device stand-in on this
 * machine. CastContext reads the OptionsProvider named in the manifest meta-data, as the SDK
 * does; the route button (androidx.mediarouter stand-in) lists one device, choosing it connects a
 * CastSession, and RemoteMediaClient.load fetches the content URL as a receiver would and reports
 * the player state from that fetch.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class CastContext {
    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static CastContext instance;
    private final SessionManager sessions = new SessionManager();
    private final CastOptions options;

    private CastContext(CastOptions options) {
        this.options = options;
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            try {
                Context app = context.getApplicationContext();
                ApplicationInfo info = app.getPackageManager()
                        .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
                String name = info.metaData == null ? null : info.metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
                if (name == null) throw new IllegalStateException("The fully qualified name of the implementation of OptionsProvider must be provided as a metadata in the AndroidManifest.xml with key " + OPTIONS_PROVIDER_CLASS_NAME_KEY + ".");
                OptionsProvider provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
                instance = new CastContext(provider.getCastOptions(app));
            } catch (IllegalStateException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("Failed to initialize CastContext.", e);
            }
        }
        return instance;
    }

    public SessionManager getSessionManager() { return sessions; }

    public CastOptions getCastOptions() { return options; }
}
