package com.caltevik.mobile;

/** Una fila de plataformas de un contenido ("movie:17"), tal como la guarda PlatformStore. */
final class PlatformEntry {
    String key = "";
    String kind = "";
    int id;
    int tmdbId;
    String[] platforms = new String[0];
    String[] originals = new String[0];
    String[] cast = new String[0];
    String region = "";
    long checked;
    int state;
}
