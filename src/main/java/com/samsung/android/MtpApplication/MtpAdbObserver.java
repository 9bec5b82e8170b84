/*
 * Forwards changes of the system "adb_enabled" setting to a handler supplied from elsewhere.
 * setContext stores the context and resolver and registers an observer on that setting. setHandler
 * provides the target handler. When the setting changes, onChange posts a message with what = 20
 * to that handler, and the change is dropped while no handler has been set. All state is static,
 * so every instance shares the same context, resolver and target handler.
 */
package com.samsung.android.MtpApplication;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

public class MtpAdbObserver extends ContentObserver {
    static Context mContext = null;
    static ContentResolver cr = null;
    /**
     * Target for change messages. It stays null until setHandler is called, and until then
     * adbStatusChangeUpdate sends nothing.
     */
    static Handler mtpAdbHandler = null;
    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that loads this class, and onChange callbacks run on that thread.
     */
    static Handler handle = new Handler();
    private static MtpAdbObserver mtpAdbObserver = new MtpAdbObserver(handle);

    public MtpAdbObserver(Handler handler) {
        super(handler);
    }

    public static synchronized MtpAdbObserver getInstance() {
        return mtpAdbObserver;
    }

    /**
     * Each call registers one more observer, so calling this twice makes a single setting change
     * post two messages.
     */
    public void setContext(Context context) {
        Log.e("MtpAdbObserver", "inside setContext()");
        mContext = context;
        cr = mContext.getContentResolver();
        registerContentObserver();
    }

    static void setHandler(Handler handler) {
        mtpAdbHandler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        Log.e("MtpAdbObserver", "onChange is called");
        adbStatusChangeUpdate();
    }

    void adbStatusChangeUpdate() {
        if (mtpAdbHandler != null) {
            // obtainMessage sets the message's target to mtpAdbHandler, so sendMessage delivers it
            // back to that handler.
            Message msg = mtpAdbHandler.obtainMessage();
            // ADB_CHANGED
            msg.what = 20;
            mtpAdbHandler.sendMessage(msg);
            Log.e("MtpAdbObserver", "ADB_CHANGED sent to MtpReceiver");
        }
    }

    private void registerContentObserver() {
        Log.e("MtpAdbObserver", "Inside registerContentObserver");
        // A separate instance is registered rather than the singleton. This works because onChange
        // reaches the handler only through the static mtpAdbHandler, which every instance shares.
        MtpAdbObserver adbObserver = new MtpAdbObserver(handle);
        cr.registerContentObserver(
                Settings.System.getUriFor("adb_enabled"),
                false, adbObserver);
    }
}
