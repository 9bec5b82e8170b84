/*
 * Keeps a background service alive during an MTP session and relays storage, unlock and policy
 * events to the native MTP stack through MTPJNIInterface.notifyMTPStack. onCreate starts a worker
 * thread and registers receivers for media changes and policy changes, plus an unlock receiver
 * while Settings.System "mtp_drive_display" is still 0. Each start request is queued to the
 * worker, which refreshes the JNI object and context and asks the activity manager to mark the
 * process foreground. Receivers check "mtp_running_status" before telling the stack anything, and
 * static flags record which receivers are registered so unRegisterAllIntent removes each at most
 * once.
 */
package com.samsung.android.MtpApplication;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.mtp.MTPJNIInterface;
import android.os.Binder;
import android.os.FileUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import com.samsung.android.secretmode.SecretModeManager;

import java.io.File;
import java.io.IOException;

public class MtpService extends Service {

    /**
     * Handler handed in through setHandler; the policy receiver posts what=19 to it after
     * disabling the drive, and skips posting while it is null.
     */
    static Handler mtpServiceHandler = null;

    /**
     * These registration flags are set by the register methods and cleared by unRegisterAllIntent;
     * being static, they are shared by every instance of the service.
     */
    static boolean userPresentRegistered = false;

    static boolean policyRegistered = false;

    static boolean mediaReceiverRegistered = false;

    static boolean sdCardCurrentStatus = false;

    private ServiceHandler mServiceHandler = null;

    /**
     * Assigned on the worker thread and from receivers; while still null, onDestroy skips its
     * final stack notification.
     */
    private MTPJNIInterface jniObj = null;

    private Looper mServiceLooper = null;

    private Context mContext = null;

    NotificationManager mNotiManager = null;

    /**
     * Token for setProcessImportant; the same instance is used for the true request from the
     * worker thread and the false request in onDestroy.
     */
    Binder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("MtpService", "onCreate.");

        // Start requests are handled off the main thread at background priority; this looper is
        // quit in onDestroy.
        HandlerThread thread = new HandlerThread("MtpService",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        // Media mount, unmount and bad-removal broadcasts are watched for the whole life of the
        // service.
        registerBroadCastRec();

        // Prefers the context kept by MtpReceiver and falls back to the application context;
        // mContext is later used to read settings and the user restrictions.
        mContext = MtpReceiver.getMtpContext();

        if (mContext == null) {
            Log.e("MtpService", "mContext is NULL so getting the getApplicationContext");
            mContext = getApplicationContext();
        }

        // The setting defaults to 0 when absent, so a device that never recorded it also waits for
        // unlock; the user-present receiver sets it to 1 once the stack has been told.
        if (0 == Settings.System.getInt(mContext.getContentResolver(),
                "mtp_drive_display", 0)) {
            // drive not yet displayed: wait for the user to unlock the device
            Log.e("MtpService", "Calling registerBroadCastuserPresentRec() ");
            registerBroadCastuserPresentRec();
        }

        registerBroadCastPolicyRec();

    }

    /**
     * Static, so the handler is shared across service instances and survives a recreated service.
     */
    static void setHandler(Handler mtpServiceHandle) {
        mtpServiceHandler = mtpServiceHandle;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("MtpService", "onStartCommand.");

        // Each start request is queued with its startId and intent; handleMessage only logs them
        // and otherwise just refreshes state and the foreground request.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);

        // START_STICKY lets the system recreate the service after it is killed, which runs
        // onCreate again and re-registers the receivers.
        return Service.START_STICKY;
    }

    public void onDestroy() {
        Log.e("MtpService", "onDestroy.");
        // The foreground request is dropped first, then receivers are removed and the stack gets
        // code 3; the looper is quit last, so queued start messages are no longer handled.
        manageProcessForeground(false);
        unRegisterAllIntent(this);
        if (jniObj != null) {
            jniObj.notifyMTPStack(3);
        }
        mServiceLooper.quit();
        super.onDestroy();
    }

    /**
     * Binding is not supported; the service is only started.
     */
    public IBinder onBind(Intent intent) {
        Log.v("MtpService", "onBind.");
        return null;
    }

    /**
     * Marks this process foreground or not by binder token and current pid; a null activity
     * manager or a RemoteException leaves the state unchanged and is only logged.
     */
    private void manageProcessForeground(boolean isRequested) {
        IActivityManager am = ActivityManagerNative.getDefault();

        if (am != null) {
            try {
                if (binder != null) {
                    am.setProcessImportant(binder,
                            android.os.Process.myPid(), isRequested, "MtpService");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Runs on the HandlerThread from onCreate, so the JNI lookup and the activity manager call
     * stay off the main thread.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.e("MtpService", "handleMessage. msg= " + msg.toString());

            // The JNI singleton and context are read again on every start request instead of being
            // cached from onCreate, so the latest value MtpReceiver holds is used.
            jniObj = MTPJNIInterface.getInstance();
            mContext = MtpReceiver.getMtpContext();
            if (mContext == null) {
                Log.e("MtpService", "mContext is NULL so getting the getApplicationContext");
                mContext = getApplicationContext();
            }

            if (mContext != null) {
                manageProcessForeground(true);
            } else {
                Log.e("MtpService", "mContext is NULL");
            }
        }
    }

    /**
     * Each receiver is unregistered in its own try block so a failure on one still lets the others
     * be removed; a flag is cleared only after its unregister call returns.
     */
    private void unRegisterAllIntent(Context context) {

        try {
            if (policyRegistered == true) {
                Log.e("MtpService", "Unregister Mtp disable Receiver");
                context.unregisterReceiver(mtpPolicyReceiver);
                policyRegistered = false;
            }
        } catch (Exception e) {

            Log.e("MtpService", e.getMessage());

        }

        try {
            if (userPresentRegistered == true) {
                Log.e("MtpService", "unregistering mtpUserPresentReceiver in UnregisterAllIntent");
                context.unregisterReceiver(mtpUserPresentReceiver);
                userPresentRegistered = false;
            }
        } catch (Exception e) {

            Log.e("MtpService", e.getMessage());
        }

        try {
            if (mediaReceiverRegistered == true) {
                Log.e("MtpService", "unregistering mtpMediaReceiver in UnregisterAllIntent");
                context.unregisterReceiver(mtpMediaReceiver);
                mediaReceiverRegistered = false;

            }
        } catch (Exception e) {

            Log.e("MtpService", e.getMessage());
        }

    }

    /**
     * Reads at most 32 bytes of the USB gadget state file and treats any content containing
     * DISCONNECTED as disconnected; a read failure returns false, so an unreadable file counts as
     * connected.
     */
    public static boolean isUsbDisconnected() {
        String status;
        boolean isDisconnected = false;

        try {
            status = FileUtils.readTextFile(
                    new File("/sys/class/android_usb/android0/state"), 32, null);

        } catch (IOException e) {
            Log.e("MtpService", "cannot open file : /sys/class/android_usb/android0/state");

            return isDisconnected;
        }

        // For example a state of "DISCONNECTED" returns true, while "CONFIGURED" returns false.
        if (status != null && status.contains("DISCONNECTED")) {
            Log.e("MtpService", "/sys/class/android_usb/android0/state is " + status);
            isDisconnected = true;
        }
        return isDisconnected;
    }

    /**
     * Disables the MTP drive on the explicit disable action, or on a policy change that forbids
     * USB file transfer, but only while "mtp_running_status" is 1; each path then drops every
     * receiver and posts what=19.
     */
    private final BroadcastReceiver mtpPolicyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("MtpService", "In MTPAPP onReceive:" + action);
            if (action.equals("edm.intent.action.disable.mtp")) {

                if (1 == Settings.System.getInt(context.getContentResolver(),
                        "mtp_running_status", 0)) {
                    Log.e("MtpService", "In MTPAPP inside disable drive in mtp disabled");

                    MtpReceiver.disableDrive(context);
                    // Receivers are dropped right after disabling so later media or unlock
                    // broadcasts no longer reach the stack for this session.
                    unRegisterAllIntent(context);

                    if (mtpServiceHandler != null) {
                        Message msg = mtpServiceHandler.obtainMessage();
                        msg.what = 19;
                        mtpServiceHandler.sendMessage(msg);
                    }
                }
            } else if ("android.app.action.DEVICE_POLICY_MANAGER_STATE_CHANGED"
                    .equals(action)) {
                if (1 == Settings.System.getInt(context.getContentResolver(),
                        "mtp_running_status", 0)) {
                    UserManager um = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
                    Log.e("MtpService", "In MTPAPP inside disable drive in policy state changed");

                    // A policy change alone does not disable anything; the drive is torn down only
                    // when USB file transfer is restricted.
                    boolean usbFileTransferAllowed = !um.hasUserRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER);

                    if (usbFileTransferAllowed == false) {
                        MtpReceiver.disableDrive(context);
                        unRegisterAllIntent(context);
                        if (mtpServiceHandler != null) {
                            Message msg = mtpServiceHandler.obtainMessage();
                            msg.what = 19;
                            mtpServiceHandler.sendMessage(msg);
                        }

                    }

                }
            }
        }
    };

    /**
     * Tracks SD card and secret-directory mounts in MtpReceiver's static flags and forwards
     * changes to the stack while "mtp_running_status" is 1; every broadcast is ignored while the
     * USB state file reports DISCONNECTED.
     */
    private final BroadcastReceiver mtpMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (isUsbDisconnected() == true) {
                return;
            }
            ContentResolver cr = context.getContentResolver();
            Log.e("MtpService", "In MTPAPP onReceive:" + action);
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                // Mount branches are checked in order: both already present means nothing to do,
                // and a newly available SD card is handled before the secret directory, so one
                // broadcast updates at most one of them.
                if (MtpReceiver.sdCardExists && MtpReceiver.secretmodeSet) {
                    Log.v("MtpService",
                            "SD card and secret box already available. just return");
                    return;
                } else if (!MtpReceiver.sdCardExists && MtpReceiver.getExternalStorageStatus()) {
                    Log.w("MtpService", "In SDCard add case");
                    if (1 == Settings.System.getInt(cr,
                            "mtp_running_status", 0)) {
                        // get the jni object and give the notification
                        Log.w("MtpService", "sd card added when MTP running");
                        MtpReceiver.sdCardExists = true;
                        Log.w("MtpService", "Top screen is MTP and MtpReceiver.sdCardExists value = "
                                + MtpReceiver.sdCardExists);

                        jniObj = MTPJNIInterface.getInstance();
                        if (jniObj != null) {
                            Log.w("MtpService", "sending sdcard connected noti to stack");
                            jniObj.notifyMTPStack(6);
                        }
                    }
                } else if ((!MtpReceiver.secretmodeSet)
                        && (SecretModeManager.isSecretDirMounted(context) == true)) {
                    Log.w("MtpService", " Secretbox added case");
                    if (1 == Settings.System.getInt(cr,
                            "mtp_running_status", 0)) {
                        Log.w("MtpService", "secretbox added when MTP running");
                        MtpReceiver.secretmodeSet = true;
                        Log.w("MtpService", "Top screen is MTP and secretmodeSet value = "
                                + MtpReceiver.secretmodeSet);
                        // get the jni object and give the notification
                        jniObj = MTPJNIInterface.getInstance();
                        if (jniObj != null) {
                            Log.w("MtpService", "sending secretbox connected noti to stack");
                            // Code 23 is sent for the secret directory, separate from code 6 used
                            // for the SD card.
                            jniObj.notifyMTPStack(23);
                        }
                    }
                }
            } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                Log.w("MtpService", "media  ACTION_MEDIA_UNMOUNTED");
                // The secret directory is checked first on unmount; the SD card counts as removed
                // only when sdCardExists was set and external storage now reports unavailable.
                if ((MtpReceiver.secretmodeSet)
                        && (SecretModeManager.isSecretDirMounted(context) == false)) {
                    Log.w("MtpService", "secretbox is removed ");
                    // Cleared even when MTP is not running, unlike the mount path where the flag
                    // is set only during a session.
                    MtpReceiver.secretmodeSet = false;
                    if (1 == Settings.System.getInt(cr,
                            "mtp_running_status", 0)) {
                        Log.w("MtpService", "secretbox removed during MTP session");
                        // get the jni object and give the notification
                        jniObj = MTPJNIInterface.getInstance();
                        if (jniObj != null) {
                            Log.w("MtpService", "sending secretbox disconnected noti to stack");
                            jniObj.notifyMTPStack(15);
                        }
                    }
                } else if (MtpReceiver.sdCardExists && !MtpReceiver.getExternalStorageStatus()) {
                    Log.w("MtpService", "MMC is disconnected in ACTION_MEDIA_UNMOUNTED");
                    MtpReceiver.sdCardExists = false;
                    // set the MTP sdcard status to 0 when sdcard removed and
                    // get the jni object and give the notification
                    Settings.System.putInt(cr, "sdcard_launch", 0);
                    if (1 == Settings.System.getInt(cr,
                            "mtp_running_status", 0)) {
                        Log.w("MtpService", "Top screen is MTP");
                        jniObj = MTPJNIInterface.getInstance();
                        if (jniObj != null) {
                            Log.w("MtpService", "sending MMC disconnected noti to stack");
                            jniObj.notifyMTPStack(5);
                        }
                    }
                } else {
                    Log.v("MtpService", "SD card/secretbox already removed. just return");
                    return;
                }
            } else if (action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
                // Bad removal skips the unmount checks and always clears the SD flag and
                // sdcard_launch, sending the same code 5 as a normal unmount when MTP runs.
                Log.w("MtpService", "MMC is disconnected");
                MtpReceiver.sdCardExists = false;
                // set the MTP sdcard status to 0 when sdcard removed and get
                // the jni object and give the notification
                Settings.System.putInt(cr, "sdcard_launch", 0);
                if (1 == Settings.System.getInt(cr,
                        "mtp_running_status", 0)) {
                    Log.w("MtpService", "Top screen is MTP");
                    jniObj = MTPJNIInterface.getInstance();
                    if (jniObj != null) {
                        Log.w("MtpService", "sending MMC disconnected noti to stack");
                        jniObj.notifyMTPStack(5);
                    }
                }
            } else {
                Log.v("MtpService", "SD card/secretbox already removed. just return");
                return;
            }

        }
    };

    /**
     * Registered only while the drive is not yet displayed; the receiver unregisters itself once
     * it has acted.
     */
    private void registerBroadCastuserPresentRec() {
        Log.e("MtpService", "< MTP > Registering BroadCast receiver for USER Present:::::");
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mtpUserPresentReceiver, mIntentFilter);
        userPresentRegistered = true;

    }

    /**
     * On the first unlock after MTP started it sends code 13, records "mtp_drive_display" as 1 and
     * unregisters itself; if the JNI instance is null it stays registered and tries again on the
     * next unlock.
     */
    private BroadcastReceiver mtpUserPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            Log.e("MtpService", "In MTPAPP onReceive:" + action);
            if (action.equals(Intent.ACTION_USER_PRESENT)) {
                Log.e("MtpService", "Inside ACTION_USER_PRESENT:" + action);
                if (Settings.System.getInt(context.getContentResolver(),
                        "mtp_drive_display", 0)
                        == 1) {
                    // Drive is already displayed, so this receiver is no
                    // longer needed.
                    Log.e("MtpService",
                            "unregistering mtpUserPresentReceiver in if case action_user_present");
                    context.unregisterReceiver(mtpUserPresentReceiver);
                    userPresentRegistered = false;
                } else {
                    // get the jni object and give the notification
                    jniObj = MTPJNIInterface.getInstance();
                    if (jniObj != null) {
                        jniObj.notifyMTPStack(13);
                        Log.e("MtpService", "MTP is already running. Setting the status to unlock");
                        Settings.System
                                .putInt(context.getContentResolver(), "mtp_drive_display",
                                        1);
                        Log.e("MtpService",
                                "unregistering mtpUserPresentReceiver in else case action_user_present");
                        context.unregisterReceiver(mtpUserPresentReceiver);
                        userPresentRegistered = false;
                    }
                }
            }
        }
    };

    /**
     * The "file" data scheme is needed because media broadcasts carry the mount path as file data;
     * without it the filter does not match them.
     */
    private void registerBroadCastRec() {
        Log.e("MtpService", "< MTP > Registering BroadCast receiver :::::");
        IntentFilter mediaFilter = new IntentFilter();

        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaFilter.addDataScheme("file");

        registerReceiver(mtpMediaReceiver, mediaFilter);
        mediaReceiverRegistered = true;

    }

    private void registerBroadCastPolicyRec() {
        Log.e("MtpService", "< MTP > Registering BroadCast registerBroadCastPolicyRec :::::");

        /* register for policy intent */
        IntentFilter policyF = new IntentFilter();
        policyF.addAction("edm.intent.action.disable.mtp");
        policyF.addAction("android.app.action.DEVICE_POLICY_MANAGER_STATE_CHANGED");
        // Only senders holding the given permission can deliver these two actions to
        // mtpPolicyReceiver.
        registerReceiver(mtpPolicyReceiver, policyF,
                "com.sec.restriction.permission.MTP_DISABLED", null);
        policyRegistered = true;

    }

}
