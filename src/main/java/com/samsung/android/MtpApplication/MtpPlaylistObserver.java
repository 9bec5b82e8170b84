/*
 * Keeps a folder of .pla files under the mount path in step with the MediaStore audio playlist
 * table, and reports playlists that are added, removed or renamed through MTPJNIInterface.
 * setContext must run first. It gets the ContentResolver, scans the table with createPlaFiles to
 * fill the shared map of row id to .pla path and the row count mCount, and then registers an
 * observer on the playlists URI. Each onChange queries the table again and compares its row count
 * with mCount: fewer rows means a deletion, more means an addition, and an equal count is checked
 * for a rename. All bookkeeping is in static fields, so the singleton and the registered observer
 * share one map, one count and one pair of directories.
 */
package com.samsung.android.MtpApplication;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.mtp.MTPJNIInterface;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A ContentObserver whose onChange callbacks are posted to the Handler passed to the constructor.
 */
public class MtpPlaylistObserver extends ContentObserver {

    /**
     * Created when the class loads, so it binds to the Looper of the thread that loads the class;
     * it backs only the singleton.
     */
    static Handler singletonHandler = new Handler();
    static ContentResolver cr = null;
    /**
     * Playlist row count as of the last scan or change; onChange compares the new count with it to
     * choose between delete, add and rename.
     */
    static int mCount = 0;
    /**
     * Raw map from boxed Integer row id to the row's DATA path with ".pla" appended when missing;
     * insertion order is kept, so iteration follows scan and add order.
     */
    static LinkedHashMap map = new LinkedHashMap();
    static Context mContext = null;
    /**
     * Both directories are assigned only in createPlaFiles, from MtpReceiver.mountPath.
     */
    static String playlist_std_dir = "";
    static String playlist_test_std_dir = "";
    static MTPJNIInterface mtpJniInterface = null;
    /**
     * The singleton is built at class load, but setContext registers a separate instance; since
     * the state is static, both see the same data.
     */
    private static MtpPlaylistObserver mtpPlaylistObserver = new MtpPlaylistObserver(singletonHandler);
    /**
     * Created with each instance; for the singleton this happens at class load, and
     * registerContentObserver passes it to the observer it registers.
     */
    Handler handle = new Handler();
    MtpPlaylistObserver plaObserver = null;
    /**
     * Scratch fields reused by the loops in onChange and createPlaFiles; they hold only the last
     * row read.
     */
    int  mRowId = 0;
    String mPath = null;

    public MtpPlaylistObserver(Handler handler) {
        super(handler);
    }

    public static synchronized MtpPlaylistObserver getInstance() {
        return mtpPlaylistObserver;
    }

    /**
     * Order matters: cr must be set before createPlaFiles queries through it. mtpJniInterface is
     * assigned last, and createPlaFiles does not use it. With a null context only mContext is
     * cleared and nothing is registered. Each non-null call registers one more observer.
     */
    public void setContext(Context context) {
        Log.e("MTPPlaObsrvr", "inside setContext()");

        mContext = context;

        if (mContext != null) {
            cr = mContext.getContentResolver();

            createPlaFiles();
            registerContentObserver();
            mtpJniInterface = MTPJNIInterface.getInstance();
        }
    }

    /**
     * Handles one change by comparing the current row count with mCount. The delete branch handles
     * every removed playlist, the others at most one, and each then updates the shared map. Every
     * exception inside the branches is printed, and the cursor is always closed in the finally
     * block.
     */
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        Log.e("MTPPlaObsrvr", "On change is called." + selfChange);

        Uri pUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        Log.e("MTPPlaObsrvr", "URI of the playlist" + pUri.toString());

        // Rebuilds the resolver from mContext when it is missing, and does no work at all when
        // both are null.
        if (cr == null) {
            Log.e("MTPPlaObsrvr", "Content resolver is null");
            if (mContext == null) {
                Log.e("MTPPlaObsrvr", "mContext is also null");
                return;
            }
            cr = mContext.getContentResolver();
        }

        // Queries every row with no sort order, so "last row" in the add branch depends on the
        // provider's default order.
        Cursor cur = cr.query(pUri, null, null, null, null);
        if (cur == null) {
            Log.e("MTPPlaObsrvr", "Cursor cur is null");
        } else {
            int count = cur.getCount();
            Log.e("MTPPlaObsrvr", "Count" + count + "mCount" + mCount);
            try {

                if (count < mCount) {
                    Log.e("MTPPlaObsrvr", "Case is for deletion. Count before deletion" + mCount);
                    Log.e("MTPPlaObsrvr", "Actual count" + count);
                    // mCount is updated before the array is sized, so dbEntries has exactly one
                    // slot per remaining row.
                    mCount = cur.getCount();

                    cur.moveToFirst();

                    // Example: the map holds keys 3, 5 and 7, and the rows are now 3 and 7. Count
                    // 2 is less than 3, so dbEntries is [3, 7], key 5 is not found, and its entry
                    // is removed and reported.
                    int[] dbEntries = new int[mCount];
                    Log.e("MTPPlaObsrvr", "size of the integer array" + dbEntries.length);

                    for (int i = 0; i < mCount; i++) {
                        mRowId = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Playlists._ID));
                        dbEntries[i] = mRowId;
                        cur.moveToNext();

                    }

                    // start the iterator to delete the entry from the LinkedHashMap

                    String hashValue = null;
                    Set set = map.entrySet();
                    Iterator iter = set.iterator();
                    Object hashKey = Integer.valueOf(0);
                    while (iter.hasNext()) {
                        boolean isFound = false;
                        Map.Entry entry = (Map.Entry) iter.next();
                        hashKey = entry.getKey();
                        hashValue = (String) entry.getValue();

                        for (int i = 0; i < mCount; i++) {
                            Log.e("MTPPlaObsrvr", "inside for loop" + dbEntries[i]);

                            // The int is autoboxed to Integer, so Integer.equals compares values;
                            // this works because the keys were stored as boxed ints.
                            if (hashKey.equals(dbEntries[i])) {
                                isFound = true;
                                break;
                            }
                        }

                        if (isFound == false) {
                            // Every missing entry is handled, as several playlists can go before
                            // one change is delivered; the iterator removes it, so it stays usable.
                            iter.remove();

                            String playlist_name;
                            // Stored values normally already end in ".pla" because of the
                            // suffixing in the add branch and in createPlaFiles, so the else path
                            // is the usual one.
                            if (!hashValue.contains(".pla")) {
                                playlist_name = hashValue.concat(".pla");

                            } else {
                                Log.e("MTPPlaObsrvr", "In Delete playlistname already contains pla ");
                                playlist_name = hashValue;
                            }

                            mtpJniInterface.sendPlaRemoved(playlist_name);
                            Log.e("MTPPlaObsrvr", "Playlist is deleted.");
                        }
                    }

                } else if (count > mCount) {
                    // Assumes the newly added playlist is the last row of the cursor.
                    mCount = cur.getCount();
                    Log.e("MTPPlaObsrvr", "Case is for adding the playlist" + mCount);

                    cur.moveToLast();
                    String name = cur.getString(cur.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                    String path = cur.getString(cur.getColumnIndex(MediaStore.Audio.Playlists.DATA));
                    // A row without DATA is counted but not tracked, as in createPlaFiles.
                    if (path == null) {
                        return;
                    }

                    // In case MTP creates playlist, dont create .pla files & dont send PlaAdded event
                    if (path.contains(".pla")) {
                        Log.e("MTPPlaObsrvr", "playlist is created by MTP, so don't send event");
                    }
                    else if (name.contains("/") || name.contains("\\") || name.contains(":") ||
                            name.contains("*") || name.contains("?") || name.contains("\"") ||
                            name.contains("<") || name.contains(">") || name.contains("|")) {
                        Log.e("MTPPlaObsrvr", "playlist file name is having special character so not sending sendPlaAdded");
                    } else {
                        // Create .pla file only when written to Playlists folder. Dont consider saving playlist in music folder
                        if (path.contains("/Playlists/")) {
                            Log.e("MTPPlaObsrvr", "Playlist  path contains Playlist so creating it.");
                            createPla(name);
                        } else {
                            Log.e("MTPPlaObsrvr", "Playlist  path contains Music folder so descarding it.");
                        }

                    }

                    // The map entry is added whichever branch ran above, so a later delete or
                    // rename can still match this row id.
                    int rowId = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Playlists._ID));
                    Log.e("MTPPlaObsrvr", "In Creation Row ID is" + rowId);

                    MTPJNIInterface.MTP_LOG_PRINT("MTPPlaObsrvr", "InCreation Path is" + path);

                    // Example: a DATA of "/x/Playlists/Rock" is stored as "/x/Playlists/Rock.pla".
                    if (!path.endsWith(".pla")) {
                        path = path.concat(".pla");
                        MTPJNIInterface.MTP_LOG_PRINT("MTPPlaObsrvr", "path is" + path);
                    }

                    map.put(rowId, path);
                } else {
                    // rename
                    Log.e("MTPPlaObsrvr", "Neither deleted nor added. Could be rename");
                    // Equal counts: builds a map of row id to the current NAME. mCount still
                    // equals count here because neither of the other branches ran.
                    HashMap<Integer, String> dbHash = new HashMap<Integer, String>();
                    cur.moveToFirst();

                    for (int i = 0; i < mCount; i++) {
                        mRowId = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Playlists._ID));
                        mPath = cur.getString(cur.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                        dbHash.put(mRowId, mPath);
                        cur.moveToNext();
                    }

                    String hashValue = null;
                    String dbName = null;
                    Set set = map.entrySet();
                    Iterator iter = set.iterator();
                    Object hashKey = Integer.valueOf(0);
                    Map.Entry entry;
                    while (iter.hasNext()) {
                        entry = null;
                        try {
                            entry = (Map.Entry) iter.next();
                        } catch (ConcurrentModificationException e) {
                            e.printStackTrace();
                        }
                        hashKey = entry.getKey();
                        hashValue = (String) entry.getValue();
                        // A stored id with no current row, or an empty value, ends the whole
                        // onChange without looking at the remaining entries.
                        dbName = dbHash.get(hashKey);
                        if(dbName == null || dbName.isEmpty() || hashValue == null || hashValue.isEmpty()) {
                            Log.e("MTPPlaObsrvr", "either dbName or hashValue is NULL");
                            return;
                        }

                        // Example: a dbName of "Jazz" gives "/Jazz.pla"; a stored path ending in it
                        // means the entry keeps its name.
                        String playlist_name = "/";
                        playlist_name = playlist_name.concat(dbName);
                        playlist_name = playlist_name.concat(".pla");
                        MTPJNIInterface.MTP_LOG_PRINT("MTPPlaObsrvr", "playlist_name is " + playlist_name);

                        // Unchanged entries are skipped. The first renamed entry is handled and
                        // the loop breaks, so there is at most one rename per change.
                        if (hashValue.endsWith(playlist_name)) {
                            Log.e("MTPPlaObsrvr", "It is not renamed");
                        } else {

                        Log.e("MTPPlaObsrvr", "The DB is renamed.");

                        Cursor nameCursor;
                        String data = "";

                        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
                        String where = "name=?";
                        // Reads the DATA of the row that now carries the new name; .m3u playlists
                        // are left as they are and the method returns.
                        nameCursor = mContext.getContentResolver().query(uri, null, where, new String[] { dbName }, null);

                        if (nameCursor != null) {
                            if (nameCursor.moveToFirst()) {
                                data = nameCursor.getString(nameCursor
                                        .getColumnIndex(MediaStore.Audio.Playlists.DATA));
                            }
                            MTPJNIInterface.MTP_LOG_PRINT("MTPPlaObsrvr", "playlist path before updatePlaylistPath is" + data);
                            Log.e("MTPPlaObsrvr", "playlist path before updatePlaylistPath");
                            nameCursor.close();
                            if (data.endsWith(".m3u") || data.endsWith(".M3U")) {
                                Log.e("MTPPlaObsrvr", "playlist is not renamed & m3u case");
                                return;
                            }
                        }

                        //In case rename is done through MTP
                        if (data.contains(playlist_name)) {
                            Log.e("MTPPlaObsrvr", "Playlist is renamed through MTP ");

                            int loc = hashValue.lastIndexOf("/");
                            String playlist_path = hashValue.substring(0, loc);
                            playlist_path += "/";
                            playlist_path += dbName;
                            playlist_path += ".pla";
                            MTPJNIInterface.MTP_LOG_PRINT("MTPPlaObsrvr", "playlist_path after renamed through MTP is " + playlist_path);
                            map.put(hashKey, playlist_path);
                            break;
                        }

                        // A playlist outside a Playlists folder keeps its own directory. Example:
                        // "/x/Music/Old.pla" becomes "/x/Music/New.pla". The old path is reported
                        // removed, the new one added, and the new name and path are written back
                        // to the table.
                        if (!hashValue.contains("/Playlists/")) {
                            String playlist_dir = hashValue;
                            int loc1 = playlist_dir.lastIndexOf("/");
                            playlist_dir = playlist_dir.substring(0, loc1);

                            playlist_dir += "/";
                            String playlist_path = playlist_dir.concat(dbName);
                            playlist_path = playlist_path.concat(".pla");
                            MTPJNIInterface.MTP_LOG_PRINT("MTPPlaObsrvr", "Rename 2nd case playlist_dir " + playlist_dir
                                    + "   --  playlist_path  is    " + playlist_path);
                            Log.e("MTPPlaObsrvr", "Rename 2nd case playlist_dir");

                            mtpJniInterface.sendPlaRemoved(hashValue);
                            map.put(hashKey, playlist_path);
                            mtpJniInterface.sendPlaAdded(playlist_path);
                            // If this update raises another onChange, the counts are equal and the
                            // stored path now ends with the new name, so that entry counts as not
                            // renamed.
                            updatePlaylistPath(dbName, hashValue, playlist_path);
                            break;
                        } else {
                            // A playlist inside a Playlists folder is always moved under
                            // playlist_std_dir, whatever its old parent directory was.
                            String playlist_dir = playlist_std_dir;
                            String playlist_path = playlist_dir.concat("/");
                            playlist_path = playlist_path.concat(dbName);
                            playlist_path = playlist_path.concat(".pla");
                            MTPJNIInterface.MTP_LOG_PRINT("MTPPlaObsrvr", "Rename case" + playlist_path);
                            Log.e("MTPPlaObsrvr", "Rename case");

                            mtpJniInterface.sendPlaRemoved(hashValue);
                            map.put(hashKey, playlist_path);
                            mtpJniInterface.sendPlaAdded(playlist_path);
                            updatePlaylistPath(dbName, hashValue, playlist_path);
                            break;
                        }
                        }
                    }
                    dbHash.clear();

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cur.close();
            }
        }
    }

    /**
     * Writes NAME, DATA and DATE_MODIFIED to every row whose name equals dbName; hashValue is only
     * logged. The modification time is taken from a scratch file at playlist_test_std_dir.
     */
    void updatePlaylistPath(String dbName, String hashValue, String playlist_path) {
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        long dateModified = 0;
        File playlist_test_std_path = null;

        MTPJNIInterface.MTP_LOG_PRINT("MTPPlaObsrvr", "updatePlaylistPath dbName is = " + dbName);
        MTPJNIInterface.MTP_LOG_PRINT("MTPPlaObsrvr", "updatePlaylistPath  hashValue is= " + hashValue);
        MTPJNIInterface.MTP_LOG_PRINT("MTPPlaObsrvr", "updatePlaylistPath  playlist_path = " + playlist_path);

        try {
            playlist_test_std_path = new File(playlist_test_std_dir);
            if (!playlist_test_std_path.exists()) {
                try {
                    playlist_test_std_path.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Milliseconds become seconds, which is the MediaStore unit; for example, 5000 ms is
            // stored as 5. If anything here throws, the value stays 0.
            dateModified = playlist_test_std_path.lastModified() / 1000;
            Log.e("MTPPlaObsrvr", "In updatePlaylistPath dateModified is = " + dateModified);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The scratch file is deleted each time, so the next call creates it again and reads a
        // fresh timestamp.
        if (playlist_test_std_path.delete()) {
            Log.e("MTPPlaObsrvr", "In updatePlaylistPath file deleated ");
        } else {
            Log.e("MTPPlaObsrvr", "In updatePlaylistPath file not deleated ");
        }

        values.put(MediaStore.Audio.Playlists.NAME, dbName);
        values.put(MediaStore.Audio.Playlists.DATA, playlist_path);
        values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, dateModified);

        int noOfRowsUpdated = 0;
        String where = "name=?";

        // Without a context the table is not updated.
        if (mContext != null) {
            noOfRowsUpdated = mContext.getContentResolver().update(uri, values, where, new String[] { dbName });

            Log.e("MTPPlaObsrvr", "noOfRowsUpdated = " + noOfRowsUpdated);

            // Only exactly one matching row counts as success; two rows sharing the name are
            // updated together but logged as a failure.
            if (noOfRowsUpdated == 1) {
                Log.e("MTPPlaObsrvr", "playlist rename DB updation sucessful");
            } else {
                Log.e("MTPPlaObsrvr", "Playlist Rename DB updation failed");
            }
        }
    }

    /**
     * Needs cr to be set. It sets the baseline mCount and both directories, removes stale .pla
     * files, then fills the map from every row and creates empty .pla files for playlists stored
     * in a Playlists folder.
     */
    void createPlaFiles() {
        Log.e("MTPPlaObsrvr", " inside createplafiles");
        Uri pUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

        Cursor cur = cr.query(pUri, null, null, null, null);
        if (cur == null) {
            Log.e("MTPPlaObsrvr", "Cursor is null");
        } else {
            mCount = cur.getCount();
            Log.e("MTPPlaObsrvr", "playlist count is" + mCount);

            playlist_std_dir = MtpReceiver.mountPath.concat("/Playlists");
            playlist_test_std_dir = MtpReceiver.mountPath.concat("/Test.txt");

            String playlist_dir = playlist_std_dir;
            cur.moveToFirst();
            String playlist_name;
            String playlist_path;

            File plaDir = new File(playlist_dir);

            try{
                Log.e("MTPPlaObsrvr", " inside try branch createplafiles");
                // Creates the folder if it is missing. Otherwise it deletes each .pla file whose
                // absolute path matches no row's DATA, and a failure here is only logged.
                if (!plaDir.exists())
                {
                    plaDir.mkdir();
                }
                else{
                    Log.e("MTPPlaObsrvr", " inside deleteing plas createplafiles");
                    File[] path = plaDir.listFiles();
                    for(File file : path)
                    {
                        Log.e("MTPPlaObsrvr", " inside deleteing plas createplafiles");
                        if( file.getAbsolutePath().endsWith(".pla") && !isPlaylistPresent(file.getAbsolutePath())){
                            file.delete();
                        }
                    }
                }
            } catch (Exception e){
                Log.e("MTPPlaObsrvr", "exception during creation and deletion of playlist dir");
            }

            // Each early continue must call moveToNext first, or the next pass would read the same
            // row again.
            for (int i = 0; i < mCount; i++) {

                playlist_name = cur.getString(cur.getColumnIndex(MediaStore.Audio.Playlists.NAME));

                // Names with any of these characters get neither a map entry nor a file.
                if (playlist_name.contains("/") || playlist_name.contains("\\") || playlist_name.contains(":") ||
                        playlist_name.contains("*") || playlist_name.contains("?") || playlist_name.contains("\"") ||
                        playlist_name.contains("<") || playlist_name.contains(">") || playlist_name.contains("|")) {
                    Log.e("MTPPlaObsrvr", "playlist file name is having special character so not creating pla file");
                    cur.moveToNext();
                    continue;
                }

                mRowId = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Playlists._ID));
                Log.e("MTPPlaObsrvr", "Row ID is" + mRowId);
                mPath = cur.getString(cur.getColumnIndex(MediaStore.Audio.Playlists.DATA));

                // Rows without DATA are skipped and never enter the map, so later deletes and
                // renames cannot see them.
                if (mPath == null) {
                    cur.moveToNext();
                    continue;
                }

                if (!mPath.endsWith(".pla")) {
                    mPath = mPath.concat(".pla");
                    MTPJNIInterface.MTP_LOG_PRINT("MTPPlaObsrvr", "mPath is" + mPath);
                }

                // The map entry is added before the Quick list check, so that playlist is tracked
                // but gets no file.
                map.put(mRowId, mPath);
                if (mPath.endsWith("Quick list.pla")) {
                    Log.e("MTPPlaObsrvr", "Ignore Quick list.pla");
                    cur.moveToNext();
                    continue;
                }
                // The file is named after NAME, not DATA. Example: NAME "Rock" gives
                // playlist_std_dir + "/Rock.pla". An existing file is left untouched.
                if (mPath.contains("/Playlists/")) {
                    playlist_path = playlist_dir.concat("/");
                    playlist_path = playlist_path.concat(playlist_name);
                    playlist_path = playlist_path.concat(".pla");
                    MTPJNIInterface.MTP_LOG_PRINT("MTPPlaObsrvr", "playlist file path is" + playlist_path);

                    File plaFile = new File(playlist_path);

                    if (!plaFile.exists()) {
                        try {
                            plaFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                cur.moveToNext();
            }
            cur.close();

        }
    }

    /**
     * Returns whether any row has DATA equal to the given path. A null cursor counts as present,
     * so createPlaFiles keeps the file rather than deleting it.
     */
    public boolean isPlaylistPresent(String playlistPath) {
        Cursor cur = null;
        boolean isPresent = false;
        Log.e("MTPPlaObsrvr", "isPlaylistPresent playlistPath= " + playlistPath);

        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        String where = MediaStore.Audio.Playlists.DATA + "=?";

        cur = mContext.getContentResolver().query(uri, null, where, new String[] { playlistPath }, null);

        if (cur == null) {
            Log.e("MTPPlaObsrvr", "Cur is null");
            isPresent = true;
        } else {
            int count = cur.getCount();
            Log.e("MTPPlaObsrvr", "Count" + count);

            cur.close();
            if (count == 0) {
                Log.e("MTPPlaObsrvr", "Count0, return false");
                isPresent = false;
            } else {
                Log.e("MTPPlaObsrvr", "Count not 0, return tru");
                isPresent = true;
            }
        }

        return isPresent;
    }

    /**
     * Skips "Quick list", matching createPlaFiles. It makes sure the folder exists, then passes
     * the built path to sendPlaAdded without creating the file itself.
     */
    public void createPla(String playlistname) {

        if (playlistname.endsWith("Quick list")) {
            Log.e("MTPPlaObsrvr", "Ignore Quick list.pla");
            return;
        }

        String playlist_dir = playlist_std_dir;
        File plaDir = new File(playlist_dir);

        if (!plaDir.exists()) {
            plaDir.mkdir();
        }

        String playlist_path = playlist_dir.concat("/").concat(playlistname).concat(".pla");
        mtpJniInterface.sendPlaAdded(playlist_path);
    }

    /**
     * Registers a new instance, not the singleton. The local variable hides the field of the same
     * name. With descendants set to true, changes under the playlists URI also trigger onChange.
     */
    private void registerContentObserver() {
        Log.e("MTPPlaObsrvr", "Inside registerContentObserver");

        MtpPlaylistObserver plaObserver = new MtpPlaylistObserver(handle);
        cr.registerContentObserver(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, true, plaObserver);
    }

}
