/*
 * Keeps a private SQLite database, "mtpMedia.db" at schema version 3, with three tables. "files"
 * holds a snapshot of MediaStore entries with audio, video and image metadata, "GUID" holds GUID
 * strings, and "MyFiles" holds paths. updateFilesTable copies every external MediaStore file row
 * into "files" in one transaction and then calls MTPJNIInterface.notifyMTPStack(29).
 * deleteFilesTable empties "files", and getMyfilesDBList reads "MyFiles" and then recreates it
 * empty. Each method opens the writable database itself and closes it in its finally block.
 * Failures are logged and swallowed, and methods that return a value then return null or false.
 */
package com.samsung.android.MtpApplication;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.mtp.MTPJNIInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public class MtpMediaDBManager extends SQLiteOpenHelper {
    /**
     * Static and overwritten by each constructor call. updateFilesTable uses it to reach the
     * ContentResolver.
     */
    static Context mContext = null;
    static ContentResolver cr = null;
    private MTPJNIInterface jniObj = null;

    private Uri fileURI = MediaStore.Files.getContentUri("external");
    private Uri audioURI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private Uri videoURI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    /**
     * Most column names match the MediaStore column names, because updateFilesTable looks up
     * InsertHelper columns with the same names it reads from the MediaStore cursor. eMime_type is
     * the exception and holds this class's own media code.
     */
    private String CreateFilesTableStr = "CREATE TABLE files( _id INTEGER, _data TEXT, eMime_type INTEGER"
            + ", _display_name TEXT, _size INTEGER, date_added INTEGER"
            + ", date_modified INTEGER, datetaken INTEGER, album TEXT default \"<unknown>\""
            + ", artist TEXT default \"<unknown>\", composer TEXT default \"<unknown>\""
            + ", description TEXT default \"<unknown>\", duration INTEGER, language TEXT"
            + ", latitude DOUBLE, longitude DOUBLE, title TEXT, year INTEGER"
            + ", genre_name TEXT default \"<unknown>\", width INTEGER, height INTEGER)";

    private String CreateGUIDTableStr = "CREATE TABLE GUID( _id INTEGER, _guid TEXT"
            + ", PRIMARY KEY (_id))";

    /**
     * The _data column is at index 1, which is what getMyfilesDBList reads with getString(1).
     */
    private String CreateMyfilesTableStr = "CREATE TABLE MyFiles( _id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT )";

    /**
     * The order of these names matters: updateFilesTable reads album, duration, artist, composer
     * and year by position 0 to 4.
     */
    private String[] AudioProjection = new String[] {
            "album", "duration", "artist", "composer",
            "year"
    };

    /**
     * Position order matters: updateFilesTable reads indices 0 to 6 in this order, and index 6 is
     * the "WxH" resolution string.
     */
    private String[] VideoProjection = new String[] {
            "album", "duration", "description", "longitude",
            "latitude", "language", "resolution"
    };

    public MtpMediaDBManager(Context context) {
        // SQLiteOpenHelper compares this version number with the stored one and calls onUpgrade
        // when they differ.
        super(context, "mtpMedia.db", null, 3);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.v("MtpMediaDBManager", "inside onCreate()");
        db.execSQL(CreateFilesTableStr);
        db.execSQL(CreateGUIDTableStr);
        db.execSQL(CreateMyfilesTableStr);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All three tables are dropped and recreated whatever the old and new versions are, so any
        // version change discards all stored rows.
        db.execSQL("DROP TABLE IF EXISTS files");
        db.execSQL("DROP TABLE IF EXISTS GUID");
        db.execSQL("DROP TABLE IF EXISTS MyFiles");
        onCreate(db);
    }

    /**
     * Returns the _data values of "MyFiles" in reverse cursor order, capped at 56, then empties
     * the table, so each call drains what it returned. For an empty table it returns an empty
     * array. It returns null on any exception, and also when no database was obtained.
     */
    public String[] getMyfilesDBList() {
        Log.v("MtpMediaDBManager", "inside getMyfilesDBList");
        SQLiteDatabase db = null;
        Cursor cur = null;
        int count = 0;

        String[] Myfiles = null;

        try {
            db = getWritableDatabase();
            if (null != db) {
                db.beginTransaction();
                // Read up to the last 56 entries, newest first.
                cur = db
                        .rawQuery("select * from MyFiles", null);
                count = cur.getCount();
                Log.e("MtpMediaDBManager", "updateMyfilesDB Count :" + count);
                // Example: with 60 rows the array has length 56 and holds cursor rows 60 down to
                // 5. Rows 1 to 4 are not returned but are still dropped.
                Myfiles = new String[Math.min(count, 56)];
                // On an empty cursor moveToLast returns false, and the loop does not run because
                // count is 0.
                cur.moveToLast();
                for (int i = 0; i < count && i < 56; i++) {
                    Myfiles[i] = cur.getString(1);
                    cur.moveToPrevious();
                }
                // Clear the MyFiles table.
                Log.v("MtpMediaDBManager", "start updateMyfilesDB");
                // The drop and recreate run inside the transaction. If anything throws before
                // setTransactionSuccessful, endTransaction in finally rolls them back and the old
                // rows remain.
                db.execSQL("DROP TABLE IF EXISTS MyFiles");
                db.execSQL(CreateMyfilesTableStr);
                db.setTransactionSuccessful();
                Log.v("MtpMediaDBManager", "finish getMyfilesDBList");
            }
        } catch (SQLiteException e) {
            Log.e("MtpMediaDBManager", e.getMessage());
            return null; // if error occurs
        } catch (Exception e) {
            Log.e("MtpMediaDBManager", e.getMessage());
            return null;
        } finally {
            if (null != db) {
                try {
                    db.endTransaction();
                } catch (Exception ex) {
                    Log.e("MtpMediaDBManager", "Error ending transaction.");
                    Log.e("MtpMediaDBManager", ex.getMessage());
                }
                db.close();
            }

            if (null != cur) {
                cur.close();
            }
        }

        return Myfiles;
    }

    /**
     * Removes every row of "files" but keeps the table. updateFilesTable only appends, so running
     * this first keeps a refresh from duplicating rows.
     */
    public void deleteFilesTable() {
        Log.v("MtpMediaDBManager", "inside deleteFilesTable");
        SQLiteDatabase db = null;

        try {
            db = getWritableDatabase();
            if (null != db) {
                db.delete("files", null, null);
            }

        } catch (SQLiteException e) {
            Log.e("MtpMediaDBManager", e.getMessage());
            return; // if error occurs

        } catch (NullPointerException e) {
            Log.e("MtpMediaDBManager", e.getMessage());
            return;

        } finally {

            if (null != db) {
                db.close();
            }
        }
    }

    /**
     * Assigns _id as the current row count plus 1; for example, with 3 rows the new row gets _id
     * 4. It does not check whether the guid is already stored.
     */
    public void addGUID(String guid) {
        Log.v("MtpMediaDBManager", "inside addGUID");
        SQLiteDatabase db = null;
        Cursor cur = null;

        try {
            db = getWritableDatabase();
            if (null != db) {
                cur = db.rawQuery("select * from GUID", null);
                if (cur == null) {
                    return;
                }

                int GUIDCount = cur.getCount();

                ContentValues value = new ContentValues();
                value.put("_id", GUIDCount + 1);
                value.put("_guid", guid);

                // SQLiteDatabase.insert reports a constraint failure, such as a clashing primary
                // key _id, by returning -1 instead of throwing, and that result is ignored here.
                db.insert("GUID", null, value);
            }
        } catch (SQLiteException e) {
            Log.e("MtpMediaDBManager", e.getMessage());

        } catch (NullPointerException e) {
            Log.e("MtpMediaDBManager", e.getMessage());

        } finally {
            if (null != db) {
                db.close();
            }

            if (null != cur) {
                cur.close();
            }
        }
    }

    /**
     * Returns true when at least one GUID row has exactly this _guid, and false when none does or
     * on an SQLite or null-pointer error.
     */
    public boolean isExistGUID(String guid) {
        SQLiteDatabase db = null;
        Cursor cur = null;
        boolean result = false;

        try {
            db = getWritableDatabase();
            if (null != db) {
                cur = db.rawQuery("select * from GUID where _guid=?",
                        new String[] { String.valueOf(guid) });

                if (null != cur) {
                    int Count = cur.getCount();
                    if (Count > 0) {
                        result = true;
                    }
                }
            }
        } catch (SQLiteException e) {
            Log.e("MtpMediaDBManager", e.getMessage());

        } catch (NullPointerException e) {
            Log.e("MtpMediaDBManager", e.getMessage());

        } finally {
            if (null != db) {
                db.close();
            }

            if (null != cur) {
                cur.close();
            }
        }

        Log.v("MtpMediaDBManager", "inside isExistGUID result" + result);
        return result;
    }

    /**
     * Does nothing when the MediaStore query returns null. Otherwise it inserts one "files" row
     * per MediaStore row in a single transaction. An exception outside the per-row audio and video
     * blocks aborts the loop, so the whole batch is rolled back and no notification is sent.
     */
    public void updateFilesTable() {
        Log.v("MtpMediaDBManager", "inside Thread updateFilesTable");
        SQLiteDatabase db = null;

        cr = mContext.getContentResolver();
        Cursor cur = cr.query(fileURI, null, null, null, null);
        if (null != cur) {
            try {
                int count = cur.getCount();

                Log.e("MtpMediaDBManager", "count : " + count);

                // The loop is driven by count and moveToNext at its end, so the cursor must start
                // on the first row.
                cur.moveToFirst();
                db = getWritableDatabase();
                if (null != db) {
                    db.beginTransaction();
                    DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "files");

                    for (int i = 0; i < count; i++) {
                        // 0 = audio, 1 = video, 2 = image, 3 = other
                        int eMimeType = 3;

                        // prepareForInsert clears the previous row's bindings, so audio, video or
                        // size values from one file don't carry over to the next.
                        ih.prepareForInsert();

                        ih.bind(ih.getColumnIndex(MediaStore.Files.FileColumns._ID),
                                cur.getInt(cur.getColumnIndex(MediaStore.Files.FileColumns._ID)));

                        ih.bind(ih.getColumnIndex(MediaStore.Files.FileColumns.DATA),
                                cur.getString(cur.getColumnIndex(MediaStore.Files.FileColumns.DATA)));

                        ih.bind(ih.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME),
                                cur.getString(cur.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)));

                        ih.bind(ih.getColumnIndex(MediaStore.Files.FileColumns.TITLE),
                                cur.getString(cur.getColumnIndex(MediaStore.Files.FileColumns.TITLE)));

                        ih.bind(ih.getColumnIndex(MediaStore.Files.FileColumns.SIZE),
                                cur.getLong(cur.getColumnIndex(MediaStore.Files.FileColumns.SIZE)));

                        ih.bind(ih.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED),
                                cur.getInt(cur.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED)));

                        ih.bind(ih.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED),
                                cur.getInt(cur.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)));

                        ih.bind(ih.getColumnIndex("datetaken"),
                                cur.getLong(cur.getColumnIndex("datetaken")));

                        // Media codes come from substring checks in the order image, audio, video.
                        // Example: "audio/mpeg" gives 0, "video/mp4" gives 1, and "image/jpeg"
                        // gives 2. A type matching none of these, such as "application/pdf", keeps
                        // the initial 3, as does a null or empty type.
                        String mimetype = cur
                                .getString(cur.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                        if (null != mimetype && !mimetype.isEmpty()) {
                            if (mimetype.contains("image")) {
                                eMimeType = 2;
                                ih.bind(ih.getColumnIndex("width"),
                                        cur.getInt(cur.getColumnIndex("width")));
                                ih.bind(ih.getColumnIndex("height"),
                                        cur.getInt(cur.getColumnIndex("height")));

                            } else if (mimetype.contains("audio")) {
                                eMimeType = 0;
                                // Looks up the audio row with the same _id. If it has no row,
                                // getString(0) throws, the error is logged, and the file row is
                                // still inserted without audio metadata.
                                Cursor curAudio = cr.query(
                                        audioURI,
                                        AudioProjection,
                                        "_id"
                                                + " = "
                                                + cur.getInt(cur.getColumnIndex(MediaStore.Files.FileColumns._ID)),
                                        null, null);
                                if (null != curAudio) {
                                    try {
                                        curAudio.moveToFirst();

                                        ih.bind(ih.getColumnIndex("album"),
                                                curAudio.getString(0));
                                        ih.bind(ih.getColumnIndex("duration"),
                                                curAudio.getInt(1));
                                        ih.bind(ih.getColumnIndex("artist"),
                                                curAudio.getString(2));
                                        ih.bind(ih.getColumnIndex("composer"),
                                                curAudio.getString(3));
                                        ih.bind(ih.getColumnIndex("year"),
                                                curAudio.getInt(4));
                                        // genre_name is read from the MediaStore files cursor, not
                                        // from the audio cursor.
                                        ih.bind(
                                                ih.getColumnIndex("genre_name"),
                                                cur.getString(cur
                                                        .getColumnIndex("genre_name")));
                                    } catch (Exception e) {
                                        Log.e("MtpMediaDBManager", e.getMessage());
                                    } finally {
                                        curAudio.close();
                                    }
                                }
                            } else if (mimetype.contains("video")) {
                                eMimeType = 1;
                                // Same pattern as audio: a missing or unreadable video row only
                                // skips the video metadata, and the file row is still inserted.
                                Cursor curVideo = cr.query(videoURI, VideoProjection,
                                        "_id" + " = "
                                                + cur.getInt(cur.getColumnIndex(MediaStore.Files.FileColumns._ID)),
                                        null, null);
                                if (null != curVideo) {
                                    try {
                                        curVideo.moveToFirst();

                                        ih.bind(ih.getColumnIndex("album"),
                                                curVideo.getString(0));
                                        ih.bind(ih.getColumnIndex("duration"),
                                                curVideo.getInt(1));
                                        ih.bind(ih.getColumnIndex("description"),
                                                curVideo.getString(2));
                                        ih.bind(ih.getColumnIndex("longitude"),
                                                curVideo.getDouble(3));
                                        ih.bind(ih.getColumnIndex("latitude"),
                                                curVideo.getDouble(4));
                                        ih.bind(ih.getColumnIndex("language"),
                                                curVideo.getString(5));
                                        String resolution = curVideo.getString(6);
                                        int widthVideo = cur.getInt(cur
                                                .getColumnIndex("width"));
                                        int heightVideo = cur.getInt(cur
                                                .getColumnIndex("height"));
                                        // Fall back to the "WxH" resolution string when size is missing
                                        if (null != resolution && (0 == widthVideo || 0 == heightVideo)) {
                                            String[] res = resolution.split("x");
                                            widthVideo = Integer.parseInt(res[0]);
                                            heightVideo = Integer.parseInt(res[1]);
                                        }
                                        ih.bind(ih.getColumnIndex("width"), widthVideo);
                                        ih.bind(ih.getColumnIndex("height"),
                                                heightVideo);
                                    } catch (Exception e) {
                                        Log.e("MtpMediaDBManager", e.getMessage());
                                    } finally {
                                        curVideo.close();
                                    }
                                }
                            }
                        } else {
                            eMimeType = 3;
                        }

                        // Always bound, so every inserted row carries a media code even when no
                        // metadata was found.
                        ih.bind(ih.getColumnIndex("eMime_type"), eMimeType);

                        ih.execute();

                        cur.moveToNext();
                    }

                    ih.close();

                    // Marks the batch for commit. The commit itself happens in endTransaction in
                    // the finally block, after the notification below.
                    db.setTransactionSuccessful();

                    jniObj = MTPJNIInterface.getInstance();
                    if (null != jniObj) {
                        Log.w("MtpMediaDBManager", "sending db update complete noti to stack");
                        jniObj.notifyMTPStack(29);
                    }
                }
            } catch (SQLiteException e) {
                Log.e("MtpMediaDBManager", e.getMessage());

            } catch (NullPointerException e) {
                Log.e("MtpMediaDBManager", e.getMessage());

            } catch (Exception e) {
                Log.e("MtpMediaDBManager", e.getMessage());

            } finally {
                if (null != db) {
                    try {
                        // Commits if setTransactionSuccessful was reached, and otherwise rolls
                        // back every row inserted in this call.
                        db.endTransaction();
                    } catch (Exception ex) {
                        Log.e("MtpMediaDBManager", "Error ending transaction.");
                        Log.e("MtpMediaDBManager", ex.getMessage());
                    }
                    db.close();
                }

                // The MediaStore cursor is closed even when no database was obtained or an insert
                // failed.
                cur.close();
            }
        }
    }
}
