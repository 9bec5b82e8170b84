/*
 * Shows a single-button dialog whose message carries MtpReceiver.getUSB30DelayTime(), and closes
 * when OK is pressed or a battery broadcast reports no power source plugged in. The receiver is
 * registered in onCreate and unregistered in onDestroy, which also dismisses the dialog before the
 * activity goes away.
 */
package com.samsung.android.MtpApplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

public class USBConnectionActivity extends Activity {

    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        Log.v("USBConnectionActivity", "on destroy");
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        unregisterReceiver(mUSBRemovalReceiver);
        super.onDestroy();
    }

    private void registerBroadCastRec() {
        Log.v("USBConnectionActivity", "Registering broadcast receiver.");
        IntentFilter lIntentFilter = new IntentFilter();
        lIntentFilter
                .addAction(Intent.ACTION_BATTERY_CHANGED);
        // Battery-changed is sticky, so the current plug state arrives right after registration
        // and an unplugged device closes the popup at once.
        registerReceiver(mUSBRemovalReceiver, lIntentFilter);
    }

    private final BroadcastReceiver mUSBRemovalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            Log.v("USBConnectionActivity", "In USBConnectionActivity Receiver:" + action);
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                int battPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

                Log.e("USBConnectionActivity", "battPlugged Type : " + battPlugged);
                // EXTRA_PLUGGED is 0 on battery power; any plug type keeps the dialog open.
                if (battPlugged == 0) {
                    Log.e("USBConnectionActivity", "Plug Type is coming zero so destroying pop up ");
                    finish();
                }
            }
        }
    };

    void drawPopup() {
        // The delay value is read from MtpReceiver each time the dialog is drawn and substituted
        // into the string resource's format placeholder.
        String notiMsg = String.format(
                getString(R.string.usb_switch_notification),
                MtpReceiver.getUSB30DelayTime());

        alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.usb_switch_title)
                .setMessage(notiMsg)
                .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Log.v("USBConnectionActivity", "OK Button is clicked...");
                                finish();
                            }
                        }
                        )
                .setCancelable(false)
                .create();

        alertDialog.show();
    }
}
