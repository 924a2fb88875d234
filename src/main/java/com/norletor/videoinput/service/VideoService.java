/*
 * Bridges bound client apps, the system video switcher service and the MCU service to select video
 * inputs, track which inputs are physically connected, and drive connection toasts, preview
 * captures and the freeze frame overlay. onCreate gets both system services, obtains their
 * Messengers, subscribes to MCU message groups and starts a timer that polls the MCU for
 * connection status until it reports ready. MCU status messages update the shared connected-source
 * set, and each change goes both to the local switcher handler (toasts, captures) and to every
 * subscribed client. Clients talk only through the Messenger returned by onBind and are answered
 * through the subscription tracker. Switches from toasts, CEC broadcasts or clients all end in
 * switchSource or selectInput, which set the switcher source, report it to the MCU and, for
 * switchSource, bring the monitor view to the front. Static fields hold state that other classes
 * read and that outlives one service instance.
 */
package com.norletor.videoinput.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.ISMARTMCUService;
import android.os.ISMARTVideoSwitcherService;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SMARTBuild;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import com.norletor.commonframework.CommonFrameworkUtils;
import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.commonframework.hardware.Hardware;
import com.norletor.commonframework.hardware.Legacy;
import com.norletor.lib.scaler.ServiceMessages.BoardUtils;
import com.norletor.lib.scaler.ServiceMessages.VideoSource;
import com.norletor.videoinput.DataAnalytics.InputSwitchingEvent;
import com.norletor.videoinput.FreezeFrame;
import com.norletor.videoinput.IFreezeFrameStatusFeedback;
import com.norletor.videoinput.IGlobalToastFeedback;
import com.norletor.videoinput.IServiceConnector;
import com.norletor.videoinput.MonitorViewActivity;
import com.norletor.videoinput.VideoInputApp;
import com.norletor.videoinput.VideoSelectActivity;
import com.norletor.videoinput.customviews.ToastViewIQ;
import com.norletor.videoinput.toasts.CustomToastManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Implements four callback interfaces so that toasts, the freeze frame overlay, VideoSelect and
 * PreviewManager can call back into the service, which is handed to them as "this" in onCreate.
 */
public class VideoService extends Service implements IGlobalToastFeedback,
        IFreezeFrameStatusFeedback, IServiceConnector, IService {
    static final String TAG = "VideoService";
    // the key of Settings.Global.HDMI_CONTROL_ENABLED, which SDK 35 no longer names
    private static final String HDMI_CONTROL_ENABLED = "hdmi_control_enabled";

    /**
     * Non-null only while a de-bounce reset is pending;
     * postDelayToIgnoreCecActiveSourceTriggeredByPreview sets it and its runnable nulls it, so at
     * most one reset is queued at a time.
     */
    private Handler onExtensionHandler = null;
    /**
     * Static, so the analytics tracker is created once per process and reused by later service
     * instances; onCreate builds it only when it is still null.
     */
    public static InputSwitchingEvent sInputSwitchingEvent = null;
    // Global Toast
    private ToastViewIQ globalToast;
    public static boolean bIsInitializedToMixPanel = false;

    private Context mContext;

    /**
     * Stays null until onCreate builds it, which is why setCurrentSelectedSource and the switcher
     * handler check it for null before use.
     */
    private IPreviewManager mPreviewManager = null;
    /**
     * Read once in onCreate; when true, connection toasts are never started and removing the
     * acetate layer may leave freeze frame disabled.
     */
    private boolean mIsNoIQMode = false;
    private CustomToastManager mCustomToastManager;

    /**
     * Receives events from the switcher service through mMyMessengerForSwitcherService, and also
     * the local 16 and 17 connect and disconnect messages posted by
     * updatePhysicalConnectSignalsContainerAndSendMsgIfRequired.
     */
    private SwitcherServiceMessageIncomingHandler mSSMsgIncomingHandler;
    private Messenger mMyMessengerForSwitcherService;
    private VideoSelect mVideoSelectObj;

    /**
     * Source of the last CEC active source command that was actually executed; 0 means none yet,
     * and the CEC receiver skips its log line in that case.
     */
    public static int sLastSourceIssueActiveSourceCommand = 0;
    /**
     * Compared against incoming CEC sources by the de-bounce in mIntentReceiver; this file only
     * reads it, and 0 means no source recorded.
     */
    public static int sLastVideoSourceSetByPreviewManager = 0;

    /**
     * While true, a CEC command naming the preview manager's source is ignored unless it repeats
     * the last executed CEC source; a matching broadcast or the 2500 ms runnable clears it.
     */
    public static boolean sIgnoreActiveSourceCommandExtension = false;
    /**
     * Static mirror of the overlay state, set and cleared together with every
     * reportFreezeFrameState call in this file and by the screen-off power message.
     */
    public static boolean mbFreezeFrameIQIsUp = false;
    /**
     * Updated only by acetateUpReceiver when the broadcast passes its checks; reportSwitchRequest
     * defers switches while this is true and freeze frame is not up.
     */
    public static boolean mbAcetateLayerIsUp = false;

    /**
     * Static and shared by every instance; addServiceMessageListener appends without checking for
     * duplicates, and each MCU message is passed to every entry before the handler's own switch.
     */
    public static List<IServiceObject> mServiceListenerList = new ArrayList<IServiceObject>();

    private ISMARTVideoSwitcherService mSvss = null;
    /**
     * Used as the tick period in milliseconds and, multiplied by 1000, as the total run time: 2000
     * * 1000 = 2,000,000 ms, about 33 minutes or up to 1000 queries, unless cancelled earlier.
     */
    private static int CONNECTION_STATUS_QUERY_TIMER_INTERVAL = 2000;

    /*
     * - Messenger are used for clients who bind to this service to send request
     * and receive response message. Messages with Client are defined by type
     * inbound and outbound
     */
    final Messenger mClientService = new Messenger(new ClientMessageIncomingHandler());

    /*
     * - Subscription tracker is a generic subscription tracker container that
     * holds list of subscriptor - Each subscription tracker has an internal
     * container
     */
    final ISubscriptionTracker mSubscriptionTracker = new SubscriptionTracker();

    /*
     * - Messenger are used for delivering message to other services - Messages
     * with other Services are defined by type inbound and outbound
     */
    private Messenger mMCUServiceMessenger = null;
    /**
     * Stays null if getMessenger fails in onCreate, in which case
     * sendMsgToSMARTVideoSwitcherService drops its messages without error.
     */
    private Messenger mSMARTVideoSwitcherServiceMessenger = null;

    private ISMARTMCUService mSmcus = null;

    /**
     * Holds the hardware-side source: source 6 is stored as 5 with mOpsVideoInput set to OPS1CC,
     * and getCurrentSelectedSource reverses that mapping when reporting.
     */
    private int mCurrentSelectedSource = 0;

    /**
     * Set by client message 14 when the capture request names source 5; while set, a disconnect of
     * source 5 removes it from capture even if it is not a selectable source.
     */
    private boolean mbIsOpsScreenCaptureRequired = false;
    private FreezeFrame mFreezeFrameIQ = null;

    /**
     * Set as replyTo on every message sent by sendMsgToMCUService, so MCU replies and
     * notifications arrive in IncomingMCUMessageHandler.
     */
    final Messenger mMessengerForMCUService = new Messenger(new IncomingMCUMessageHandler());

    /**
     * Static and reassigned in onCreate; the user foreground and background broadcasts compare the
     * current handle with it to decide whether this instance is active.
     */
    private static int mCurrentUserID = UserHandle.USER_OWNER;
    /**
     * Static Vector of connected source ids kept in the order they connected; message 20 falls
     * back to its first element, and onDestroy clears it so a later instance does not inherit
     * stale entries.
     */
    public static Vector<Integer> mPhysicalConnectedSignals = new Vector<Integer>(0);
    /**
     * Last OPS power state reported by MCU message 1016, starting at 1; switchSource notifies the
     * MCU with 1017 only while it is 2 or 3.
     */
    public static int mOpsPowerState = 1;

    /**
     * Marks that freeze frame was disabled because the acetate layer went up, so acetateUpReceiver
     * knows to re-enable it when the layer goes away.
     */
    public boolean mbDisabledFreezeFrameLEDForAcetate = false;
    /**
     * Together with mPendingVideoSwitchDeviceID holds one switch deferred by reportSwitchRequest;
     * a second deferred request overwrites the first, so only the latest is replayed.
     */
    private boolean mbIsVideoSwitchRequiredAfterAcetate = false;
    private int mPendingVideoSwitchDeviceID = 0;
    /**
     * Becomes true on the first status message 104 that marks the last input and is never reset;
     * clients that subscribe afterwards get message 40 at once.
     */
    private boolean mbVideoConnectionStatusReady = false;
    private CountDownTimer mTimerToQueryUsbAndVideoStatus = null;

    /**
     * False while the user who started this instance is in the background; acetate handling,
     * connection toasts and freeze frame requests are skipped then.
     */
    private boolean mbIsVideoServiceInstanceForUserActive = true;
    /**
     * Set by MCU message 1009 with arg1 0 and cleared by any other arg1; in no-IQ mode it keeps
     * freeze frame disabled after the acetate layer is removed.
     */
    private boolean mbInPowerStateWithScreenOff = false;

    /**
     * Records which OPS input lies behind hardware source 5, since sources 5 and 6 are both
     * selected as hardware source 5.
     */
    private enum OPS_SWITCH_INPUT {
        NONE, OPS1, OPS1CC
    }
    
    /**
     * Only an initial value; every setCurrentSelectedSource call first resets it to NONE and then
     * sets it from the new source.
     */
    private OPS_SWITCH_INPUT mOpsVideoInput = OPS_SWITCH_INPUT.OPS1;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "onCreate - User" + SMARTUserHandle.getUserHandle());

        mContext = getApplicationContext();
        // The port name map depends on whether the board has a single USB-C port; it is built here
        // and rebuilt on locale changes so names follow the language.
        VideoSelectActivity.initializeInputIconMap(mContext);
        VideoSelectActivity.generateInputPortNameMap(mContext, isSingleUsbcPort());

        if (sInputSwitchingEvent == null) {
            sInputSwitchingEvent = new InputSwitchingEvent(mContext);
        }
        mIsNoIQMode = CommonFrameworkUtils.isNoIqEnabled(mContext);

        // bind SMARTVideoSwitcherService for video switch action, get input
        // signals
        IBinder b = (IBinder) getSystemService("SMARTVideoSwitcherService");
        // asInterface returns null when the binder is null, so every later mSvss call relies on
        // the service being present.
        mSvss = ISMARTVideoSwitcherService.Stub.asInterface(b);

        // create a message handler to handle videoswitcher service messages
        mSSMsgIncomingHandler = new SwitcherServiceMessageIncomingHandler(
                mContext);

        mMyMessengerForSwitcherService = new Messenger(mSSMsgIncomingHandler);

        try {
            mSMARTVideoSwitcherServiceMessenger = mSvss.getMessenger();
            // register to listen video switcher service events
            mSvss.registerToEventListener(mMyMessengerForSwitcherService);

        } catch (RemoteException e1) {
            Log.e(TAG,
                    "Failed on AIDL call to getMessenger from SMART Video Switcher Service.");
        }

        // Recorded once per instance; the foreground and background broadcasts are matched against
        // this value.
        mCurrentUserID = SMARTUserHandle.getUserHandle();

        // get hooked to MCU service for control request
        IBinder br = (IBinder) getSystemService("SMARTMCUService");
        // bind MCU Service
        mSmcus = ISMARTMCUService.Stub.asInterface(br);

        try {
            // On failure the messenger stays null; sendMsgToMCUService then drops messages
            // silently and CustomToastManager is built with that null.
            mMCUServiceMessenger = mSmcus.getMessenger();
        } catch (RemoteException e1) {
            Log.e(TAG, "Failed on AIDL call to getMessenger from MCU service.");
        }

        // create global instances
        mPreviewManager = new PreviewManager(mSvss, mSubscriptionTracker,
                mContext);
        globalToast = new ToastViewIQ(mContext, this);
        mCustomToastManager = new CustomToastManager(mContext,
                mMCUServiceMessenger);

        // Subscribe to the MCU message groups at startup
        sendMsgToMCUService(1, 1000, 0, null, null);
        sendMsgToMCUService(1, 100, 0, null, null);
        sendMsgToMCUService(1, 1200, 0, null, null);
        sendMsgToMCUService(1, 1800, 0, null, null);

        // The service is passed in and also set as feedback, so overlay requests come back through
        // removeFreezeFrameRequest and removeFreezeFrame.
        mFreezeFrameIQ = new FreezeFrame(mContext, this, null, null, true);
        mFreezeFrameIQ.setFeedback(this);

        IntentFilter filter = new IntentFilter("norletor.intent.action.ACETATE_SHOWHIDE");
        registerReceiver(acetateUpReceiver, filter);

        // One receiver serves user switching, locale changes and CEC active source commands;
        // mIntentReceiver tells them apart by action string.
        IntentFilter userIntentFilter = new IntentFilter();
        userIntentFilter.addAction(Intent.ACTION_USER_BACKGROUND);
        userIntentFilter.addAction(Intent.ACTION_USER_FOREGROUND);
        userIntentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        userIntentFilter.addAction("com.norletor.videoinput.IQ_SEND_HDMI_CEC_ACTIVE_SOURCE");

        registerReceiver(mIntentReceiver, userIntentFilter);

        // start a timer to query MCU for usb and video status from time to time
        // until the connection status is reported as ready.
        mTimerToQueryUsbAndVideoStatus = new CountDownTimer(CONNECTION_STATUS_QUERY_TIMER_INTERVAL * 1000, CONNECTION_STATUS_QUERY_TIMER_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.i(TAG, "Query video and usb connection status in every 2 seconds.");
                sendMsgToMCUService(103, 0, 0, null, null);
            }

            @Override
            public void onFinish() {
            }
        }.start();

        // Built after the managers and messengers above, since it receives this service and may
        // use them through the interfaces it implements.
        mVideoSelectObj = new VideoSelect(this, mContext);

        // Runs last, so the global CEC setting is corrected only after all service connections are
        // in place.
        handleCecDefaultSettings(mContext);

    }

    /*
     * Align the global HDMI CEC setting with the CEC status property when CEC
     * is optional on this hardware.
     */
    private void handleCecDefaultSettings(Context context) {
        if (Hardware.nonNullStringValue("video.inputs.cec.$status").equals("optional")) {
            boolean CecStatus = SystemProperties.getBoolean("persist.hdmi.cec.status",
                    Hardware.boolValue("video.inputs.cec.default", Legacy.fallback(false)));
            boolean VendorCecStatus = Settings.Global.getInt(
                    context.getContentResolver(),
                    HDMI_CONTROL_ENABLED, 1) == 1;
            if (CecStatus != VendorCecStatus) {
                Log.d(TAG, "CEC status = " + CecStatus
                        + " and global Setting HDMI_CONTROL_ENABLED = "
                        + (VendorCecStatus ? 1 : 0)
                        + " are different: updating global Setting "
                        + "HDMI_CONTROL_ENABLED to "
                        + (CecStatus ? 1 : 0));
                Settings.Global.putInt(context.getContentResolver(),
                        HDMI_CONTROL_ENABLED, CecStatus ? 1: 0);
            }
        }
    }
    
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        // The Vector is static, so without this a new instance in the same process would start
        // with connections from the old one.
        mPhysicalConnectedSignals.clear();

        // Unsubscribe from the MCU message groups on shutdown
        sendMsgToMCUService(2, 1000, 0, null, null);
        sendMsgToMCUService(2, 100, 0, null, null);
        sendMsgToMCUService(2, 1200, 0, null, null);
        sendMsgToMCUService(2, 1800, 0, null, null);

        mCustomToastManager.onDestroy();
        // Cleared after onDestroy so the released manager cannot be reached through this instance.
        mCustomToastManager = null;

        unregisterReceiver(acetateUpReceiver);
        unregisterReceiver(mIntentReceiver);
        // Registered by the switcher message handler on Phantom Train builds
        if (SMARTBuild.isPhantomTrain()) {
            mContext.unregisterReceiver(mSSMsgIncomingHandler.mTouchAvailabilityReceiver);
        }
        // The MCU may not have reported ready yet
        mTimerToQueryUsbAndVideoStatus.cancel();
        // Removes the overlay window directly; mbFreezeFrameIQIsUp is not changed here.
        mFreezeFrameIQ.removeFreezeFrameOverlay();

        try {
            Log.d(TAG,
                    "Video service unsubscribes from system video switcher service.");
            // deregister video switcher service event listener
            mSvss.deregisterFromEventListener(mMyMessengerForSwitcherService);

        } catch (RemoteException e) {
            Log.e(TAG,
                    "Failed on AIDL call to deregister from system video switcher service.");
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mClientService.getBinder();
    }

    @Override
    public void reportSwitchRequest(int deviceId) {
        sInputSwitchingEvent.track(InputSwitchingEvent.SwitchingReason.SR_TOAST, deviceId);

        // While the acetate layer is up, defer the switch until it is removed
        if (!mbFreezeFrameIQIsUp && mbAcetateLayerIsUp) {
            mbIsVideoSwitchRequiredAfterAcetate = true;
            mPendingVideoSwitchDeviceID = deviceId;
            return;
        }

        switchSource(deviceId, InputSwitchingEvent.SwitchingReason.SR_TOAST.ordinal());
    }

    private void selectInput(Message theMessage) {
        // Stop any running screen capture for usb input
        mPreviewManager.stopCaptureInputVideoBitmaps();

        try {
        	// arg1 is the requested source and arg2 is handed on as the third SetVideoSource
        	// argument. The switcher gets the mapped source while the MCU gets the raw arg1: for
        	// arg1 6 the switcher receives 5 and message 101 carries 6.
        	setCurrentSelectedSource(theMessage.arg1);
            mSvss.SetVideoSource(mCurrentSelectedSource, false,
                    theMessage.arg2);

            // Send MCU Service the video source information
            sendMsgToMCUService(101, theMessage.arg1, 0, null, null);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed on AIDL call to setVideoSource.");
        }
    }

    /**
     * This method will check if the given activity is at the top of the
     * running task
     * 
     * @param activityName fully qualified class name of the activity
     * @return true if the activity is in foreground
     */
    private boolean isActivityInForeground(String activityName) {

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningTaskInfo> recentTasks = am
                    .getRunningTasks(1);
            if (recentTasks != null && !recentTasks.isEmpty()) {
                String topActivityClassName = recentTasks.get(0).topActivity
                        .getClassName();
                // The resizable activity of a pair stands in for the original one.
                return (topActivityClassName.equalsIgnoreCase(activityName)
                        || topActivityClassName.equalsIgnoreCase(activityName + "Resizable"));
            }
        }
        return false;
    }

    private void sendReplyMsgWithFreezeFrameSnapShot(Bitmap screencapture) {
        // Reply 26 with arg1 1 carries the bitmap in obj and goes to every subscriber; any
        // exception while sending is printed and swallowed.
        try {
            Message msg = Message.obtain(null, 26, 1, 0);
            msg.obj = screencapture;
            mSubscriptionTracker.sendMsgToSubscriptors(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleFreezeFrameRequest(boolean requestFreezeOn, Bitmap backgroundSnapshot) {

        if (requestFreezeOn && !mFreezeFrameIQ.isFrozen()) {
            mFreezeFrameIQ.reportFreezeFrameState(true, backgroundSnapshot);
            mbFreezeFrameIQIsUp = true;
        } else if (!requestFreezeOn && mFreezeFrameIQ.isFrozen()) {
            mFreezeFrameIQ.reportFreezeFrameState(false, null);
            mbFreezeFrameIQIsUp = false;
        }
    }

    @Override
    public void removeFreezeFrameRequest() {
        removeFreezeFrame();
    }

    @Override
    public void removeFreezeFrame() {
        if (mFreezeFrameIQ.isFrozen()) {
            mFreezeFrameIQ.reportFreezeFrameState(false, null);
            mbFreezeFrameIQIsUp = false;
        }
    }

    /**
     * Broadcast receiver for acetate up status
     */
    private final BroadcastReceiver acetateUpReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bd = intent.getExtras();

            // query Monitor View activity is in foreground or not
            boolean isUserOnExternalInput = isActivityInForeground("com.norletor.videoinput.MonitorViewActivity");

            if (bd != null && !isUserOnExternalInput && mbIsVideoServiceInstanceForUserActive) {

                // In no IQ mode, freeze frame stays disabled while the power
                // state has the screen off
                boolean isNoIQEnabled = mIsNoIQMode;
                if (isNoIQEnabled) {
                    isNoIQEnabled = mbInPowerStateWithScreenOff;
                }
                // Bundle.getBoolean yields false when "isShowing" is absent, so such a broadcast
                // is treated as the layer being removed.
                mbAcetateLayerIsUp = bd.getBoolean("isShowing");

                // Acetate layer is up and Freeze Frame IQ is not shown
                if (mbAcetateLayerIsUp && !mFreezeFrameIQ.isFrozen()) {
                    mbDisabledFreezeFrameLEDForAcetate = true;
                    mFreezeFrameIQ.enableFreezeFrameFeature(false);
                    Log.d(TAG,
                            "Acetate Layer Up - Disabling Freeze Frame Functionality");
                }
                // Acetate layer is removed and freeze frame was disabled due
                // to the acetate layer or is not frozen
                else if (!mbAcetateLayerIsUp
                        && (mbDisabledFreezeFrameLEDForAcetate || !mFreezeFrameIQ
                                .isFrozen())) {
                    mbDisabledFreezeFrameLEDForAcetate = false;
                    if (!isNoIQEnabled) {
                        mFreezeFrameIQ.enableFreezeFrameFeature(true);
                        Log.d(TAG,
                                "Acetate Layer Removed - Enabling Freeze Frame Functionality");
                    } else {
                        Log.d(TAG,
                                "Acetate Layer Removed - Skip Enabling Freeze Frame Functionality");
                    }

                    // The deferred switch is replayed with the toast reason; it is not tracked
                    // again because reportSwitchRequest already tracked it.
                    if (mbIsVideoSwitchRequiredAfterAcetate) {
                        switchSource(mPendingVideoSwitchDeviceID,
                                InputSwitchingEvent.SwitchingReason.SR_TOAST.ordinal());
                        mbIsVideoSwitchRequiredAfterAcetate = false;
                        mPendingVideoSwitchDeviceID = 0;
                    }
                }
            }
        }
    };

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_USER_FOREGROUND)) {
                Log.d(TAG, "receive intent ACTION_USER_FOREGROUND: User"
                        + SMARTUserHandle.getUserHandle());

                // The active flag only changes when the current handle equals the user recorded in
                // onCreate, so broadcasts seen by another user's instance leave this one
                // unchanged.
                if (SMARTUserHandle.getUserHandle() == mCurrentUserID) {
                    mbIsVideoServiceInstanceForUserActive = true;
                }
            } else if (intent.getAction().equals(Intent.ACTION_USER_BACKGROUND)) {
                Log.d(TAG, "receive intent ACTION_USER_BACKGROUND: User"
                        + SMARTUserHandle.getUserHandle());

                if (SMARTUserHandle.getUserHandle() == mCurrentUserID) {
                    mbIsVideoServiceInstanceForUserActive = false;
                }
            } else if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                Log.d(TAG, "receive intent ACTION_LOCALE_CHANGED: User"
                        + SMARTUserHandle.getUserHandle());
                // Reinitialize the port name.
                VideoSelectActivity.generateInputPortNameMap(mContext, isSingleUsbcPort());
            } else if (intent.getAction().equals("com.norletor.videoinput.IQ_SEND_HDMI_CEC_ACTIVE_SOURCE")) {
                Bundle bd = intent.getExtras();
                if (bd != null) {
                    int portNumber = bd.getInt("cec_port_number");
                    // Ports 1, 2 and 3 map to sources 1, 2 and 7; any other port gives 0, which
                    // skips the switch but still runs the de-bounce checks below.
                    int source = convertCecPortNumberToVideoSource(portNumber);
                    if (source != 0) {
                        Log.d(TAG, "com.norletor.videoinput.IQ_SEND_HDMI_CEC_ACTIVE_SOURCE: "
                                + "Active Source command received: "
                                + VideoSource.sReturnStringForVideoSource.get(source));
                    }
                    if (sLastVideoSourceSetByPreviewManager != 0) {
                        Log.d(TAG, "com.norletor.videoinput.IQ_SEND_HDMI_CEC_ACTIVE_SOURCE: "
                                + "last source set by PreviewManager: "
                                + VideoSource.sReturnStringForVideoSource.get(sLastVideoSourceSetByPreviewManager));
                    }

                    /*
                     * VideoSelectActivity has to be excluded because a source
                     * switched manually should not be altered by CEC
                     */
                    if (source != 0 && !VideoSelectActivity.bActive) {
                        /*
                         * De-bounce: ignore the CEC source command if it
                         * matches the source set by Preview Manager during the
                         * extension period and it is not the source of the
                         * last executed CEC command
                         */
                        boolean bIgnoreCecSignals = sIgnoreActiveSourceCommandExtension
                                && source == sLastVideoSourceSetByPreviewManager
                                && source != sLastSourceIssueActiveSourceCommand;

                        if (!bIgnoreCecSignals) {
                            // did not encounter de-bounce
                            Log.i(TAG,
                                    "execute com.norletor.videoinput.IQ_SEND_HDMI_CEC_ACTIVE_SOURCE: "
                                            + VideoSource.sReturnStringForVideoSource
                                                    .get(source));
                            sLastSourceIssueActiveSourceCommand = source;
                            sInputSwitchingEvent.track(InputSwitchingEvent.SwitchingReason.SR_CEC_ACTIVESOURCE, source);
                            switchSource(source,
                                    InputSwitchingEvent.SwitchingReason.SR_CEC_ACTIVESOURCE
                                            .ordinal());
                        }
                    }

                    // Now the Preview Manager called command had been issued
                    // and executed - Then stop the de-bounce registration
                    if (sIgnoreActiveSourceCommandExtension
                            && source == sLastVideoSourceSetByPreviewManager) {
                        sIgnoreActiveSourceCommandExtension = false;
                        Log.d(TAG, "com.norletor.videoinput.IQ_SEND_HDMI_CEC_ACTIVE_SOURCE: "
                                + "Active Source command set sIgnoreActiveSourceCommandExtension to false");
                    }

                    if (sLastSourceIssueActiveSourceCommand != 0) {
                        Log.d(TAG,
                                "com.norletor.videoinput.IQ_SEND_HDMI_CEC_ACTIVE_SOURCE: "
                                        + "last Active source command executed: "
                                        + VideoSource.sReturnStringForVideoSource
                                                .get(sLastSourceIssueActiveSourceCommand));
                    }
                }
            }

        }
    };

    private class IncomingMCUMessageHandler extends Handler {

        @Override
        public void handleMessage(Message theMessage) {
            /*
             * Loop thru list of service objects and their callback(s) for
             * message received from MCU service
             */
            Iterator<IServiceObject> iterator = mServiceListenerList.iterator();
            while (iterator.hasNext()) {
                IServiceObject so = iterator.next();
                so.mcuMessageCallback(theMessage);
            }

            switch (theMessage.what) {
                case 104:
                    // usb and video connection status notification
                    Bundle b = theMessage.getData();
                    if (b != null) {
                        boolean bVideoConnected = b.getBoolean("videoConnected", false);
                        Log.d(TAG, "Received usb and video status notification from MCU "
                                        + VideoSource.sReturnStringForVideoSource.get(theMessage.arg1)
                                + "; videoConnected = " + bVideoConnected
                                + "; is last input (arg2) = " + theMessage.arg2);

                        updatePhysicalConnectSignalsContainerAndSendMsgIfRequired(theMessage.arg1, bVideoConnected);

                        // when connection status has been update for all video
                        // source,
                        // cancel the timer to query MCU for usb and video
                        // connection status.
                        if (!mbVideoConnectionStatusReady && theMessage.arg2 == 1) {
                            Log.d(TAG, "Connection status is ready. Set flag and cancel timer "
                                            + "to resend  MSG_VIDEO_CONNECTION_STATUS_IS_READY");
                            mTimerToQueryUsbAndVideoStatus.cancel();
                            mbVideoConnectionStatusReady = true;
                            mSubscriptionTracker.sendMsgToSubscriptors(Message.obtain(null, 40));
                        }
                    }
                    break;

                case 1006:
                    // The power messages 1006, 1010 and 1011 only suspend input-switch tracking
                    // under the arg1 values checked here, so switches made during those states are
                    // not recorded.
                    if (theMessage.arg1 == 1) {
                        sInputSwitchingEvent
                                .suspendTracking(InputSwitchingEvent.SwitchingReason.SR_POWER_UPDATE_STATE);
                    }
                    break;

                case 1009:
                    // arg1 0 takes the screen-off branch; any other value restores tracking, tells
                    // the MCU 109 with arg1 1 and re-enables freeze frame unconditionally.
                    if (theMessage.arg1 == 0) {
                        sInputSwitchingEvent
                                .suspendTracking(InputSwitchingEvent.SwitchingReason.SR_POWER_READY_STATE);

                        mbInPowerStateWithScreenOff = true;

                        // Disable freeze frame while the screen is off
                        if (mFreezeFrameIQ.isFrozen()) {
                            mFreezeFrameIQ.enableFreezeFrameFeature(false);
                            mbFreezeFrameIQIsUp = false;
                        }
                    } else {
                        sInputSwitchingEvent
                                .restoreTracking(InputSwitchingEvent.SwitchingReason.SR_POWER_ON_STATE);
                        mbInPowerStateWithScreenOff = false;

                        sendMsgToMCUService(109, 1, 0, null, null);

                        mFreezeFrameIQ.enableFreezeFrameFeature(true);
                    }
                    break;

                case 1010:
                    if (theMessage.arg1 == 1) {
                        sInputSwitchingEvent
                                .suspendTracking(InputSwitchingEvent.SwitchingReason.SR_POWER_REBOOT_STATE);
                    }
                    break;

                case 1011:
                    if (theMessage.arg1 == 0 || theMessage.arg1 == 1) {
                        sInputSwitchingEvent
                                .suspendTracking(InputSwitchingEvent.SwitchingReason.SR_POWER_UPDATE_STATE);
                    }
                    break;

                case 1016:
                    // Track the OPS power state
                    Log.d(TAG, "OpsPowerState change from " + mOpsPowerState + " to " + theMessage.arg1);
                    mOpsPowerState = theMessage.arg1;
                    break;
                default:
                    // unrecognized message type
                    break;
            }

        }
    }

    /*
     * - Handler of incoming messages from clients. These messages include - 1.
     * message that subscribes a client of video source status 2. message that
     * unsubscribes a client of video source status 3. message to switch to
     * specified video source
     */
    private class ClientMessageIncomingHandler extends Handler {
        @Override
        public void handleMessage(Message theMessage) {
            switch (theMessage.what) {
                case 10:
                    // register client for subscription of video source status
                    // update
                    mSubscriptionTracker.registerToSubscription(theMessage.replyTo);

                    // reply message to notify client that video connection
                    // status is ready
                    // MSG_VIDEO_CONNECTION_STATUS_IS_READY
                    if (mbVideoConnectionStatusReady) {
                        sendMsg(theMessage.replyTo, 40, 0, 0);
                    }
                    break;

                case 11:
                    // deregister client from subscription of video source
                    // status update
                    mSubscriptionTracker.deregisterFromSubscription(theMessage.replyTo);
                    break;

                case 12:
                    selectInput(theMessage);
                    break;

                case 14:

                    // With arg2 1 capture of all inputs starts, including OPS only when arg1 is 5;
                    // otherwise source 5 is taken out of capture.
                    if (theMessage.arg2 == 1) {
                        // start video connection status update notification

                        if (theMessage.arg1 == 5) {
                            mPreviewManager.startCaptureAllInputVideoBitmaps(true);
                            mbIsOpsScreenCaptureRequired = true;
                        } else {
                            mPreviewManager.startCaptureAllInputVideoBitmaps(false);
                            mbIsOpsScreenCaptureRequired = false;
                            mPreviewManager.removeVideoSourceToCapture(5);
                        }
                    }

                    Log.d(TAG, "Receive message to request bitmap of video source " + VideoSource.sReturnStringForVideoSource.get(theMessage.arg1));

                    Message responseMessage;
                    // Three answers go to all subscribers: 16 when connected without a cached shot
                    // (capture starts), 15 with the cached bitmap while capture refreshes it, and
                    // 17 when the source is not connected.
                    if (mPhysicalConnectedSignals.contains(theMessage.arg1) &&
                            mPreviewManager.getScreenShotCache(theMessage.arg1) == null) {

                        Log.d(TAG, "There is a physcial connection in video source " + VideoSource.sReturnStringForVideoSource.get(theMessage.arg1));

                        responseMessage = Message.obtain(null, 16, theMessage.arg1, 0);

                        // The cache is not available and initiate a capturing
                        // operation
                        mPreviewManager.addVideoSourceToCapture(theMessage.arg1);

                    } else if (mPhysicalConnectedSignals.contains(theMessage.arg1)
                            && mPreviewManager.getScreenShotCache(theMessage.arg1) != null) {

                        Log.d(TAG, "There is a screen shot cache for video source " + VideoSource.sReturnStringForVideoSource.get(theMessage.arg1));

                        responseMessage = Message.obtain(null, 15, theMessage.arg1, 0);
                        // sending the screen capture image
                        responseMessage.obj = mPreviewManager.getScreenShotCache(theMessage.arg1);
                        // The cache is available and start capturing operation
                        // to update the screen image
                        mPreviewManager.addVideoSourceToCapture(theMessage.arg1);
                    } else {
                        Log.d(TAG, "There is no physcial connection in video source " + VideoSource.sReturnStringForVideoSource.get(theMessage.arg1));
                        responseMessage = Message.obtain(null, 17, theMessage.arg1, 0);
                    }

                    mSubscriptionTracker.sendMsgToSubscriptors(responseMessage);
                    break;

                case 18:
                    // Stop preview capturing
                    mPreviewManager.stopCaptureInputVideoBitmaps();

                    // After preview capture stops, the CEC de-bounce is cleared after 2500 ms,
                    // unless a matching CEC command clears it earlier.
                    postDelayToIgnoreCecActiveSourceTriggeredByPreview();

                    break;

                case 23: {
                    // reply with the physical connection status of the source
                    int messageStatusType;
                    // Answers only from the connected-source set, without touching captures: 16 if
                    // arg1 is connected, 17 if not.
                    if (mPhysicalConnectedSignals.contains(theMessage.arg1)) {
                        messageStatusType = 16;
                    } else {
                        messageStatusType = 17;
                    }
                    Message statusMessage = Message.obtain(null, messageStatusType, theMessage.arg1, 0);
                    mSubscriptionTracker.sendMsgToSubscriptors(statusMessage);
                    break;
                }

                case 25:
                    Bitmap backgroundSnapshot = null;

                    try {
                        // On boards that switch input through a TV view the snapshot comes from
                        // the switcher service, otherwise from the freeze frame overlay; a
                        // RemoteException is printed and no reply is sent.
                        if (BoardUtils.isTvViewRequiredToSwitchInput()) {
                            backgroundSnapshot = mSvss.getVideoInputScreenCapture();
                        } else {
                            backgroundSnapshot = mFreezeFrameIQ.takeBackgroundSnapshot();
                        }

                        sendReplyMsgWithFreezeFrameSnapShot(backgroundSnapshot);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                    
                case 39:
                    Log.i(TAG, "Receive message MSG_SELECT_INPUT_VIDEO_SOURCE_WITH_DELAY to set video source to " + theMessage.arg1);
                    try {
                        // The 300 ms sleep runs on this handler's thread, so every later client
                        // message waits at least that long.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Failed to insert delay to SetVideoSource.");
                    }
                    selectInput(theMessage);
                    break;

                case 38:
                    Log.d(TAG, "setVideoSource to NONE");
                    try {
                        // Selects source 0 and passes the current time truncated to int as the
                        // third argument; mCurrentSelectedSource keeps its old value.
                        mSvss.SetVideoSource(0, false, (int) System.currentTimeMillis());

                        sendMsgToMCUService(101, 0, 0, null, null);
                    } catch (RemoteException e) {
                        Log.e(TAG, "Failed on AIDL call to setVideoSource to none.");
                    }
                    break;

                case 36:
                    // Re-broadcasts arg1 unchanged as message 36 to every subscriber.
                    mSubscriptionTracker.sendMsgToSubscriptors(Message.obtain(null, 36, theMessage.arg1, 0));
                    break;

                case 31:
                    // arg2 above 0 means a delay in milliseconds, slept only where
                    // BoardUtils.isCasper() holds; on other boards it only selects the retry
                    // count. Example: arg2 500 sleeps 500 ms there and then requests with retries.
                    if (theMessage.arg2 > 0) {
                        // Delay the capture on Casper boards
                        if (BoardUtils.isCasper()) {
                            try {
                                Thread.sleep(theMessage.arg2);
                            } catch (InterruptedException e) {
                            }
                        }

                        mPreviewManager.recentScreenShotRequest(theMessage.arg1, PreviewManager.RETRY_ON_COLLECTING_RECENT_THUMBNAILS);
                    } else {
                        mPreviewManager.recentScreenShotRequest(theMessage.arg1, 0);
                    }
                    break;

                case 29:
                    mPreviewManager.removeScreenShotCache(theMessage.arg1);
                    break;

                case 27:
                    // Passed on to the switcher service with both arguments zero; the client's own
                    // arguments are dropped.
                    sendMsgToSMARTVideoSwitcherService(27, 0, 0);

                    break;

                case 19:
                    // re-send the video source once the lights are on...
                    try {
                        // Only after a resume from suspend-to-RAM is the current source sent again
                        // and the MCU asked (103) to report connection status anew.
                        if (mSvss.isResumedFromSuspendToRam(true)) {
                            mSvss.SetVideoSource(mCurrentSelectedSource, false, 0);

                            mMCUServiceMessenger.send(Message.obtain(null, 103, 0, 0));
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG,
                                "Failed on AIDL call to resend setVideoSource.");
                    }
                    break;

                case 20:
                    try {
                        if (mSvss.isResumedFromSuspendToRam(true)) {
                            // Example: current source 7 not connected, connected set [2, 1]: 2 is
                            // chosen; with an empty set the source becomes 5. A source that is
                            // still connected is kept.
                            if (!mPhysicalConnectedSignals.contains(mCurrentSelectedSource)) {

                                Log.d(TAG, "Set one of the physical connected signal or default to OPS: "
                                        + VideoSource.sReturnStringForVideoSource.get(mCurrentSelectedSource));

                                // set one of the physical connected video source
                                // as the current select video source.
                                if (mPhysicalConnectedSignals.size() > 0) {
                                    setCurrentSelectedSource(mPhysicalConnectedSignals.firstElement());
                                } else {
                                    // default to OPS if no physical connected
                                    // signal.
                                    setCurrentSelectedSource(5);
                                }
                            }

                            Log.d(TAG, "Set the current select video source: " + VideoSource.sReturnStringForVideoSource.get(mCurrentSelectedSource));

                            // re-send the selected video source
                            mSvss.SetVideoSource(mCurrentSelectedSource, false, 0);

                            // send message to MCU Service to query MCU for USB
                            // and
                            // Video connection status
                            mMCUServiceMessenger.send(Message.obtain(null, 103, 0, 0));
                        }

                    } catch (RemoteException e) {
                        Log.e(TAG, "Failed on AIDL call to setVideoSource.");
                    }
                    break;

                default:
                    // unrecognized message type
                    Log.e(TAG,
                            "Unhandled message received in ClientMessageIncomingHandler: "
                                    + theMessage.what);
                    break;
            }
        }
    }

    @Override
    public void switchSource(int videoSource, int switchReason) {
        VideoSelectActivity.mbStopCollectingThumbnails = true;
        mPreviewManager.stopCaptureInputVideoBitmaps();

        /* send video source to SMART Video Switcher Service */
        try {
        	setCurrentSelectedSource(videoSource);
            mSvss.SetVideoSource(mCurrentSelectedSource, false, 0);

            sendMsgToMCUService(101, videoSource, 0, null, null);

            // Notify the MCU when switching to source 5 (not on AM models) or
            // source 6 while the OPS power state is 2 or 3
            String strEmbeddedModel = SystemProperties.get("persist.product.compmod.model", "");
            if (((videoSource == 5 && !strEmbeddedModel.contains("AM")) || videoSource == 6)
                    && (mOpsPowerState == 2
                            || mOpsPowerState == 3)) {
                sendMsgToMCUService(1017, 1, 0, null, null);
            }

            // Cleared before the activity is started, so the monitor view sees a real source
            // switch.
            MonitorViewActivity.mbDoesSwitchingToVideoSourceNoneHappen = false;

            Intent intent = VideoInputApp.getViewActivityIntent(getApplicationContext(),
                    ((VideoInputApp)getApplication()).mIsResizable);
            // REORDER_TO_FRONT brings an existing monitor view activity forward instead of
            // stacking a new one; the extras carry the new source.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra(MonitorViewActivity.INTENT_SELECT_VIDEO_SOURCE, videoSource);
            // Pass switch reason to MonitorViewActivity
            intent.putExtra("Report Switch Reason", switchReason);
            
            // Report the user switching to MonitorViewActivity
            intent.putExtra("Report User", SMARTUserHandle.getUserHandle());

            // Runs only when the switcher call above did not throw; a RemoteException skips the
            // MCU report and the activity start.
            startActivityAsUser(intent, UserHandle.CURRENT_OR_SELF);

        } catch (RemoteException e1) {
            Log.e(TAG, "Failed on AIDL call to setVideoSource.");
        }
    }
    
    /*************************************************************************
     * FOR TOAST
     **************************************************************************/

    private class SwitcherServiceMessageIncomingHandler extends Handler {

        public SwitcherServiceMessageIncomingHandler(Context context) {
            if (SMARTBuild.isPhantomTrain()) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.norletor.intent.TOUCH_AVAILABILITY");
                context.registerReceiver(mTouchAvailabilityReceiver, filter);
            }
        }
        /**
         * True while touch is reported unavailable; startToast then only marks the toast as
         * pending.
         */
        boolean bGettingReadyToastShown = false;
        int deviceID = 0;
        String newDeviceTitle = null;
        boolean bDelayShowToastView = false;
        boolean bToastViewShown = false;
        /**
         * Assigned a new main-looper Handler in the connect case just before startToast, so the
         * toast methods rely on a connect message having arrived first.
         */
        Handler handler;

        private void startToast() {
            // Posts the runnable with no delay unless the getting-ready state is active, in which
            // case the toast waits for touch to return.
            Log.d("VideoSelectServiceToast", "startToast");
            if (bGettingReadyToastShown) {
                bDelayShowToastView = true;
                return;
            }

            handler.postDelayed(runnable, 0);
        }

        public void showToast() {
            // Removes any queued runnable before posting, so at most one toast creation is
            // pending.
            Log.d("VideoSelectServiceToast", "showToast");
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 0);
        }

        private void delayToast() {
            // Cancels a queued toast but keeps it marked as pending, so the touch receiver shows
            // it again when touch returns.
            Log.d("VideoSelectServiceToast", "delayToast");
            handler.removeCallbacks(runnable);
            bDelayShowToastView = true;
        }

        private void stopToast() {
            // Cancels the queued toast and drops the pending mark, so returning touch does not
            // bring it back.
            Log.d("VideoSelectServiceToast", "stopToast");
            handler.removeCallbacks(runnable);
            bDelayShowToastView = false;
        }

        private Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Log.i("VideoSelectServiceToast", "createToast");
                bDelayShowToastView = false;
                bToastViewShown = true;
                Log.d("VideoSelectServiceToast", "runnable: call globalToast.createToast");
                globalToast.createToast(deviceID, newDeviceTitle);
            }
        };

        private BroadcastReceiver mTouchAvailabilityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // TOUCH_STATUS defaults to true, so a broadcast without it counts as touch
                // available. Losing touch removes a shown toast and marks it pending; touch
                // returning shows a pending toast.
                if (intent.getAction().equals("com.norletor.intent.TOUCH_AVAILABILITY")) {
                    boolean bTouchAvailable = intent.getBooleanExtra("com.norletor.intent.TOUCH_STATUS", true);
                    Log.i("VideoSelectServiceToast", "Received broadcast TOUCH_AVAILABILITY - TOUCH_STATUS was " + bTouchAvailable);

                    bGettingReadyToastShown = !bTouchAvailable;
                    if (!bTouchAvailable) {
                        if (bToastViewShown) {
                            Log.d("VideoSelectServiceToast", "mTouchAvailabilityReceiver: call globalToast.removeDevice");
                            globalToast.removeDevice(VideoSelectActivity.mSignalToPortNameMap.get(deviceID));
                            delayToast();
                        }
                    } else {
                        if (bDelayShowToastView) {
                            showToast();
                        }
                    }
                }
            }
        };

        @Override
        public void handleMessage(Message theMessage) {
            // Debug logging follows the preview manager's flag and stays off while the manager is
            // not built.
            boolean debugging = false;
            if (mPreviewManager != null) {
                debugging = mPreviewManager.getDebugging();
            }

            switch (theMessage.what) {
                case 30:
                    // Replies 0 while VideoSelectActivity is active and 6 for the OPS1CC input, as
                    // worked out by getCurrentSelectedSource.
                    int input = getCurrentSelectedSource();
                    Log.d(TAG,
                            "Received VideoSource.MSG_SERVICE_VIDEO_INPUT_SELECTED_REQUEST - response: "
                                    + VideoSource.sReturnStringForVideoSource.get(input));

                    // reply to video switcher service with the currently
                    // selected video source.
                    sendMsgToSMARTVideoSwitcherService(30, input, 0);
                    break;

                case 12:
                    // Forward it to client
                    mSubscriptionTracker.sendMsgToSubscriptors(theMessage);
                    break;

                case 22:
                    // Forward it to client
                    mSubscriptionTracker.sendMsgToSubscriptors(theMessage);
                    break;

                case 16:
                    if (debugging) {
                        Log.d(TAG,
                                "Receive message from system switcher service on physical connection of video source "
                                        + theMessage.arg1);
                    }

                    // Capture for a newly connected source starts only while the select screen is
                    // active and the source is selectable.
                    if (VideoSelectActivity.bActive
                            && VideoSource.AvailableVideoSelectSources
                                    .contains(theMessage.arg1)) {

                        mPreviewManager
                                .addVideoSourceToCapture(theMessage.arg1);
                    }

                    // check the availability of Monitor View Activity and Video
                    // Select Activity in the foreground
                    // prevent the display of notification toast in those
                    // activities
                    boolean isUserOnExternalInput = isActivityInForeground("com.norletor.videoinput.MonitorViewActivity");
                    boolean isUserOnSelectActivity = isActivityInForeground("com.norletor.videoinput.VideoSelectActivity");

                    boolean isVideoInputAppOnForegroundActivity = isUserOnExternalInput
                            || isUserOnSelectActivity;
                    // Sources 5 and 6 never raise a connection toast; a toast also needs IQ mode
                    // on, neither video input activity on top and this user instance active.
                    boolean isValidInputSource = !(theMessage.arg1 == 5
                            || theMessage.arg1 == 6);

                    if (!mIsNoIQMode) {
                        if (!isVideoInputAppOnForegroundActivity
                                && isValidInputSource
                                && mbIsVideoServiceInstanceForUserActive) {

                            newDeviceTitle = VideoSelectActivity.mSignalToPortNameMap
                                    .get(theMessage.arg1);

                            // The toast shows this device; a later connect before the runnable
                            // runs replaces it.
                            deviceID = theMessage.arg1;
                            handler = new Handler(Looper.getMainLooper());
                            startToast();
                        }
                    }
                    break;

                case 17:
                    if (debugging) {
                        Log.d(TAG,
                                "Receive message from system switcher service on physical disconnection of video source "
                                        + theMessage.arg1);
                    }

                    // prune the un-greped Bitmap
                    if (mbIsOpsScreenCaptureRequired
                            && theMessage.arg1 == 5) {
                        mPreviewManager
                                .removeVideoSourceToCapture(theMessage.arg1);
                    } else if (VideoSource.AvailableVideoSelectSources
                            .contains(theMessage.arg1)) {
                        mPreviewManager
                                .removeVideoSourceToCapture(theMessage.arg1);
                    }

                    // A toast still waiting for touch is cancelled, so it never appears for a
                    // device that has gone away.
                    if (bDelayShowToastView) {
                        stopToast();
                    }

                    bToastViewShown = false;
                    Log.d("VideoSelectServiceToast",
                            "MSG_INPUT_VIDEO_SIGNAL_DISCONNECT_NOTIFICATION: call globalToast.removeDevice");
                    // The toast entry is removed by port name, so sources missing from the map
                    // pass null to removeDevice.
                    globalToast.removeDevice(VideoSelectActivity.mSignalToPortNameMap
                            .get(theMessage.arg1));

                    break;

                case 24:

                    // arg1 1 asks for freeze on; while the monitor view is on top or this user is
                    // in the background, the request is echoed unchanged to subscribers.
                    boolean isUserOnExternalInput_MBFF = isActivityInForeground("com.norletor.videoinput.MonitorViewActivity");
                    boolean requestFreezeOn = (theMessage.arg1 == 1);
                    if (isUserOnExternalInput_MBFF || !mbIsVideoServiceInstanceForUserActive) {
                        Log.d(TAG, "Ignoring Freeze Frame IQ Request");
                        mSubscriptionTracker.sendMsgToSubscriptors(theMessage);
                    } else {
                        if (requestFreezeOn) {
                            try {
                                // A freeze-on request snapshots the background, shows the overlay
                                // and replies 26 with the bitmap; an off request removes the
                                // overlay and echoes the message.
                                Bitmap backgroundSnapshot = mFreezeFrameIQ.takeBackgroundSnapshot();
                                handleFreezeFrameRequest(requestFreezeOn, backgroundSnapshot);
                                sendReplyMsgWithFreezeFrameSnapShot(backgroundSnapshot);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        } else {
                            handleFreezeFrameRequest(requestFreezeOn, null);
                            mSubscriptionTracker.sendMsgToSubscriptors(theMessage);
                        }
                    }

                    break;

                case 13:
                    // active video source status
                    if (theMessage.arg1 == 1) {
                        if (VideoSelectActivity.bActive) {
                            Log.d(TAG, "Receive active video source status message from system switcher service: <STABLE>");
                        }

                        mPreviewManager.activeStableSignalDetected();
                    } else if (VideoSelectActivity.bActive) {
                        Log.d(TAG, "Receive active video source status message from system switcher service: <NOT STABLE>");

                    }

                    // Forward it to client
                    mSubscriptionTracker.sendMsgToSubscriptors(theMessage);
                    break;

                case 21:
                    // nothing to do
                    break;

                default:
                    // unrecognized message type
                    Log.e(TAG,
                            "Unhandled message received in SwitcherServiceMessageIncomingHandler: "
                                    + theMessage.what);
                break;
            }
        }
    }
    
    /*************************************************************************
     * IService Interface Function Definition - Implementation
     **************************************************************************/

    @Override
    public void sendMsgToMCUService(int msgType, int arg1, int arg2,
            Object obj, Bundle bundle) {
        Message theMessage = Message.obtain(null, msgType, arg1, arg2, obj);
        theMessage.replyTo = mMessengerForMCUService;
        if (bundle != null) {
            theMessage.setData(bundle);
        }

        // send message to MCU service using messenger
        try {
            if (mMCUServiceMessenger != null) {
                mMCUServiceMessenger.send(theMessage);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException is thrown during sending message to MCU service "
                            + msgType);
        }
    }

    @Override
    public void addServiceMessageListener(IServiceObject obj) {
        mServiceListenerList.add(obj);
    }

    @Override
    public void sendMsgToVideoService(int msgType, int arg1, int arg2) {
        Log.e(TAG, "THIS FUNCTION SHOULD NOT BE CALLED.");
    }

    private void sendMsgToSMARTVideoSwitcherService(int msgType, int arg1,
            int arg2) {
        Message theMessage = Message.obtain(null, msgType, arg1, arg2);
        // send message to SVSS using messenger
        try {
            if (mSMARTVideoSwitcherServiceMessenger != null) {
                mSMARTVideoSwitcherServiceMessenger.send(theMessage);
            }
        } catch (RemoteException e) {
            Log.e(TAG,
                    "RemoteException is thrown during sending message to SMARTVideoSwitcher service "
                            + msgType);
        }
    }

    private void sendMsg(Messenger msgnr, int msgType, int arg1, int arg2) {
        // Sends to a caller-supplied Messenger, such as a subscribing client's replyTo; a null
        // Messenger means nothing is sent.
        Message theMessage = Message.obtain(null, msgType, arg1, arg2);
        // send message using the given messenger
        if (msgnr != null) {
            try {
                msgnr.send(theMessage);
            } catch (RemoteException e) {
                Log.e(TAG,
                        "RemoteException is thrown during sending message to MCU service "
                                + msgType);
            }
        }
    }

    private void setCurrentSelectedSource(int iSource) {
        // Examples: 6 is stored as 5 with OPS1CC; 5 as 5 with OPS1; 7 or 9 stay as given with NONE
        // and are also recorded as the preview manager's most recent front source; any other value
        // is stored with NONE.
        mCurrentSelectedSource = iSource;
        mOpsVideoInput = OPS_SWITCH_INPUT.NONE;

        switch (iSource) {
        case 5:
            mCurrentSelectedSource = 5;
            mOpsVideoInput = OPS_SWITCH_INPUT.OPS1;
            break;
        case 6:
            // source 6 is selected on hardware source 5
            mCurrentSelectedSource = 5;
            mOpsVideoInput = OPS_SWITCH_INPUT.OPS1CC;
            break;
        case 7:
        case 9:
            if (mPreviewManager != null) {
                mPreviewManager.setMostRecentFrontSource(iSource);
            }
            break;
        }
    }

    private int getCurrentSelectedSource() {
        // Report no source while VideoSelectActivity is active
        if (VideoSelectActivity.bActive) {
            return 0;
        }

        switch (mCurrentSelectedSource) {
            case 5:
                // Translate the OPS switch input back to its source
                if (mOpsVideoInput == OPS_SWITCH_INPUT.OPS1) {
                    return 5;
                } else if (mOpsVideoInput == OPS_SWITCH_INPUT.OPS1CC) {
                    return 6;
                }
            default:
                break;
        }

        return mCurrentSelectedSource;
    }

    /*
     * Only a change of the connection status of a signal is forwarded; repeated
     * updates with the same status are filtered.
     */
    private void updatePhysicalConnectSignalsContainerAndSendMsgIfRequired(
            int videoSource, boolean bVideoConnected) {
        // Update the status bit according to the connection message received
        // from MCU service
        if (bVideoConnected) {
            if (!mPhysicalConnectedSignals.contains(videoSource)) {
                mPhysicalConnectedSignals.add(videoSource);
                Log.d(TAG, "Send MSG_INPUT_VIDEO_SIGNAL_CONNECT_NOTIFICATION to clients for signal: "
                                + VideoSource.sReturnStringForVideoSource.get(videoSource));

                // Send the signal connection notification to the local handler
                mSSMsgIncomingHandler
                        .sendMessage(Message
                                .obtain(null, 16, videoSource, 0));

                // Also to subscribed clients
                mSubscriptionTracker
                        .sendMsgToSubscriptors(Message
                                .obtain(null, 16, videoSource, 0));
            }
        } else {
            if (mPhysicalConnectedSignals.contains(videoSource)) {
                // The cast selects remove(Object); without it remove(int) would treat the source
                // as an index, so source 7 would remove the eighth element.
                mPhysicalConnectedSignals.remove((Integer) videoSource);
                Log.d(TAG, "Send MSG_INPUT_VIDEO_SIGNAL_DISCONNECT_NOTIFICATION to clients for signal: "
                                + VideoSource.sReturnStringForVideoSource.get(videoSource));

                // Send the signal disconnection notification to the local handler
                mSSMsgIncomingHandler
                        .sendMessage(Message
                                .obtain(null, 17, videoSource, 0));

                // Also to subscribed clients
                mSubscriptionTracker
                        .sendMsgToSubscriptors(Message
                                .obtain(null, 17, videoSource, 0));
            }
        }

        Log.d(TAG, "Total no. of connected signal = "
                + mPhysicalConnectedSignals.size());

    }
    
    /***
     * @return true for single usb-c configuration (any board other than Moose)
     *         otherwise false.
     */
    private boolean isSingleUsbcPort() {
        // The USB-C port count follows the board type only.
        return !BoardUtils.isMoose();
    }

    // Map a CEC port number to its video source
    private int convertCecPortNumberToVideoSource(int portNumber) {
        // Example: port 3 gives source 7, port 4 gives 0; the checks do not depend on each other,
        // so each port maps to one source at most.
        int source = 0;
        if (portNumber == 1) {
            source = 1;
        }
        if (portNumber == 2) {
            source = 2;
        }
        if (portNumber == 3) {
            source = 7;
        }
        return source;
    }

    // Clear the CEC active source de-bounce flag after a delay
    private void postDelayToIgnoreCecActiveSourceTriggeredByPreview() {
        // The null check means repeated stop messages within the window do not extend it: the flag
        // is cleared 2500 ms after the first one. The no-argument Handler runs the reset on the
        // calling thread's looper.
        if (onExtensionHandler == null) {
            onExtensionHandler = new Handler();
            onExtensionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "com.norletor.videoinput.IQ_SEND_HDMI_CEC_ACTIVE_SOURCE: "
                            + "postDelayToIgnoreCecActiveSourceTriggeredByPreview set "
                            + "sIgnoreActiveSourceCommandExtension to false");
                    sIgnoreActiveSourceCommandExtension = false;
                    onExtensionHandler = null;
                }
            }, 2500); // 500*5
        }
    }
}
