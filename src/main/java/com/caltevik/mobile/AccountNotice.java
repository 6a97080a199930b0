package com.caltevik.mobile;

import java.util.Locale;

/**
 * Reglas de los popups de cuenta: cuándo entran en la ventana de recordatorio, cuándo toca
 * mostrar el recordatorio diario y qué texto usa cada uno.
 */
final class AccountNotice {

    private AccountNotice() {
    }

    static final long DAY = 86400000L;
    static final long HOUR = 3600000L;

    /** Tres días antes del vencimiento empieza el aviso de renovación. */
    static final long REMINDER_WINDOW_MS = 3 * DAY;

    /** Si la cuenta vence dentro de la ventana de recordatorio y aún no ha vencido. */
    static boolean inReminderWindow(AccountStatus st, long now) {
        // The expired flag is fixed when the status is parsed. A past expiresAt without that flag
        // gives a negative left and still counts as inside the window.
        if (st == null || st.expired || st.disabled || !st.expiryKnown) return false;
        long left = st.expiresAt - now;
        return left <= REMINDER_WINDOW_MS;
    }

    /** División que redondea hacia abajo, también con números negativos. */
    static long floorDiv(long a, long b) {
        long q = a / b;
        // Plain / truncates toward zero. Subtracting one when the remainder is nonzero and the
        // signs differ rounds down. For example, floorDiv(-1, DAY) is -1, not 0.
        return (a % b != 0 && (a < 0) != (b < 0)) ? q - 1 : q;
    }

    /**
     * Día civil (del huso del equipo) expresado como "aaaammdd".
     */
    static String dayKey(long time, long zoneOffsetMs) {
        // Converts days since the epoch to a civil date in years that start in March, so February
        // falls at the end. With time 0 and offset 0: z = 719468, era 4, doe 135080, yoe 369, doy
        // 306, mp 10, giving d 1, m 1 and y 1970, so "19700101".
        long days = floorDiv(time + zoneOffsetMs, DAY);
        // 719468 = días entre el 0000-03-01 y el 1970-01-01.
        long z = days + 719468;
        long era = floorDiv(z, 146097);
        long doe = z - era * 146097;
        long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        long y = yoe + era * 400;
        long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        long mp = (5 * doy + 2) / 153;
        long d = doy - (153 * mp + 2) / 5 + 1;
        long m = mp < 10 ? mp + 3 : mp - 9;
        if (m <= 2) y += 1;
        return String.format(Locale.US, "%04d%02d%02d", y, m, d);
    }

    /** true si toca mostrar el recordatorio hoy y aún no se ha mostrado hoy. */
    static boolean reminderDue(AccountStatus st, long now, long zoneOffsetMs, String lastKey) {
        if (!inReminderWindow(st, now)) return false;
        // dayKey is always eight digits, so a null lastKey never matches and the reminder is due.
        return !dayKey(now, zoneOffsetMs).equals(lastKey == null ? "" : lastKey);
    }

    /** Tiempo que falta, redondeado hacia abajo: "4 días", "12 horas", "25 minutos". */
    static String left(AccountStatus st, long now) {
        // A negative remainder is clamped to 0, and minutes never drop below 1, so the text never
        // reads "0 minutos".
        long left = Math.max(0, st.expiresAt - now);
        if (left >= DAY) {
            long days = left / DAY;
            return days + (days == 1 ? " día" : " días");
        }
        if (left >= HOUR) {
            long hours = left / HOUR;
            return hours + (hours == 1 ? " hora" : " horas");
        }
        long minutes = Math.max(1, left / 60000L);
        return minutes + (minutes == 1 ? " minuto" : " minutos");
    }

    static String reminderTitle(AccountStatus st) {
        return st.trial ? "Tu prueba termina pronto" : "Tu cuenta vence pronto";
    }

    /** Texto del popup de recordatorio. Solo aparece con la cuenta todavía activa. */
    static String reminderBody(AccountStatus st, long now) {
        String when;
        // Under a day, expiry falls today or on the next civil day, which is why dayWord's two
        // words are enough.
        if (st.expiresAt - now >= DAY) {
            when = left(st, now) + " (el " + AccountStatus.date(st.expiresAt) + ")";
        } else {
            when = left(st, now) + " ("
                    + AccountStatus.dayWord(st.expiresAt, now).toLowerCase(Locale.ROOT)
                    + " a las " + AccountStatus.time(st.expiresAt) + ")";
        }
        String who = st.trial ? "Tu cuenta de prueba" : "Tu cuenta";
        String tail = st.trial
                ? "Si quieres seguir viendo, te recomendamos activar una cuenta oficial con tu vendedor de confianza."
                : "Te recomendamos renovarla con tu vendedor de confianza para no quedarte sin servicio.";
        return who + (st.trial ? " termina en " : " vence en ") + when + ".\n\n" + tail;
    }

    /** "3 días y 8 horas", "24 horas"... o vacío cuando no hay duración que mostrar. */
    static String durationLine(AccountStatus st) {
        if (!st.trial) return "";
        return st.durationText();
    }

    static String expiredTitle(AccountStatus st) {
        // The expired state takes precedence over disabled when both are set.
        if (st.disabled && !st.expired) return "Cuenta desactivada";
        return st.trial ? "Tu prueba ha terminado" : "Tu cuenta ha vencido";
    }

    static String expiredBody(AccountStatus st) {
        if (st.disabled && !st.expired) {
            return "Tu cuenta está desactivada y no puede reproducir contenido.";
        }
        String when = st.expiredOn();
        String who = st.trial ? "Tu cuenta de prueba " : "Tu cuenta ";
        return who + (when.isEmpty() ? "ha vencido." : "venció el " + when + ".")
                + " Ya no puedes ver canales, películas ni series con ella.";
    }
}
