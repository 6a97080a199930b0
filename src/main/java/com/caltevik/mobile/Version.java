package com.caltevik.mobile;

import android.content.Context;

/** Versión instalada de la app. */
final class Version {
    private Version() {}

    /** versionCode del paquete instalado; 0 si no se puede leer. */
    static int code(Context c) {
        try {
            return (int) c.getPackageManager().getPackageInfo(c.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }
}
