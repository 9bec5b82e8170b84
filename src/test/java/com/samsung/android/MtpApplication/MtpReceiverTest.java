package com.samsung.android.MtpApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * Drives MtpReceiver with broadcasts on the booted phone that MtpTestBase sets up. Each test
 * checks the visible effects: the codes the stack was told, in order, system settings, started and
 * stopped services, started activities, toasts and sent broadcasts. fromStack posts events into
 * the handler the app gave the stack, and idleFor moves the main looper clock forward to reach
 * delayed work. Each gate on a USB connect is closed one at a time so that a connect fails for one
 * reason only.
 */
public class MtpReceiverTest extends MtpTestBase {
    private boolean broadcastSent(String action, Boolean ssrmValue) {
        // With a null ssrmValue only the action is compared. Otherwise the default given to
        // getBooleanExtra is the opposite of the wanted value, so an intent without the extra
        // never matches: for a wanted true and no extra, the default false is not equal to true.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction()) && (ssrmValue == null
                    || ssrmValue == intent.getBooleanExtra("SSRM_STATUS_VALUE", !ssrmValue))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bootResetsSettingsAndTellsTheStackOnFirstBoot() {
        Settings.System.putInt(cr, "first_boot", 0);
        Settings.System.putInt(cr, "mtp_running_status", 1);
        Settings.System.putInt(cr, "sdcard_launch", 1);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The second boot must not repeat the first-boot work, so only one code 16 is expected
        // even though two boot broadcasts were sent.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(List.of(16), codes());
        assertEquals(1, setting("first_boot"));
        assertEquals(1, setting("boot_time_connected"));
        assertEquals(0, setting("mtp_running_status"));
        assertEquals(0, setting("sdcard_launch"));
    }

    @Test
    public void usbConnectStartsTheSession() {
        connect();

        assertEquals(new ComponentName(app, MtpService.class),
                shadowOf(app).getNextStartedService().getComponent());
        assertEquals(List.of(10, 2), codes());
        assertEquals(1, setting("mtp_running_status"));
        // A connect registers exactly one observer on the external playlists URI and exactly one
        // on the adb_enabled setting.
        assertEquals(1, shadowOf(cr).getContentObservers(
                android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI).size());
        assertEquals(1, shadowOf(cr).getContentObservers(
                Settings.System.getUriFor("adb_enabled")).size());
    }

    @Test
    public void ptpConnectTellsThePtpIcon() {
        // Connected with only the ptp extra set, so the expected codes start with 11 instead of
        // the 10 an MTP connect gives.
        send(usbState(true, false, true));
        assertEquals(List.of(11, 2), codes());
    }

    @Test
    public void usbConnectStopsAtEachGate() {
        ShadowSystemProperties.override("sys.boot_completed", "0");
        connect();
        // Each gate is restored right after its connect, so the next connect is blocked only by
        // the next gate: boot not completed, first_boot 0, mtp_current_user_id 10, and then the
        // USB file transfer restriction.
        ShadowSystemProperties.override("sys.boot_completed", "1");

        Settings.System.putInt(cr, "first_boot", 0);
        connect();
        Settings.System.putInt(cr, "first_boot", 1);

        Settings.Global.putInt(cr, "mtp_current_user_id", 10);
        connect();
        Settings.Global.putInt(cr, "mtp_current_user_id", 0);

        shadowOf(app.getSystemService(UserManager.class)).setUserRestriction(
                Process.myUserHandle(), UserManager.DISALLOW_USB_FILE_TRANSFER, true);
        connect();
        // Only the restriction gate is expected to show a toast, with the security policy text.
        assertEquals(app.getString(R.string.security_policy_restriction),
                ShadowToast.getTextOfLatestToast());

        assertNull(shadowOf(app).getNextStartedService());
        // After four blocked connects, no service was started and the stack was told nothing.
        assertEquals(List.of(), codes());
    }

    @Test
    public void lockedBootTimeSecretModeConnectTellsEachState() {
        ShadowSystemProperties.override("sys.samsung.secretmode", "1");
        // The Private folder sits two levels above storage, as a sibling of the emulated folder
        // under the temporary storage directory.
        new File(storage.getParentFile().getParentFile(), "Private").mkdirs();
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setinRestrictedInputMode(true);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        connect();

        // Five codes are expected across the boot broadcast and the connect, in this order, and
        // the drive stays hidden with boot_time_connected at 0.
        assertEquals(List.of(14, 12, 17, 10, 2), codes());
        assertEquals(0, setting("mtp_drive_display"));
        assertEquals(0, setting("boot_time_connected"));
    }

    @Test
    public void unlockShowsTheHiddenDrive() {
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setinRestrictedInputMode(true);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        connect();
        send(new Intent(Intent.ACTION_USER_PRESENT));
        // The second unlock must not add another 13, so the drive is shown only once.
        send(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(List.of(12, 10, 2, 13), codes());
        assertEquals(1, setting("mtp_drive_display"));

        Settings.System.putInt(cr, "mtp_drive_display", 0);
        // After the setting is reset to 0, this broadcast sends 13 again and sets the drive
        // display back to 1.
        send(new Intent("com.intent.action.KIES_AUTHKEY_OK"));
        assertEquals(List.of(12, 10, 2, 13, 13), codes());
        assertEquals(1, setting("mtp_drive_display"));
    }

    @Test
    public void usbRemovalEndsTheSession() {
        connect();
        // Connected but with neither mtp nor ptp set, which ends the session: the status drops to
        // 0, a file scan broadcast goes out, and MtpService is stopped.
        send(usbState(true, false, false));

        assertEquals(0, setting("mtp_running_status"));
        assertTrue(broadcastSent("android.intent.action.MTP_FILE_SCAN", null));
        assertEquals(new ComponentName(app, MtpService.class),
                shadowOf(app).getNextStoppedService().getComponent());

        connect();
        assertEquals(1, setting("mtp_running_status"));
        // Stack event 21 is also expected to drop the running status from 1 to 0.
        fromStack(21);
        assertEquals(0, setting("mtp_running_status"));
    }

    @Test
    public void relaunchStartsTheSessionAgain() {
        // The relaunch broadcast with rePtpEnabled is expected to tell the same 11 then 2 as a ptp
        // connect.
        send(new Intent("com.android.MTP.LAUNCH_MTP").putExtra("rePtpEnabled", true));

        assertEquals(List.of(11, 2), codes());
        assertEquals(1, setting("mtp_running_status"));
    }

    @Test
    public void transferBoostsAndFinishesSyncFourSecondsAfterItEnds() {
        connect();
        fromStack(4);
        assertEquals(1, setting("mtp_sync_alive"));
        assertTrue(broadcastSent("com.sec.android.intent.action.SSRM_REQUEST", true));

        fromStack(3);
        // Stack event 4 marks sync alive and asks for a boost; after event 3, sync must still be
        // alive at 3 seconds and end at 3 + 1 = 4 seconds, with a file scan and a boost release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, setting("mtp_sync_alive"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, setting("mtp_sync_alive"));
        assertTrue(broadcastSent("android.intent.action.MTP_FILE_SCAN", null));
        assertTrue(broadcastSent("com.sec.android.intent.action.SSRM_REQUEST", false));
    }

    @Test
    public void driverTimeOutOpensTheSettingsPopupUnlessASessionOpened() {
        connect();
        // With no session opened within 60 seconds of the connect, the settings popup activity is
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("com.android.settings.SettingsReceiverActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        send(usbState(true, false, false));
        connect();
        // Event 14 sets mtp_open_session to 1, and then the same 60 seconds pass without any
        // activity starting.
        fromStack(14);
        assertEquals(1, setting("mtp_open_session"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Event 18 starts the popup at once, without waiting for the timer.
        fromStack(18);
        assertEquals("com.android.settings.SettingsReceiverActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void usb20SwitchShowsTheNotice() {
        Settings.System.putInt(cr, "mtp_usb20_switch", 1);
        connect();

        assertEquals(new ComponentName(app, USBConnectionActivity.class),
                shadowOf(app).getNextStartedActivity().getComponent());
        // The switch setting is reset to 0 when the notice is started, so the notice is shown for
        // one connect only.
        assertEquals(0, setting("mtp_usb20_switch"));
    }
}
