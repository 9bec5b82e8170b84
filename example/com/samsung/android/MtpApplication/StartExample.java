/*
 * The start: runs the app on its host, Robolectric, and does the host's part only. It gives the
 * phone's state (boot completed, storage at .../emulated/0), delivers BOOT_COMPLETED and then a
 * USB connect in MTP mode to the manifest's MtpReceiver, creates the service the receiver started
 * and prints the codes the MTP stack stand-in was told and mtp_running_status.
 *
 *   mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.samsung.android.MtpApplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        ShadowSystemProperties.override("sys.boot_completed", "1");
        ShadowEnvironment.setExternalStorageDirectory(
                Files.createDirectories(Files.createTempDirectory("storage").resolve("emulated/0")));
        Application app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        print("after BOOT_COMPLETED");

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_STATE)
                .putExtra("connected", true).putExtra("configured", true).putExtra("mtp", true));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(MtpService.class, service).create().startCommand(0, 1);
        print("after USB connect (MTP)");
        System.out.println("mtp_running_status = "
                + Settings.System.getInt(app.getContentResolver(), "mtp_running_status", 0));
    }

    private static int seen = 0;

    private static void print(String when) {
        StringBuilder codes = new StringBuilder();
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("MTPJNIInterface");
        for (; seen < items.size(); seen++) {
            String msg = items.get(seen).msg;
            if (msg.startsWith("notifyMTPStack ")) {
                codes.append(' ').append(msg.substring("notifyMTPStack ".length()));
            }
        }
        System.out.println("MTP stack told" + codes + " " + when);
    }
}
