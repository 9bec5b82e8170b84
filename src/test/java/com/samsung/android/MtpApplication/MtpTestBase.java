/*
 * Shared fixture for the app's tests: it resets MtpReceiver's and MtpPlaylistObserver's static
 * fields, marks boot as completed, points external storage at storage/emulated/0 in a temporary
 * folder, and sets first_boot to 1. The helpers send broadcasts and then drain the main looper, so
 * receivers have run before any assertion. Calls to the MTP stack are read back from log lines
 * tagged MTPJNIInterface. codes() keeps only the "notifyMTPStack <n>" lines, in the order they
 * were logged, and the list grows from the start of each test.
 */
package com.samsung.android.MtpApplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.mtp.MTPJNIInterface;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The host's part: a booted phone, a fresh app process, and the calls the MTP stack got. */
@RunWith(RobolectricTestRunner.class)
public abstract class MtpTestBase {
    /**
     * A new folder is made for each test, so the storage and Playlists folders start empty.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Application app;
    ContentResolver cr;
    File storage;

    @Before
    public void bootedPhone() throws Exception {
        // Static state lives as long as the process; every test starts a new one.
        ReflectionHelpers.setStaticField(MtpReceiver.class, "mFirstTime", false);
        MtpReceiver.lockStatusSet = false;
        MtpReceiver.sendBooster = false;
        MtpReceiver.sdCardExists = false;
        MtpReceiver.secretmodeSet = false;
        // The playlist map is static as well, so entries from an earlier test would otherwise leak
        // in.
        MtpPlaylistObserver.map.clear();

        // Tests set this to "0" to close the boot-completed gate on a connect.
        ShadowSystemProperties.override("sys.boot_completed", "1");
        storage = new File(folder.getRoot(), "storage/emulated/0");
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        // first_boot is 1 by default; tests that exercise the first boot set it to 0.
        Settings.System.putInt(cr, "first_boot", 1);
    }

    void send(Intent intent) {
        app.sendBroadcast(intent);
        // The broadcast is only queued on the main looper; idling delivers it and runs any work it
        // posts before send returns.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent usbState(boolean connected, boolean mtp, boolean ptp) {
        // configured is always true; only connected, mtp and ptp vary between callers.
        return new Intent(UsbManager.ACTION_USB_STATE).putExtra("connected", connected)
                .putExtra("configured", true).putExtra("mtp", mtp).putExtra("ptp", ptp);
    }

    void connect() {
        send(usbState(true, true, false));
    }

    MtpService startService() {
        // Takes the oldest started service intent off the queue, so later getNextStartedService
        // calls see only newer ones.
        Intent started = shadowOf(app).getNextStartedService();
        // Creates the service and delivers one start command with flags 0 and start id 1.
        return Robolectric.buildService(MtpService.class, started).create().startCommand(0, 1).get();
    }

    int setting(String name) {
        // The default of -1 tells an unset setting apart from 0.
        return Settings.System.getInt(cr, name, -1);
    }

    /** What the app handed the stack for its events. */
    static void fromStack(int what) {
        // The app registers its handler in the private field of the MTPJNIInterface singleton;
        // sending a message with this what value hands it an event as the stack would, and idle
        // lets it be handled.
        Handler handler = ReflectionHelpers.getField(MTPJNIInterface.getInstance(), "handler");
        handler.sendEmptyMessage(what);
        idle();
    }

    static List<String> stack() {
        List<String> calls = new ArrayList<>();
        // ShadowLog keeps every line from the start of the test, so each call returns all calls so
        // far and not just new ones.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MTPJNIInterface")) {
            calls.add(item.msg);
        }
        return calls;
    }

    static List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        for (String call : stack()) {
            if (call.startsWith("notifyMTPStack ")) {
                // For example "notifyMTPStack 10" gives 10; lines with other prefixes are skipped.
                codes.add(Integer.valueOf(call.substring("notifyMTPStack ".length())));
            }
        }
        return codes;
    }
}
