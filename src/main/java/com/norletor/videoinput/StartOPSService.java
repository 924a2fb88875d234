/*
 * Switches the display to video source 5 with a splash logo, in response to an intent.
 * onHandleIntent reads optional extras to set up the splash: a logo from a PNG path or from a
 * drawable named in com.android.systemui, an optional tint, a background colour, and a home-lobby
 * flag on MonitorViewActivity. It then binds VideoService, and the rest runs in
 * onServiceConnected. That callback sends message 33 and records the switch for analytics. It then
 * either sends COMMAND_SWITCH_SOURCE to a running MonitorViewActivity, or sends message 12 and
 * starts that activity. Finally it unbinds and stops itself. State passes between these components
 * through static fields of SplashScreenView, MonitorViewActivity and VideoSelectActivity.
 */
package com.norletor.videoinput;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.norletor.videoinput.DataAnalytics.InputSwitchingEvent;
import com.norletor.videoinput.customviews.SplashScreenView;
import com.norletor.videoinput.service.VideoService;

public class StartOPSService extends IntentService {

	static final String TAG = "StartOPSService";
	
	/**
	 * Keys of the string extras read by onHandleIntent; each extra is optional.
	 */
	public static String CHANNEL_APP_ICON = "ChannelAppIcon";
	public static String SPLASH_SCREEN_BACKGROUND = "SplashscreenBackground";
	public static String COLOR_FIlTER = "colorFilter";
	public static String APP_PACKAGE_NAME = "appPackageName";
	
	/**
	 * Set in onServiceConnected and cleared on disconnect; sendMsgToService drops messages while
	 * it is null.
	 */
	private Messenger mService = null;
	private boolean mbIsServiceStarted = false;
	
	public StartOPSService() {
		super("StartOPSService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		Log.d(TAG, "onHandleIntent is called.");
		
		String chnAppIcon = intent.getStringExtra(CHANNEL_APP_ICON);
		String splashScreenBg = intent.getStringExtra(SPLASH_SCREEN_BACKGROUND);
		String colorFilter = intent.getStringExtra(COLOR_FIlTER);
		String appPackageName = intent.getStringExtra(APP_PACKAGE_NAME);
		Drawable dbDrawable = null;
		// Package whose drawable resources are looked up by the name given in CHANNEL_APP_ICON.
		String pkgName = "com.android.systemui";

		if(chnAppIcon != null) {
			Log.d(TAG, "ChannelAppIcon: " + chnAppIcon);
			// A value containing ".png" is decoded as a file path. One containing ".xml" is
			// ignored. Anything else is treated as a drawable resource name.
			// BitmapFactory.decodeFile returns null for an unreadable file.
			if(chnAppIcon.contains(".png")) {
				Bitmap bmp = BitmapFactory.decodeFile(chnAppIcon);
				SplashScreenView.setLogo(bmp);
			}else if(!chnAppIcon.contains(".xml")){
				if (isPackageInstalled(pkgName)) {
					try {
						Resources otherRes = getPackageManager().getResourcesForApplication(pkgName);
						// getIdentifier returns 0 when no drawable has that name; getDrawable(0)
						// then throws, the catch below logs it, and dbDrawable stays null.
						int resID = otherRes.getIdentifier(chnAppIcon, "drawable", pkgName);
						dbDrawable = otherRes.getDrawable(resID);
					}catch (Exception e) {
						Log.d(TAG, e.toString());
					}
				} else {
					Log.d(TAG, "Package " + pkgName + " is not installed");
				}
			}
		}
		
		if(splashScreenBg != null) {
			Log.d(TAG, "SplashscreenBackground: " + splashScreenBg);
			// An unrecognised colour skips this step, as a missing one does.
			try {
				SplashScreenView.mBackgroundColor = Color.parseColor(splashScreenBg);
			} catch (IllegalArgumentException e) {
				Log.d(TAG, e.toString());
			}
		}
		
		// Only a drawable from the resource lookup is tinted and set here; a PNG logo was already
		// set above, and the colour filter is never applied to it.
		if (dbDrawable != null) {
			Log.d(TAG, "Retrieved drawable file from package: " + pkgName);
			if(colorFilter != null) {
				Log.d(TAG, "colorFilter: " + colorFilter);
				// MULTIPLY tints the logo with the filter colour; an unrecognised one leaves it untinted.
				try {
					dbDrawable.setColorFilter(Color.parseColor(colorFilter), PorterDuff.Mode.MULTIPLY);
				} catch (IllegalArgumentException e) {
					Log.d(TAG, e.toString());
				}
			}
			SplashScreenView.setLogo(dbDrawable);
		}
		
		if(appPackageName != null) {
			Log.d(TAG, "Retrieved package name: " + appPackageName);
			// Any other package name is only logged.
			if(appPackageName.equals("homescreen"))
			{
				MonitorViewActivity.bHomeLobbyStarting = true;
			}
		}
		
		// The source switch happens only in onServiceConnected. The application context holds the
		// connection, as this service is stopped when onHandleIntent returns.
		getApplicationContext().bindService(new Intent(this, VideoService.class), mConnection,  Context.BIND_AUTO_CREATE);
	}
	
    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed; that is how
     * false is produced.
     */
    private boolean isPackageInstalled(String packagename) {
    	boolean isInstalled = false;
		try {
    		getPackageManager().getPackageInfo(packagename, PackageManager.GET_META_DATA);
    		isInstalled = true;
    	}catch (PackageManager.NameNotFoundException e) {
    		isInstalled = false;
    	}
		return isInstalled;
    }
    
    private void sendMsgToService(int msg, int arg1, int arg2) {
    	// When mService is null the message is not sent and no error is logged.
    	Message theMessage = Message.obtain(null, msg, arg1, arg2);    	
		try {
			// Check if the service is connected
			if(mService != null) {
				mService.send(theMessage);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException is thrown during sending message.");
		}
    }
    
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "VideoService is connected.");
			mService = new Messenger(service);
			mbIsServiceStarted = true;
			
			// Message 33 with zero arguments goes to VideoService first, before the analytics
			// record and either branch below.
			sendMsgToService(33, 0, 0);

			// Video source 5 is OPS
			VideoService.sInputSwitchingEvent.track(InputSwitchingEvent.SwitchingReason.SR_CHANNEL_PICKER,
					5);
			
			// A running MonitorViewActivity gets the switch as a message. Otherwise VideoService
			// is told directly and the activity is started with the source in its intent.
			if(MonitorViewActivity.bActive) {
                // The source 5 goes in arg1, the constant in arg2 and the touch-icon drawable in
                // obj.
                Message theMessage = Message.obtain(null, MonitorViewActivity.COMMAND_SWITCH_SOURCE, 5,
    					0xFF121200, getDrawable(R.drawable.ic_touch_icon));
                try {
                    Log.d(TAG, "Send COMMAND_SWITCH_SOURCE to MonitorViewActivity.");
                    MonitorViewActivity.mMessenger.send(theMessage);
    			} catch (RemoteException e) {
    				Log.e(TAG, "RemoteException is thrown during sending command to MonitorViewActivity.");
    			}
			}else {
				Log.d(TAG, "StartActivity for MonitorViewActivity.");

				// Message 12 carries source 5 in arg1 and is sent before the activity is started.
				sendMsgToService(12, 5, 0);
				MonitorViewActivity.mbDoesSwitchingToVideoSourceNoneHappen = false;
				VideoSelectActivity.mbSwitchToVideoSourceNoneOnPause = false;
				
				// Start MonitorViewActivity with the OPS video source
				Intent videoSelectIntent = VideoInputApp.getViewActivityIntent(StartOPSService.this,
						((VideoInputApp) getApplication()).mIsResizable);
				// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service
				// context. REORDER_TO_FRONT brings an existing instance forward instead of
				// creating another.
				videoSelectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				videoSelectIntent.putExtra(MonitorViewActivity.INTENT_SELECT_VIDEO_SOURCE, 5);
				MonitorViewActivity.startedFromPicker = true;
				startActivity(videoSelectIntent);							
				// The selector is a static field that may not be set yet, in which case the source
				// is not remembered.
				if (VideoSelectActivity.mPowerUpVideoSelector != null) {
					VideoSelectActivity.mPowerUpVideoSelector.saveVideoSource(5);
				}
			}

			// Unbind the service and end the StartOPSService
			getApplicationContext().unbindService(mConnection);
			stopSelf();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "VideoService is disconnected.");
			// Only clears the messenger; nothing here rebinds.
			mService = null;
		}
	};
}
