/*
 * Stand-in for the vendor CPU frequency booster, a device feature that can't run here: acquire
 * only records that a boost was asked for.
 */
package android.os;

import android.content.Context;
import android.util.Log;

public class DVFSHelper {
    public DVFSHelper(Context context, int type, long timeout) {
    }

    public void acquire() {
        Log.i("DVFSHelper", "acquire");
    }
}
