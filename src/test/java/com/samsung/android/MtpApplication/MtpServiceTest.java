package com.samsung.android.MtpApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.os.storage.StorageManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/**
 * Starts MtpService after a connect and checks how it reacts to later events. The tests cover
 * receivers registered on the service's own looper, the code sent on destroy, storage mount and
 * removal broadcasts, unlock, and device policy broadcasts. sdCard replaces the StorageManager's
 * volume list with one removable volume in the given state, and media sends a storage broadcast
 * whose data URI points at that volume's folder. Broadcasts sent with a permission go through
 * app.sendBroadcast directly, so each of those is followed by an explicit idle.
 */
public class MtpServiceTest extends MtpTestBase {
    /**
     * Policy broadcasts are sent with this permission string.
     */
    private static final String POLICY_PERMISSION = "com.sec.restriction.permission.MTP_DISABLED";

    private boolean registered(MtpService service, String field) {
        // The receiver is read from the named private field by reflection and matched by identity
        // against every receiver registered with the app, so renaming the field breaks this
        // helper.
        BroadcastReceiver receiver = ReflectionHelpers.getField(service, field);
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver == receiver) {
                return true;
            }
        }
        return false;
    }

    private void sdCard(String state) {
        StorageManager storageManager = app.getSystemService(StorageManager.class);
        // Reset first so only this one volume is listed; otherwise volumes from earlier calls
        // would stay in the list.
        shadowOf(storageManager).resetStorageVolumeList();
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("sd",
                new File(folder.getRoot(), "sd"), "SD card", Process.myUserHandle(), state)
                .setIsRemovable(true).build());
    }

    private void media(String action) {
        send(new Intent(action, Uri.fromFile(new File(folder.getRoot(), "sd"))));
    }

    @Test
    public void serviceStartsOnItsWorkerAndDestroyTellsTheStack() {
        connect();
        MtpService service = startService();
        // The service does its setup on the looper in mServiceLooper, not on the main looper, so
        // that looper is idled before checking the registrations.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        assertTrue(registered(service, "mtpMediaReceiver"));
        assertTrue(registered(service, "mtpPolicyReceiver"));

        service.onDestroy();
        // The last code the stack got after onDestroy must be 3, and both receivers must be gone.
        assertEquals(3, (int) codes().get(codes().size() - 1));
        assertFalse(registered(service, "mtpMediaReceiver"));
        assertFalse(registered(service, "mtpPolicyReceiver"));
    }

    @Test
    public void storageChangesReachTheStack() {
        connect();
        startService();
        sdCard(Environment.MEDIA_MOUNTED);
        media(Intent.ACTION_MEDIA_MOUNTED);
        sdCard(Environment.MEDIA_UNMOUNTED);
        Settings.System.putInt(cr, "sdcard_launch", 1);
        media(Intent.ACTION_MEDIA_UNMOUNTED);
        assertEquals(0, setting("sdcard_launch"));
        media(Intent.ACTION_MEDIA_UNMOUNTED);

        File secretBox = new File(storage.getParentFile().getParentFile(), "Private");
        secretBox.mkdirs();
        media(Intent.ACTION_MEDIA_MOUNTED);
        secretBox.delete();
        // Six storage broadcasts follow the connect's 10 and 2 but only five codes are expected,
        // so not every broadcast is passed on to the stack.
        media(Intent.ACTION_MEDIA_UNMOUNTED);

        // The flag is set by hand so that the bad removal has something to clear.
        MtpReceiver.sdCardExists = true;
        Settings.System.putInt(cr, "sdcard_launch", 1);
        media(Intent.ACTION_MEDIA_BAD_REMOVAL);
        assertEquals(0, setting("sdcard_launch"));
        assertFalse(MtpReceiver.sdCardExists);

        assertEquals(List.of(10, 2, 6, 5, 23, 15, 5), codes());
    }

    @Test
    public void storageChangesAreNotToldWhenMtpIsNotRunning() {
        connect();
        startService();
        Settings.System.putInt(cr, "mtp_running_status", 0);
        sdCard(Environment.MEDIA_MOUNTED);
        media(Intent.ACTION_MEDIA_MOUNTED);
        media(Intent.ACTION_MEDIA_BAD_REMOVAL);

        // With the running status at 0 the storage broadcasts must tell the stack nothing beyond
        // the connect's codes.
        assertEquals(List.of(10, 2), codes());
    }

    @Test
    public void unlockShowsTheDriveOnce() {
        connect();
        startService();
        send(new Intent(Intent.ACTION_USER_PRESENT));
        // Two unlocks produce a single 13.
        send(new Intent(Intent.ACTION_USER_PRESENT));

        assertEquals(List.of(10, 2, 13), codes());
        assertEquals(1, setting("mtp_drive_display"));
    }

    @Test
    public void mtpDisablePolicyEndsTheSession() {
        connect();
        MtpService service = startService();
        app.sendBroadcast(new Intent("edm.intent.action.disable.mtp"), POLICY_PERMISSION);
        idle();

        // The disable broadcast adds code 4, sets the status to 0, unregisters the media receiver
        // and stops the service.
        assertEquals(List.of(10, 2, 4), codes());
        assertEquals(0, setting("mtp_running_status"));
        assertFalse(registered(service, "mtpMediaReceiver"));
        assertTrue(shadowOf(app).getNextStoppedService() != null);
    }

    @Test
    public void policyChangeDisablesTheDriveOnlyWhenUsbFileTransferIsRestricted() {
        connect();
        startService();
        Intent changed = new Intent("android.app.action.DEVICE_POLICY_MANAGER_STATE_CHANGED");
        app.sendBroadcast(changed, POLICY_PERMISSION);
        idle();
        // Without the USB file transfer restriction, a policy change leaves the session running.
        assertEquals(1, setting("mtp_running_status"));

        shadowOf(app.getSystemService(UserManager.class)).setUserRestriction(
                Process.myUserHandle(), UserManager.DISALLOW_USB_FILE_TRANSFER, true);
        app.sendBroadcast(changed, POLICY_PERMISSION);
        idle();
        assertEquals(List.of(10, 2, 4), codes());
        assertEquals(0, setting("mtp_running_status"));
    }
}
