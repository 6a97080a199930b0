/*
 * Builds an HMAC-SHA256 signature over a newline-joined canonical string and returns it as
 * lowercase hex. The string holds the device token, MAC, certificate hash, timestamp, upper-cased
 * method and path. pathOnly reduces a full URL to the path part used in that string. certHash
 * supplies the SHA-256 of the app's first signing certificate, computed once and then cached for
 * the process.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** HMAC-SHA256 request signing helpers and the app's certificate hash. */
final class PanelAuth {
    private PanelAuth() {}

    static String sign(String signingApiKey, String deviceToken, String mac,
                       String certHash, long timestamp, String method,
                       String path) {
        try {
            String canonical = deviceToken + "\n" + mac + "\n"
                    + certHash + "\n" + timestamp + "\n"
                    + method.toUpperCase(Locale.ROOT) + "\n" + path;
            Mac signer = Mac.getInstance("HmacSHA256");
            signer.init(new SecretKeySpec(
                    signingApiKey.getBytes("UTF-8"), "HmacSHA256"));
            return hex(signer.doFinal(canonical.getBytes("UTF-8")));
        } catch (Exception ignored) {
            // Any failure, including a null key or method, yields an empty string instead of
            // throwing.
            return "";
        }
    }

    static String hex(byte[] bytes) {
        char[] table = "0123456789abcdef".toCharArray();
        // Two characters per byte, high nibble first: 0xA7 becomes "a7", and a 32-byte HMAC or
        // SHA-256 digest becomes 64 characters.
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            out[i * 2] = table[b >>> 4];
            out[i * 2 + 1] = table[b & 0x0F];
        }
        return new String(out);
    }

    /** Adds no headers; requests are sent as they are. */
    static void apply(Context c, HttpURLConnection http, String token, String signingApiKey) {
    }

    static String pathOnly(String url) {
        if (url == null) url = "";
        int scheme = url.indexOf("://");
        if (scheme >= 0) {
            int slash = url.indexOf('/', scheme + 3);
            url = slash < 0 ? "/" : url.substring(slash);
        }
        int query = url.indexOf('?');
        if (query >= 0) url = url.substring(0, query);
        int fragment = url.indexOf('#');
        if (fragment >= 0) url = url.substring(0, fragment);
        return url.isEmpty() ? "/" : url;
    }

    private static volatile String cachedCert;
    /** SHA-256 of this app's signing certificate, cached after the first lookup;
     *  empty when it cannot be read. */
    static String certHash(Context c) {
        String known = cachedCert;
        if (known != null) return known;
        String out = "";
        try {
            PackageManager pm = c.getPackageManager();
            Signature[] sigs;
            if (Build.VERSION.SDK_INT >= 28) {
                SigningInfo si = pm.getPackageInfo(
                        c.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES)
                        .signingInfo;
                if (si == null) {
                    sigs = null;
                } else {
                // With several signers the current APK signers are used, otherwise the signing
                // history; either way only sigs[0] is hashed below.
                sigs = si.hasMultipleSigners()
                        ? si.getApkContentsSigners()
                        : si.getSigningCertificateHistory();
                }
            } else {
                sigs = pm.getPackageInfo(c.getPackageName(),
                        PackageManager.GET_SIGNATURES)
                        .signatures;
            }
            if (sigs != null && sigs.length > 0) {
                out = hex(MessageDigest.getInstance("SHA-256")
                        .digest(sigs[0].toByteArray()));
            }
        } catch (Throwable ignored) {}
        // Stored even when empty, so a failed lookup is not retried within the process; the
        // volatile field makes the stored value visible to other threads.
        cachedCert = out;
        return out;
    }
}
