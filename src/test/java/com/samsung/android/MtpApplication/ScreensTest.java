package com.samsung.android.MtpApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.usb.IUsbManager;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.IInterface;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the app's activities with Robolectric and drives their dialogs. The screens covered are
 * the synchronizing screen, the USB connection popup in the TRUSTMTP, SWITCH20 and TIMEOUT modes,
 * the USB 2.0 notice, the storage-add popup and the Bluetooth popup. hostService replaces a system
 * binder service with a proxy that records each call into hostCalls. The dialog helpers act on the
 * latest alert dialog and drain the main looper, and show passes the mode extra and runs the
 * activity through setup.
 */
public class ScreensTest extends MtpTestBase {
    /**
     * One entry per proxy call, as the method name followed by its first argument when there is
     * one, in call order.
     */
    final List<String> hostCalls = new ArrayList<>();

    /** A host service that gives the answers named and records every call. */
    private <T extends IInterface> void hostService(String name, Class<T> type, Map<String, Object> answers) {
        // Every interface method is answered from the map by name, or else with false, 0 or 0L for
        // those return types and null for the rest, so a method returning any other primitive type
        // must be given in the map. For example, getCallState is answered with CALL_STATE_OFFHOOK
        // in the synchronizing test.
        ShadowServiceManager.addBinderService(name, type, type.cast(Proxy.newProxyInstance(
                type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                    hostCalls.add(method.getName() + (args == null ? "" : " " + args[0]));
                    Class<?> returns = method.getReturnType();
                    Object none = returns == boolean.class ? (Object) false
                            : returns == int.class ? (Object) 0 : returns == long.class ? (Object) 0L : null;
                    return answers.getOrDefault(method.getName(), none);
                })));
    }

    private static AlertDialog dialog() {
        // This is the latest dialog shown in the whole test, so a screen that finishes without
        // showing one leaves an earlier dialog here.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        // Idling runs the work the click handler posts before the test checks the result.
        idle();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private static Intent unplugged() {
        // EXTRA_PLUGGED 0 means no charger is plugged in.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0);
    }

    private <T extends Activity> T show(Class<T> screen, String mode) {
        Intent intent = new Intent(app, screen);
        if (mode != null) {
            intent.putExtra("mode", mode);
        }
        // setup runs the activity through create, start and resume, so any dialog it shows is
        // already up when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void synchronizingScreenEndsMtpAndIgnoresBack() {
        hostService("phone", ITelephony.class, Map.of("getCallState", TelephonyManager.CALL_STATE_OFFHOOK));
        connect();
        MtpApplication screen = show(MtpApplication.class, null);
        assertEquals(app.getString(R.string.animation_synchronizing),
                ((TextView) screen.findViewById(R.id.mtp_animation_status)).getText().toString());
        View callButton = screen.findViewById(R.id.callButton);
        // The phone service reports an off-hook call, so the call button is expected to be
        // visible.
        assertEquals(View.VISIBLE, callButton.getVisibility());
        callButton.performClick();

        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_BACK)));
        // Back is consumed, and the screen stays open while synchronizing.
        assertFalse(screen.isFinishing());

        send(new Intent("com.android.END_MTP"));
        assertEquals(0, setting("mtp_running_status"));
        assertEquals(1, setting("end_key_press"));
        // Ending MTP from the screen sets the running status to 0, sets end_key_press to 1 and
        // adds code 7 to the connect's codes.
        assertEquals(List.of(10, 2, 7), codes());

        send(unplugged());
        // The unplugged battery broadcast closes the synchronizing screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void trustMtpAllowSwitchesToMtpAndDenyToChargingOnly() {
        hostService(Context.USB_SERVICE, IUsbManager.class, Map.of());
        connect();
        show(USBConnection.class, "TRUSTMTP");
        assertEquals(app.getString(R.string.SS_ALLOW_ACCESS_TO_DEVICE_DATA_HEADER),
                shadowOf(dialog()).getTitle().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        USBConnection denied = show(USBConnection.class, "TRUSTMTP");
        click(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(denied.isFinishing());
        // Allow makes a single call that switches the host to MTP; Deny closes the screen and
        // switches to no function.
        assertEquals(List.of("setCurrentFunctions " + UsbManager.FUNCTION_MTP,
                "setCurrentFunctions " + UsbManager.FUNCTION_NONE), hostCalls);
    }

    @Test
    public void usbConnectionShowsNoDialogWithoutModeOrSessionAndKeepsTheModeDuringSetup() {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(show(USBConnection.class, null).isFinishing());
        // Without a mode the screen stays open, while TRUSTMTP with no session closes at once.
        assertTrue(show(USBConnection.class, "TRUSTMTP").isFinishing());

        connect();
        Settings.Secure.putInt(cr, "user_setup_complete", 0);
        assertTrue(show(USBConnection.class, "SWITCH20").isFinishing());
        assertEquals("SWITCH20", MtpReceiver.popupMode);
        // During setup (user_setup_complete 0), SWITCH20 closes without a dialog but is kept in
        // popupMode for later.
        assertNull(dialog());
    }

    /** The host's kiosk provider, whose sealed state is true. */
    public static class KioskProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A single row with getSealedState set to "true".
            MatrixCursor cursor = new MatrixCursor(new String[] {"getSealedState"});
            cursor.addRow(new Object[] {"true"});
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
    }

    @Test
    public void kioskSwitchesToMtpAtOnce() {
        hostService(Context.USB_SERVICE, IUsbManager.class, Map.of());
        Robolectric.setupContentProvider(KioskProvider.class, "com.sec.knox.provider2");
        connect();

        assertTrue(show(USBConnection.class, "TRUSTMTP").isFinishing());
        // With a sealed state of true, TRUSTMTP switches to MTP at once with no dialog, and that
        // is the only host call.
        assertNull(dialog());
        assertEquals(List.of("setCurrentFunctions " + UsbManager.FUNCTION_MTP), hostCalls);
    }

    @Test
    public void surveyModeReportsTheChoice() {
        ShadowSystemProperties.override("SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE", "True");
        hostService(Context.USB_SERVICE, IUsbManager.class, Map.of());
        connect();
        show(USBConnection.class, "TRUSTMTP");
        click(DialogInterface.BUTTON_NEGATIVE);

        // The survey report is expected to be the last broadcast the app sent, with the choice
        // "Deny" in its data extra.
        Intent survey = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY",
                survey.getAction());
        assertEquals("Deny", ((ContentValues) survey.getParcelableExtra("data")).getAsString("extra"));
    }

    @Test
    public void switch20NoticeCanBeSuppressedWithoutSuppressingOtherModes() {
        connect();
        show(USBConnection.class, "SWITCH20");
        assertTrue(message().contains("after 10 minutes"));
        click(DialogInterface.BUTTON_POSITIVE);

        AlertDialog first = dialog();
        assertTrue(show(USBConnection.class, "SWITCH20").isFinishing());
        // After OK, a second SWITCH20 closes without a new dialog, so the latest dialog is still
        // the first one.
        assertEquals(first, dialog());
        assertFalse(show(USBConnection.class, "TRUSTMTP").isFinishing());
        // The suppression covers SWITCH20 only; TRUSTMTP still opens and shows its dialog.
        assertTrue(dialog().isShowing());
    }

    @Test
    public void timeOutMessageHasOneOrTwoLinks() {
        connect();
        show(USBConnection.class, "TIMEOUT");
        assertTrue(message().contains("https://www.android.com/filetransfer"));
        // Without the support property the timeout message carries one link; with it set to TRUE
        // it carries two.
        assertFalse(message().contains("smartswitch"));

        ShadowSystemProperties.override("dev.kiessupport", "TRUE");
        show(USBConnection.class, "TIMEOUT");
        assertTrue(message().contains("https://www.android.com/filetransfer"));
        assertTrue(message().contains("https://www.vendor.example/smartswitch"));
    }

    @Test
    public void usb20NoticeClosesOnOkOrUnplug() {
        USBConnectionActivity notice = show(USBConnectionActivity.class, null);
        assertTrue(message().contains("after 10 minutes"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(notice.isFinishing());

        notice = show(USBConnectionActivity.class, null);
        send(unplugged());
        // The notice closes on OK as well as when the charger is unplugged.
        assertTrue(notice.isFinishing());
    }

    @Test
    public void storeAddOkRelaunchesMtpWithTheNewStorage() throws Exception {
        connect();
        StoreAddPopup popup = show(StoreAddPopup.class, null);
        click(DialogInterface.BUTTON_POSITIVE);

        assertTrue(popup.isFinishing());
        assertEquals(0, setting("mtp_running_status"));
        assertEquals(0, setting("sdcard_launch"));
        // OK ends the session: the running status and sdcard_launch drop to 0, and code 6 follows
        // the connect's codes.
        assertEquals(List.of(10, 2, 6), codes());
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The relaunch alarm must be more than 4000 ms ahead of now; for example, an alarm at now
        // + 5000 ms passes.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() > 4000);
        Intent launch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(new ComponentName(app, MtpReceiver.class), launch.getComponent());
        alarm.operation.send();
        idle();
        // Firing the alarm's PendingIntent delivers the relaunch broadcast to MtpReceiver, which
        // logs it under the MTPRx tag.
        assertTrue(ShadowLog.getLogsForTag("MTPRx").stream()
                .anyMatch(item -> item.msg.equals("Inside com.android.MTP.LAUNCH_MTP")));
    }

    @Test
    public void storeAddCancelsOrClosesOnUnmount() {
        connect();
        Settings.System.putInt(cr, "sdcard_launch", 1);
        StoreAddPopup popup = show(StoreAddPopup.class, null);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(popup.isFinishing());
        // Cancel closes the popup and clears sdcard_launch.
        assertEquals(0, setting("sdcard_launch"));

        popup = show(StoreAddPopup.class, null);
        send(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///storage/sd")));
        // An unmount broadcast closes a popup that is still showing.
        assertTrue(popup.isFinishing());
    }

    @Test
    public void bluetoothYesTurnsBluetoothOffAndStartsMtp() {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        show(BluetoothPopup.class, null);
        click(DialogInterface.BUTTON_POSITIVE);

        assertFalse(adapter.isEnabled());
        assertEquals(0, setting("mtp_usb_conditions_met"));
        assertEquals(new ComponentName(app, MtpService.class),
                shadowOf(app).getNextStartedService().getComponent());
        // Yes turns Bluetooth off, clears mtp_usb_conditions_met and starts MtpService; with no
        // USB connect, code 2 is the only one expected.
        assertEquals(List.of(2), codes());
    }

    @Test
    public void bluetoothNoOnlyCloses() {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Settings.System.putInt(cr, "mtp_usb_conditions_met", 1);
        BluetoothPopup popup = show(BluetoothPopup.class, null);
        click(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(popup.isFinishing());
        assertEquals(0, setting("mtp_usb_conditions_met"));
        // No clears mtp_usb_conditions_met and closes the popup without starting the service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
