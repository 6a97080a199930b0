/*
 * Turns a PIN into a random 16-byte salt and a PBKDF2 hash, stored as Base64 strings under keys s
 * and h of a JSON object. A candidate PIN is later checked by re-deriving the hash with the stored
 * salt. Its own Base64 encoder and decoder use the standard alphabet with = padding.
 */
package com.caltevik.mobile;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

/** PIN hashing and verification helpers. */
final class PinLogic {
    private PinLogic() {}

    /**
     * Changing either value changes every derived hash, so PINs stored earlier would no longer
     * verify.
     */
    private static final int ITERATIONS = 50000, BITS = 256;
    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /** A PIN is digits only, 4–6 long. */
    static boolean valid(String pin) {
        return pin != null && pin.matches("[0-9]{4,6}");
    }

    /** 256-bit PBKDF2-HMAC-SHA1 with 50000 iterations. */
    static byte[] hash(String pin, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, BITS);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    /** A fresh salted hash for PIN; the object stays incomplete when hashing fails. */
    static JSONObject make(String pin) {
        JSONObject out = new JSONObject();
        try {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            out.put("s", b64(salt));
            out.put("h", b64(hash(pin, salt)));
        } catch (Exception ignored) {
        }
        return out;
    }

    /** Constant-time comparison of the stored hash with the PIN's hash. */
    static boolean verify(String saltB64, String hashB64, String pin) {
        // A missing salt, hash or PIN never verifies.
        if (saltB64 == null || hashB64 == null) return false;
        if (saltB64.isEmpty() || hashB64.isEmpty() || pin == null) return false;
        try {
            return MessageDigest.isEqual(hash(pin, unb64(saltB64)), unb64(hashB64));
        } catch (Exception e) {
            // Bad Base64 in the stored strings (an IllegalArgumentException from unb64) or a key
            // derivation failure ends here as false.
            return false;
        }
    }

    static boolean verify(JSONObject parental, String pin) {
        // optString gives "" for a missing key, so an object lacking s or h fails the empty checks
        // in the other overload.
        return parental != null && verify(parental.optString("s"),
                parental.optString("h"), pin);
    }

    static String b64(byte[] data) {
        StringBuilder out = new StringBuilder();
        // Each 3-byte group becomes four characters, and = fills the places a short last group
        // cannot. Bytes FF 00 give indexes 63, 48 and 0 plus one pad, which is "/wA=".
        for (int i = 0; i < data.length; i += 3) {
            int a = data[i] & 255;
            int b = i + 1 < data.length ? data[i + 1] & 255 : 0;
            int c = i + 2 < data.length ? data[i + 2] & 255 : 0;
            out.append(ALPHABET.charAt(a >> 2));
            out.append(ALPHABET.charAt(((a & 3) << 4) | b >> 4));
            out.append(i + 1 < data.length
                    ? ALPHABET.charAt(((b & 15) << 2) | c >> 6) : '=');
            out.append(i + 2 < data.length ? ALPHABET.charAt(c & 63) : '=');
        }
        return out.toString();
    }

    static byte[] unb64(String text) {
        String clean = text.replace("\n", "").replace("\r", "").trim();
        int pad = clean.endsWith("==") ? 2 : clean.endsWith("=") ? 1 : 0;
        // Every four characters hold three bytes, minus the padding count: "/wA=" gives 4/4*3 - 1
        // = 2 bytes. The input length must be a multiple of four for the charAt calls below to
        // stay in range.
        byte[] out = new byte[clean.length() / 4 * 3 - pad];
        int index = 0;
        for (int i = 0; i < clean.length(); i += 4) {
            int a = ALPHABET.indexOf(clean.charAt(i));
            int b = ALPHABET.indexOf(clean.charAt(i + 1));
            int c = clean.charAt(i + 2) == '=' ? 0 : ALPHABET.indexOf(clean.charAt(i + 2));
            int d = clean.charAt(i + 3) == '=' ? 0 : ALPHABET.indexOf(clean.charAt(i + 3));
            if (a < 0 || b < 0 || c < 0 || d < 0) throw new IllegalArgumentException("base64");
            int chunk = (a << 18) | (b << 12) | (c << 6) | d;
            // These bounds checks drop the filler bytes that padding leaves in the last group.
            if (index < out.length) out[index++] = (byte) (chunk >> 16);
            if (index < out.length) out[index++] = (byte) (chunk >> 8);
            if (index < out.length) out[index++] = (byte) chunk;
        }
        return out;
    }
}
