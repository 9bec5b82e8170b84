package com.samsung.android.MtpApplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/**
 * Checks MtpMediaDBManager against the in-memory MediaProvider. The fixture registers the provider
 * and keeps its database so each test can seed file, audio and video rows with raw SQL. The test
 * then calls the manager and reads back its own files table through getReadableDatabase. The cases
 * cover copying rows with their joined details and placeholders, the video size fallback, GUID
 * records, and the capped MyFiles list that is cleared once read.
 */
public class MtpMediaDBManagerTest extends MtpTestBase {
    MtpMediaDBManager manager;
    SQLiteDatabase media;

    @Before
    public void mediaProvider() {
        media = Robolectric.setupContentProvider(MediaProvider.class, "media").db;
        manager = new MtpMediaDBManager(app);
    }

    private void file(int id, String mime, int width, int height) {
        // Only id, path /f/<id>, display name, title, MIME type, width and height vary; size is
        // 100, the three dates are 1, 2 and 3, and the genre is Jazz.
        media.execSQL("INSERT INTO external_file VALUES (?, ?, ?, ?, 100, 1, 2, 3, ?, ?, ?, 'Jazz')",
                new Object[] {id, "/f/" + id, id + ".x", "title" + id, mime, width, height});
    }

    private void video(int id, String resolution) {
        // Album va, duration 60, description vd, longitude 1.5, latitude 2.5 and language en are
        // fixed; only the resolution string varies.
        media.execSQL("INSERT INTO external_video_media VALUES (?, 'va', 60, 'vd', 1.5, 2.5, 'en', ?)",
                new Object[] {id, resolution});
    }

    private String row(int id) {
        SQLiteDatabase db = manager.getReadableDatabase();
        // The column order here fixes the order of the pipe-joined fields in the expected strings
        // below.
        Cursor cursor = db.rawQuery("SELECT eMime_type, _data, title, album, artist, composer, year,"
                + " genre_name, duration, description, language, latitude, width, height FROM files"
                + " WHERE _id = ?", new String[] {String.valueOf(id)});
        cursor.moveToFirst();
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            // A NULL column comes back from getString as null and is appended as the text "null",
            // so the expected strings tell a missing value apart from the "<unknown>" placeholder.
            row.append(i == 0 ? "" : "|").append(cursor.getString(i));
        }
        cursor.close();
        return row.toString();
    }

    @Test
    public void updateCopiesFilesWithTheirDetailsAndDeleteEmptiesTheTable() {
        file(1, "audio/mpeg", 0, 0);
        media.execSQL("INSERT INTO external_audio_media VALUES (1, 'aa', 200, 'ar', 'co', 1999)");
        file(2, "video/mp4", 0, 0);
        video(2, "640x480");
        file(3, "image/jpeg", 100, 200);
        file(4, null, 0, 0);
        // 3000000000 is above the int maximum of 2147483647, so this checks that the copied size
        // is kept as a long.
        media.execSQL("UPDATE external_file SET _size = 3000000000 WHERE _id = 4");
        manager.updateFilesTable();

        assertEquals("0|/f/1|title1|aa|ar|co|1999|Jazz|200|<unknown>|null|null|null|null", row(1));
        // Row 2 gets type 1, takes album, duration, description, language and latitude from the
        // video table, and because its file width and height are 0 it gets 640 and 480 from
        // "640x480".
        assertEquals("1|/f/2|title2|va|<unknown>|<unknown>|null|<unknown>|60|vd|en|2.5|640|480", row(2));
        assertEquals("2|/f/3|title3|<unknown>|<unknown>|<unknown>|null|<unknown>|null|<unknown>|null|null|100|200",
                row(3));
        // A file with a null MIME type gets type 3 and only placeholders and nulls for the media
        // details.
        assertEquals("3|/f/4|title4|<unknown>|<unknown>|<unknown>|null|<unknown>|null|<unknown>|null|null|null|null",
                row(4));
        Cursor size = manager.getReadableDatabase().rawQuery("SELECT _size FROM files WHERE _id = 4", null);
        size.moveToFirst();
        assertEquals(3000000000L, size.getLong(0));
        size.close();
        // One update is expected to notify the stack exactly once, with code 29.
        assertEquals(List.of(29), codes());

        manager.deleteFilesTable();
        Cursor cursor = manager.getReadableDatabase().rawQuery("SELECT * FROM files", null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void videoSizeFallsBackToItsResolutionOnlyWhenMissing() {
        file(1, "video/mp4", 1920, 1080);
        video(1, "640x480");
        file(2, "video/mp4", 1920, 0);
        video(2, "320x240");
        manager.updateFilesTable();

        assertTrue(row(1).endsWith("|1920|1080"));
        // Row 1 keeps 1920x1080 because both values are set; row 2 has height 0, so both values
        // come from "320x240", and its own width of 1920 is replaced.
        assertTrue(row(2).endsWith("|320|240"));
    }

    @Test
    public void guidsAreAddedAndFound() {
        manager.addGUID("guid-1");
        assertTrue(manager.isExistGUID("guid-1"));
        assertFalse(manager.isExistGUID("guid-2"));
    }

    @Test
    public void myFilesListIsNewestFirstAtMost56AndThenCleared() {
        SQLiteDatabase db = manager.getWritableDatabase();
        // Inserted in order, so _data /my/i sits at row id i, for i from 1 to 60.
        for (int i = 1; i <= 60; i++) {
            ContentValues values = new ContentValues();
            values.put("_data", "/my/" + i);
            db.insert("MyFiles", null, values);
        }
        String[] list = manager.getMyfilesDBList();

        // Newest first and capped at 56: index 0 is /my/60 and index 55 is /my/(60-55), that is
        // /my/5; the second call returns an empty array, so reading the list also empties it.
        assertEquals(56, list.length);
        assertEquals("/my/60", list[0]);
        assertEquals("/my/5", list[55]);
        assertArrayEquals(new String[0], manager.getMyfilesDBList());
    }
}
