package com.caltevik.mobile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Estado de la cuenta leído del JSON que devuelve el proveedor al entrar.
 */
final class AccountStatus {

    private static final long DAY = 86_400_000L;
    private static final long HOUR = 3_600_000L;

    final boolean trial;
    final boolean unlimited;
    final boolean expiryKnown;
    final boolean expired;
    final boolean disabled;
    final long expiresAt;
    final long createdAt;
    final int maxConnections;
    final int activeConnections;

    private AccountStatus(boolean trial, boolean unlimited, boolean expiryKnown,
                          boolean expired, boolean disabled, long expiresAt, long createdAt,
                          int maxConnections, int activeConnections) {
        this.trial = trial;
        this.unlimited = unlimited;
        this.expiryKnown = expiryKnown;
        this.expired = expired;
        this.disabled = disabled;
        this.expiresAt = expiresAt;
        this.createdAt = createdAt;
        this.maxConnections = maxConnections;
        this.activeConnections = activeConnections;
    }

    /** Acepta el login con auth=1 o con una cuenta vencida que aún devuelve el usuario. */
    static boolean acceptsLogin(JSONObject user) {
        if (user == null) return false;
        // optInt yields 0 for a missing or non-numeric "auth", so only an explicit 1 passes here.
        if (user.optInt("auth") == 1) return true;
        return user.has("username")
                && "expired".equalsIgnoreCase(user.optString("status", "").trim());
    }

    /** Decide si la cuenta está vencida a partir del JSON y del reloj actual. */
    static AccountStatus from(JSONObject user, long now) {
        if (user == null) user = new JSONObject();
        String status = user.optString("status", "");
        boolean disabled = status.equalsIgnoreCase("disabled") || status.equalsIgnoreCase("banned");
        boolean trial = user.optInt("is_trial", 0) == 1;
        // An exp_date present but JSON null means no expiry, just like unlimited = 1.
        boolean unlimited = user.optInt("unlimited", 0) == 1
                || (user.has("exp_date") && user.isNull("exp_date"));

        long expiresAt = 0;
        try {
            // A missing, non-numeric or non-positive exp_date leaves expiresAt at 0, so
            // expiryKnown is false. The value is in seconds and is converted to milliseconds.
            long seconds = Long.parseLong(user.optString("exp_date", "").trim());
            expiresAt = seconds > 0 ? seconds * 1000L : 0;
        } catch (Exception ignored) {
        }

        long createdAt = 0;
        try {
            long seconds = Long.parseLong(user.optString("created_at", "").trim());
            createdAt = seconds > 0 ? seconds * 1000L : 0;
        } catch (Exception ignored) {
        }

        boolean expiryKnown = !unlimited && expiresAt > 0;

        // El campo "status" manda; si falta o vino otro valor se decide por la fecha.
        boolean expired = !unlimited
                && (status.equalsIgnoreCase("expired")
                || (expiryKnown && expiresAt <= now));

        return new AccountStatus(trial, unlimited, expiryKnown, expired, disabled,
                expiresAt, createdAt,
                user.optInt("max_connections", -1), user.optInt("active_cons", -1));
    }

    /** "Cuenta de prueba" o "Cuenta oficial". */
    String kind() {
        return trial ? "Cuenta de prueba" : "Cuenta oficial";
    }

    /** Duración de la cuenta, de la creación al vencimiento, o vacío si falta el dato. */
    String durationText() {
        if (unlimited || !expiryKnown || createdAt <= 0 || expiresAt <= createdAt) return "";
        return span(expiresAt - createdAt);
    }

    /** "24 horas", "3 días y 8 horas", "25 minutos". */
    static String span(long millis) {
        // Rounds to the nearest minute, then to the nearest hour. For example, 80 hours gives 4800
        // minutes, 80 hours, 3 días y 8 horas. 89 minutes gives "1 hora".
        long minutes = Math.max(1, Math.round(millis / 60_000d));
        if (minutes < 60) return minutes + (minutes == 1 ? " minuto" : " minutos");
        long hours = Math.round(minutes / 60d);
        // A partir de 48 horas se expresa en días y horas.
        if (hours < 48) return hours + (hours == 1 ? " hora" : " horas");
        long days = hours / 24;
        long sobra = hours % 24;
        String out = days + (days == 1 ? " día" : " días");
        if (sobra == 0) return out;
        return out + " y " + sobra + (sobra == 1 ? " hora" : " horas");
    }

    /** Vencimiento a una semana o menos: el caso en que conviene avisar. */
    boolean endingSoon(long now) {
        if (!expiryKnown || expired) return false;
        long left = expiresAt - now;
        // The boundary is inclusive: exactly seven days left counts as ending soon.
        return left <= 7 * DAY;
    }

    /** Fecha del vencimiento en formato local, p. ej. "04/07/2026". */
    static String date(long millis) {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads. It uses the device's default time zone.
        return new SimpleDateFormat("dd/MM/yyyy", new Locale("es", "EC"))
                .format(new Date(millis));
    }

    /** "Hoy" o, a partir de mañana, "Mañana": se compara por día civil, no por 24 horas. */
    static String dayWord(long time, long now) {
        TimeZone zone = TimeZone.getDefault();
        // Each instant uses its own offset, so a daylight-saving change between now and the expiry
        // still gives the correct civil day.
        String a = AccountNotice.dayKey(time, zone.getOffset(time));
        String b = AccountNotice.dayKey(now, zone.getOffset(now));
        return a.equals(b) ? "Hoy" : "Mañana";
    }

    /** "17:01": la hora del vencimiento. */
    static String time(long millis) {
        return new SimpleDateFormat("HH:mm", new Locale("es", "EC")).format(new Date(millis));
    }

    /** "04/07/2026", o vacío si no hay fecha conocida. */
    String expiredOn() {
        return expiresAt > 0 ? date(expiresAt) : "";
    }

    /** "04/07/2026 · quedan 4 días", "Mañana a las 17:01 · quedan 3 horas", etc. */
    String expiryText(long now) {
        // The checks run in order: unlimited, unknown date, expired, then time left. Each later
        // branch assumes the earlier ones did not match.
        if (unlimited) return "Sin vencimiento";
        if (!expiryKnown) return expired ? "Vencida" : "No informada por el proveedor";
        if (expired) return "Venció el " + date(expiresAt);

        long left = expiresAt - now;
        if (left >= DAY) {
            // Days are rounded down. 1.9 days left reads "quedan 1 día".
            long days = left / DAY;
            return date(expiresAt) + " · quedan " + days + (days == 1 ? " día" : " días");
        }
        // Menos de un día: se nombra el día al que cae el vencimiento; la cuenta de
        // horas o minutos no explica por sí sola qué fecha es.
        if (left >= HOUR) {
            long hours = left / HOUR;
            return dayWord(expiresAt, now) + " a las " + time(expiresAt)
                    + " · quedan " + hours + (hours == 1 ? " hora" : " horas");
        }
        long minutes = Math.max(1, left / 60_000L);
        return dayWord(expiresAt, now) + " a las " + time(expiresAt)
                + " · quedan " + minutes + (minutes == 1 ? " minuto" : " minutos");
    }

    /** "2 permitidas · 1 en uso", según lo que informe el proveedor. */
    String connectionsText() {
        // Zero, negative or missing (-1) maximums are shown as not reported. A missing active
        // count is simply left out.
        if (maxConnections <= 0) return "No informadas por el proveedor";
        String allowed = maxConnections + (maxConnections == 1 ? " permitida" : " permitidas");
        return activeConnections >= 0 ? allowed + " · " + activeConnections + " en uso" : allowed;
    }
}
