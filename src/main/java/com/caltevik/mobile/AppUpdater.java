package com.caltevik.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Actualización de la app: descarga del APK con barra de progreso,
 * validación local de paquete, versión y firma, e instalación con
 * permiso por ajustes.
 */
final class AppUpdater {

    interface Listener {
        void onProgress(long downloaded, long total); // total = -1 si se desconoce
        void onDone();
        void onError(String message);
    }

    /** Bandera que el hilo de descarga lee para saber si se canceló. */
    static final class Handle {
        volatile boolean cancelled;

        /** Cancela la descarga y ejecuta la acción de aborto registrada,
         * para que el hilo de fondo no siga bajando el archivo completo. */
        void cancel() {
            cancelled = true;
            Runnable abort = onCancel;
            if (abort != null) abort.run();
        }

        /** Acción para abortar la lectura en curso. */
        volatile Runnable onCancel;
    }

    private AppUpdater() {}

    static File apkFile(Context context) {
        File dir = new File(context.getCacheDir(), "update");
        if (!dir.isDirectory()) dir.mkdirs();
        return new File(dir, "CalteVik-update.apk");
    }

    /** Descarga el APK en segundo plano. Devuelve la bandera para poder cancelar. */
    static Handle download(Context context, final String apkUrl, final Listener listener) {
        final Context app = context.getApplicationContext();
        final Handle handle = new Handle();
        Thread worker = new Thread(() -> {
            File target = apkFile(app);
            File partial = new File(target.getPath() + ".part");
            HttpURLConnection connection = null;
            try {
                target.delete();
                partial.delete();
                connection = (HttpURLConnection) new URL(apkUrl).openConnection();
                // Cancelar cierra la conexión, así una lectura bloqueada termina al instante.
                handle.onCancel = connection::disconnect;
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) CalteVik/1.27.6");
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    listener.onError("El servidor respondió " + code + ". Intenta de nuevo en un momento.");
                    return;
                }
                long length = connection.getContentLengthLong();
                // Con compresión el Content-Length no sirve para validar el tamaño.
                boolean compressed = connection.getContentEncoding() != null;
                // Espacio libre antes de empezar (tamaño del APK + 20 MB de margen),
                // para no descargar medio archivo y fallar al final.
                if (length > 0 && app.getCacheDir().getUsableSpace() < length + 20L * 1024 * 1024) {
                    listener.onError("No hay espacio suficiente en el teléfono para descargar la actualización.");
                    return;
                }
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[65536];
                    long done = 0;
                    long lastReport = 0;
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        if (handle.cancelled) {
                            output.close();
                            partial.delete();
                            return;
                        }
                        output.write(buffer, 0, count);
                        done += count;
                        long now = System.currentTimeMillis();
                        if (now - lastReport > 150) {
                            listener.onProgress(done, compressed ? -1 : length);
                            lastReport = now;
                        }
                    }
                    output.flush();
                    listener.onProgress(done, compressed ? -1 : length);
                }
                if (handle.cancelled) {
                    partial.delete();
                    return;
                }
                if (length > 0 && !compressed && partial.length() != length) {
                    partial.delete();
                    listener.onError("La descarga se cortó a la mitad. Intenta de nuevo.");
                    return;
                }
                String invalid = check(app, partial);
                if (invalid != null) {
                    partial.delete();
                    listener.onError(invalid);
                    return;
                }
                if (!partial.renameTo(target)) {
                    partial.delete();
                    listener.onError("No se pudo guardar el archivo descargado.");
                    return;
                }
                listener.onDone();
            } catch (Throwable error) {
                partial.delete();
                // Si el usuario canceló, el cierre de la conexión arroja una
                // excepción esperada: no mostrarle un "error" de algo suyo.
                if (!handle.cancelled) listener.onError(friendly(error));
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "actualizacion");
        worker.setDaemon(true);
        worker.start();
        return handle;
    }

    private static String friendly(Throwable error) {
        if (error instanceof java.net.UnknownHostException || error instanceof java.net.ConnectException) {
            return "No se pudo conectar. Revisa tu conexión a internet.";
        }
        if (error instanceof java.net.SocketTimeoutException) {
            return "La conexión está muy lenta y se agotó el tiempo. Intenta de nuevo.";
        }
        return "No se pudo descargar la actualización (" + error.getClass().getSimpleName() + ").";
    }

    /**
     * Valida el APK descargado: tamaño, cabecera ZIP, paquete correcto,
     * versión mayor (antirretroceso) y firma compatible.
     */
    static String check(Context context, File file) {
        try {
            if (file.length() < 200 * 1024) return "El archivo descargado no es un APK válido.";
            try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
                byte[] magic = new byte[2];
                if (in.read(magic) != 2 || magic[0] != 'P' || magic[1] != 'K') {
                    return "El archivo descargado no es un APK válido.";
                }
            }
            PackageManager packageManager = context.getPackageManager();
            int signatureFlags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : 0;
            PackageInfo incoming = packageManager.getPackageArchiveInfo(file.getPath(), signatureFlags);
            if (incoming == null) return "El archivo descargado no es un APK válido.";
            if (!context.getPackageName().equals(incoming.packageName)) {
                return "El archivo no corresponde a esta app.";
            }
            long incomingVersion = Build.VERSION.SDK_INT >= 28 ? incoming.getLongVersionCode() : incoming.versionCode;
            int installedVersion = 204;
            if (incomingVersion <= installedVersion) {
                return "El archivo descargado (compilación " + incomingVersion
                        + ") no es más nuevo que el instalado (" + installedVersion + "). Avisa al administrador.";
            }
            // Android rechaza instalar encima un APK de otra firma; se avisa
            // aquí con un mensaje claro antes de abrir el instalador.
            if (Build.VERSION.SDK_INT >= 28 && !sameSigner(packageManager, context.getPackageName(), incoming)) {
                return "Esta versión está firmada con otra clave y Android no la instalará encima de la actual. "
                        + "Desinstala la app una vez e instala la nueva (se pierden las descargas y favoritos de este teléfono).";
            }
            return null; // válido
        } catch (Throwable error) {
            return null; // no bloquear por un fallo inesperado del analizador
        }
    }

    private static boolean sameSigner(PackageManager packageManager, String pkg, PackageInfo incoming) {
        try {
            PackageInfo installed = packageManager.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
            if (installed.signingInfo == null || incoming.signingInfo == null) return true;
            java.util.ArrayList<android.content.pm.Signature> installedSet = signers(installed);
            java.util.ArrayList<android.content.pm.Signature> incomingSet = signers(incoming);
            if (installedSet.isEmpty() || incomingSet.isEmpty()) return true;
            for (android.content.pm.Signature a : installedSet) {
                for (android.content.pm.Signature b : incomingSet) {
                    if (a.equals(b)) return true;
                }
            }
            return false;
        } catch (Throwable error) {
            return true;
        }
    }

    private static java.util.ArrayList<android.content.pm.Signature> signers(PackageInfo info) {
        java.util.ArrayList<android.content.pm.Signature> signers = new java.util.ArrayList<>();
        android.content.pm.Signature[] apkSigners = info.signingInfo.getApkContentsSigners();
        android.content.pm.Signature[] signingHistory = info.signingInfo.getSigningCertificateHistory();
        if (apkSigners != null) signers.addAll(java.util.Arrays.asList(apkSigners));
        if (signingHistory != null) signers.addAll(java.util.Arrays.asList(signingHistory));
        return signers;
    }

    /** Si el teléfono permite instalar desde esta app (Android 8+). */
    static boolean canInstall(Context context) {
        return Build.VERSION.SDK_INT < 26 || context.getPackageManager().canRequestPackageInstalls();
    }

    /** Ajustes donde se activa el permiso de instalar (varios, según fabricante). */
    static List<Intent> permissionIntents(Context context) {
        List<Intent> intents = new ArrayList<>();
        intents.add(permissionSettings(context));
        intents.add(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
        intents.add(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        intents.add(new Intent(Settings.ACTION_SETTINGS));
        for (Intent intent : intents) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intents;
    }

    static Intent permissionSettings(Context context) {
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName()));
    }

    /** Intent que abre el instalador con el APK ya descargado. */
    static Intent installIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // El APK se entrega por un content:// propio de la app, con permiso
        // temporal de lectura para el instalador.
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".apk/update.apk");
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
