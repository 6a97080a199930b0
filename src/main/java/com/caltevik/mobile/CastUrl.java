package com.caltevik.mobile;

/** Variantes de la URL de un stream para el Chromecast. */
final class CastUrl {
    private CastUrl() {}

    /** La misma URL con su extensión cambiada por ext (".m3u8" o ".ts"); la query se conserva. */
    static String withExtension(String url, String ext) {
        int query = url.indexOf('?');
        String path = query < 0 ? url : url.substring(0, query);
        String rest = query < 0 ? "" : url.substring(query);
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot > slash) path = path.substring(0, dot);
        return path + ext + rest;
    }
}
