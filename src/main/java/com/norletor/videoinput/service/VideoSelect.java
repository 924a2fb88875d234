/*
 * Listens for service and MCU messages to choose and switch the active video input, and reports
 * recent-input thumbnails back to the MCU. The constructor registers this object with the IService
 * and registers a receiver for a select-input broadcast. It also builds the property, hardware,
 * favorite-input and power helpers, and starts a one-shot timer that closes the start-up window
 * for favorite-input switching. mcuMessageCallback handles contrast changes, remote select
 * requests, physical connect reports and resume from standby, and most switches go through
 * switchSource. Shared state includes the set of connected sources, a broadcast flag consumed by
 * the next select request, and a standby flag set by onPowerStateChange and cleared on wake.
 */
package com.norletor.videoinput.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import com.norletor.commonframework.CommonFrameworkUtils;
import com.norletor.commonframework.SMARTUpdateService;
import com.norletor.commonframework.hardware.Hardware;
import com.norletor.commonframework.hardware.Legacy;
import com.norletor.commonframework.iqpro.SMARTIQProManager;
import com.norletor.lib.scaler.ServiceMessages.BoardUtils;
import com.norletor.lib.scaler.ServiceMessages.SPM.FavoriteInput;
import com.norletor.lib.scaler.ServiceMessages.VideoSource;
import com.norletor.powermanagers.IPowerEventCallback;
import com.norletor.powermanagers.IPowerEvents;
import com.norletor.powermanagers.PowerEvents;
import com.norletor.videoinput.DataAnalytics.InputSwitchingEvent;
import com.norletor.videoinput.FavoritedInput;
import com.norletor.videoinput.MonitorViewActivity;
import com.norletor.videoinput.VideoInputApp;
import com.norletor.videoinput.VideoSelectActivity;
import com.norletor.videomanagers.HardwareManager;
import com.norletor.videomanagers.IHardwareManager;
import com.norletor.videomanagers.IPropertiesManager;
import com.norletor.videomanagers.PropertiesManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One instance receives video, MCU and power-state callbacks; the constructor uses the given
 * IService at once, so it must be usable before construction.
 */
public class VideoSelect implements IServiceObject, IPowerEventCallback
{
    //defines and data structures
    static final String TAG = "VideoSelect";    

    //data structures
    public static int iDisplayContrast = 50;    //local copy of our contrast
    
    /**
     * Holds the timer most recently started by sendDelayWakeUpTheScreen; its onFinish resets this
     * to null.
     */
    public static CountDownTimer mDelayToSendWakeUpTimer = null;

    /**
     * False until the constructor's delay runs out or any switchSource call. While false, a
     * connect report for the favorite input triggers power-up switching; once true, only the no-IQ
     * plug-in switching path can react to a connect.
     */
    public static boolean bIsSwitchingToInputOnConnectExpiredAfterOnCreate = false;

    /**
     * Sources currently reported connected by message 104, each held at most once because it is
     * added only when absent. handleWakeupFromStandby reads it to decide whether the favorite
     * input can be shown.
     */
    private Vector<Integer> mPhysicalConnectedSignals = new Vector<Integer>(0);

    /**
     * Set by the broadcast receiver and cleared by the next 102/111 message, so only that one
     * request is tagged SR_IQ_APP.
     */
    private boolean bIQSendSelectVideoInput = false;

    //data
    private IService mService;
    private Context mContext;

    // component managers
    private IPropertiesManager mVideoPropertiesManager = null;
    private IHardwareManager mVideoHardwareManager = null;
    private FavoritedInput mFavoritedInput = null;
    private IPowerEvents mPowerEvents = null;
    /**
     * Set by onPowerStateChange on entering standby and cleared after handleWakeupFromStandby, so
     * wake handling runs once per standby.
     */
    private boolean mbHadBeenStandbyPowerState = false;

    /**
     * Read once in the constructor. It decides whether thumbnail reports are sent, whether plug-in
     * switching applies and which screen is launched on wake.
     */
    private boolean mIsNoIQMode = false;

    private SMARTIQProManager mSmartiqProManager = null;

    /**
     * The filter holds only one action, but onReceive still checks it before setting the flag.
     */
    BroadcastReceiver mIntentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals("com.norletor.videoinput.IQ_SEND_SELECT_VIDEO_INPUT"))
            {
                Log.d(TAG, "receive intent iQ is sending a Select Video Input SPM message.");
                bIQSendSelectVideoInput = true;
            }
        }
    };
    
    public VideoSelect(IService srv, Context context)
    {
        mService = srv;
        mContext = context;

        // Must be read before the receiver and listeners are set up, because callbacks may test
        // it.
        mIsNoIQMode = CommonFrameworkUtils.isNoIqEnabled(mContext);

        //add us as a listener; we'll be getting callbacks
        mService.addServiceMessageListener(this);
        
        // Registered without a Handler, so onReceive runs on the main thread.
        IntentFilter hookFilter = new IntentFilter();
        hookFilter.addAction("com.norletor.videoinput.IQ_SEND_SELECT_VIDEO_INPUT");
        mContext.registerReceiver(mIntentReceiver, hookFilter);
        
        mVideoPropertiesManager = new PropertiesManager(mContext);
        iDisplayContrast = mVideoPropertiesManager.getContrast();

        mVideoHardwareManager = new HardwareManager(mContext);

        
        mFavoritedInput = new FavoritedInput(mContext);
        // Start-up window length in milliseconds, falling back to 10000. The log divides by 1000
        // as an integer, so 12500 prints "12 secs".
        final int timeout = Hardware.intValue("video.inputs.defaultinput.timeout", Legacy.fallback(10000));
        // A Handler built without a Looper binds to the calling thread's Looper, so the
        // constructor must run on a Looper thread.
        Handler PowerUpSwitchinghandler = new Handler();
        PowerUpSwitchinghandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Log.i(TAG, "Stop attempting to switch input after service has been started for "+timeout/1000+" secs.");
                bIsSwitchingToInputOnConnectExpiredAfterOnCreate = true;
            }
        }, timeout);

        // On boards where isDragon() is true, no PowerEvents is created here, so no power-state
        // callback is registered by this class and message 1009 cannot find the standby flag set.
        if( !BoardUtils.isDragon() )
        {
            mPowerEvents = new PowerEvents(mContext, this);
        }
        mSmartiqProManager = new SMARTIQProManager(context);
    }
    
    /***************************************************************************
     * from the IServiceObject interface
     **************************************************************************/
    @Override
    public void videoMessageCallback(Message theMessage)
    {
        // All three handled cases do nothing in no-IQ mode or while the select activity is not
        // destroyed.
        switch(theMessage.what)
        {
            case 17: // video device disconnected
                /*
                 * messages from the MCU_Service
                 * arg1 is the video source
                 * bundle contains information.
                 */
                if(!mIsNoIQMode && VideoSelectActivity.bDestroyed)
                {
                    Log.d(TAG, "Received disconnect notification for video source "+VideoSource.sReturnStringForVideoSource.get(theMessage.arg1));
                    // Action 4 on tile type 1 with no image path; the sender remaps source 5 to 6
                    // before sending.
                    sendMsgToMCUForFavoriteInputFeature(4, 1, null, theMessage.arg1);
                }
                break;

            case 32: // recent thumbnail updated
                if(!mIsNoIQMode && VideoSelectActivity.bDestroyed)
                {
                    Log.d(TAG, "Received favorite input: recent thumbnail update: success = " + theMessage.arg2 +
                                "; bitmap = " + (theMessage.obj != null) + " for input:"+VideoSource.sReturnStringForVideoSource.get(theMessage.arg1));
                    // Only a successful capture with a bitmap writes a file.
                    // storeThumbnailToFile(null, ...) returns null, so the other branch reports a
                    // null path.
                    if(theMessage.arg2 == 1 && theMessage.obj != null)
                    {
                        sendMsgToMCUForFavoriteInputFeature(1, 1,
                                                            storeThumbnailToFile((Bitmap) theMessage.obj, theMessage.arg1), theMessage.arg1);
                    }
                    else
                    {
                        sendMsgToMCUForFavoriteInputFeature(1, 1, storeThumbnailToFile(null, theMessage.arg1), theMessage.arg1);
                    }
                }
                break;
                
            case 36: // recent thumbnail captured
                if(!mIsNoIQMode && VideoSelectActivity.bDestroyed)
                {
                    sendMsgToMCUForFavoriteInputFeature(1, 1, storeThumbnailToFile(null, theMessage.arg1), theMessage.arg1);
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public void mcuMessageCallback(Message theMessage)
    {
        switch(theMessage.what)
        {
            case 1203: // contrast changed
                Bundle b = theMessage.getData();
                // A missing bundle or missing "contrast" key leaves the stored contrast unchanged.
                if(b!= null)
                {
                    if(b.containsKey("contrast"))
                    {
                        int contrast = b.getInt("contrast");
                        Log.d(TAG, "Received contrast change, current contrast= "+iDisplayContrast+" new contrast= "+contrast);
                        iDisplayContrast = contrast;
                    }
                }
                break;
                
            /*******************************************************************
             * Callbacks from the MCU associated with video input selection. We inform our Android components
            ******************************************************************/                
            case 102: // room control select video source
            case 111: // SNMP select video source
                int videoSource = theMessage.arg1;
                // Source 6 is remapped to 5 before tracking and switching.
                // sendMsgToMCUForFavoriteInputFeature maps in the opposite direction, 5 to 6.
                if (videoSource == 6)
                {
                    Log.d(TAG, "Convert switch input request from "+VideoSource.sReturnStringForVideoSource.get(videoSource)
                                +" to " + VideoSource.sReturnStringForVideoSource.get(5)
                                + " since there is ARG_VIDEOSOURCE_OPS1CC is equivalent to ARG_VIDEOSOURCE_AM30_OPS.");
                    videoSource = 5;
                }

                // Reason precedence: room control by default, SNMP for message 111, and the
                // broadcast flag overrides both.
                InputSwitchingEvent.SwitchingReason sReason = InputSwitchingEvent.SwitchingReason.SR_ROOM_CTRL;
                if(theMessage.what == 111)
                {
                    sReason = InputSwitchingEvent.SwitchingReason.SR_SNMP;
                }

                if( bIQSendSelectVideoInput )
                {
                    sReason = InputSwitchingEvent.SwitchingReason.SR_IQ_APP;
                }
                // Cleared on every select request, so a stale flag cannot mislabel a later
                // request.
                bIQSendSelectVideoInput = false;


		        VideoService.sInputSwitchingEvent.track(sReason, videoSource);
                Log.d(TAG, "Received room control command to select video source: "+VideoSource.sReturnStringForVideoSource.get(videoSource));

                // While the monitor view is active, the request goes through its Messenger instead
                // of switchSource. On this path the start-up window flag and the activity's pause
                // flag are left unchanged.
                if(MonitorViewActivity.bActive)
                {
                    Message switchSourceCommand = Message.obtain(null, MonitorViewActivity.COMMAND_SWITCH_SOURCE, videoSource, 0);
                    try
                    {
                        Log.d(TAG, "Send COMMAND_SWITCH_SOURCE to MonitorViewActivity.");
                        MonitorViewActivity.mMessenger.send(switchSourceCommand);
                        String strEmbeddedModel = SystemProperties.get("persist.product.compmod.model", "");
                        // If an OPS board is installed and its power state is suspend or sleep, ask the MCU to power it on, otherwise the input won't switch.
                        if( ( videoSource == 5 && !strEmbeddedModel.contains("AM") ) || (videoSource == 6) )
                        {
                            if( ( VideoService.mOpsPowerState == 2 ) ||
                                ( VideoService.mOpsPowerState == 3 ) )
                            {
                                // Reached only after the Messenger send succeeded; a
                                // RemoteException skips the power-on request.
                                mService.sendMsgToMCUService(1017, 1, 0, null, null);
                            }
                        }
                    }
                    catch (RemoteException e)
                    {
                        Log.e(TAG, "RemoteException is thrown during sending command to MonitorViewActivity.");
                    }
                }
                else
                {
                    switchSource(videoSource, sReason.ordinal());
                }
                // Started for every select request on both paths, replacing the static timer
                // reference.
                sendDelayWakeUpTheScreen(VideoSelectActivity.DELAY_TO_SEND_INVALID_TOUCH_IF_NO_CHECK_ON_SIGNAL);

                break;
                
            case 104: // video source physically connected
                Bundle msgBundle = theMessage.getData();
                if(msgBundle != null)
                {
                    boolean bConnected = msgBundle.getBoolean("videoConnected", false);

                    // A repeated connect report for a source already in the set does not add it
                    // again, so plug-in switching cannot fire twice without a disconnect in
                    // between.
                    if(mPhysicalConnectedSignals.contains(theMessage.arg1) && !bConnected)
                    {
                        // Boxing is needed because Vector.remove(int) would remove by index, not
                        // by value.
                        mPhysicalConnectedSignals.remove(Integer.valueOf(theMessage.arg1));
                    }
                    else if(!mPhysicalConnectedSignals.contains(theMessage.arg1) && bConnected)
                    {
                        mPhysicalConnectedSignals.add(theMessage.arg1);

                        // Plug-in switching needs all four conditions. Example: favorite 3
                        // reconnects after the window closed, in no-IQ mode, with the monitor view
                        // inactive, so it switches to 3.
                        if(theMessage.arg1 == mFavoritedInput.getVideoSource() && bIsSwitchingToInputOnConnectExpiredAfterOnCreate && mIsNoIQMode && !MonitorViewActivity.bActive)
                        {
                            Log.d(TAG, "Switching to favorited input = " + VideoSource.sReturnStringForVideoSource.get(theMessage.arg1));
                            VideoService.sInputSwitchingEvent.track(InputSwitchingEvent.SwitchingReason.SR_PLUG_IN_SWITCHING, theMessage.arg1);
                            switchSource(theMessage.arg1, InputSwitchingEvent.SwitchingReason.SR_PLUG_IN_SWITCHING.ordinal());
                        }
                    }

                    // Power-up switching runs on any connect report, repeats included, while the
                    // window is open. switchSource then closes the window, so at most one power-up
                    // switch happens. In the same message the plug-in branch cannot also fire,
                    // because it needs the window closed.
                    if(mVideoHardwareManager.getWakeupSource() != IHardwareManager.WakeupSource.RTC)
                    {
                        if(!bIsSwitchingToInputOnConnectExpiredAfterOnCreate && bConnected )
                        {
                            int favoriteVideoSource = mFavoritedInput.getVideoSource();
                            if(theMessage.arg1 == favoriteVideoSource)
                            {
                                Log.i(TAG, "Power up, switch to input: "+VideoSource.sReturnStringForVideoSource.get(favoriteVideoSource));
                                VideoService.sInputSwitchingEvent.track(InputSwitchingEvent.SwitchingReason.SR_POWER_UP_SWITCHING, favoriteVideoSource);
                                switchSource(theMessage.arg1, InputSwitchingEvent.SwitchingReason.SR_POWER_UP_SWITCHING.ordinal());
                            }
                        }
                    }
                    else
                    {
                        Log.i(TAG, "Power up: by RTC ==> skip default input switching.");
                    }
                }
                break;

            case 1803: // favorite input: MCU ready
                Log.d(TAG, "Tell MCU that the Input app is capable to support Favorite Input feature.");
                // Replies to MCU-ready with both feature flags set, using the same message code
                // 1803.
                Bundle bundle = new Bundle();
                bundle.putBoolean("embedded_favorite_input", true);
                bundle.putBoolean("embedded_common_command_bar", true);
                mService.sendMsgToMCUService(1803, 0, 0, null, bundle);
                break;

            case 1009: // resume from standby
                // Handles resume only when arg1 is 1 and a standby state was seen since the last
                // wake.
                if(theMessage.arg1 == 1)
                {
                    if(mbHadBeenStandbyPowerState)
                    {
                        handleWakeupFromStandby();
                        mbHadBeenStandbyPowerState = false;
                    }
                }
                break;

        }
    }

    /**
     * Closes the start-up window and clears the activity's pause flag before delegating. This
     * stops later connect reports from triggering power-up switching.
     */
    private void switchSource(int videoSource, int switchReason)
    {
        bIsSwitchingToInputOnConnectExpiredAfterOnCreate = true;
        VideoSelectActivity.mbSwitchToVideoSourceNoneOnPause = false;
        mService.switchSource(videoSource, switchReason);
    }

    /**
     * When the launcher check passes, a generic HOME intent is used. Otherwise the named package
     * is launched, and nothing happens if it has no launch intent. NEW_TASK is needed because
     * mContext may not be an activity.
     */
    private void launchHomeScreen(String logMsg)
    {
        Log.i(TAG, logMsg);
        if(mSmartiqProManager.checkIQProLauncherEnabled())
        {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
        else
        {
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage("com.norletor.homescreen");
            if(intent != null)
            {
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * Returns false when SMARTUpdateService.create yields null, so wake handling then proceeds.
     */
    private boolean isWaitingForUserInteraction()
    {
        boolean isWaiting = false;
        SMARTUpdateService updateService = SMARTUpdateService.create(mContext);

        if(updateService != null)
        {
            isWaiting = updateService.isWakeLockHeld(256);
        }

        return isWaiting;
    }

    /**
     * Decision order: a held update wake lock stops everything. A non-RTC wake switches to the
     * favorite input if it is connected. Otherwise, and for an RTC wake, the home screen or input
     * lobby is launched, but only after setup is complete.
     */
    private void handleWakeupFromStandby()
    {
        if(isWaitingForUserInteraction())
        {
            Log.i(TAG, "Wake up from standby: waiting user interaction");
        }
        else if(mVideoHardwareManager.getWakeupSource() != IHardwareManager.WakeupSource.RTC)
        {
            int videoSource = mFavoritedInput.getVideoSource();
            if(mPhysicalConnectedSignals.contains(videoSource))
            {
                VideoService.sInputSwitchingEvent.track(InputSwitchingEvent.SwitchingReason.SR_WAKE_FROM_STANDBY_SWITCHING, videoSource);
                Log.i(TAG, "Wake up from standby: switch to video source: "+VideoSource.sReturnStringForVideoSource.get(videoSource));
                switchSource(videoSource, InputSwitchingEvent.SwitchingReason.SR_WAKE_FROM_STANDBY_SWITCHING.ordinal());
            }
            else
            {
                // USER_SETUP_COMPLETE defaults to 0, so a missing setting counts as setup still
                // running and nothing is launched.
                int isSetupComplete = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, 0);
                if(isSetupComplete == 0)
                {
                    Log.d(TAG, "Wake up from standby: continue setup");
                }
                else
                {
                    if(!mIsNoIQMode)
                    {
                        launchHomeScreen("Wake up from standby: switch to iQ HomeScreen.");
                    }
                    else
                    {
                        Log.i(TAG, "Wake up from standby: switch to input lobby.");

                        Intent intent = VideoInputApp.getSelectActivityIntent(mContext);
                        // setFlags replaces any flags already on the intent with NEW_TASK alone,
                        // which is needed to start from a non-activity context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                }
            }
        }
        else
        {
            Log.i(TAG, "Wake up from standby: by RTC ==> skip default input switching.");
            // RTC wake skips the favorite input but still applies the same setup and home/lobby
            // choice as the branch above.
            int isSetupComplete = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, 0);
            if(isSetupComplete == 0)
            {
                Log.d(TAG, "Wake up from standby: continue setup");
            }
            else
            {
                if(!mIsNoIQMode)
                {
                    launchHomeScreen("Wake up from standby: switch to iQ HomeScreen.");
                }
                else
                {
                    Log.i(TAG, "Wake up from standby: switch to input lobby.");

                    Intent intent = VideoInputApp.getSelectActivityIntent(mContext);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            }
        }
    }

    /**
     * The tick interval equals the total delay and onTick is empty, so only onFinish does work: it
     * sends message 1018 with arg1 3.
     */
    private void sendDelayWakeUpTheScreen(int delayInMilliSecond)
    {
        Log.d(TAG, "Create delay timer to send invalid touch to wake up the remote device.");
        mDelayToSendWakeUpTimer = new CountDownTimer(delayInMilliSecond, delayInMilliSecond)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
            }

            @Override
            public void onFinish()
            {
                Log.d(TAG, "delay timer expired: send invalid touch to wake up the remote device.");
                mService.sendMsgToMCUService(1018, 3, 0, null, null);
                mDelayToSendWakeUpTimer = null;
            }
        }.start();
    }

    /* IPowerEventCallback interface */
    public void onPowerStateChange(PowerEvents.PowerState state)
    {
        // Only these two standby states set the flag; any other state leaves it as it was.
        if(state.equals(PowerEvents.PowerState.STANDBY_S3) || (state.equals(PowerEvents.PowerState.STANDBY_CHARGING)))
        {
            Log.i(TAG, "PowerState changes to " + state.toString() + ": Set mbHadBeenStandbyPowerState to true");
            mbHadBeenStandbyPowerState = true;
        }
    }
    /**
     * Required by IPowerEventCallback; button and presence events are ignored.
     */
    public void onPowerButtonPressed4Seconds()
    {
    }
    public void onPowerButtonPressedLessThan4Seconds()
    {
    }
    public void onPresenceDetected()
    {
    }

    /*
     * key 1 "actionTypeNumberKey", value: type number could be one of add & modify, remove or enable
     * key 2 "tileTypeNumberKey", value: tile type number can be TILETYPE_FAVORITE or TILETYPE_RECENT
    */
    private void sendMsgToMCUForFavoriteInputFeature(int action_type, int tile_type, String filepath, int videoSource)
    {
        // Device name is always null here; the path may be null when no thumbnail was stored.
        Bundle b = new Bundle();
        b.putInt("actionTypeNumberKey", action_type);
        b.putInt("tileTypeNumberKey", tile_type);
        b.putString("deviceNameStringKey", null);
        b.putString("imageFilepathStringKey", filepath);

        // Example: source 5 is sent to the MCU as arg1 6, and the log below also shows 6.
        videoSource = videoSource == 5 ? 6 : videoSource;
        mService.sendMsgToMCUService(2001, videoSource, 0, null, b);

        String deviceName = "";
        String filepathName = "";

        // The null path is swapped for an empty string only for the log line; the bundle keeps
        // null.
        if(filepath == null)
        {
            filepathName = "";
        }
        else
        {
            filepathName = filepath;
        }

        Log.d(TAG, "Send Favorite input report: action = " + FavoriteInput.sReturnStringForActionType.get(action_type) +
                    "; videosource = " + VideoSource.sReturnStringForVideoSource.get(videoSource) +
                    "; tiletype = " + FavoriteInput.sReturnStringForTileType.get(tile_type) +
                    "; deviceName = " + deviceName +
                    "; filepath = " + filepathName);

    }

    /**
     * A null bitmap returns null without touching disk. Otherwise the image is written as PNG,
     * where the quality value has no effect, and the matching path is returned. If the file cannot
     * be opened, it is deleted and null is returned.
     */
    private String storeThumbnailToFile(Bitmap bitmap, int videoSource)
    {
        String retFilePath = null;
        File file = null;
        OutputStream fOut = null;

        if(bitmap != null)
        {
            try
            {
                file = new File("/data/filetransfer", getThumbnailFileName(videoSource));
                fOut = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                // Readable by every user, so readers other than this app can open the file at the
                // path sent to the MCU.
                file.setReadable(true, false);
                retFilePath = getThumbnailFilepath(videoSource);
            }
            catch(FileNotFoundException e)
            {
                if( file != null )
                {
                    file.delete();
                }
                Log.e(TAG, "Exception when trying to save " + getThumbnailFileName(videoSource), e);
            }
            finally
            {
                // The finally block flushes and closes the stream on both success and failure; a
                // close error is only logged.
                if(fOut != null)
                {
                    try
                    {
                        fOut.flush();
                        fOut.close();
                    }
                    catch(IOException ie)
                    {
                        Log.e(TAG, "Exception when trying to flush and close " + getThumbnailFileName(videoSource), ie);
                    }
                }
            }
        }
        return retFilePath;
    }

    /**
     * Built from the same file name as the write above, so the returned path matches the written
     * file.
     */
    private String getThumbnailFilepath(int videoSource)
    {
        return "/data/filetransfer/" + getThumbnailFileName(videoSource);
    }

    private String getThumbnailFileName(int videoSource)
    {
        // The name combines calling user id and source number, e.g. user 0 and source 3 give
        // "thumbnail-u0-3.bmp". Each pair keeps one file, which FileOutputStream truncates on the
        // next save.
        return "thumbnail-u" + UserHandle.getCallingUserId() + "-" + Integer.toString(videoSource) + ".bmp";
    }

}
