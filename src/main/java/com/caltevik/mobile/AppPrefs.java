package com.caltevik.mobile;

import android.content.Context;
import android.content.pm.PackageManager;

/** Preferencias de la app. */
final class AppPrefs {
    private AppPrefs() {}

    /** El equipo admite imagen en imagen. */
    static boolean pipSupported(Context c) {
        return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /** Imagen en imagen al salir del reproductor (activada salvo que se apague). */
    static boolean pip(Context c) {
        return c.getSharedPreferences("ajustes", Context.MODE_PRIVATE).getBoolean("pip", true);
    }
}
