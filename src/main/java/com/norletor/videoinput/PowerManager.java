/*
 * Connects the video input to an MCU service through Messengers. The constructor subscribes with a
 * replyTo messenger, so the service's replies reach IncomingHandler. That handler passes
 * power-status reports to the IOPSPowerStateStatus callback and restores the inactivity timeout on
 * message 1001, and on 1009 when arg1 is 0. A one-shot no-signal timer sends the user back to the
 * input lobby when it expires while the signal is unstable, first setting a 900-second inactivity
 * timeout. The override state is a static flag, so all instances share it.
 */
package com.norletor.videoinput;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.Log;

import com.norletor.videoinput.DataAnalytics.InputSwitchingEvent;
import com.norletor.videoinput.service.VideoService;

import java.util.Timer;
import java.util.TimerTask;

public class PowerManager
{
	//
	// Instance Data
	//
	private Messenger mMessenger = new Messenger(new IncomingHandler());
	private Messenger mMCUMessenger = null;
	private IOPSPowerStateStatus mOpsPowerStateStatus = null;
	/**
	 * Stays non-null after the task fires; only cancelVideoTimeoutTimer clears it.
	 */
	private Timer mVideoInputTimer = null;

	//
	// Constants
	//
	private static final String TAG = "videoinput.PowerManager";
	/**
	 * Delay in milliseconds: the first start in a process waits 2 * 45100 = 90200 ms, and later
	 * starts wait 45100 ms.
	 */
	private static final int VIDEO_INPUT_TIMEOUT = 45100;
	/**
	 * Static, so the first startVideoTimeoutTimer call in the process resets it to 1 for every
	 * instance, even when no timer is scheduled.
	 */
	private static int mMultiplierForNoSignalInitialTimeOut = 2;	// only apply during a cold start, otherwise set to 1

	public PowerManager(Context context, Messenger MCUMessenger, IOPSPowerStateStatus opsPwrStateStatus)
	{
		mMCUMessenger = MCUMessenger;
		mOpsPowerStateStatus = opsPwrStateStatus;
		subscribeToPowerState();
	}
	
	private void subscribeToPowerState()
	{
		Log.d(TAG, "subscribeToPowerState");
		// Sends what 1 with arg1 1000; replyTo makes the service's replies arrive at
		// IncomingHandler.
		Message msg = Message.obtain(null, 1, 1000, 0);
		msg.replyTo = mMessenger;
	
		try
		{
			mMCUMessenger.send(msg);
		}
		catch (RemoteException e)
		{
			Log.e(TAG, "Caught RemoteException subsribing to PowerState", e);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Caught unhandled exception subsribing to PowerState", e);
		}
	}
	
	public void unsubscribeToPowerState()
	{
		Log.d(TAG, "unsubscribeToPowerState");
		Message msg = Message.obtain(null, 2, 1000, 0);
		msg.replyTo = mMessenger;
	
		try
		{
			mMCUMessenger.send(msg);
		}
		catch (RemoteException e)
		{
			Log.e(TAG, "Caught RemoteException subsribing to PowerState", e);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Caught unhandled exception subsribing to PowerState", e);
		}
	}
	
	public void cancelVideoTimeoutTimer()
	{
		if (mVideoInputTimer != null)
		{
			Log.d(TAG, "cancelVideoTimeoutTimer");
			mVideoInputTimer.cancel();
			mVideoInputTimer = null;
		}
	}

	public void startVideoTimeoutTimer()
	{
		if (mVideoInputTimer != null)
		{
			// cancel before restarting
			cancelVideoTimeoutTimer();
		}
		// While MonitorViewActivity is inactive no timer is scheduled, though any earlier one has
		// still been cancelled above.
		if(MonitorViewActivity.bActive)
		{
			Log.d(TAG, "startVideoTimeoutTimer");
			mVideoInputTimer = new Timer();
			mVideoInputTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					Log.d(TAG, "run, send mcu message");
					// Runs on the Timer's own thread; a stable signal only logs, and nothing is
					// rescheduled.
					if(!mOpsPowerStateStatus.isCurrentSignalStable())
					{
						VideoService.sInputSwitchingEvent.track(InputSwitchingEvent.SwitchingReason.SR_LOST_SIGNAL, 0);
						setInactivityTimeoutAdjust(false);
						mOpsPowerStateStatus.returnToInputLobby("startVideoTimeoutTimer is expired");
					}
					else 
					{
						Log.i(TAG, "**Ignore - startVideoTimeoutTimer is expired since signal is still stable");
					}
				}
			}, mMultiplierForNoSignalInitialTimeOut*VIDEO_INPUT_TIMEOUT);
		}
		mMultiplierForNoSignalInitialTimeOut = 1;
	}

	private static boolean sbProximityTimerValueOverrided = false;
	public void setInactivityTimeoutAdjust(boolean bRestore)
	{
		// The no-signal timer calls this on its own thread, and the flag is shared by every
		// instance, so the check and the flip happen under the class lock.
		synchronized (PowerManager.class)
		{
			// True only when the flag equals bRestore: an override needs the value not yet
			// overridden and a restore needs it overridden, so repeated calls in one direction
			// send nothing.
			if((!sbProximityTimerValueOverrided && !bRestore) || (sbProximityTimerValueOverrided && bRestore))
			{
				try
				{
					int iTimeout = 0;
					if(bRestore)
					{
						// A restore sends the persisted timeout, or 3600 if the property is unset;
						// the override sends 15*60 = 900.
						iTimeout = SystemProperties.getInt("persist.smart.proximity_timeout", 3600);
					}
					else
					{
						iTimeout = 15*60;
					}
					Log.d(TAG, "SetInactivityTimeoutAdjust: " + iTimeout);
				    Message msg = Message.obtain(null, 1102, iTimeout, 0);
		            mMCUMessenger.send(msg);
		            // Flipped only after a successful send, so after a RemoteException the next
		            // call in the same direction tries again.
		            sbProximityTimerValueOverrided = !bRestore;
				}
				catch (RemoteException e)
				{
					Log.e(TAG, "Failure communicating with SMARTMCUService", e);
				}
			}
		}
	}
	
    // Handler of incoming messages from service.
    private class IncomingHandler extends Handler {
        /**
         * Runs on the Looper of the thread that constructed the PowerManager, because the handler
         * is created with its field.
         */
        @Override
        public void handleMessage(Message theMessage)
        {
			Log.d(TAG, "handleMessage - " + theMessage.what);
        	
            switch (theMessage.what)
            {
        	case 1016:
    			Log.d(TAG, "Received MSG_OPS_POWER_STATUS_REPORT from MCU, OpsPowerState="+theMessage.arg1);
    			mOpsPowerStateStatus.onOPSPowerStatusReport(theMessage.arg1);
    			break;	
            case 1001:
            	Log.d(TAG, "Received MSG_REBOOT_OR_SHUTDOWN_REQ");
            	setInactivityTimeoutAdjust(true);
            	break;
            case 1009:
            	Log.d(TAG, "Received MSG_POWER_STATE_ON_CMD with arg1 = " + theMessage.arg1);
            	// Only arg1 0 restores the timeout; other values are logged and ignored.
            	if (theMessage.arg1==0)
            	{
                	setInactivityTimeoutAdjust(true);
            	}
				break;
            
            default:
            	Log.e(TAG, "Unhandled incoming message " + theMessage.what);
                break;
            }
        }
    }

}
