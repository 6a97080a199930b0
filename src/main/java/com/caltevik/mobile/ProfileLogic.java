package com.caltevik.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reglas de perfiles, sin Android.
 *
 * <p>Decisiones puras: qué nombre vale, qué color toca, si cabe uno más y cuál gana
 * al fusionar dos copias de un perfil.</p>
 */
final class ProfileLogic {

    private ProfileLogic() {}

    // =====================================================================
    // Límites
    // =====================================================================

    /** Cuántos perfiles vivos se admiten. */
    static final int MAX_PROFILES = 5;

    /** Largo máximo del nombre. */
    static final int NAME_MAX = 20;

    /** Número de avatares vectoriales disponibles. */
    static final int AVATARS = 24;

    /** Id del perfil principal. */
    static final String MAIN_ID = "principal";

    /** Paleta para colorear iniciales, un color por avatar. */
    static final int[] COLORS = {
            0xFF2F80ED, 0xFF9B51E0, 0xFFEB5757, 0xFFF2994A,
            0xFF27AE60, 0xFF00ACC1, 0xFFE91E63, 0xFF8D6E63,
            0xFF5C6BC0, 0xFF26A69A, 0xFFD4A017, 0xFF78909C,
            0xFF3D5AFE, 0xFF26C6DA, 0xFFFF7043, 0xFF7E57C2,
            0xFF4FC3F7, 0xFFFFB300, 0xFF66BB6A, 0xFFAB47BC,
            0xFF37474F, 0xFF283593, 0xFF00796B, 0xFFF06292
    };

    // =====================================================================
    // Resultados de la fusión
    // =====================================================================

    /** Nada que hacer: el perfil no existe aquí y el remoto está borrado. */
    static final int NOTHING = 0;
    /** Quedarse con lo local: el remoto no es más nuevo. */
    static final int KEEP_LOCAL = 1;
    /** Adoptar lo remoto: llegó una versión más nueva y viva. */
    static final int ADOPT = 2;
    /** Crear el perfil, que viene del otro lado y aquí no existía. */
    static final int CREATE = 3;
    /** Borrarlo de aquí: llegó una versión más nueva marcada como borrada. */
    static final int REMOVE = 4;

    // =====================================================================
    // Nombre
    // =====================================================================

    /**
     * Limpia el nombre y lo acota a {@link #NAME_MAX}: los espacios seguidos quedan en
     * uno y se recortan los extremos.
     */
    static String cleanName(String in) {
        // null becomes an empty name. Any run of spaces, tabs or newlines becomes a single space,
        // so "  Ana \t María " gives "Ana María".
        String s = in == null ? "" : in.replaceAll("\\s+", " ").trim();
        // Trimming again after the cut removes a space that lands at position 20, so the result
        // may be shorter than NAME_MAX.
        if (s.length() > NAME_MAX) s = s.substring(0, NAME_MAX).trim();
        return s;
    }

    /**
     * La inicial del nombre, en mayúsculas. Toma el primer punto de código, no el
     * primer {@code char}, para no partir un par sustituto; {@code "?"} si no hay nombre.
     */
    static String initial(String name) {
        String s = cleanName(name);
        if (s.isEmpty()) return "?";
        int cp = s.codePointAt(0);
        // Locale.ROOT keeps the result from depending on the device's language rules.
        return new String(Character.toChars(cp)).toUpperCase(Locale.ROOT);
    }

    /** Módulo que nunca da negativo. */
    static int mod(int n, int m) { int r = n % m; return r < 0 ? r + m : r; }

    /** Color de inicial de un avatar. */
    static int color(int avatarIndex) { return COLORS[mod(avatarIndex, AVATARS)]; }

    // =====================================================================
    // ID
    // =====================================================================

    /** Id corto de 8 caracteres: minúsculas y dígitos. */
    static String newId(Random rnd) {
        // 36 symbols over 8 positions give about 2.8 trillion ids. Uniqueness is not checked here.
        final String c = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 8; i++) s.append(c.charAt(rnd.nextInt(c.length())));
        return s.toString();
    }

    // =====================================================================
    // Ciclo de vida de un perfil
    // =====================================================================

    /** Un perfil nuevo, con su marca de versión puesta. */
    static JSONObject create(String id, String name, int avatar, boolean kids, long now) {
        JSONObject p = new JSONObject();
        try {
            p.put("id",      id);
            p.put("name",    cleanName(name));
            // The index is stored already wrapped, so -1 is saved as 23.
            p.put("avatar",  mod(avatar, AVATARS));
            p.put("kids",    kids);
            // created and updated start equal. decide compares updated, so later edits must raise
            // it for them to spread.
            p.put("created", now);
            p.put("updated", now);
        } catch (Exception ignore) {}
        return p;
    }

    /** Busca un perfil por id. {@code null} si no está. */
    static JSONObject find(JSONArray profiles, String id) {
        if (profiles == null) return null;
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject p = profiles.optJSONObject(i);
            if (p != null && p.optString("id").equals(id)) return p;
        }
        return null;
    }

    /** Perfiles vivos (sin borrar), ordenados por fecha de alta. */
    static JSONArray alive(JSONArray profiles) {
        ArrayList<JSONObject> live = new ArrayList<>();
        if (profiles != null) {
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject p = profiles.optJSONObject(i);
                // Deleted entries stay in the array but are left out here. Items that are not
                // objects are skipped.
                if (p != null && !p.optBoolean("deleted")) live.add(p);
            }
        }
        // The sort is stable, so profiles with equal created keep their array order. A missing
        // created reads as 0 and sorts first.
        Collections.sort(live, (a, b) ->
                Long.compare(a.optLong("created"), b.optLong("created")));
        JSONArray out = new JSONArray();
        for (JSONObject p : live) out.put(p);
        return out;
    }

    /** {@code true} si todavía cabe uno más contando los vivos. */
    static boolean canAdd(JSONArray profiles) {
        // Only live profiles take a slot: 5 live plus 2 deleted gives false, and 4 live plus 3
        // deleted gives true.
        return alive(profiles).length() < MAX_PROFILES;
    }

    // =====================================================================
    // Elección de perfil activo
    // =====================================================================

    /**
     * Perfil que debe quedar activo.
     *
     * <p>Si el actual sigue vivo, queda. Si no, toma el primero vivo. Si no queda
     * ninguno, devuelve cadena vacía.</p>
     */
    static String nextActive(JSONArray profiles, String current) {
        JSONObject cur = find(profiles, current);
        // An empty, missing or deleted current id falls through to the oldest live profile.
        if (cur != null && !cur.optBoolean("deleted")) return current;
        JSONArray live = alive(profiles);
        return live.length() == 0 ? "" : live.optJSONObject(0).optString("id");
    }

    // =====================================================================
    // Fusión
    // =====================================================================

    /**
     * Qué hacer con un perfil al comparar la copia local con la remota.
     *
     * <table>
     *   <tr><th>local</th><th>remoto</th><th>resultado</th></tr>
     *   <tr><td>ausente</td><td>vivo</td><td>{@link #CREATE}</td></tr>
     *   <tr><td>ausente</td><td>borrado</td><td>{@link #NOTHING}</td></tr>
     *   <tr><td>presente</td><td>más nuevo y vivo</td><td>{@link #ADOPT}</td></tr>
     *   <tr><td>presente</td><td>más nuevo y borrado</td><td>{@link #REMOVE}</td></tr>
     *   <tr><td>presente</td><td>igual o más viejo</td><td>{@link #KEEP_LOCAL}</td></tr>
     * </table>
     */
    static int decide(JSONObject local, JSONObject remote) {
        // Only local may be absent. remote is read directly, so it must not be null.
        if (local == null) {
            // Solo se crea si lo que llega está vivo.
            return remote.optBoolean("deleted") ? NOTHING : CREATE;
        }
        long lu = local.optLong("updated"), ru = remote.optLong("updated");
        // Only a strictly newer updated wins. With lu=100, ru=100 the result is KEEP_LOCAL, and
        // with ru=101 it is REMOVE or ADOPT depending on deleted. A missing updated reads as 0.
        if (ru > lu) return remote.optBoolean("deleted") ? REMOVE : ADOPT;
        // Empate o local más nuevo: vale lo de aquí.
        return KEEP_LOCAL;
    }

}
