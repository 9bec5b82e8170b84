package com.samsung.android.MtpApplication;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** The host's media provider: a table per MediaStore path, such as external_audio_playlists. */
public class MediaProvider extends ContentProvider {
    /**
     * Left package-visible so tests can seed rows with raw SQL without going through the resolver.
     */
    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each provider instance starts empty and
        // nothing carries over between tests.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE external_file (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " title TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " datetaken INTEGER, mime_type TEXT, width INTEGER, height INTEGER, genre_name TEXT)");
        db.execSQL("CREATE TABLE external_audio_media (_id INTEGER PRIMARY KEY, album TEXT,"
                + " duration INTEGER, artist TEXT, composer TEXT, year INTEGER)");
        db.execSQL("CREATE TABLE external_video_media (_id INTEGER PRIMARY KEY, album TEXT,"
                + " duration INTEGER, description TEXT, longitude DOUBLE, latitude DOUBLE,"
                + " language TEXT, resolution TEXT)");
        db.execSQL("CREATE TABLE external_audio_playlists (_id INTEGER PRIMARY KEY, name TEXT,"
                + " _data TEXT, date_modified INTEGER)");
        return true;
    }

    private static String table(Uri uri) {
        // A URI with an id appended, such as .../playlists/3, would name
        // external_audio_playlists_3, a table onCreate never creates.
        return String.join("_", uri.getPathSegments());
    }

    private int changed(Uri uri, int rows) {
        // Observers registered on this URI are called from here; without it the playlist observers
        // would never see a write.
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query(table(uri), projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        // Observers are notified even if SQLite returns -1 for a failed insert, in which case the
        // returned URI ends in /-1.
        changed(uri, 1);
        return Uri.withAppendedPath(uri, Long.toString(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Observers are notified even when no row matched and the count is 0.
        return changed(uri, db.update(table(uri), values, selection, args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return changed(uri, db.delete(table(uri), selection, args));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
