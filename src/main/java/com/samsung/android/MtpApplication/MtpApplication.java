/*
 * Shows a full-screen sync screen while an MTP session runs and ends it when the session ends.
 * onCreate fixes the orientation, broadcasts to close system dialogs, builds the views and starts
 * a 500 ms loop that refreshes the status text and shows a call button during a call. It also
 * hands mHandler to MtpReceiver, takes a partial wake lock and registers a receiver. That receiver
 * finishes the activity on unplug, and on an end-MTP or device-policy broadcast resets the MTP
 * settings, asks for a media scan and notifies the MTP stack. Message 11 or onDestroy restores the
 * status bar, and onDestroy also stops the loop and releases the lock.
 */
package com.samsung.android.MtpApplication;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.StatusBarManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.mtp.MTPJNIInterface;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;

public class MtpApplication extends Activity {
	public static MTPJNIInterface jniObj = null;
	ContentResolver cr = null;
	Context mContext = this;
	private ImageView animImg;
	/**
	 * Static, so every instance shares the counter; startSearchView raises it once per tick and
	 * mstartAnimator wraps it back to 0.
	 */
	private static int ANIMATION_STATUS = 0;
	/**
	 * Set in onDestroy so startSearchView stops re-posting the tick.
	 */
	private boolean DESTROY_MTP = false;
	private TextView textView;
	private Button mCallButton;
	private boolean isTablet = false;
	static boolean isSynchronizing = false;
	boolean isBtPopUpDisplayed = false;
	/*Variables used to ignore the user activities which will bring the screen on*/
	boolean ignoreUserActivity = false;
	private IBinder mPokeLockToken = new Binder ();
	static boolean mtprunningStatus = false;
	PowerManager.WakeLock wl = null;
	AlertDialog mAlertDialog = null;

	final Handler mAnimationHandler = new Handler();
	/**
	 * This Runnable executes at regular intervals
	 * and is used to update the Mtp Animation strings
	 */
	Runnable mstartAnimator = new Runnable() {
		// The counter runs 0, 1, 2, 3, 4 and at 5 is reset to 0 before the next refresh, so the
		// loop cycles until startSearchView's guard fails.
		public void run() {
			if(ANIMATION_STATUS < 5){
				startSearchView(ANIMATION_STATUS);
			}
			else{
				ANIMATION_STATUS = 0;
				startSearchView(ANIMATION_STATUS);
			}
		}
	};


	private View.OnClickListener buttonHandler = new View.OnClickListener(){
		public void onClick(View v){
			try{
				ITelephony phone = ITelephony.Stub.asInterface(ServiceManager.checkService("phone"));
				// Only the call button opens the in-call screen, and only while a call is ringing
				// or off-hook; a RemoteException from the phone service is just printed.
				if (v.equals(mCallButton) && (phone != null)){
					if((phone.getCallState() == TelephonyManager.CALL_STATE_RINGING)||(phone.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)){
						((TelecomManager) getSystemService(Context.TELECOM_SERVICE)).showInCallScreen(false);
					}
				}
			}catch(RemoteException ex){
				ex.printStackTrace();
			}
		}
	};


	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.e("MTPAPP","In handleMessage, noti = " + msg.what);
			// This handler is given to MtpReceiver in onCreate; message 11 restores the status bar
			// before finishing, and every other value is only logged.
			if(11 == msg.what){
				Log.e("MTPAPP", "onDestroy of MtpApplication. Status bar enabled");
				StatusBarManager statusbar = (StatusBarManager) mContext.getSystemService(Context.STATUS_BAR_SERVICE);
				statusbar.disable(StatusBarManager.DISABLE_NONE);
				Log.e("MTPAPP", "Going to finish the MTP application");
				finish();
			}
		}
	};

	private final BroadcastReceiver mUsbStatusReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
		String action = intent.getAction();

		Log.e("MTPAPP", "In MTPAPP onReceive:" + action);

		if(action != null )
		{
			if(action.equals(Intent.ACTION_BATTERY_CHANGED)) {

				int battPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				Log.e("MTP", "battPlugged Type : " + battPlugged);
				// EXTRA_PLUGGED is 0 when no charger is connected or the extra is absent, so
				// unplugging the cable closes the screen.
				if(battPlugged == 0){

				/*If the plug status is 0 then stop the service*/
				Log.e("MTPRx", "Plug Type is coming zeor so finishing service: " );
				finish();
				}
			}

			else if("com.android.END_MTP".equals(action) || DevicePolicyManager.ACTION_DEVICE_POLICY_MANAGER_STATE_CHANGED.equals(action)){
				Log.e("MTP","END key pressed");
				Settings.System.putInt(cr,"mtp_usb_connection_status", 0);
				Settings.System.putInt(cr,"media_player_mode", 0);
				Settings.System.putInt(cr,"mtp_usb_conditions_met", 1);
				Settings.System.putInt(cr,"mtp_running_status", 0);
				boolean result = true;

				if("com.android.END_MTP".equals(action)){
				result = Settings.System.putInt(cr,"end_key_press", 1);
				Log.e("MTPAPP", "End Key pressed= " + result);
				}

				context.sendBroadcast(new Intent("android.intent.action.MTP_FILE_SCAN"));
				Log.e("MTPAPP", "Sending Broadcast");
				// The stack is notified only when MtpReceiver holds a statusUpdate object.
				if(MtpReceiver.statusUpdate != null)
				MtpReceiver.statusUpdate.notifyMTPStack(7);
				}
		}
	}
};

	public boolean onKeyDown(int keyCode, KeyEvent event){

		if(keyCode == KeyEvent.KEYCODE_BACK){
			Log.e("MTPAPP", "keyCode = " + keyCode);
		}
		// Returning true consumes every key, including Back, so hardware keys cannot leave this
		// screen; Back is only logged.
		return true;
		}


	/*BroadCast Receiver will be triggered if there is any change in the USB status or USB connection break*/
	private void registerBroadCastRec() {
		Log.e("MTPAPP","< MTP > Registering BroadCast receiver :::::");
		IntentFilter lIntentFilter = new IntentFilter();
		lIntentFilter.addAction("com.android.MTP.NOTIFICATION_TYPE");
		lIntentFilter.addAction("com.android.END_MTP");
		lIntentFilter.addAction(DevicePolicyManager.ACTION_DEVICE_POLICY_MANAGER_STATE_CHANGED );
		lIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mUsbStatusReceiver, lIntentFilter);
	}

	// Start Search animation
	private void startSearchView(int status){
		// Without the image view or resolver, or once destruction has begun, nothing re-posts the
		// runnable, so the loop stops.
		if (animImg != null && true != DESTROY_MTP && cr != null){
			setMtpAnimationStatus();
			setPhoneCallButton();
			ANIMATION_STATUS++;
			mAnimationHandler.postDelayed(mstartAnimator, 500);
		}
		else{
			Log.e("MTPAPP", "animImg object is null");
		}
	}

	private void setPhoneCallButton(){
		try{
			ITelephony phone = ITelephony.Stub.asInterface(ServiceManager.checkService("phone"));
			if(phone != null){
				// The button is shown and wired only during a ringing or off-hook call and hidden
				// otherwise; without the phone service its visibility stays unchanged.
				if((phone.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)||(phone.getCallState() == TelephonyManager.CALL_STATE_RINGING)){
					mCallButton.setVisibility(View.VISIBLE);
					mCallButton.setOnClickListener(buttonHandler);
				}else{
					mCallButton.setVisibility(View.INVISIBLE);
				}
			}
		}catch(RemoteException ex){
			ex.printStackTrace();
		}
	}

	private void setMtpAnimationStatus(){
		if(textView != null && !isFinishing())
			textView.setText(getResources().getString(R.string.animation_synchronizing));
	}

	// Get the device type : Tablet or mobile
	private void getDeviceType(){
		// Only xlarge screens on Honeycomb or later count as tablets; a large layout (size 3) is
		// below xlarge (4) and is treated as a phone.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
				(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
				Configuration.SCREENLAYOUT_SIZE_XLARGE){
			Log.e("MTPAPP", "***Tablet***");
			isTablet = true;
		}
		else{
			Log.e("MTPAPP", "***Phone***");
			isTablet = false;
		}
	}

	// Set the orientation of phone orientation
	private void setOrientation(){

		if(isTablet){
			Log.e("MTPAPP", "Setting landscape for Tablet");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else{
			Log.e("MTPAPP", "Setting portrait for Phone");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.e("MTPAPP", "In onCreate of MTPAPP");

		getDeviceType();
		setOrientation();

		Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		sendBroadcast(closeDialogs);

		Intent endKey = new Intent("intent.stop.app-in-app");
		sendBroadcast(endKey);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		setContentView(R.layout.main);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
		// These views and cr must be set before startSearchView, whose guard needs animImg and cr;
		// reordering would end the loop at its first tick.
		animImg = findViewById(R.id.handle1);
		textView = findViewById(R.id.mtp_animation_status);
		mCallButton = findViewById(R.id.callButton);
		cr = getContentResolver();

		// Staring Search Animation
		startSearchView(0);

		MtpReceiver.setHandler(mHandler);

		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running during the transfer while the screen may turn
		// off; onDestroy releases it.
		wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
		wl.acquire();
		Log.e("MTPAPP", "acquired wake lock.");
		// Registered after cr is set because the receiver writes settings through cr.
		registerBroadCastRec();
	}

	@Override
	protected void onDestroy()
	{
		// Already-posted ticks are not removed, so one more may run and stop at the guard in
		// startSearchView.
		DESTROY_MTP = true;
		// Re-enable the status bar
		StatusBarManager statusbar = (StatusBarManager) mContext.getSystemService(Context.STATUS_BAR_SERVICE);
		statusbar.disable(StatusBarManager.DISABLE_NONE);
		// Releases the lock acquired in onCreate; the two must stay paired, since releasing a lock
		// that is not held throws.
		wl.release();

		Log.e("MTPAPP", "In destroy, wake lock releaseed, unregistering broadcast receiver");
		unregisterReceiver(mUsbStatusReceiver);
		super.onDestroy();
	}
}
