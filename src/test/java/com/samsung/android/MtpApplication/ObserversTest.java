package com.samsung.android.MtpApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Playlists;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks the observers a USB connect registers. Playlists are added, renamed and deleted through
 * the resolver against MediaProvider, whose change notifications reach the playlist observer. The
 * tests then read the sendPla calls the stack got and the .pla files on disk. dir is the Playlists
 * folder under the emulated storage, with a trailing slash so that dir plus a name is a path
 * inside it.
 */
public class ObserversTest extends MtpTestBase {
    String dir;

    @Before
    public void mediaProvider() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        dir = storage + "/Playlists/";
    }

    private void playlist(String name, String data) {
        ContentValues values = new ContentValues();
        values.put(Playlists.NAME, name);
        values.put(Playlists.DATA, data);
        // The insert goes through the resolver so MediaProvider notifies observers; idle then lets
        // the observer handle the change.
        cr.insert(Playlists.EXTERNAL_CONTENT_URI, values);
        idle();
    }

    private void rename(String from, String to) {
        ContentValues values = new ContentValues();
        values.put(Playlists.NAME, to);
        // Matched by name rather than id, so every row with that name is renamed.
        cr.update(Playlists.EXTERNAL_CONTENT_URI, values, "name=?", new String[] {from});
        idle();
    }

    private static List<String> plaCalls() {
        List<String> calls = new ArrayList<>(stack());
        // Drops notifyMTPStack and any other lines, keeping only the sendPla calls in order.
        calls.removeIf(call -> !call.startsWith("sendPla"));
        return calls;
    }

    @Test
    public void adbChangeEndsTheSession() {
        connect();
        Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, 1);
        idle();

        // Changing the global ADB setting during a session ends it, so the running status drops to
        // 0.
        assertEquals(0, setting("mtp_running_status"));
    }

    @Test
    public void sessionStartMakesPlaFilesOnlyForPlaylistsInThePlaylistsFolder() throws Exception {
        File stale = new File(dir, "Old.pla");
        stale.getParentFile().mkdirs();
        stale.createNewFile();
        playlist("Rock", dir + "Rock");
        playlist("Quick list", dir + "Quick list");
        playlist("A:B", dir + "A:B");
        playlist("Mix", storage + "/Music/Mix.m3u");
        // Playlists already in the provider before the connect get their files made at the
        // connect.
        connect();

        assertTrue(new File(dir, "Rock.pla").exists());
        assertFalse(new File(dir, "Quick list.pla").exists());
        assertFalse(new File(dir, "A:B.pla").exists());
        assertFalse(new File(dir, "Mix.pla").exists());
        // Only Rock gets a .pla file: names with a space or a colon get none, a playlist outside
        // the Playlists folder gets none, and the old .pla file already on disk is removed.
        assertFalse(stale.exists());
    }

    @Test
    public void addedAndDeletedPlaylistsAreSent() {
        connect();
        playlist("Jazz", dir + "Jazz");
        playlist("x?y", dir + "x?y");
        playlist("ByMtp", dir + "ByMtp.pla");
        playlist("Mix", storage + "/Music/Mix");
        playlist("Blues", dir + "Blues");
        cr.delete(Playlists.EXTERNAL_CONTENT_URI, "name IN (?, ?)", new String[] {"Jazz", "Blues"});
        idle();

        // Only Jazz and Blues are expected: the name with '?', the playlist whose data already
        // ends in .pla, and the one outside the folder send nothing; removals follow in the same
        // order as the additions.
        assertEquals(List.of("sendPlaAdded " + dir + "Jazz.pla", "sendPlaAdded " + dir + "Blues.pla",
                "sendPlaRemoved " + dir + "Jazz.pla", "sendPlaRemoved " + dir + "Blues.pla"), plaCalls());
    }

    @Test
    public void renameSendsBothAndWritesTheNewNameAndPathBack() {
        playlist("Rock", dir + "Rock");
        playlist("Old", storage + "/Music/Old");
        connect();
        rename("Rock", "Metal");
        rename("Old", "New");

        // Each rename sends the old .pla as removed and then the new one as added, for a playlist
        // in the folder and for one in Music alike.
        assertEquals(List.of("sendPlaRemoved " + dir + "Rock.pla", "sendPlaAdded " + dir + "Metal.pla",
                "sendPlaRemoved " + storage + "/Music/Old.pla",
                "sendPlaAdded " + storage + "/Music/New.pla"), plaCalls());
        // Ordered by _id so Rock's row, inserted first, is read before Old's.
        Cursor cursor = cr.query(Playlists.EXTERNAL_CONTENT_URI, null, null, null, "_id");
        cursor.moveToFirst();
        assertEquals(dir + "Metal.pla", cursor.getString(cursor.getColumnIndex(Playlists.DATA)));
        cursor.moveToNext();
        // The new name is written back into the data column with .pla appended, in the playlist's
        // own folder.
        assertEquals(storage + "/Music/New.pla", cursor.getString(cursor.getColumnIndex(Playlists.DATA)));
        cursor.close();
    }
}
