/*
 * Shows a one-shot USB connection popup whose content is picked by the "mode" extra of the
 * launching intent: a TRUSTMTP access prompt, a SWITCH20 notice with a do-not-ask-again box, or a
 * TIMEOUT error. onCreate registers a USB removal receiver and then calls showDiaglog, which
 * checks system settings first and may finish without showing anything. Button handlers pass the
 * user's choice to an MtpReceiver instance, which switches between MTP and charging modes, and
 * then finish the activity. A private preference file keeps the do-not-ask-again flag across
 * launches.
 */
package com.samsung.android.MtpApplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.mtp.MTPJNIInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import com.samsung.android.feature.FloatingFeature;

public class USBConnection extends Activity {

    final String TAG = "MTPUSBConnection";
    private MTPJNIInterface statusUpdate = null;
    View checkBoxView = null;
    CheckBox checkBox = null;
    AlertDialog dialog = null;
    /**
     * Holds the preference key for the current popup; the SWITCH20 OK handler and the check before
     * showing the dialog both read it.
     */
    public static String prefs_string = null;
    private boolean isWhiteTheme;
    /**
     * Set once survey mode is enabled and never reset in this class, so it stays true for the rest
     * of the process.
     */
    private static boolean LoggingEnabled = false;
    private static String AllowClicked = null;

    /**
     * Closes the popup when a USB removal broadcast arrives, so no dialog is left open for a cable
     * that is gone.
     */
    private final BroadcastReceiver mUSBRemovalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.samsung.mtp.usbremoval")) {
                Log.e(TAG,"USB removal is call, so finish popup.");
                finish();
            }
        }
    };
    private MtpReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate in USBConnection");
        statusUpdate = MTPJNIInterface.getInstance();
        // Registration runs before any path that can finish early, and every such path still
        // reaches onDestroy, which unregisters it.
        registerBroadCastRec();
        super.onCreate(savedInstanceState);
        // The no-title request has to come before any window content is set, so it precedes
        // building the dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        showDiaglog();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "on destroy");
        unregisterReceiver(mUSBRemovalReceiver);
        super.onDestroy();
    }

    private void registerBroadCastRec() {
        Log.v(TAG, "Registering broadcast receiver.");
        final IntentFilter lIntentFilter = new IntentFilter();
        lIntentFilter.addAction("com.samsung.mtp.usbremoval");
        registerReceiver(mUSBRemovalReceiver, lIntentFilter);
    }

    public void showDiaglog() {
        mReceiver = new MtpReceiver();
        String modeType;
        Intent popupIntent = getIntent();

        if (popupIntent.getExtras() != null) {
            modeType = popupIntent.getExtras().getString("mode");
            Log.e(TAG, "AlertDialog Mode is : " + modeType);
        } else {
            Log.e(TAG, "can't get mode value since getExtras is null ");
            return;
        }

        try {
            // A null context on the receiver throws here and is handled by the catch below, which
            // ends the activity.
            ContentResolver mContentResolver = mReceiver.mContext.getContentResolver();
            if (mContentResolver == null) {
                Log.e(TAG, "ContentResolver is null");
                finish();
                return;
            } else if (Settings.System.getInt(mContentResolver, "mtp_running_status", 0) != 1) {
                Log.e(TAG, "MTP_RUNNING_STATUS is 0, so finish activity.");
                finish();
                return;
            } else if (Settings.Secure.getInt(mContentResolver, "user_setup_complete", 1) == 0) {
                // Remember the requested popup until the setup wizard has finished
                mReceiver.popupMode = modeType;
                Log.e(TAG, "setup wizard is not finished.. popup mode is " + mReceiver.popupMode);
                finish();
                return;
            }
        } catch (NullPointerException ne) {
            ne.printStackTrace();
            finish();
            return;
        }

        if (FloatingFeature.getInstance().getEnableStatus("SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE")) {
               LoggingEnabled = true;
        }
        // In the sealed kiosk state a TRUSTMTP request switches straight to MTP mode without
        // asking the user.
        if (isKnoxCustomProKioskState() && "TRUSTMTP".equals(modeType)) {
            mReceiver.changeMtpMode();
            Log.d("TAG", "isKnoxCustomProKioskState is : " + isKnoxCustomProKioskState());
            finish();
            return;
        } else {
            // The same theme choice feeds both the dialog builder and the inflater context, so the
            // checkbox view matches the dialog.
            isWhiteTheme = "white".equals(SystemProperties.get("ro.build.scafe.cream"));
            AlertDialog.Builder builder = null;
            ContextThemeWrapper ct = null;
            if (isWhiteTheme) {
                builder = new AlertDialog.Builder(
                            new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light));
                ct = new ContextThemeWrapper(getBaseContext(), android.R.style.Theme_DeviceDefault_Light_Dialog);
            }
            else {
                builder = new AlertDialog.Builder(
                            new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault));
                ct = new ContextThemeWrapper(getBaseContext(), android.R.style.Theme_DeviceDefault_Dialog);
            }

            // Back presses can't dismiss the dialog, so it closes only through a button or the
            // removal broadcast.
            builder.setCancelable(false);
            checkBoxView = ((LayoutInflater) ct.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.checkbox, null);
            checkBox = checkBoxView.findViewById(R.id.checkbox);

            // The box starts checked, so pressing OK in SWITCH20 without touching it stores the
            // do-not-ask flag.
            checkBox.setChecked(true);

            // Only SWITCH20 names its do-not-ask key, so the other modes always ask.
            prefs_string = null;
            switch (modeType) {
                case "TRUSTMTP" :
                    builder.setTitle(getString(R.string.SS_ALLOW_ACCESS_TO_DEVICE_DATA_HEADER));
                    builder.setMessage(getString(R.string.SS_AN_MTP_CONNECTION_WILL_BE_ESTABLISHED_TO_ACCESS_THE_DATA_ON_THE_CONNECTED_DEVICE));
                    builder.setNegativeButton(R.string.TS_DENY_BUTTON_ABB2, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "select charging mode");
                            if (LoggingEnabled) {
                                AllowClicked = "Deny";
                                MtpGSIMLogging(AllowClicked);
                            }
                            // Deny falls back to charging mode so no data access is granted.
                            mReceiver.changeChargingMode();
                            finish();
                        }
                    });
                    builder.setPositiveButton(R.string.TS_ALLOW_BUTTON_ABB, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "select mtp mode");
                            if (LoggingEnabled) {
                                AllowClicked = "Allow";
                                MtpGSIMLogging(AllowClicked);
                            }
                            mReceiver.changeMtpMode();
                            finish();
                        }
                    });
                    break;

                case "SWITCH20" :
                    prefs_string = "dont_ask_again_swtich";
                    // The delay value from MtpReceiver fills the format placeholder in the notice
                    // text.
                    builder.setMessage(String.format(getString(R.string.usb_switch_notification),MtpReceiver.getUSB30DelayTime()));
                    builder.setTitle(getString(R.string.error_title));
                    builder.setView(checkBoxView);
                    builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (checkBox.isChecked()) {
                                SharedPreferences mSharedPreferences = getSharedPreferences("USBConnectionPReference", MODE_PRIVATE);
                                SharedPreferences.Editor editor = mSharedPreferences.edit();
                                // Example: OK with the box still checked writes true under this
                                // key, and the next SWITCH20 popup finishes at the check below
                                // without showing.
                                editor.putBoolean(prefs_string, true);
                                editor.commit();
                            }
                            finish();
                        }
                    });
                    break;

                case "TIMEOUT" :
                    String kiessupport = SystemProperties.get("dev.kiessupport");
                    Log.d("TAG", "dev.kiessupport is : " + kiessupport);
                    builder.setTitle(getString(R.string.error_title));
                    String salesCode = SystemProperties.get("ro.csc.sales_code");
                    // Two links are shown only when the property is exactly TRUE and the sales
                    // code is not VZW; any other case gets the single-link message.
                    if ("TRUE".equals(kiessupport) && !salesCode.equals("VZW")) {
                        builder.setMessage(String.format(getString(R.string.SS_THE_CONNECTED_DEVICE_IS_UNABLE_TO_ACCESS_DATA_ON_THIS_DEVICE_RECONNECT_THE_USB_CABLE_AND_TRY_AGAIN_N_NANDROID_MSG), "https://www.android.com/filetransfer", "https://www.vendor.example/smartswitch"));
                    } else {
                        builder.setMessage(String.format(getString(R.string.SS_THE_CONNECTED_DEVICE_IS_UNABLE_TO_ACCESS_DATA_ON_THIS_DEVICE_RECONNECT_THE_USB_CABLE_AND_TRY_AGAIN_MSG), "https://www.android.com/filetransfer"));
                    }
                    builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    break;

            }

            SharedPreferences mSharedPreferences = getSharedPreferences("USBConnectionPReference", MODE_PRIVATE);
            // Checked after the builder is fully set up, so a stored true just finishes the
            // activity and the built dialog is dropped.
            if (mSharedPreferences.getBoolean(prefs_string, false)) {
                Log.e(TAG, "[Do not ask again] is checked.");
                finish();
            } else {
                dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Queries a content provider with selection "getSealedState" and reads that column of the
     * first row; the result is true only when the value is the string "true", and false when the
     * context or cursor is null.
     */
    private boolean isKnoxCustomProKioskState() {
        final Uri uri = Uri.parse("content://com.sec.knox.provider2/KnoxCustomManagerService1");
        String state = "false";
        Cursor cursor = null;
        try {
            if (mReceiver.mContext != null) {
                cursor = mReceiver.mContext.getContentResolver().query(
                        uri, null, "getSealedState", null, null);
            }
            if (cursor != null) {
                cursor.moveToFirst();
                final int columnIndex = cursor.getColumnIndex("getSealedState");
                state = cursor.getString(columnIndex);
                return state.equals("true");
            }
        } finally {
            // Closing in finally releases the cursor even when reading the column throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Sends the user's Allow or Deny choice as a survey broadcast, with app id, feature tag and
     * choice packed into ContentValues.
     */
    void MtpGSIMLogging(String AllowClicked)
    {
        Log.i(TAG, "Inside MtpGSIMLogging");
        ContentValues cv = new ContentValues();
        cv.put("app_id", "com.samsung.android.MtpApplicaion");
        cv.put("feature", "MTPA");
        cv.put("extra", AllowClicked);
        Intent intent = new Intent();
        intent.setAction("com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY");
        intent.putExtra("data", cv);
        // Setting the package limits delivery to that one package instead of every matching
        // receiver.
        intent.setPackage("com.samsung.android.providers.context");
        sendBroadcast(intent);
    }
}
