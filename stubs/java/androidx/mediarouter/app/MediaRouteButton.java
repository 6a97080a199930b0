/*
 * Stand-in for androidx.mediarouter's route button (called members only): its dialog lists the
 * one Cast device stand-in on this machine, and choosing it connects a session.
 */
package androidx.mediarouter.app;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.google.android.gms.cast.framework.SessionManager;

public class MediaRouteButton extends View {
    public static final String DEVICE = "Televisor de la sala (en este equipo)";
    private SessionManager sessions;

    public MediaRouteButton(Context context) {
        super(context);
        setEnabled(false);
    }

    public void setSessionManager(SessionManager sessions) {
        this.sessions = sessions;
        setEnabled(sessions != null);
    }

    /** Shows the device chooser; false when there is nothing to show. */
    public boolean showDialog() {
        if (sessions == null) return false;
        final SessionManager s = sessions;
        if (s.getCurrentCastSession() != null && s.getCurrentCastSession().isConnected()) {
            new AlertDialog.Builder(getContext()).setTitle(s.getCurrentCastSession().getDeviceName())
                    .setPositiveButton("Dejar de transmitir", (d, w) -> s.endCurrentSession(true))
                    .setNegativeButton("Cancelar", null).show();
            return true;
        }
        new AlertDialog.Builder(getContext()).setTitle("Transmitir a")
                .setItems(new String[]{DEVICE}, (d, which) -> s.startSession(DEVICE))
                .setNegativeButton("Cancelar", null).show();
        return true;
    }
}
