package com.caltevik.mobile;

/**
 * Límite de conexiones simultáneas de la cuenta, verificado contra el servidor.
 */
final class ConnectionLimit {
    /** Espera antes de releer un tope para confirmarlo. */
    private static final long SETTLE_MS = 5000L;

    /** Intervalo mínimo entre consultas. */
    private static final long CHECK_EVERY_MS = 20_000L;

    interface Reader {
        /**
         * Lectura viva del servidor.
         *
         * @return [límite, reproduciendo] o null si no hubo lectura válida.
         */
        int[] read();
    }

    interface Result {
        void done(int[] connections);
    }

    private ConnectionLimit() {
    }

    /** Mensaje para el usuario cuando la cuenta alcanzó el límite de pantallas. */
    static String message(int limit) {
        return "Tu cuenta ya está en uso en " + limit + (limit == 1 ? " pantalla" : " pantallas")
                + ", que es el máximo permitido.\n"
                + "Cierra la reproducción en otro aparato y toca para reintentar.";
    }

    /** ¿Se alcanzó el límite? */
    static boolean over(int limit, int playing) {
        // A limit of 0 or less means no limit. For example, limit 2 with 2 playing is over.
        return limit > 0 && playing >= limit;
    }

    static boolean shouldCheck(long nowMs, long lastCheckedMs) {
        // A lastCheckedMs of 0 or less always checks. Otherwise checks are at least 20 s apart, so
        // 15 s later gives false.
        return lastCheckedMs <= 0 || nowMs - lastCheckedMs >= CHECK_EVERY_MS;
    }

    /**
     * Consulta confirmada en un hilo aparte; el resultado se entrega en el
     * hilo principal.
     *
     * @param base URL base sin barra final ("http://host:puerto").
     */
    static void query(android.content.Context context, String base, Result result) {
        // The thread keeps the application context rather than the caller's.
        android.content.Context app = context.getApplicationContext();
        new Thread(() -> {
            int[] connections = null;
            try {
                StreamGate.awaitClosedStrict(2500);
                Thread.sleep(1200);
                Api api = new Api(app);
                connections = confirmed(() -> api.connections(base), SETTLE_MS);
            } catch (Throwable ignored) {
                // Sin lectura válida se entrega null.
            }
            final int[] read = connections;
            // Always posts, even with null, so callers must handle a missing reading on the main
            // thread.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(
                    () -> result.done(read));
        }, "gx-limite").start();
    }

    /**
     * Si la primera lectura trae tope, espera recheckMs y devuelve una segunda
     * lectura; si no, devuelve la primera.
     */
    static int[] confirmed(Reader reader, long recheckMs) {
        int[] first = reader.read();
        // Only a reading at the limit is read again after recheckMs. The second reading is
        // returned as is and may be null.
        if (first == null || !over(first[0], first[1])) return first;
        try {
            Thread.sleep(recheckMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Restores the interrupt flag and reports no reading rather than trusting the first
            // one.
            return null;
        }
        return reader.read();
    }

    /** Origen (scheme+host+puerto) de una URL. */
    static String baseOf(String url) {
        if (url == null) return "";
        java.util.regex.Matcher m =
                java.util.regex.Pattern.compile("^(https?://[^/?#]+)").matcher(url.trim());
        return m.find() ? m.group(1) : "";
    }
}
