/*
 * An SQLiteOpenHelper that keeps one database file per scope string, with a single content table
 * of PlatformEntry rows keyed by k. String arrays are stored as '|'-joined text and split again on
 * read. Each instance method is synchronized and swallows errors, returning an empty map, null or
 * no change instead. replaceAll swaps the whole table in one transaction, putAll upserts rows, and
 * peek opens a short-lived store for one lookup.
 */
package com.caltevik.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PlatformStore extends SQLiteOpenHelper {
    /** Una base por ámbito, nombrada con un hash SHA-256 del ámbito. */
    private static String name(String scope) {
        // Uses the first 12 digest bytes as 24 lowercase hex characters, so names look like
        // plataformas_ plus 24 hex digits plus .db. If hashing throws, the hex of String.hashCode
        // is used instead.
        String key;
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                .digest(("plataformas|" + scope).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 12; i++) hex.append(String.format("%02x", d[i] & 0xFF));
            key = hex.toString();
        } catch (Exception e) {
            key = Integer.toHexString(scope.hashCode());
        }
        return "plataformas_" + key + ".db";
    }

    /**
     * Schema version 2; the application context keeps the helper from holding an Activity.
     */
    PlatformStore(Context c, String scope) { super(c.getApplicationContext(), name(scope), null, 2); }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE content(k TEXT PRIMARY KEY,"
            + "kind TEXT,cid INTEGER,tmdb INTEGER,platforms TEXT,"
            + "originals TEXT,region TEXT,checked INTEGER,state INTEGER,cast TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Going from version 1 adds the cast column; if the ALTER fails, onCreate is tried
        // instead.
        if (oldVersion < 2) {
            try { db.execSQL("ALTER TABLE content ADD COLUMN cast TEXT"); }
            catch (Throwable ignored) { onCreate(db); }
        }
    }

    /**
     * Values must not contain '|', or they come back as extra elements. A null array throws, which
     * aborts the surrounding transaction.
     */
    private static String join(String[] values) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) out.append('|');
            out.append(values[i]);
        }
        return out.toString();
    }

    private static String[] split(String value) {
        if (value == null || value.isEmpty()) return new String[0];
        // String.split drops trailing empty parts, so "a||" reads back as ["a"], and a stored [""]
        // reads back as an empty array.
        return value.split("\\|");
    }

    /**
     * Column positions 0 to 8 must match the order of the SELECT lists in loadAll and get.
     */
    private static PlatformEntry read(Cursor cr) {
        PlatformEntry e = new PlatformEntry();
        e.key = cr.getString(0);
        e.kind = cr.getString(1);
        e.id = cr.getInt(2);
        e.tmdbId = cr.getInt(3);
        e.platforms = split(cr.getString(4));
        e.originals = split(cr.getString(5));
        e.region = cr.getString(6);
        e.checked = cr.getLong(7);
        e.state = cr.getInt(8);
        // The cast column is looked up by name and gives an empty array if it is absent from the
        // cursor.
        int col = cr.getColumnIndex("cast");
        e.cast = col >= 0 ? split(cr.getString(col)) : new String[0];
        return e;
    }

    /**
     * k is the primary key, so each key appears once in the returned map.
     */
    synchronized Map<String, PlatformEntry> loadAll() {
        Map<String, PlatformEntry> out = new HashMap<>();
        try (Cursor cr = getReadableDatabase().rawQuery(
            "SELECT k,kind,cid,tmdb,platforms,originals,region,checked,state,\"cast\" FROM content",
            null)) {
            while (cr.moveToNext()) {
                PlatformEntry e = read(cr);
                out.put(e.key, e);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    synchronized PlatformEntry get(String key) {
        try (Cursor cr = getReadableDatabase().rawQuery(
            "SELECT k,kind,cid,tmdb,platforms,originals,region,checked,state,\"cast\" FROM content WHERE k=?",
            new String[]{key})) {
            return cr.moveToFirst() ? read(cr) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * If any insert throws, endTransaction runs without success being set, so the delete rolls
     * back and the old rows stay.
     */
    synchronized void replaceAll(List<PlatformEntry> rows) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete("content", null, null);
                insert(db, rows);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Throwable ignored) {}
    }

    private static void insert(SQLiteDatabase db, List<PlatformEntry> rows) {
        for (PlatformEntry e : rows) {
            ContentValues v = new ContentValues();
            v.put("k", e.key);
            v.put("kind", e.kind);
            v.put("cid", e.id);
            v.put("tmdb", e.tmdbId);
            v.put("platforms", join(e.platforms));
            v.put("originals", join(e.originals));
            v.put("region", e.region);
            v.put("checked", e.checked);
            v.put("state", e.state);
            v.put("cast", join(e.cast));
            // CONFLICT_REPLACE overwrites an existing row with the same k, so putAll acts as an
            // upsert and duplicate keys in one list keep the last entry.
            db.insertWithOnConflict("content", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    synchronized void putAll(List<PlatformEntry> rows) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                insert(db, rows);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Throwable ignored) {}
    }

    /** Lee una entrada y cierra la base de datos al terminar. */
    static PlatformEntry peek(Context c, String scope, String kind, int id) {
        // Keys have the form kind:id, e.g. kind "x" and id 42 give "x:42".
        PlatformStore store = new PlatformStore(c, scope);
        try { return store.get(kind + ":" + id); }
        finally { store.close(); }
    }
}
