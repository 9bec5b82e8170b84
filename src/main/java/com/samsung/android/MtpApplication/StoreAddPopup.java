/*
 * Shows a non-cancelable confirmation dialog whose OK button relaunches MTP with "sdcard_launch"
 * set, and closes itself when the power source is unplugged or the card is unmounted while MTP
 * runs. OK writes sdcard_launch=1, schedules a LAUNCH_MTP broadcast to MtpReceiver five seconds
 * later, then, if the JNI object exists, sets "mtp_running_status" to 0, sends code 6 to the
 * stack, resets sdcard_launch and finishes. Cancel only resets sdcard_launch and finishes.
 */
package com.samsung.android.MtpApplication;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.mtp.MTPJNIInterface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

public class StoreAddPopup extends Activity {

    /**
     * Shared by the receivers and the dialog buttons; whichever runs first fills it.
     */
    ContentResolver cr;

    AlertDialog alertDialog;

    private static Handler mHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers are registered before the dialog is shown, and onDestroy unregisters both
        // unconditionally, so this registration has to stay in onCreate.
        registerBroadCastRec();
        drawPopup();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreate already shows the dialog, so a resume redraws only while alertDialog is still
        // null, which keeps resumes from stacking dialogs.
        if (alertDialog == null) {
            drawPopup();
        }
    }

    @Override
    protected void onDestroy() {
        Log.v("StoreAddPopup", "on destroy");
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        unregisterReceiver(mStoreAddPopupReceiver);
        unregisterReceiver(mMediaReceiver);
        super.onDestroy();
    }

    private void registerBroadCastRec() {
        Log.v("StoreAddPopup", "Registering broadcast receiver.");
        IntentFilter lIntentFilter = new IntentFilter();

        // Battery-changed is a sticky broadcast, delivered right after registration, so an already
        // unplugged device closes the popup at once.
        lIntentFilter
                .addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mStoreAddPopupReceiver, lIntentFilter);

        IntentFilter mediaFilter = new IntentFilter();

        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaFilter.addDataScheme("file");
        registerReceiver(mMediaReceiver, mediaFilter);
    }

    private final BroadcastReceiver mStoreAddPopupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            Log.v("StoreAddPopup", "In StoreAddPopup Receiver:" + action);

            cr = context.getContentResolver();

            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {

                int battPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

                Log.e("StoreAddPopup", "battPlugged Type : " + battPlugged);
                // EXTRA_PLUGGED is 0 on battery power; any plug type, such as AC or USB, keeps the
                // popup open.
                if (battPlugged == 0) {
                    Log.e("StoreAddPopup", "Plug Type is coming zero so destroying pop up ");
                    finish();
                }

            }
        }
    };

    private final BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null) {
                return;
            } else {
                Log.v("StoreAddPopup", "In StoreAddPopup Receiver:" + action);
                cr = context.getContentResolver();

                if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    Log.w("StoreAddPopup", "MMC is disconnected");
                    // The SD flag and sdcard_launch are cleared on every unmount, but the popup
                    // closes only while MTP is marked running.
                    MtpReceiver.sdCardExists = false;
                    // set the MTP sdcard status to 0 when sdcard removed
                    Settings.System.putInt(cr, "sdcard_launch", 0);
                    if (1 == Settings.System.getInt(cr,
                            "mtp_running_status", 0)) {
                        Log.w("StoreAddPopup", "Top screen is MTP");
                        finish();
                    }
                }
            }

        }
    };

    void drawPopup() {
        alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.store_add_popup)
                .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Log.v("StoreAddPopup", "OK Button is clicked...");
                                Context mtpContext = StoreAddPopup.this;
                                if (mtpContext == null) {
                                    finish();
                                }
                                if (cr == null) {
                                    cr = mtpContext.getContentResolver();
                                }
                                Intent myIntent = new Intent(StoreAddPopup.this,
                                        MtpReceiver.class);
                                myIntent.setAction("com.android.MTP.LAUNCH_MTP");

                                Log.e("StoreAddPopup", "Setting the sdcard_launch to 1 ");

                                Settings.System.putInt(cr, "sdcard_launch", 1);

                                // A fixed request code with FLAG_UPDATE_CURRENT gives the same
                                // PendingIntent each time, so repeated OK presses replace the
                                // pending alarm instead of adding another.
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                                        mtpContext, 192837, myIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                AlarmManager alarmManager = (AlarmManager)
                                        getSystemService(Context.ALARM_SERVICE);
                                Log.e("StoreAddPopup", "sending broadcast after delay of 5 sec");
                                // RTC_WAKEUP fires five seconds of wall-clock time later even if
                                // the device is asleep.
                                alarmManager.set(AlarmManager.RTC_WAKEUP,
                                        System.currentTimeMillis() + 5000,
                                        pendingIntent);
                                // If the JNI object is null the dialog stays open with
                                // sdcard_launch left at 1, and only the scheduled broadcast goes
                                // ahead.
                                MtpApplication.jniObj = MTPJNIInterface.getInstance();
                                if (MtpApplication.jniObj != null) {
                                    // "mtp_running_status" goes to 0 before code 6 is sent, and
                                    // sdcard_launch returns to 0 right after.
                                    Settings.System.putInt(mtpContext.getContentResolver(),
                                            "mtp_running_status", 0);
                                    MtpApplication.jniObj.notifyMTPStack(6);
                                    Settings.System.putInt(cr, "sdcard_launch", 0);
                                    finish();
                                }
                            }
                        })
                .setNegativeButton(R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Log.v("StoreAddPopup", "Cancel Button is clicked...");
                                Context mtpContext = StoreAddPopup.this;
                                if (mtpContext == null) {
                                    finish();
                                }
                                if (cr == null) {
                                    cr = mtpContext.getContentResolver();
                                }
                                // Cancel only resets the launch setting; nothing is scheduled and
                                // the stack is not notified.
                                Settings.System.putInt(cr, "sdcard_launch", 0);
                                finish();
                            }
                        })
                .setCancelable(false)
                .create();

        alertDialog.show();
    }

}
