/*
 * Decides, from USB-state, user-present, boot-completed and relaunch broadcasts, whether the
 * native MTP stack may start, and then drives it. onReceive checks boot completion, first_boot,
 * the current user, user restrictions and enterprise policy. sendNoti then starts MtpService and
 * posts codes to mStartMtpHandler, which registers mNotiHandler with MTPJNIInterface and forwards
 * the codes through notifyMTPStack. mNotiHandler handles the stack's notifications: it tracks
 * transfer activity through the "mtp_sync_alive" setting, a performance request, a 4-second
 * end-of-sync timer and a USB 3.0 idle timer. State is shared through static fields and
 * Settings.System keys such as mtp_running_status, which usbRemoved resets on disconnect events
 * from the uevent observer, the stack or the USB-state broadcast.
 */
package com.samsung.android.MtpApplication;

import android.app.KeyguardManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbManager;
import android.hardware.usb.UsbManager;
import android.mtp.MTPJNIInterface;
import android.os.Bundle;
import android.os.DVFSHelper;
import android.os.Environment;
import android.os.FactoryTest;
import android.os.FileUtils;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UEventObserver;
import android.os.UserManager;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.secretmode.SecretModeManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * State that must outlast one broadcast lives in static fields. The handlers, the uevent observer
 * and iService are instance fields, so each receiver instance has its own.
 */
public class MtpReceiver extends BroadcastReceiver {
    /**
     * Overwritten at the start of every onReceive, so the handlers and helpers always use the
     * context of the most recent broadcast.
     */
    static Context mContext;
    private static TelephonyManager mTelephonyManager;
    /**
     * Created once, during the one-time setup in the USB_STATE path. sendBooster acquires it only
     * when it is non-null, so boosts requested before that setup skip it.
     */
    private static DVFSHelper mDvfsHelper = null;
    static Handler notifyAppHandler = null;
    private final String MTPINITSTATUS_PATH = "/sys/class/sec/switch/MtpInitStatusSel";
    final Handler toastHandler = new Handler();

    private ComponentName admin = new ComponentName("com.samsung.android.MtpApplication", "MtpReceiver");

    /**
     * Intent that sendNoti uses to start MtpService for the current user.
     */
    Intent iService = null;
    private EnterpriseDeviceManager mEDM = null;

    Intent dvfsLockIntent = null;
    private boolean isBootConnection = false;

    /**
     * Once onReceive starts it, this watches kernel uevents for the android0 gadget device path.
     * The DISCONNECTED test comes first, so it applies even during a reset. When the marker file
     * reports a gadget reset, a DISCONNECTED is ignored and gadgetReset is raised. A later
     * CONFIGURED ends the reset. A CONNECTED that comes outside a reset is treated as a teardown.
     */
    private final UEventObserver mUEventObserver = new UEventObserver() {
        @Override
        public void onUEvent(UEventObserver.UEvent event) {
            // Events without a USB_STATE key give null and are ignored.
            String state = event.get("USB_STATE");
            if (state != null) {
                Log.e("MTPRx", "state from USB_STATE event " + state);
                if ("DISCONNECTED".equals(state)) {
                    if (!gadgetDisconnectAndConnectCheck()) {
                        Log.e("MTPRx", "stop observing and calling usbRemoved ");
                        // Observing stops before the teardown, so later uevents from this observer
                        // cannot repeat usbRemoved.
                        mUEventObserver.stopObserving();
                        usbRemoved();
                    } else {
                        Log.e("MTPRx", "ignore this event");
                        // While this flag is set, non-DISCONNECTED events go only to the
                        // CONFIGURED check below. Every other state is ignored until the gadget is
                        // configured again.
                        gadgetReset = true;
                    }
                } else if (gadgetReset) {
                    if ("CONFIGURED".equals(state)) {
                        // Tells the JNI side that the gadget reset has finished; the reset cycle
                        // closes by clearing gadgetReset.
                        MTPJNIInterface.gadgetResetStatus = 1;
                        gadgetReset = false;
                    }
                } else if ("CONNECTED".equals(state) && !gadgetReset) {
                    Log.e("MTPRx", "CONNECTED has come after switching the user call usbRemoved ");
                    mUEventObserver.stopObserving();
                    usbRemoved();
                }
            }
        }
    };

    /**
     * Refreshed from MTPJNIInterface.getInstance() before each use, and every use is guarded by a
     * null check.
     */
    static MTPJNIInterface statusUpdate = null;
    /**
     * Singleton observers that receive the application context in launchMtpApp before each stack
     * launch.
     */
    static MtpPlaylistObserver playlistUpdate = null;
    static MtpAdbObserver adbUpdate = null;

    /**
     * Read once, when the class loads. It is compared against fixed product names to pick the USB
     * 3.0 idle delay and to decide whether code 24 records mtp_usb20_switch.
     */
    final static String Usb30notiDevice = SystemProperties.get("ro.product.name");

    private static boolean firstMediaMount = false;

    /**
     * Last value of sys.boot_completed read by onReceive. Only "1" lets the USB and unlock actions
     * go on.
     */
    static String boot_completed = null;
    static String dev_boot_completed = null;
    /**
     * Set true by every transfer notification and cleared by isSyncFinished. The delayed code 12
     * reads it to tell whether new activity came in during the 4-second wait.
     */
    static boolean isSynchronizing = false;
    /**
     * Set when code 2 starts the stack and schedules the 60-second driver timeout. It is cleared
     * when the host opens a session, on usbRemoved, or after the popup is shown, and the timeout
     * shows the popup only while it is still true.
     */
    static boolean displayDriverPopup = false;
    static boolean isConnectedwithdriver = true;
    /**
     * Set only after a secure lock was reported to the stack with code 12. USER_PRESENT sends the
     * unlock code 13 only while it is true, then clears it.
     */
    static boolean lockStatusSet = false;
    /**
     * Set in the one-time setup. The user id is the last path segment of the external storage
     * directory; a directory ending in "/10" gives 10. The segment must be numeric for parseInt.
     */
    static String mountPath = "";
    static int currentUserId = 0;
    /**
     * The four flags below mirror the extras of the last ACTION_USB_STATE broadcast. The other
     * actions that reach the launch path reuse them as they stand.
     */
    static boolean connected = false;
    static boolean configured = false;
    static boolean mtpEnabled = false;
    static boolean ptpEnabled = false;
    /**
     * True while a performance request with value true is outstanding. It stops duplicate
     * requests, and finishSync and usbRemoved send the matching release and clear it.
     */
    static boolean sendBooster = false;
    static boolean gadgetReset = false;
    /**
     * Set once by sendNoti when ro.hardware matches its fixed value and the link is not USB 3.0.
     * While it is set, gadgetDisconnectAndConnectCheck keeps the marker file for one more
     * disconnect.
     */
    static boolean qcomIgnoretwice = false;
    /**
     * Makes the qcomIgnoretwice setup in sendNoti happen at most once while the process lives.
     */
    static boolean firstTimeResetDone = false;

    /**
     * Guards the one-time connection setup: the user check, the DVFSHelper, starting the observer,
     * and the USB 3.0 timer or the USB 2.0 switch handling. Only the USB file-transfer restriction
     * path clears it again.
     */
    private static boolean mFirstTime = false;

    // Popup mode that USBConnection keeps while the setup wizard is not finished
    static String popupMode = null;

    static void setHandler(Handler handler) {
        notifyAppHandler = handler;
    }

    static Context getMtpContext() {
        return mContext;
    }

    /**
     * These flags hold the last results of getExternalStorageStatus and isSecretBoxMode. onReceive
     * assigns them on each relevant broadcast.
     */
    static boolean sdCardExists = false;
    static boolean SecretboxExists = false;
    static boolean secretmodeSet = false;
    /**
     * Receives codes from the stack and from MtpService and MtpAdbObserver, which sendNoti and
     * code 2 register it with. It also posts itself the delayed codes 12 (end of sync) and 24 (USB
     * 3.0 idle).
     */
    Handler mNotiHandler = new Handler() {
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            Log.w("MTPRx", "notification from stack " + msg.what);

            // Code 3 re-arms the 4-second end-of-sync check, but only while a sync is marked
            // alive.
            if (3 == msg.what) {
                if (Settings.System.getInt(mContext.getContentResolver(), "mtp_sync_alive", 0) == 1) {
                    isSyncFinished();
                }
            } else if ((5 == msg.what)
                    || (4 == msg.what)
                    || (10 == msg.what)) {
                if (Settings.System
                        .getInt(mContext.getContentResolver(), "mtp_sync_alive", 0) == 0) {
                    Log.w("MTPRx", "Inside Syncronising" + msg.what);
                    if (!sendBooster) {
                        sendBooster();
                    }
                }
                // Cancelling code 24 keeps USB 3.0 from being switched off during a transfer.
                // finishSync restarts the timer once the sync ends.
                if (usb30Mode && usb30IdleTimer) {
                    mNotiHandler.removeMessages(24);
                    usb30IdleTimer = false;
                }
                Settings.System.putInt(mContext.getContentResolver(), "mtp_sync_alive", 1);
                isSynchronizing = true;
                if (Settings.System
                        .getInt(mContext.getContentResolver(), "mtp_sync_alive", 0) == 1) {
                    // Removing the pending code 12 means the sync can end only after a later code
                    // 3 or a re-armed check finds no activity for 4 seconds.
                    mNotiHandler.removeMessages(12);
                } else {
                    Log.w("MTPRx", "Inside Syncronising" + msg.what);
                    if (!sendBooster) {
                        sendBooster();
                    }
                    Settings.System.putInt(mContext.getContentResolver(), "mtp_sync_alive", 1);
                    Intent startIntent = new Intent();
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startIntent.setClassName("com.samsung.android.MtpApplication",
                            "com.samsung.android.MtpApplication.MtpApplication");
                    mContext.startActivity(startIntent);
                }

            } else if ((19 == msg.what) || (20 == msg.what)) {
                Settings.System.putInt(mContext.getContentResolver(), "mtp_sync_alive", 0);
                Log.w("MTPRx", "USB removed");
                usbRemoved();
            } else if (12 == msg.what) {
                if (!isSynchronizing) {
                    Settings.System.putInt(mContext.getContentResolver(), "mtp_sync_alive", 0);
                    finishSync();
                } else {
                    isSyncFinished();
                }
            } else if (11 == msg.what) {
                mNotiHandler.removeMessages(12);
            } else if (15 == msg.what) {
                Log.e("MTPRx", "Condition matched");
                if (Settings.System.getInt(mContext.getContentResolver(), "mtp_sync_alive", 0) == 1) {
                    Log.e("MTPRx", "Booster matched. Calling for boosting again.");
                    if (!sendBooster) {
                        sendBooster();
                    }
                }
            } else if (18 == msg.what) {
                if (mtpEnabled) {
                    Intent popupIntent = new Intent();
                    popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    popupIntent.setClassName("com.android.settings",
                            "com.android.settings.SettingsReceiverActivity");
                    try {
                        mContext.startActivity(popupIntent);
                        Log.e("MTPRx", "started activity for popup");
                    } catch (ActivityNotFoundException e) {
                        Log.e("MTPRx", "unable to start activity " + popupIntent);
                    }
                }
            } else if (14 == msg.what) {
                displayDriverPopup = false;
                isConnectedwithdriver = true;
                Log.e("MTPRx", "Open session has come  remove the  Message " + displayDriverPopup);
                mNotiHandler.removeMessages(14);
                Settings.System.putInt(mContext.getContentResolver(), "mtp_open_session", 1);
            } else if (21 == msg.what) {
                isConnectedwithdriver = false;
                Log.e("MTPRx", "Read Error Came " + isConnectedwithdriver);
                mNotiHandler.removeMessages(21);
                Log.e("MTPRx", "Read Error Came so calling usbRemoved()");
                usbRemoved();
            } else if (24 == msg.what) {
                Log.e("MTPRx", "calling enableUsb30");
                if ("hltevzw".equals(Usb30notiDevice) || "hltespr".equals(Usb30notiDevice)
                        || "hlteusc".equals(Usb30notiDevice)) {
                    Log.e("MTPRx", "setting mtp_usb20_switch =1");
                    Settings.System.putInt(mContext.getContentResolver(), "mtp_usb20_switch", 1);
                }
                enableUsb30(false);
            }
        }
    };

    /**
     * Returns true only when the context is non-null and SecretModeManager reports a non-null
     * secret directory path for it. The parameter hides the static mContext.
     */
    public static boolean getSecretDirectory(Context mContext) {
        Log.e("MTPRx", " inside getSecretDirectory");
        boolean result = false;
        if (mContext == null) {
            Log.e("MTPRx", "context is coming NULL is returning False :");
        } else {
            String secretDirPath = SecretModeManager.getSecretDir(mContext);
            if (secretDirPath != null) {
                Log.e("MTPRx", "secretDir Path is" + secretDirPath);
                result = true;
            }
        }
        return result;
    }

    /**
     * Takes the first removable volume from StorageManager and returns true only if its state is
     * exactly "mounted", setting sdCardExists to true as well. With no removable volume, no state,
     * or a null context or manager, it returns false and leaves sdCardExists as it was.
     */
    public static boolean getExternalStorageStatus() {
        boolean result = false;
        String sdcardPath = null;
        if (mContext == null) {
            Log.e("MTPRx", "mContext is coming NULL is returning False :");
        } else {
            StorageManager sm = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
            if (sm != null) {
                StorageVolume[] lists = sm.getVolumeList();
                for (int i = 0; i < lists.length; i++) {
                    if ((lists[i].isRemovable()) == true) {
                        sdcardPath = lists[i].getPath();
                        Log.e("MTPRx", "Sd-Card path" + sdcardPath);
                        // Only the first removable volume counts; any later removable volumes are
                        // never checked.
                        break;
                    }
                }
                String status = null;
                if (sdcardPath != null)
                    status = sm.getVolumeState(sdcardPath);
                if (status != null) {
                    Log.e("MTPRx", "Status for mount/Unmount :" + status);
                    if (!status.equals("mounted")) {
                        Log.e("MTPRx", "SDcard is not available");
                    } else {
                        Log.e("MTPRx", "SDcard is  available");
                        sdCardExists = true;
                        result = true;
                    }
                }
            } else {
                Log.e("MTPRx", "storageManager is coming NULL is returning False :");
            }
        }
        return result;
    }

    static boolean usb30Mode = false;
    static boolean usb30IdleTimer = false;

    /**
     * Reads up to 32 characters of the gadget's bcdUSB sysfs value and updates usb30Mode to match.
     * A value containing "0300", such as "0300\n", gives true; "0200" gives false. A failed read
     * counts as not USB 3.0.
     */
    private boolean isUsb30Mode() {
        boolean result = true;
        String usbMode = null;
        try {
            usbMode = FileUtils.readTextFile(new File("/sys/class/android_usb/android0/bcdUSB"), 32, null);
            Log.e("MTPRx", "usbMode is " + usbMode);
        } catch (IOException e2) {
            Log.e("MTPRx", "cannot open file : /sys/class/android_usb/android0/bcdUSB");
            usb30Mode = false;
            return false;
        }
        if (usbMode != null && usbMode.contains("0300")) {
            Log.d("MTPRx", "usbMod 3.0");
            usb30Mode = true;
        } else {
            usb30Mode = false;
            result = false;
        }
        return result;
    }

    /**
     * Reports the secret box to the stack with code 14, but only when sys.samsung.secretmode is
     * "1" and SecretModeManager says the directory is mounted. Returns true only when that
     * notification was sent.
     */
    private boolean isSecretBoxMode() {
        boolean result = false;
        String is_SecretMode = SystemProperties.get("sys.samsung.secretmode");
        if ("1".equals(is_SecretMode)) {
            Log.e("MTPRx", " is_secretmode is 1");
            if (SecretModeManager.isSecretDirMounted(mContext)) {
                Log.e("MTPRx", " Secretbox mounted proeprly");
                SecretboxExists = getSecretDirectory(mContext);
                statusUpdate = MTPJNIInterface.getInstance();
                if (statusUpdate != null) {
                    statusUpdate.notifyMTPStack(14);
                    result = true;
                }
            } else {
                Log.e("MTPRx", "secretbox not mountd properly");
            }
        } else {
            Log.e("MTPRx", "is_secretmode is NOT 1");
        }
        return result;
    }

    // True when the marker file holds 1, meaning the disconnect comes from a gadget reset
    private boolean gadgetDisconnectAndConnectCheck() {
        boolean result = true;
        int flag = 0;
        FileInputStream in = null;
        try {
            in = new FileInputStream("/data/data/com.samsung.android.MtpApplication/gadgetDisconnectAndConnect.txt");
            flag = in.read();
        } catch (FileNotFoundException e) {
            return false;
        } catch (Exception e) {
            // On any other read error flag stays 0, so the result is false, but the file is still
            // deleted below.
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Deleting the marker makes each one cover a single disconnect. While qcomIgnoretwice is
        // set, only the flag is cleared and the file stays, so the next DISCONNECTED is checked
        // against the same marker.
        File file = new File("/data/data/com.samsung.android.MtpApplication/gadgetDisconnectAndConnect.txt");
        if (file.exists()) {
            if (!qcomIgnoretwice) {
                file.delete();
            } else {
                qcomIgnoretwice = false;
            }
        }
        if (1 != flag) {
            result = false;
        }
        return result;
    }

    /**
     * Removing any pending code 12 before posting keeps only one end-of-sync check queued, 4000 ms
     * after the latest call.
     */
    void isSyncFinished() {
        Log.e("MTPRx", "in isSyncFinished posting message with delay of 4sec");
        Message msg = mNotiHandler.obtainMessage();
        msg.what = 12;
        mNotiHandler.removeMessages(12);
        isSynchronizing = false;
        mNotiHandler.sendMessageDelayed(msg, 4000L);
    }

    /**
     * The delay is minutes times 60000 ms. The default of 10 minutes gives 600000 ms, and the
     * product with 4 minutes gives 240000 ms. Removing any pending code 24 first restarts the
     * countdown.
     */
    void startTimerforUSB30() {
        Log.e("MTPRx", "in startTimerforUSB30");
        Message msg = mNotiHandler.obtainMessage();
        msg.what = 24;
        mNotiHandler.removeMessages(24);
        mNotiHandler.sendMessageDelayed(msg, 60000 * getUSB30DelayTime());
        usb30IdleTimer = true;
    }

    /**
     * Calls setUsb30Mode on the USB service binder proxy through reflection. Any failure,
     * including a missing method or service, is caught and logged, and the USB mode is left as it
     * was.
     */
    private void enableUsb30(boolean enable) {
        Log.e("MTPRx", "in enableUsb30");
        try {
            IBinder b = ServiceManager.getService(Context.USB_SERVICE);
            IUsbManager service = IUsbManager.Stub.asInterface(b);
            service.getClass().getMethod("setUsb30Mode", boolean.class).invoke(service, enable);
        } catch (Exception e1) {
            Log.e("MTPRx", "Unable to set usb mode", e1);
        }
    }

    /**
     * Broadcasts a performance request with status value true for this package and marks it
     * outstanding. It also acquires the DVFSHelper if the first-connection setup created one.
     */
    void sendBooster() {
        Log.i("MTPRx", "Inside sendBooster");
        Intent SSRMMtpIntent = new Intent();
        SSRMMtpIntent.setAction("com.sec.android.intent.action.SSRM_REQUEST");
        SSRMMtpIntent.putExtra("SSRM_STATUS_NAME", "MTP_fileTransfer");
        SSRMMtpIntent.putExtra("SSRM_STATUS_VALUE", true);
        SSRMMtpIntent.putExtra("PackageName", mContext.getPackageName());
        mContext.sendBroadcast(SSRMMtpIntent);
        sendBooster = true;
        if (mDvfsHelper != null) {
            mDvfsHelper.acquire();
        }
    }

    /**
     * Ends a sync. It restarts the USB 3.0 idle countdown when in 3.0 mode, clears the sync
     * marker, asks for a media file scan and broadcasts the matching performance request with
     * value false.
     */
    void finishSync() {
        if (usb30Mode) {
            startTimerforUSB30();
        }
        Settings.System.putInt(mContext.getContentResolver(), "mtp_sync_alive", 0);
        Log.e("MTPRx", "MS triggered");
        mContext.sendBroadcast(new Intent("android.intent.action.MTP_FILE_SCAN"));

        Intent SSRMMtpIntent = new Intent();
        SSRMMtpIntent.setAction("com.sec.android.intent.action.SSRM_REQUEST");
        SSRMMtpIntent.putExtra("SSRM_STATUS_NAME", "MTP_fileTransfer");
        SSRMMtpIntent.putExtra("SSRM_STATUS_VALUE", false);
        SSRMMtpIntent.putExtra("PackageName", mContext.getPackageName());
        mContext.sendBroadcast(SSRMMtpIntent);
        sendBooster = false;
    }

    /**
     * Only code 14, the driver timeout, is delayed, by 60 seconds. Every other code is handled on
     * the next pass of mStartMtpHandler.
     */
    private void sendMsg(int what) {
        Message msg = mStartMtpHandler.obtainMessage();
        msg.what = what;
        if (14 == what) {
            mStartMtpHandler.sendMessageDelayed(msg, 60000L);
        } else {
            mStartMtpHandler.sendMessage(msg);
        }
    }

    /**
     * Runs only while mtp_usb_conditions_met is 0; onReceive writes 0 just before calling it. It
     * starts MtpService as the current user, registers mNotiHandler with MtpService and
     * MtpAdbObserver, posts the given code to mStartMtpHandler and marks MTP as running. The USB
     * path calls it twice: once with 10 or 11, then with 2.
     */
    private void sendNoti(Context context, ContentResolver cr, int which) {
        if (Settings.System.getInt(cr, "mtp_usb_conditions_met", 0) == 0) {
            iService = new Intent(mContext, MtpService.class);
            mContext.startServiceAsUser(iService, Process.myUserHandle());
            MtpService.setHandler(mNotiHandler);
            MtpAdbObserver.setHandler(mNotiHandler);
            sendMsg(which);
            Settings.System.putInt(cr, "mtp_running_status", 1);
            Settings.System.putInt(cr, "mtp_usb_conditions_met", 0);
            // Done once: on matching hardware without USB 3.0, qcomIgnoretwice keeps the
            // gadget-reset marker for one extra disconnect.
            if (firstTimeResetDone == false && "qcom".equals(SystemProperties.get("ro.hardware"))) {
                if (!isUsb30Mode()) {
                    qcomIgnoretwice = true;
                    firstTimeResetDone = true;
                }
            }
        }
    }

    /**
     * Gives the playlist and adb observer singletons the application context before sendNoti posts
     * code 2. Code 2 makes mStartMtpHandler wire mNotiHandler to the stack and start it.
     */
    private void launchMtpApp(Context context, ContentResolver cr) {
        playlistUpdate = MtpPlaylistObserver.getInstance();
        playlistUpdate.setContext(mContext.getApplicationContext());
        adbUpdate = MtpAdbObserver.getInstance();
        adbUpdate.setContext(mContext.getApplicationContext());
        sendNoti(context, cr, 2);
    }

    /**
     * Always cancels the USB 3.0 idle timer, resets the popup, driver and gadget-reset flags, and
     * releases an outstanding performance request. The persistent settings are reset and
     * MtpService is stopped only when mtp_running_status is 1, so a second call finds status 0 and
     * does just the flag reset.
     */
    private void usbRemoved() {
        ContentResolver cr = mContext.getContentResolver();
        mNotiHandler.removeMessages(24);
        int mtpRunningStatus = Settings.System.getInt(cr, "mtp_running_status",
                0);
        Log.w("MTPRx", "MTP_RUNNING_STATUS = " + mtpRunningStatus);
        displayDriverPopup = false;
        isConnectedwithdriver = true;
        gadgetReset = false;
        if (sendBooster) {
            Log.e("MTPRx", " sendbooster is true, so release booster");
            Intent SSRMMtpIntent = new Intent();
            SSRMMtpIntent.setAction("com.sec.android.intent.action.SSRM_REQUEST");
            SSRMMtpIntent.putExtra("SSRM_STATUS_NAME", "MTP_fileTransfer");
            SSRMMtpIntent.putExtra("SSRM_STATUS_VALUE", false);
            SSRMMtpIntent.putExtra("PackageName", mContext.getPackageName());
            mContext.sendBroadcast(SSRMMtpIntent);
            sendBooster = false;
        } else {
            Log.e("MTPRx", " sendbooster is false!");
        }
        if ((1 == mtpRunningStatus)) {
            Log.e("MTPRx", "In usbRemoved Status bar enabled");
            mContext.sendBroadcast(new Intent("android.intent.action.MTP_FILE_SCAN"));
            Log.e("MTPRx", "Sending Broadcast");
            Settings.System.putInt(cr, "mtp_usb_conditions_met",
                    0);
            Settings.System.putInt(cr, "mtp_running_status", 0);
            Settings.System.putInt(cr, "mtp_usb_connection_status",
                    0);
            Settings.System.putInt(cr, "mtp_drive_display", 1);
            Settings.System.putInt(cr, "mtp_sync_alive", 0);
            Settings.System.putInt(cr, "sdcard_launch", 0);
            Settings.System.putInt(mContext.getContentResolver(), "mtp_open_session", 0);
            mContext.stopService(new Intent(mContext, MtpService.class));
        }
    }

    /**
     * Selects the MTP function on the USB manager.
     */
    void changeMtpMode() {
        Log.e("MTPRx", "switching USB to MTP");
        ((UsbManager) mContext.getSystemService(Context.USB_SERVICE))
                .setCurrentFunctions(UsbManager.FUNCTION_MTP);
    }

    /**
     * Selects no USB function, which leaves the link for charging only.
     */
    void changeChargingMode() {
        Log.e("MTPRx", "switching USB to charging only");
        ((UsbManager) mContext.getSystemService(Context.USB_SERVICE))
                .setCurrentFunctions(UsbManager.FUNCTION_NONE);
    }

    /**
     * Hides the drive through mtp_drive_display=0 and sends code 4 to the stack when an instance
     * exists. It returns true for any non-null context, even when the stack notification was
     * skipped.
     */
    static boolean disableDrive(Context context) {
        boolean result = false;
        if (context == null) {
            Log.e("MTPRx", "context is NULL in disable drive");
        } else {
            Log.e("MTPRx", "disabling the Drive");
            Settings.System.putInt(context.getContentResolver(),
                    "mtp_drive_display", 0);
            statusUpdate = MTPJNIInterface.getInstance();
            if (statusUpdate != null) {
                Log.e("MTPRx", "Sending MTP_MODE_RESTRICTED_POLICY to stack");
                statusUpdate.notifyMTPStack(4);
            }
            result = true;
        }
        return result;
    }

    /*
     * Idle time in minutes before USB 3.0 mode is switched off, per device.
     */
    static int getUSB30DelayTime() {
        // Default idle time of 10 minutes; the two listed product names get 4 and 5 minutes.
        int usb30DelayTime = 10;
        if ("hltespr".equals(Usb30notiDevice)) {
            usb30DelayTime = 4;
        } else if ("hltevzw".equals(Usb30notiDevice)) {
            usb30DelayTime = 5;
        }
        Log.w("MTPRx", "value of usb30DelayTime is " + usb30DelayTime);
        return usb30DelayTime;
    }

    /**
     * Handles four groups: USB-state-like actions, which go through the launch checks;
     * BOOT_COMPLETED, which resets settings to idle; the LAUNCH_MTP relaunch; and everything else,
     * which is ignored. A null action is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Stores the context for the handlers and gives BluetoothPopup this instance's
        // mStartMtpHandler.
        mContext = context;
        BluetoothPopup.mHandler = mStartMtpHandler;
        String action = intent.getAction();
        if (action != null) {
            Log.e("MTPRx", "In MtpReceiver" + action);
            ContentResolver cr = mContext.getContentResolver();

            // These four actions share the boot, first_boot and storage checks. Afterwards each
            // one branches, and some fall through to the common restriction, policy and launch
            // steps.
            if (UsbManager.ACTION_USB_STATE.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)
                    || "com.android.KIESWIFI_DISCONNECT".equals(action)
                    || "com.intent.action.KIES_AUTHKEY_OK".equals(action)) {
                boot_completed = SystemProperties.get("sys.boot_completed");
                Log.e("MTPRx", "check value of boot_completed is" + boot_completed);
                if (boot_completed != null) {
                    // Only "1" continues; any other non-null value stops here, while null goes on.
                    if ("1".equals(boot_completed)) {
                        Log.e("MTPRx", "check booting is completed_sys.boot_completed");
                    } else {
                        Log.e("MTPRx",
                                "check booting is not completed_sys.boot_completed, so just return");
                        return;
                    }
                } else {
                    Log.e("MTPRx", "check boot_completed is coming null_dev.sfbootcomplete");
                }
                sdCardExists = getExternalStorageStatus();
                // first_boot stays 0 until BOOT_COMPLETED has sent code 16 to the stack and stored
                // 1. Until then nothing is launched.
                if (0 == Settings.System.getInt(cr, "first_boot", 0)) {
                    Log.e("MTPRx", "first_boot = 0, so just return!!!");
                    return;
                } else {
                    Log.e("MTPRx",
                            "[ 662] The value of first_boot is  "
                                    + Settings.System.getInt(cr, "first_boot",
                                            0) + ", NORMAL SEQUENCE ");
                }
                // Unlocking sends code 13 and shows the drive again, but only when MTP is running
                // and a secure lock was reported earlier. USER_PRESENT never goes on to the launch
                // path.
                if (action.equals(Intent.ACTION_USER_PRESENT)) {
                    if (1 == Settings.System.getInt(cr, "mtp_running_status", 0)) {
                        statusUpdate = MTPJNIInterface.getInstance();
                        if (statusUpdate != null && true == lockStatusSet) {
                            statusUpdate.notifyMTPStack(13);
                            Log.e("MTPRx",
                                    "MTP is already running. Setting the status to unlock");
                            lockStatusSet = false;
                            Settings.System.putInt(cr, "mtp_drive_display",
                                    1);
                        }
                    }
                    return;
                } else if (UsbManager.ACTION_USB_STATE.equals(action)) {
                    Bundle extras = intent.getExtras();
                    connected = extras.getBoolean("connected");
                    configured = extras.getBoolean("configured");
                    mtpEnabled = extras.getBoolean("mtp");
                    ptpEnabled = extras.getBoolean("ptp");
                    int mtpRunningStatus = Settings.System.getInt(cr,
                            "mtp_running_status", 0);

                    Log.w("MTPRx", "value of connected is" + connected);
                    Log.w("MTPRx", "value of configured is" + configured);
                    Log.w("MTPRx", "value of mtpEnabled is" + mtpEnabled);
                    Log.w("MTPRx", "value of ptpEnabled is" + ptpEnabled);
                    Log.e("MTPRx",
                            "Received USB_STATE with sdCardLaunch = "
                                    + Settings.System.getInt(cr, "sdcard_launch", 0));
                    // Only a configured link with MTP or PTP goes on. A connected link with
                    // neither function (logged as tethering) tears down a running MTP session
                    // before returning.
                    if (!configured || (!mtpEnabled && !ptpEnabled)) {
                        if (connected && !mtpEnabled && !ptpEnabled) {
                            if (mtpRunningStatus == 1) {
                                usbRemoved();
                                Log.e("MTPRx",
                                        "tethering is started so turning off MTP ");
                            }
                            Log.e("MTPRx",
                                    "tethering is started and mtp is not running so returning");
                            return;
                        }
                        Log.e("MTPRx", "configured is " + configured);
                        return;
                    }
                    // Stops repeated USB_STATE broadcasts from relaunching a running session.
                    if (mtpRunningStatus == 1) {
                        Log.e("MTPRx", "mtpRunningStatus" + mtpRunningStatus);
                        Log.e("MTPRx", "MTP already launched. So return.");
                        return;
                    }
                    if (!mFirstTime) {
                        mountPath = Environment.getExternalStorageDirectory().toString();
                        currentUserId = Integer.parseInt(mountPath.substring(mountPath
                                .lastIndexOf("/") + 1));
                        Log.e("MTPRx", "currentUserId is " + currentUserId);
                        // Only the user whose id matches the global mtp_current_user_id (default
                        // 0) launches MTP. mFirstTime stays false on a mismatch, so the next
                        // broadcast checks again.
                        int mtpCurrentGlobalUserId = Settings.Global.getInt(cr,
                                "mtp_current_user_id", 0);
                        if (mtpCurrentGlobalUserId != currentUserId) {
                            Log.e("MTPRx", "currentUserId is " + currentUserId
                                    + " mtpCurrentGlobalUserId is " + mtpCurrentGlobalUserId
                                    + " so not lauch MTP");
                            return;
                        }
                        mDvfsHelper = new DVFSHelper(mContext, 1, 10L);
                        Log.e("MTPRx", "Start observing USB_STATE_MATCH ");
                        mUEventObserver.startObserving("DEVPATH=/devices/virtual/android_usb/android0");
                        // In USB 3.0 mode the idle countdown starts. Otherwise a pending
                        // mtp_usb20_switch from code 24 is consumed: on one product a USB-3
                        // airplane mode is undone, and then USBConnectionActivity is opened.
                        if (isUsb30Mode()) {
                            startTimerforUSB30();
                        } else if (Settings.System.getInt(mContext.getContentResolver(),
                                "mtp_usb20_switch", 0) == 1) {
                            Settings.System.putInt(mContext.getContentResolver(),
                                    "mtp_usb20_switch", 0);
                            if ("hltevzw".equals(Usb30notiDevice)) {
                                // Airplane mode is turned off only when both the reason flag and
                                // the global airplane setting are 1. Both are cleared and the
                                // change is broadcast with state false.
                                if (Settings.System.getInt(mContext.getContentResolver(),
                                        "airplane_mode_on_reason_usb3", 0) == 1) {
                                    if (Settings.Global.getInt(mContext.getContentResolver(),
                                            Settings.Global.AIRPLANE_MODE_ON, 0) == 1) {
                                        Log.e("MTPRx",
                                                "Airplane mode turn off and send ACTION_AIRPLANE_MODE_CHANGED broadcast  intent");
                                        Settings.System.putInt(mContext.getContentResolver(),
                                                "airplane_mode_on_reason_usb3", 0);
                                        Settings.Global.putInt(mContext.getContentResolver(),
                                                Settings.Global.AIRPLANE_MODE_ON, 0);
                                        Intent airplaneModeIntent = new Intent(
                                                Intent.ACTION_AIRPLANE_MODE_CHANGED);
                                        airplaneModeIntent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
                                        airplaneModeIntent.putExtra("state", false);
                                        mContext.sendBroadcast(airplaneModeIntent);
                                    }
                                }
                            }
                            Intent USBConIntent = new Intent();
                            USBConIntent
                                    .setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                            USBConIntent.setClassName("com.samsung.android.MtpApplication",
                                    "com.samsung.android.MtpApplication.USBConnectionActivity");
                            mContext.startActivity(USBConIntent);

                        }

                        mFirstTime = true;
                    }
                    // An SD-card launch consumes its flag and refreshes the secret-box state. It
                    // returns before the lock handling, the boot notification and the launch.
                    if (1 == Settings.System.getInt(cr, "sdcard_launch", 0)) {
                        Log.e("MTPRx", "SD card launch, so just return!");
                        Settings.System.putInt(cr, "sdcard_launch", 0);
                        secretmodeSet = isSecretBoxMode();
                        return;
                    }
                    secretmodeSet = isSecretBoxMode();
                    KeyguardManager keyguardManager = (KeyguardManager) mContext
                            .getSystemService(Context.KEYGUARD_SERVICE);
                    boolean screenLock = keyguardManager.inKeyguardRestrictedInputMode();
                    if (true == screenLock) {
                        Log.w("MTPRx", "Phone is locked" + screenLock);
                        // Only a secure keyguard hides the drive and sends code 12. lockStatusSet
                        // then lets USER_PRESENT or the auth-key action undo it with code 13.
                        if (keyguardManager.isKeyguardSecure()) {
                            Log.w("MTPRx",
                                    "Secure lock : " + keyguardManager.isKeyguardSecure());
                            statusUpdate = MTPJNIInterface.getInstance();
                            if (statusUpdate != null) {
                                statusUpdate.notifyMTPStack(12);
                                lockStatusSet = true;
                                Settings.System.putInt(cr, "mtp_drive_display",
                                        0);
                                Log.e("MTPRx",
                                        "Setting the status to phone Lock");
                            }
                        }
                    }
                    // BOOT_COMPLETED sets boot_time_connected to 1. The first configured USB_STATE
                    // afterwards consumes it and sends code 17 to the stack.
                    if (1 == Settings.System.getInt(cr, "boot_time_connected", 0)) {
                        Settings.System.putInt(cr, "boot_time_connected", 0);
                        Log.e("MTPRx", "Sending NORMAL_BOOT to stack");
                        isBootConnection = true;
                        statusUpdate = MTPJNIInterface.getInstance();
                        if (statusUpdate != null) {
                            statusUpdate.notifyMTPStack(17);
                        }
                    }
                } else if ("com.intent.action.KIES_AUTHKEY_OK".equals(action)) {
                    statusUpdate = MTPJNIInterface.getInstance();
                    if (statusUpdate != null) {
                        statusUpdate.notifyMTPStack(13);
                        Log.e("MTPRx",
                                "MTP is already running. Setting the status to unlock_if");
                        lockStatusSet = false;
                        Settings.System.putInt(cr, "mtp_drive_display",
                                1);
                        return;
                    }
                } else if ("com.android.KIESWIFI_DISCONNECT".equals(action)) {
                    Log.e("MTPRx", "Inside com.android.KIESWIFI_DISCONNECT");
                }
                // When the user restriction forbids USB file transfer, a toast is shown and the
                // observer stops. mFirstTime is cleared so the next allowed connection repeats the
                // one-time setup.
                if (admin != null && ((UserManager) mContext.getSystemService(Context.USER_SERVICE))
                        .hasUserRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER)) {
                    Log.w("MTPRx", "desktop sync is not allowed");
                    Toast.makeText(mContext, R.string.security_policy_restriction,
                            Toast.LENGTH_LONG).show();
                    mFirstTime = false;
                    mUEventObserver.stopObserving();
                    return;
                }
                // Clearing this setting is what lets both sendNoti calls below pass their gate.
                Settings.System.putInt(cr, "mtp_usb_conditions_met",
                        0);
                mEDM = (EnterpriseDeviceManager) mContext.getSystemService("enterprise_policy");
                if (null != mEDM) {
                    // If the enterprise policy says the USB media player is unavailable, the
                    // launch stops before any code is posted.
                    boolean allowMtp = mEDM.getRestrictionPolicy()
                            .isUsbMediaPlayerAvailable(false);
                    if (false == allowMtp) {
                        Log.e("MTPRx", "MTP is blocked by admin case1");
                        return;
                    }
                }
                // PTP takes precedence when both flags are set. The icon code 11 or 10 is posted
                // before launchMtpApp posts code 2; with neither flag set only code 2 is posted.
                if (ptpEnabled) {
                    Log.e("MTPRx", "sending PTP_ICON_ENABLED to stack ");
                    sendNoti(mContext, cr, 11);
                } else if (mtpEnabled) {
                    Log.e("MTPRx", "sending MTP_ICON_ENABLED to stack");
                    sendNoti(mContext, cr, 10);
                }
                Log.e("MTPRx", "else part ... so first time!!!");
                launchMtpApp(mContext, cr);
                return;
            } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                Log.w("MTPRx", "Inside BOOT COMPLETED  first_boot value is " + " = " +
                        Settings.System.getInt(cr, "first_boot", 0));
                if (0 == Settings.System.getInt(cr, "first_boot", 0)) {
                    Log.w("MTPRx",
                            "Notifying stack about first boot value and first_boot = 1");
                    statusUpdate = MTPJNIInterface.getInstance();
                    if (statusUpdate != null) {
                        statusUpdate.notifyMTPStack(16);
                        Settings.System.putInt(cr, "first_boot", 1);
                    }
                } else {
                    Log.w("MTPRx", "Else condition for first_boot = 0");
                }

                Settings.System.putInt(cr, "mtp_usb_connection_status", 0);
                Settings.System.putInt(cr, "media_player_mode", 0);
                Settings.System.putInt(cr, "mtp_usb_conditions_met", 0);
                Settings.System.putInt(cr, "mtp_running_status", 0);
                Settings.System.putInt(cr, "media_mount_count", 0);
                Settings.System.putInt(cr, "mtp_sync_alive", 0);
                Settings.System.putInt(cr, "sdcard_launch", 0);
                Settings.System.putInt(cr, "boot_time_connected", 1);
                Settings.System.putInt(mContext.getContentResolver(), "mtp_open_session", 0);
                sdCardExists = getExternalStorageStatus();
            } else if ("com.android.MTP.LAUNCH_MTP".equals(action)) {
                Log.e("MTPRx", "Inside com.android.MTP.LAUNCH_MTP");
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    ptpEnabled = extras.getBoolean("rePtpEnabled");
                    Log.e("MTPRx", "ptpEnabled is" + ptpEnabled);
                    if (ptpEnabled) {
                        Log.e("MTPRx",
                                "sending PTP_ICON_ENABLED to stack during relaunch");
                        sendNoti(mContext, cr, 11);
                    } else {
                        Log.e("MTPRx",
                                "sending MTP_ICON_ENABLED to stack during relaunch");
                        sendNoti(mContext, cr, 10);
                    }
                    sdCardExists = getExternalStorageStatus();
                    secretmodeSet = isSecretBoxMode();
                    mEDM = (EnterpriseDeviceManager) mContext.getSystemService("enterprise_policy");
                    if (null != mEDM) {
                        boolean allowMtp = mEDM.getRestrictionPolicy()
                                .isUsbMediaPlayerAvailable(false);
                        if (false == allowMtp) {
                            Log.e("MTPRx", "MTP is blocked by admin case2");
                            return;
                        }
                    }
                    Log.w("MTPRx", "Launch MTP app");
                    launchMtpApp(mContext, cr);
                }
            }
        }
    }

    /**
     * Runs the codes posted by sendMsg: 1 and 3 relaunch, 2 starts the stack, 8 to 11 are
     * forwarded to the stack unchanged, and 14 is the 60-second driver timeout. Each code that
     * reaches the stack first registers mNotiHandler and the application context with it.
     */
    Handler mStartMtpHandler = new Handler() {
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Log.e("MTPRx", "MTP can be launched");
                    if (mContext == null) {
                        Log.e("MTPRx", "context is null");
                    } else {
                        sendNoti(mContext,
                                mContext.getContentResolver(), 2);
                    }
                    break;
                // Starts the stack with code 2 after arming the 60-second timeout and
                // displayDriverPopup. If the host does not open a session within that time, case
                // 14 shows the Settings popup.
                case 2:
                    Log.w("MTPRx", "calling native method");
                    statusUpdate = MTPJNIInterface.getInstance();
                    if (statusUpdate != null) {
                        statusUpdate.setHandler(mNotiHandler);
                        statusUpdate.setContext(mContext.getApplicationContext());
                        mNotiHandler.removeMessages(14);
                        Log.e("MTPRx", "Checking the driver time out");
                        sendMsg(14);
                        displayDriverPopup = true;
                        statusUpdate.notifyMTPStack(2);
                        Log.e("MTPRx", "called native method");
                        if (statusUpdate == null) {
                            statusUpdate = MTPJNIInterface.getInstance();
                        }
                        statusUpdate.setMediaScannerStatus(0);
                    }
                    break;
                case 3:
                    Log.w("MTPRx", "restarting MTP");
                    if (mContext == null) {
                        Log.e("MTPRx", "mContext is null");
                    }
                    // Runs launchMtpApp again, which posts code 2 through sendNoti when
                    // mtp_usb_conditions_met is 0.
                    launchMtpApp(mContext, mContext.getContentResolver());
                    break;
                case 8:
                    Log.w("MTPRx", "calling native method");
                    statusUpdate = MTPJNIInterface.getInstance();
                    if (statusUpdate != null) {
                        statusUpdate.setHandler(mNotiHandler);
                        statusUpdate.setContext(mContext.getApplicationContext());
                        statusUpdate.notifyMTPStack(8);
                    }
                    break;
                case 9:
                    Log.w("MTPRx", "calling native method");
                    statusUpdate = MTPJNIInterface.getInstance();
                    if (statusUpdate != null) {
                        statusUpdate.setHandler(mNotiHandler);
                        statusUpdate.setContext(mContext.getApplicationContext());
                        statusUpdate.notifyMTPStack(9);
                    }
                    break;
                case 10:
                    Log.w("MTPRx", "calling native method");
                    statusUpdate = MTPJNIInterface.getInstance();
                    if (statusUpdate != null) {
                        statusUpdate.setHandler(mNotiHandler);
                        statusUpdate.setContext(mContext.getApplicationContext());
                        statusUpdate.notifyMTPStack(10);
                    }
                    break;
                case 11:
                    Log.w("MTPRx", "calling native method");
                    statusUpdate = MTPJNIInterface.getInstance();
                    if (statusUpdate != null) {
                        statusUpdate.setHandler(mNotiHandler);
                        statusUpdate.setContext(mContext.getApplicationContext());
                        statusUpdate.notifyMTPStack(11);
                    }
                    break;
                // When the 60-second timeout fires, the popup is suppressed in factory test mode
                // or when MtpService reports the USB disconnected. Otherwise it is shown only if
                // no open-session code 14 cleared displayDriverPopup in the meantime.
                case 14:
                    mTelephonyManager = (TelephonyManager) mContext
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    if (FactoryTest.getMode() != FactoryTest.FACTORY_TEST_OFF) {
                        displayDriverPopup = false;
                        Log.d("MTPRx",
                                "DRIVER_TIME_OUT 60s lapsed, but Factory mode");
                        return;
                    }
                    if (MtpService.isUsbDisconnected()) {
                        displayDriverPopup = false;
                        Log.d("MTPRx",
                                "DRIVER_TIME_OUT 60s lapsed, but do not started activity for popup.");
                        return;
                    }
                    if (true == displayDriverPopup) {
                        Log.d("MTPRx", "DRIVER_TIME_OUT 60s lapsed");
                        Log.d("MTPRx",
                                "still no open session command from host, so toast");
                        Intent popupIntent = new Intent();
                        popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        popupIntent
                                .setClassName(
                                        "com.android.settings",
                                        "com.android.settings.SettingsReceiverActivity");
                        try {
                            mContext.startActivity(popupIntent);
                            Log.e("MTPRx", "started activity for popup");
                        } catch (ActivityNotFoundException e) {
                            Log.e("MTPRx", "unable to start activity "
                                    + popupIntent);
                        } catch (Exception e) {
                            Log.e("MTPRx", "exception in starting activity");
                        }
                        // Cleared after any attempt, so one timeout shows at most one popup.
                        displayDriverPopup = false;
                    }
                    break;
                default:
                    Log.d("MTPRx", " Default case");
            }
        }
    };
}
