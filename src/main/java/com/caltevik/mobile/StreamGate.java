package com.caltevik.mobile;

/** Espera a que se cierre la conexión de stream propia antes de leer las conexiones activas. */
final class StreamGate {
    private StreamGate() {}

    /** Espera hasta ms a que ningún reproductor de la app tenga la reproducción tomada. */
    static void awaitClosedStrict(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (PlaybackOwner.busy() && System.currentTimeMillis() < end) Thread.sleep(50);
    }
}
