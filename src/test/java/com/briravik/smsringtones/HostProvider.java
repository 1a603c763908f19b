/*
 * Answers media and contacts URIs from two tables in an in-memory SQLite database made in
 * onCreate. Each call picks its table from the URI's authority. An id at the end of a URI narrows
 * a query to that row, and openFile keeps each media row's bytes in a cache file named after its
 * id.
 */
package com.briravik.smsringtones;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The phone's media store and contacts, as far as the app uses them: a table each in an
 * in-memory SQLite database; a media row's bytes are kept in a file. Contacts are read only with
 * READ_CONTACTS granted.
 */
public class HostProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that lives only as long as this provider object.
        // AppHost builds new providers before every test, so each test starts with empty tables.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, title, _display_name, mime_type,"
                + " relative_path, is_ringtone, is_notification, is_alarm)");
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name, custom_ringtone,"
                + " starred, times_contacted, last_time_contacted)");
        return true;
    }

    /**
     * Authorities ending in "media" map to the media table, and every other authority to contacts.
     */
    private static String table(Uri uri) {
        return uri.getAuthority().endsWith("media") ? "media" : "contacts";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (table(uri).equals("contacts") && getContext().checkCallingOrSelfPermission(
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("reading contacts needs READ_CONTACTS");
        }
        // A media item URI such as external/audio/media/5 has four path segments, more than 3, so
        // its id replaces the caller's selection. The collection URI external/audio/media has
        // three segments and queries the whole table. Contacts switch to row lookups above one
        // segment.
        if (uri.getPathSegments().size() > (table(uri).equals("media") ? 3 : 1)) {
            selection = "_id=?";
            args = new String[]{uri.getLastPathSegment()};
        }
        return db.query(table(uri), projection, selection, args, null, null, sort);
    }

    @Override
    public String getType(Uri uri) {
        // Reads the row's mime_type, or gives null when no row matches.
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // If the insert fails, db.insert returns -1, and that is what gets appended.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // The caller's selection is ignored: the row is always the last path segment. On a
        // collection URI that segment is "media", which matches no _id, so the update returns 0.
        return db.update(table(uri), values, "_id=?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Unlike update, delete uses the caller's selection as given, and the URI's id is not
        // applied.
        return db.delete(table(uri), selection, args);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // MODE_CREATE is added so the first write to a new row's file creates it.
        File file = new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode)
                | ParcelFileDescriptor.MODE_CREATE);
    }
}
