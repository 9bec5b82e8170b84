/*
 * Small working replacement for the vendor secret mode manager. The secret folder is "Private"
 * in the storage root, beside "emulated" (for /storage/emulated/0 it is /storage/Private); it
 * counts as mounted when it exists as a folder.
 */
package com.samsung.android.secretmode;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class SecretModeManager {
    static File secretDir() {
        File storageRoot = Environment.getExternalStorageDirectory().getParentFile().getParentFile();
        return new File(storageRoot, "Private");
    }

    public static String getSecretDir(Context context) {
        return isSecretDirMounted(context) ? secretDir().getPath() : null;
    }

    public static boolean isSecretDirMounted(Context context) {
        return secretDir().isDirectory();
    }
}
