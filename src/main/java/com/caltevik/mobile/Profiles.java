package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/** Perfiles de la cuenta conectada: cuál está activo, dónde guarda su estado y su PIN parental. */
final class Profiles {
    private static final String PREFS = "perfiles";

    private Profiles() {}

    /** Huella corta de la cuenta conectada (servidor y usuario). */
    static String hash(Context c) {
        Api api = new Api(c);
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest((api.base() + "|" + api.user()).getBytes("UTF-8"));
            return PanelAuth.hex(d).substring(0, 16);
        } catch (Exception e) {
            return "cuenta";
        }
    }

    static String activeId(Context c) {
        return prefs(c).getString("activo_" + hash(c), ProfileLogic.MAIN_ID);
    }

    static String prefsName(String accountHash, String profileId) {
        return "perfil_" + accountHash + "_" + profileId;
    }

    /** Sube la marca "updated" del perfil. */
    static void touch(Context c, String profileId) {
        JSONObject p = profile(c, profileId);
        try {
            p.put("updated", System.currentTimeMillis());
        } catch (Exception ignored) {}
        save(c, p);
    }

    /** El perfil activo es infantil. */
    static boolean kids(Context c) {
        return profile(c, activeId(c)).optBoolean("kids");
    }

    static boolean hasParentalPin(Context c, String profileId) {
        return profile(c, profileId).optJSONObject("parental") != null;
    }

    static boolean verifyParentalPin(Context c, String profileId, String pin) {
        return PinLogic.verify(profile(c, profileId).optJSONObject("parental"), pin);
    }

    /** Pone el PIN parental del perfil; null lo quita. */
    static void setParentalPin(Context c, String profileId, String pin) {
        JSONObject p = profile(c, profileId);
        try {
            if (pin == null) p.remove("parental");
            else p.put("parental", PinLogic.make(pin));
            p.put("updated", System.currentTimeMillis());
        } catch (Exception ignored) {}
        save(c, p);
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONArray all(Context c) {
        try {
            return new JSONArray(prefs(c).getString("lista_" + hash(c), "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** El perfil guardado, o uno nuevo con ese id si todavía no existe. */
    private static JSONObject profile(Context c, String profileId) {
        JSONObject p = ProfileLogic.find(all(c), profileId);
        if (p != null) return p;
        return ProfileLogic.create(profileId,
                ProfileLogic.MAIN_ID.equals(profileId) ? "Principal" : profileId, 0, false,
                System.currentTimeMillis());
    }

    private static void save(Context c, JSONObject p) {
        JSONArray list = all(c);
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && !o.optString("id").equals(p.optString("id"))) out.put(o);
        }
        out.put(p);
        prefs(c).edit().putString("lista_" + hash(c), out.toString()).apply();
    }
}
