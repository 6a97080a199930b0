package com.caltevik.mobile;

/** Textos de las sesiones del panel. */
final class SessionsLogic {
    private SessionsLogic() {}

    /** Aviso al dispositivo desalojado; by es el nombre del que tomó su lugar. */
    static String kickedMessage(String by) {
        String who = by == null ? "" : by.trim();
        return "Se alcanzó el límite de pantallas de tu cuenta y "
                + (who.isEmpty() ? "otro dispositivo" : who)
                + " empezó a reproducir, así que aquí se detuvo.";
    }
}
