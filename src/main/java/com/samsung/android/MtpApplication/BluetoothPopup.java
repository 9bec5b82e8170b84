/*
 * Asks the user whether to turn off Bluetooth before MTP starts. Yes disables the default
 * Bluetooth adapter if there is one, sends message 1 through the static mHandler and writes 0 to
 * the system setting mtp_usb_conditions_met. No writes the same 0 and leaves Bluetooth alone.
 * Every choice, and dismissing the dialog, finishes the activity, while a battery receiver
 * registered from onCreate to onDestroy only logs the charging status.
 */
package com.samsung.android.MtpApplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

public class BluetoothPopup extends Activity
{
	/**
	 * Receives the Yes choice; nothing in this class assigns it, so it must be non-null before Yes
	 * is tapped or obtainMessage throws.
	 */
	static Handler mHandler = null;

	/*This receiver is to receive the battery status*/
	private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
		String action = intent.getAction();
		Log.v("BluetoothPopup", "In MMC Removal:" + action);
		if(action != null )
		{
			if(action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				// EXTRA_STATUS falls back to 0 when the intent lacks it; the value is only logged.
				int battStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				Log.e("BluetoothPopup", "Battery charging status : " + battStatus);
			}
		}
	}
};

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		registerBroadCastRec();
		displayBluetoothPopup();
	}

	@Override
	protected void onDestroy()
	{
		// Matches the registration in onCreate; unregistering a receiver that is not registered
		// throws, so the two calls must stay paired.
		unregisterReceiver(mBatteryReceiver);
		super.onDestroy();
	}

	private void registerBroadCastRec() {

		Log.v("BluetoothPopup","Registering broadcast receiver.");

			IntentFilter lIntentFilter = new IntentFilter();
			 lIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			 registerReceiver(mBatteryReceiver, lIntentFilter);
	}

	private void displayBluetoothPopup()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error_title)
	.setMessage(R.string.bluetooth_running)
	.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener(){ /*User clicked yes to deactivate the Bluetooth and start MTP*/
		public void onClick(DialogInterface dialog, int whichButton)
		{
			Log.e("BluetoothPopup", "user clicked on Yes");
			Log.e("BluetoothPopup", "deactivating bluetooth.....");

			/*Turn off the BT mode*/
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if( btAdapter != null)
			{
				// Skipped when the device has no Bluetooth adapter, but the MTP message below is
				// still sent.
				btAdapter.disable();
			}

			Message msg = mHandler.obtainMessage();
			msg.what = 1;/*MTP*/
			mHandler.sendMessage(msg);
			Settings.System.putInt(getContentResolver(), "mtp_usb_conditions_met", 0 );
			finish();
			}
		});
		builder.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener(){ /*User clicked No to cancel the MTP from UI*/
			public void onClick(DialogInterface dialog, int whichButton){
				Log.e("BluetoothPopup", "user clicked on No");
				Settings.System.putInt(getContentResolver(), "mtp_usb_conditions_met", 0);
				finish();
				}
			});
		AlertDialog alertDialog = builder.create();
		// A dismissal by Back or an outside tap also closes the activity, so it never stays open
		// without its dialog.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){public void onDismiss(DialogInterface dialog) { finish();}});
		alertDialog.show();

	}
}
