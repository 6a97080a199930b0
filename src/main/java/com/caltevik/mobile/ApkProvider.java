/*
 * Hands the downloaded update APK, located by AppUpdater.apkFile, to other apps as a read-only
 * file descriptor. Every other provider operation does nothing.
 */
package com.caltevik.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Entrega al instalador el APK descargado (content://<paquete>.apk/update.apk), solo lectura. */
public final class ApkProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File apk = AppUpdater.apkFile(getContext());
        // Only a last path segment of update.apk is accepted, and the file must exist at call
        // time. The requested mode is not consulted.
        if (!"update.apk".equals(uri.getLastPathSegment()) || !apk.isFile()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Package-archive MIME type for every URI, so the installer treats the content as an APK.
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // No table backs this provider: query returns null and insert, delete and update change
        // nothing.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
