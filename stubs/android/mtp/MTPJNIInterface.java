/*
 * Stand-in for the native MTP stack, which is a device and can't run here. It keeps the handler
 * and context it is given and writes every call it gets to the log under the tag
 * "MTPJNIInterface", so a run can read each code and playlist path the app sent.
 */
package android.mtp;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class MTPJNIInterface {
    static final String TAG = "MTPJNIInterface";

    public static int gadgetResetStatus = 0;

    private static MTPJNIInterface instance = new MTPJNIInterface();

    Handler handler;
    Context context;

    public static MTPJNIInterface getInstance() {
        return instance;
    }

    public static void MTP_LOG_PRINT(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void notifyMTPStack(int code) {
        Log.i(TAG, "notifyMTPStack " + code);
    }

    public void setMediaScannerStatus(int status) {
        Log.i(TAG, "setMediaScannerStatus " + status);
    }

    public void sendPlaAdded(String path) {
        Log.i(TAG, "sendPlaAdded " + path);
    }

    public void sendPlaRemoved(String path) {
        Log.i(TAG, "sendPlaRemoved " + path);
    }
}
