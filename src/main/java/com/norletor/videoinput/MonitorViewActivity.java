/*
 * A full-screen Android activity that shows the selected external video input and keeps a bound
 * video service and an MCU system service in step with it, talking to both through Messenger.
 * Commands and MCU replies reach the static mMessenger and are handled by IncomingCommandHandler.
 * Video-service notifications about signal stability, cable connect and disconnect, the active
 * window and freeze-frame snapshots are handled by IncomingVideoMessageHandler. Both handlers are
 * created on the thread that builds the activity and share its fields, above all
 * mCurrentVideoSource, mbIsSignalStabled and the compute-card flag. A source switch on a stable
 * signal first asks for a thumbnail of the current input and finishes when the service replies.
 * onResume re-announces the source from the intent, while onPause and onDestroy call dismiss,
 * which hands input back to Android.
 */
package com.norletor.videoinput;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.tv.TvView;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.ISMARTMCUService;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.norletor.commoncommandbar.CommonCommandBarManager;
import com.norletor.commoncommandbar.ICommonCommandBar;
import com.norletor.commoncommandbar.ICommonCommandBarListener;
import com.norletor.commoncommandbar.ICommonCommandBarStateListener;
import com.norletor.commoncommandbar.buttons.ButtonChangeEvent;
import com.norletor.commonframework.CommonFrameworkUtils;
import com.norletor.commonframework.SMARTUpdateService;
import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.commonframework.hardware.settings.HardwareSettingObserver;
import com.norletor.lib.scaler.ServiceMessages.BoardUtils;
import com.norletor.lib.scaler.ServiceMessages.VideoSource;
import com.norletor.libspm.SPMMessageHandler;
import com.norletor.videoinput.DataAnalytics.InputSwitchingEvent;
import com.norletor.videoinput.customviews.ConnectionStatusView;
import com.norletor.videoinput.customviews.ToastView;
import com.norletor.videoinput.customviews.ToastViewIQ;
import com.norletor.videoinput.customviews.TvViewHandler;
import com.norletor.videoinput.service.IActivityMethods;
import com.norletor.videoinput.service.VideoSelect;
import com.norletor.videoinput.service.VideoService;
import com.norletor.videomanagers.IPropertiesManager;
import com.norletor.videomanagers.PropertiesManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the callback interfaces of its helpers, and passes itself to ToastView,
 * ConnectionStatusView, FreezeFrame, PowerManager, TouchRectHandler and WallpaperManager, so their
 * feedback comes back to the methods below.
 */
public class MonitorViewActivity extends Activity implements IToastFeedback, IServiceConnector, IActivityMethods,
        IFreezeFrameStatusFeedback, IConnectionStatusFeedback, IOPSPowerStateStatus, IVisualStyleControl, IVideoTransitionControl {
    static final String TAG = "MonitorView";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so a recreated
     * activity starts from the same source, compute-card flag and embedded model.
     */
    static final String CURRENT_VIDEO_SOURCE_TAG = "MyCurrentVideoSource";
    static final String CURRENT_COMPUTE_CARD_CONNECTION_STATUS_TAG = "MyCurrentComputeCardConnectionStatus";
    static final String CURRENT_VIDEO_EMB_TAG = "MyCurrentEmbModel";

    private static final String PEN_UP_ACTION = "com.norletor.tool.pen.UP";
    private static final String ACTION_STOP_TV_APP = "com.smart.intent.action.STOP_TV_APP";
    /**
     * Set in onResume and cleared in onPause; proximity, returnToInputLobby, key forwarding and
     * the acetate receiver only act while it is true.
     */
    public static boolean bActive = false;
    /**
     * Updated by acetateUpReceiver from the "isShowing" extra; while true the back key is
     * swallowed and onPause leaves the freeze-frame button alone.
     */
    public static boolean bAcetateLayerUp = false;
    /**
     * Instance copy of the active state; IncomingVideoMessageHandler drops every message except 35
     * unless this or bAmIActiveWhenPutToReadyState is set.
     */
    private boolean iAmActive = false;
    /**
     * onPause and onDestroy both call dismiss; this flag makes the second call do nothing until
     * onResume clears it again.
     */
    private boolean bDismissed = false;
    /**
     * After any switch or resume, source 6 is never stored here: it is kept as 5 with
     * mDoesOPSHaveComputeCardConnected set to true.
     */
    private int mCurrentVideoSource = 5;
    private boolean mbInPowerStateWithScreenOff = false;
    /**
     * Last stability reported by message 13; it gates freeze requests, thumbnail capture before a
     * switch, and the video timeout timer on resume.
     */
    private boolean mbIsSignalStabled = false;
    /**
     * Cleared in onResume so that only the first stability report after a resume sets the
     * freeze-frame feature through checkVideoStatusOnce.
     */
    private boolean mbCheckOnce = false;
    private boolean mIsNoIQMode = false;
    /**
     * Chooses which of two HID codes the Enter key sends; it flips on each non-repeated key
     * release.
     */
    private boolean mbRemoteEnterKeyToggle = true;
    private PowerManager mPowerManager = null;
    private WallpaperManager mWallpaperMgr = null;
    private TouchRectHandler mTouchRectHandler = null;
    private Messenger mService = null;
    private ISMARTMCUService mmcus = null; // AIDL interface to MCU
    private Messenger mMCUServiceMessenger = null;
    private boolean mbIsServiceStarted = false;
    /**
     * Given as replyTo on every video-service message, so the service's notifications are handled
     * by IncomingVideoMessageHandler on this activity's thread.
     */
    final Messenger mMyMessengerForVideoService = new Messenger(new IncomingVideoMessageHandler());

    /**
     * The message what that IncomingCommandHandler treats as a request to switch to the source in
     * arg1.
     */
    public static final int COMMAND_SWITCH_SOURCE = 1;

    /**
     * Intent extra that carries the source; onNewIntent and updateIntent read it with 10000 as a
     * marker for "absent", and onResume falls back to 5.
     */
    public static String INTENT_SELECT_VIDEO_SOURCE = "IntentSelectVideoSource";
    private ToastView toastView = null;
    private ConnectionStatusView mConnectionStatusView = null;
    /**
     * Holds a copy of the rectangle from message 22; it is emptied whenever the source changes,
     * the signal is lost or the activity is dismissed.
     */
    private Rect mCurrentActiveWindow = new Rect();
    private FreezeFrame mFreezeFrame = null;
    /**
     * True when the selected source was 6, which is stored as 5; onResume turns the pair back into
     * 6 for the MCU.
     */
    private boolean mDoesOPSHaveComputeCardConnected = false;
    /**
     * Source to switch to once the thumbnail reply (message 32) arrives; 0 means none, and both
     * switch routines ignore 0 and only reset this.
     */
    private int mPendingInputSource = 0;
    public static boolean isScalerToastActive = false;
    /**
     * Tells message 32 whether the deferred switch came from a toast and must go through
     * switchInputSourceForToast.
     */
    private boolean mbIsTriggeredByToast = false;
    /**
     * True for COMPUTE_CARD_BOOT_UP_DEBOUNCE_TIMEOUT after an automatic switch to source 6; during
     * that time OPS power reports do not return to the input lobby.
     */
    private boolean mbIsComputeCardBootingUp = false;
    /**
     * Records whether this activity has put proximity into the disabled state (message 1104 with
     * arg1 1). enableProximity and disableProximityForExternalInputs only send on a change, so one
     * does not repeat the other.
     */
    private boolean mRemoteUserActivty = false;
    /**
     * Set when a power-off command (1009 with arg1 0) arrives while the activity is active, so the
     * video handler keeps working after the pause that follows; cleared in onResume.
     */
    private boolean bAmIActiveWhenPutToReadyState = false;
    /**
     * This flag and the two below make dismiss report input 0 to the MCU at once instead of
     * handing audio back to Android; onResume clears all three.
     */
    private boolean mbDoesPowerReadyEventHappen = false;
    private boolean mbDoesPowerButtonHoldFor4SecHappen = false;
    private boolean mbDoesCurtainTriggerEventHappen = false;
    private BroadcastReceiver mIntentReceiver = null;
    public static boolean sbIsTrackingCalled = false; // used as a flag when tracking is done somewhere so it wont get tracked again onPause

    /**
     * Time at which restoreAudioToAndroid last switched the input to none; onResume compares it
     * against MIN_TIME_INTERVAL_TO_CHANGE_INPUT.
     */
    private static long lTimeStampToSwitchInputToNone = 0;
    /**
     * Milliseconds. For example, with the switch to none at 1000 and a resume at 1200 on a Dragon
     * board, the gap of 200 is under 300, so onResume sends 39 instead of 12.
     */
    public static final long MIN_TIME_INTERVAL_TO_CHANGE_INPUT = 300;
    /**
     * Replaced with a new IncomingCommandHandler in every onCreate and set as replyTo on all MCU
     * messages, so replies reach the most recently created instance.
     */
    public static Messenger mMessenger = null;
    /**
     * Set by message 904; while true, COMMAND_SWITCH_SOURCE switches at once, with no same-source
     * check and no thumbnail capture.
     */
    private static boolean manufacturingTestModeOn = false;
    private ICommonCommandBar commonCommandBar;
    private boolean commonCommandBarEnabled = false;
    /**
     * Refreshed from a system property on each resume; when false, returnToInputLobby does
     * nothing.
     */
    private static boolean mbReturnToInputLobbyEnabled = true;
    private IPropertiesManager mVideoPropertiesManager = null;
    /**
     * 30000 ms, that is 30 seconds.
     */
    static final int COMPUTE_CARD_BOOT_UP_DEBOUNCE_TIMEOUT = 30000; //in miliseconds
    /**
     * Static, so it outlives one instance. In onCreate the property read replaces any value
     * restored from the saved state.
     */
    private static String mStrEmbeddedModel = "";
    /**
     * Set by restoreAudioToAndroid. The next onResume then selects the current source again with
     * message 12 or 39, rather than sending 19.
     */
    public static boolean mbDoesSwitchingToVideoSourceNoneHappen = false;
    // set by StartOPSService when the channel picker starts OPS
    public static boolean bHomeLobbyStarting = false;
    public static boolean startedFromPicker = false;
    /**
     * While true, a connect of source 6 does not switch to it automatically. In noIQ mode it is
     * true for the first 15 seconds after onCreate; otherwise each resume derives it from the
     * default-input setting.
     */
    private static boolean mbBlockSwitchingToComputeCard = false;
    /**
     * 15000 ms, used both as the length and as the tick interval of mTimerToBlockComputerCard.
     */
    private final int COMPUTE_CARD_BLOCKING_TIMEOUT_VALUE = 15000;
    /**
     * Non-null only while the noIQ blocking window runs; a connect of source 5 cancels it early
     * and lifts the block.
     */
    private CountDownTimer mTimerToBlockComputerCard = null;

    /**
     * Only a report of "visible" can change commonCommandBarEnabled, and the connection view's
     * menu is updated only when the value actually changed.
     */
    private ICommonCommandBarStateListener commonCommandBarStateListener = new ICommonCommandBarStateListener() {
        @Override
        public void onCommonCommandBarStateChange(final boolean whetherVisible, final float expandedWidth) {
            Log.d(TAG, "CCB visibility: " + whetherVisible);
            final boolean lastCommonCommandBarState = commonCommandBarEnabled;

            if (whetherVisible) {
                commonCommandBarEnabled = whetherVisible;
            }

            if (lastCommonCommandBarState != commonCommandBarEnabled) {
                mConnectionStatusView.hideMenuView(commonCommandBarEnabled);
            }
        }
    };

    /**
     * The command bar's back button finishes the activity, which runs onPause and onDestroy and so
     * dismiss.
     */
    private ICommonCommandBarListener commonCommandBarListener = new ICommonCommandBarListener() {
        @Override
        public void onButtonStateChanged(ButtonChangeEvent buttonChangeEvent) {
            if (buttonChangeEvent.getButtonId().equals("button_id_back")) {
                Log.d(TAG, "buttonChangeEvent: (BUTTON_ID_BACK) " + buttonChangeEvent.getButtonId()
                        + " -- call finish() to end the current activity.");
                finish();
            }
        }
    };

    //Handler class for receiving messages from the VideoService
    private class IncomingVideoMessageHandler extends Handler {
        @Override
        public void handleMessage(Message theMessage) {
            // Message 35 is handled before the active check, so the blurred wallpaper is refreshed
            // even while the activity is paused.
            if (theMessage.what == 35) {
                setWallPaperBackground(mWallpaperMgr.getWallpaperDrawable("blurred"));
            }
            // Every other message is ignored unless the activity is active or was kept active by a
            // power-off command.
            if (!iAmActive && !bAmIActiveWhenPutToReadyState) return;
            if ((theMessage.what != 13)
                    && (theMessage.what != 22))
                Log.d(TAG, "Received message from video service: " + theMessage.what);

            switch (theMessage.what) {
                case 13:
                    // arg1 2 marks the signal unstable and arg1 1 marks it stable. Transition work
                    // only runs when mbIsSignalStabled changes, so repeated reports of the same
                    // state only refresh the view and the one-time freeze check.
                    if (theMessage.arg1 == 2) {
                        mConnectionStatusView.setStableInput(false);
                        if (mbIsSignalStabled) {
                            mbIsSignalStabled = false;
                            enableProximity();
                            handleStableToUnstableState();
                        }
                        checkVideoStatusOnce(false);

                    } else if (theMessage.arg1 == 1) {
                        mConnectionStatusView.setStableInput(true);
                        if (!mbIsSignalStabled) {
                            mbIsSignalStabled = true;

                            if (BoardUtils.isMoose()) {
                                mTvViewHandler.setPictureMode();
                            }

                            handleUnstableToStableState();
                            disableProximityForExternalInputs();
                            //Force to take snapshot when signal is stable
                            Log.d(TAG, "Favorite input (stable signal): Trigger to capture thumbnail for recent: "
                                    + VideoSource.sReturnStringForVideoSource.get(mCurrentVideoSource));
                            // Asks for a thumbnail of the newly stable input, with arg2 1000; the
                            // capture before a switch passes 0.
                            sendMsgToVideoService(31, mCurrentVideoSource, 1000);
                        }
                        checkVideoStatusOnce(true);
                        // On PhT boards with persist.config.usb_override set to 1, a stable signal
                        // clears any IQ toast locally and also broadcasts a cancel, clearing again
                        // after the broadcast.
                        if (BoardUtils.isPhT()) {
                            /* Stop the toast when the video signal is stable*/
                            int iprop = SystemProperties.getInt("persist.config.usb_override", 0);

                            if ((iprop == 1) && ToastViewIQ.isIQToastActive) {
                                ToastViewIQ.removeAllToasts();

                                Intent toastIntent = new Intent("com.norletor.toast.cancel_toast");
                                getApplicationContext().sendBroadcast(toastIntent);

                                ToastViewIQ.removeAllToasts();
                            }
                        }
                    }
                    break;
                case 16:
                    Log.d(TAG, "Received connect notfication for video source: "
                            + VideoSource.sReturnStringForVideoSource.get(theMessage.arg1));

                    // A cable plugged into the current source marks it attached, stops the
                    // no-signal lobby timeout if the insertion followed a switch, and disables
                    // proximity.
                    if (theMessage.arg1 == mCurrentVideoSource) {
                        mConnectionStatusView.setCableAttached(true, false);
                        if(mConnectionStatusView.isInputInsertedAfterSwitchToSignal())
                        {
                            mConnectionStatusView.stopReturnToLobbyTimeoutIfNoStableSignal(); // stop the timeout upon the connection of the cable
                        }

                        disableProximityForExternalInputs();

                    } else if (theMessage.arg1 == 5) {
                        // A connect of source 5 ends the noIQ blocking window early, so a later
                        // connect of source 6 can switch to it automatically.
                        if (mTimerToBlockComputerCard != null) {
                            mbBlockSwitchingToComputeCard = false;
                            mTimerToBlockComputerCard.cancel();
                            mTimerToBlockComputerCard = null;
                        }
                    } else if ((theMessage.arg1 == 6) && !mbBlockSwitchingToComputeCard) {
                        // A connect of source 6 switches to it automatically through
                        // switchVideoToABootingUpComputeCard, unless switching to the compute card
                        // is blocked.
                        switchVideoToABootingUpComputeCard();
                    } else if (VideoSource.AvailableVideoSelectSources.contains(theMessage.arg1)) {
                        // Any other selectable source that connects only gets a toast, built from
                        // the port-name and icon maps of VideoSelectActivity.
                        Log.d(TAG, "Current video source: " + VideoSource.sReturnStringForVideoSource.get(mCurrentVideoSource)
                                + ", Connected source: " + VideoSource.sReturnStringForVideoSource.get(theMessage.arg1));
                        Log.d(TAG, "Making Toast!!!!");
                        Log.d(TAG, "This: " + MonitorViewActivity.this.toString());

                        // Other inputs only get a connect toast, and only when no IQ toast is
                        // showing. It names the device when the lobby gave it a custom name.
                        if (!ToastViewIQ.isIQToastActive) {
                            toastView.makeToast(theMessage.arg1, VideoSelectActivity.mSignalToPortNameMap.get(theMessage.arg1)
                                    , new CustomNameManager(theMessage.arg1, null, MonitorViewActivity.this).getName()
                                    , VideoSelectActivity.mSignalToIconMap.get(theMessage.arg1));
                        }
                    }
                    break;
                case 17:
                    Log.d(TAG, "Received disconnect notfication for video source: "
                            + VideoSource.sReturnStringForVideoSource.get(theMessage.arg1));

                    // A disconnect of source 5 broadcasts that the picker is enabled again.
                    if (theMessage.arg1 == 5) {
                        enablePicker();
                    }

                    // Unplugging the current source re-enables proximity and marks the cable
                    // detached; for other sources only their toast is removed.
                    if (mCurrentVideoSource == theMessage.arg1) {
                        enableProximity();
                        mConnectionStatusView.setCableAttached(false, false);
                    } else {
                        toastView.killToast(theMessage.arg1);
                    }
                    break;

                case 22:
                    // Rect.set copies the coordinates into the field. The rectangle is passed on
                    // to TouchRectHandler even when it is empty; only the log is skipped.
                    mCurrentActiveWindow.set((Rect) theMessage.obj);
                    if ((mCurrentActiveWindow.width() != 0) && (mCurrentActiveWindow.height() != 0)) {
                        Log.d(TAG, "X = " + mCurrentActiveWindow.left + " Y = " + mCurrentActiveWindow.top +
                                " WIDTH = " + mCurrentActiveWindow.width() + " HEIGHT = " + mCurrentActiveWindow.height());
                        Log.d(TAG, "Sending hittest for " + VideoSource.sReturnStringForVideoSource.get(mCurrentVideoSource));
                    }
                    // The port is looked up from the current source number, so a compute card is
                    // reported with the port for 5.
                    mTouchRectHandler.reportActiveWindowForSelectedVideoSource(mCurrentActiveWindow,
                            SPMMessageHandler.VIDEO_INPUT_PORT.valueOf(mCurrentVideoSource));
                    break;

                case 26:
                    // Reply to freeze request 25: with arg1 1 the message object is the captured
                    // bitmap, and the screen enters the frozen state; any other arg1 only logs.
                    if (theMessage.arg1 == 1) {
                        mFreezeFrame.reportFreezeFrameState(true, (Bitmap) theMessage.obj);
                        Log.d(TAG, "Freeze frame successfully took a screen shot.");
                        break;
                    }

                    Log.d(TAG, "Freeze frame failed to take a screen shot.");
                    break;

                case 24:
                    Log.d(TAG, "MSG_MCU_FREEZE_FRAME_REQUEST is received; message arg 1 = " + Integer.toString(theMessage.arg1));
                    // Any freeze request from the MCU adjusts the inactivity timeout before its
                    // arg1 is checked.
                    mPowerManager.setInactivityTimeoutAdjust(true);

                    // arg1 0 unfreezes only when frozen. arg1 1 asks the service for a screenshot
                    // only when not frozen and the signal is stable, and the result returns as
                    // message 26. Any other combination is only logged.
                    if (theMessage.arg1 == 0
                            && mFreezeFrame.isFrozen()) {
                        mFreezeFrame.reportFreezeFrameState(false, null);
                        break;
                    }

                    if (theMessage.arg1 == 1
                            && !mFreezeFrame.isFrozen() && mbIsSignalStabled) {
                        sendMsgToVideoService(25, 0, 0);
                        break;
                    }

                    String stateString = mFreezeFrame.isFrozen() ? "Frozen" : "not frozen";

                    Log.d(TAG, "Freeze frame is in " + stateString + "state but message arg 1 = "
                            + Integer.toString(theMessage.arg1) + " is received.");

                    break;
                case 32:
                    // Message 32 is the service's answer after the thumbnail requested by
                    // captureRecentInputThumbnailIfRequired, and completes the deferred switch to
                    // mPendingInputSource.
                    if (mbIsTriggeredByToast) {
                        switchInputSourceForToast(mPendingInputSource);
                    } else {
                        switchInputSource(mPendingInputSource);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles what arrives on the static mMessenger: switch commands from other components and
     * replies and events from the MCU service.
     */
    private class IncomingCommandHandler extends Handler {
        @Override
        public void handleMessage(Message theMessage) {
           switch(theMessage.what) {
                case COMMAND_SWITCH_SOURCE:

                    // Tracking state is reset so the pause or resume that follows can record its
                    // own switching event.
                    sbIsTrackingCalled = false;

                    // A switch always ends any freeze first.
                    if (mFreezeFrame.isFrozen()) {
                        mFreezeFrame.reportFreezeFrameState(false, null);
                    }

                    if (manufacturingTestModeOn) {
                        switchInputSource(theMessage.arg1);
                    } else {
                        // The switch is skipped when the request matches what is shown. Flag false
                        // with current 3 and request 3 skips, and so does flag true with request
                        // 6. Flag true with request 5 still switches, which clears the flag. On a
                        // skip, message 101 is sent again so the MCU keeps the same input.
                        if (((!mDoesOPSHaveComputeCardConnected)
                                && (mCurrentVideoSource == theMessage.arg1))
                                || ((mDoesOPSHaveComputeCardConnected)
                                        && (theMessage.arg1 == 6))) {
                            Log.i(TAG, "COMMAND_SWITCH_SOURCE"
                                + ": video source is already set. Skip to set video source: "
                                + VideoSource.sReturnStringForVideoSource
                                        .get(theMessage.arg1));
                            sendMsgToMCUService(101,
                                    theMessage.arg1, 0, null, null);
                        } else {
                            // If a thumbnail capture started, the switch waits for message 32;
                            // otherwise it runs now and any older pending source is dropped.
                            if (!captureRecentInputThumbnailIfRequired(theMessage.arg1)) {
                                mPendingInputSource = 0;
                                switchInputSource(theMessage.arg1);
                            }
                        }
                    }
                    break;
                case 904:
                    Bundle bundle = theMessage.getData();
                    if (bundle != null) {
                        // Test mode is read from the bundle and defaults to false when the key is
                        // absent.
                        manufacturingTestModeOn = bundle.getBoolean("mfg_testmode_enabled", false);
                        Log.i(TAG, "Received MSG_MFG_TESTMODE_ENABLED: " + manufacturingTestModeOn);
                    }
                    break;
                case 502:
                    Bundle bsd = theMessage.getData();
                    if (bsd != null) {
                        String StrModelTemp = bsd.getString("embedded_module_model", "");

                        // The views are updated only when the reported model differs from the
                        // stored one. Calling enableProximity then
                        // disableProximityForExternalInputs resets mRemoteUserActivty, so
                        // proximity is evaluated again for the new device.
                        if (!mStrEmbeddedModel.equals(StrModelTemp)) {
                            mStrEmbeddedModel = StrModelTemp;
                            mConnectionStatusView.setDevice(
                                    mCurrentVideoSource,
                                    mStrEmbeddedModel,
                                    mDoesOPSHaveComputeCardConnected);
                            mConnectionStatusView.updateViews();
                            enableProximity();
                            disableProximityForExternalInputs();
                        }
                    } else {
                        Log.e(TAG, "MSG_VERSION_REPORT missing bundle");
                    }
                    Log.i(TAG, "MSG_VERSION_REPORT received " + theMessage.what + ", EMB " + mStrEmbeddedModel);
                    break;
                case 1001:
                    Log.d(TAG, "Received MSG_REBOOT_OR_SHUTDOWN_REQ");
                    // Makes the next dismiss report input 0 to the MCU at once.
                    mbDoesPowerButtonHoldFor4SecHappen = true;
                    break;
                case 1009:
                    // With arg1 0 this is the screen-off path: it marks the power event, keeps the
                    // video handler active if the activity was active, and in noIQ mode drops a
                    // freeze that was taken under the acetate layer. Any other arg1 clears the
                    // screen-off state.
                    if (theMessage.arg1 == 0) {
                        Log.i(TAG, "Received MSG_POWER_STATE_ON_CMD - " + theMessage.arg1);
                        mbDoesPowerReadyEventHappen = true;
                    }

                    if ((iAmActive) && (theMessage.arg1 == 0)) {
                        Log
                                .i(TAG,
                                        "Receive MSG_POWER_STATE_ON_CMD with COMMAND_ARG_POWER_STATE_OFF while Activity is active ");
                        bAmIActiveWhenPutToReadyState = true;
                    }

                    if (theMessage.arg1 == 0) {
                        Log.i(TAG, "set mbInPowerStateWithScreenOff to true");
                        mbInPowerStateWithScreenOff = true;
                        if (mIsNoIQMode) {
                            if (bAcetateLayerUp && mFreezeFrame.isFrozen()) {
                                Log.i(TAG, "removing Freeze Frame due to screen OFF in noIQ");
                                mFreezeFrame.reportFreezeFrameState(false, null);
                                mFreezeFrame.restoreFreezeFrameButtonLED(mbIsSignalStabled);
                            }
                        }
                    } else {
                        Log.i(TAG, "set mbInPowerStateWithScreenOff to false");
                        mbInPowerStateWithScreenOff = false;
                        // After a curtain event, turning power on restores the freeze-frame button
                        // LED to match the current signal state.
                        if(mbDoesCurtainTriggerEventHappen)
                        {
                            Log.i(TAG, "restore freeze frame button when power is turning to on with curtain");
                            mFreezeFrame.restoreFreezeFrameButtonLED(mbIsSignalStabled);
                        }
                    }
                    break;
                default:
                    Log.e(TAG, "Unhandled command" + theMessage.what);
                    break;
           }
       }
    }


    /**
     * Reads the eco_external_inputs power setting, defaulting to false;
     * disableProximityForExternalInputs reads it at the moment of the call.
     */
    private final HardwareSettingObserver<Boolean> mEcoExternalInputs = HardwareSettingObserver
            .createBooleanSettingObserver("com.norletor.avsettingsprovider.PowerSettingsProvider",
                    "Settings/eco_external_inputs", false)
            .withLogTag(TAG)
            .withLogPrefix("EcoExternalInputs: ");

    //Class for interacting with the main interface of the VideoService
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            Log.d(TAG, "VideoService is connected.");
            // Sends to the service are skipped while mService is null, so this connection callback
            // subscribes (10) and then announces the current source (23). The announcement
            // onResume makes may have gone out before the binding completed.
            mService = new Messenger(service);
            mbIsServiceStarted = true;
            // Subscribe to asynchronous message from the video service
            sendMsgToVideoService(10, 0, 0);
            sendMsgToVideoService(23, mCurrentVideoSource, 0);
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            Log.d(TAG, "VideoService is disconnected.");
            // From here until a reconnect, every sendMsgToVideoService call is a no-op.
            mService = null;
        }
    };

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.i(TAG, "onSaveInstanceState save current video source = " + VideoSource.sReturnStringForVideoSource.get(mCurrentVideoSource));
        // Saves the converted source, the compute-card flag and the model, which onCreate reads
        // back.
        if (savedInstanceState != null) {
            savedInstanceState.putInt(CURRENT_VIDEO_SOURCE_TAG, mCurrentVideoSource);
            savedInstanceState.putBoolean(CURRENT_COMPUTE_CARD_CONNECTION_STATUS_TAG, mDoesOPSHaveComputeCardConnected);
            savedInstanceState.putString(CURRENT_VIDEO_EMB_TAG, mStrEmbeddedModel);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate - User" + SMARTUserHandle.getUserHandle());
        Log.d(TAG, "This: " + MonitorViewActivity.this.toString());

        // Both receivers are unregistered in onDestroy.
        registerReceiver(penUpReceiver, new IntentFilter(PEN_UP_ACTION));
        registerReceiver(acetateUpReceiver, new IntentFilter("norletor.intent.action.ACETATE_SHOWHIDE"));

        mTouchRectHandler = new TouchRectHandler(this, this);

        mWallpaperMgr = new WallpaperManager(this.getApplicationContext(), this);

        final SMARTUpdateService system = SMARTUpdateService.create(this.getApplicationContext());
        // mMuteAudioWakeLock stays null when the update service cannot be created, and every later
        // use checks for null.
        if (system != null) {
            mMuteAudioWakeLock = system.newWakeLock(512, TAG);
        }

        // The static messenger now points at this instance's handler, so MCU replies come here.
        mMessenger = new Messenger(new IncomingCommandHandler());

        startIntentReceiver();

        // On boards that need a TvView (API 21 and up), the view is tuned from the launch intent,
        // the stop-TV receiver is registered and the audio-restore handler is created. That
        // handler being non-null later selects the delayed audio hand-off in dismiss and stops the
        // broadcast in onPause.
        if (BoardUtils.isTvViewRequiredToSwitchInput()) {
            setContentView(R.layout.activity_monitor_view_with_tvview);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mTvViewHandler = new TvViewHandler((TvView) findViewById(R.id.tv_view), getApplicationContext());
                mTvViewHandler.tune(getIntent());
                registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_STOP_TV_APP));
                mScheduleToRestoreAudioToAndroidHandler = new Handler();
            }
        } else {
            setContentView(R.layout.activity_monitor_view);
        }

        // Bind to the video service
        bindService(new Intent(this, VideoService.class), mConnection, Context.BIND_AUTO_CREATE);

        if (savedInstanceState != null) {
            Log.i(TAG, "OnCreate - savedInstanceState is not null.");
            mCurrentVideoSource = savedInstanceState.getInt(CURRENT_VIDEO_SOURCE_TAG, mCurrentVideoSource);
            Log.i(TAG, "video source set from savedInstanceState = "
                    + VideoSource.sReturnStringForVideoSource.get(mCurrentVideoSource));

            mDoesOPSHaveComputeCardConnected = savedInstanceState.getBoolean(CURRENT_COMPUTE_CARD_CONNECTION_STATUS_TAG,
                    mDoesOPSHaveComputeCardConnected);
            Log.i(TAG, "mDoesOPSHaveComputeCardConnected set from saveInstanceState = " + mDoesOPSHaveComputeCardConnected);

            mStrEmbeddedModel = savedInstanceState.getString(CURRENT_VIDEO_EMB_TAG, mStrEmbeddedModel);
            Log.i(TAG, "Embedded model set from savedInstanceState = " + mStrEmbeddedModel);
        }

        // Get the MCU service messenger and subscribe to its events
        IBinder b = (IBinder) getSystemService("SMARTMCUService");
        // If getMessenger throws, mMCUServiceMessenger stays null and every sendMsgToMCUService
        // call becomes a no-op.
        mmcus = ISMARTMCUService.Stub.asInterface(b);
        try {
            mMCUServiceMessenger = mmcus.getMessenger();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed on AIDL call to getMessenger.");
        }

        Log.i(TAG, "send subscribe message to MCU System Description message");
        // Subscribes with message type 1 for arg1 500, 1000 and 900; onDestroy undoes each of
        // these with type 2.
        sendMsgToMCUService(1, 500, 0, null, null);
        sendMsgToMCUService(1, 1000, 0, null, null);
        sendMsgToMCUService(1, 900, 0, null, null);

        // The property read here replaces any model restored from saved state, and an empty string
        // is used when the property is unset.
        mStrEmbeddedModel = SystemProperties.get("persist.product.compmod.model", "");
        Log.i(TAG, "persist.product.compmod.model = " + mStrEmbeddedModel);

        // Created after the MCU messenger lookup so that PowerManager receives it, which may be
        // null.
        mPowerManager = new PowerManager(getApplicationContext(), mMCUServiceMessenger, this);

        toastView = (ToastView) findViewById(R.id.toaster);
        toastView.setToastFeedback(this);

        mConnectionStatusView = (ConnectionStatusView) findViewById(R.id.connection_status);
        mConnectionStatusView.setVideoTransitionControl(this);
        mConnectionStatusView.setConnectionStatusFeedback(this);

        // get the wall paper background set
        setWallPaperBackground(mWallpaperMgr.getWallpaperDrawable("blurred"));

        // Setup Freeze Frame
        mFreezeFrame = new FreezeFrame(this, this, mTouchRectHandler, this, false);
        mFreezeFrame.setFeedback(this);

        commonCommandBar = new CommonCommandBarManager(this);

        mVideoPropertiesManager = new PropertiesManager(this.getApplicationContext());

        mIsNoIQMode = CommonFrameworkUtils.isNoIqEnabled(this.getApplicationContext());
        // In noIQ mode, automatic switching to the compute card is blocked for 15 seconds. The
        // timer's onFinish lifts the block, and a connect of source 5 can lift it earlier.
        if(mIsNoIQMode)
        {
            mbBlockSwitchingToComputeCard = true;
            mTimerToBlockComputerCard = new CountDownTimer(COMPUTE_CARD_BLOCKING_TIMEOUT_VALUE, COMPUTE_CARD_BLOCKING_TIMEOUT_VALUE){

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    mbBlockSwitchingToComputeCard = false;
                    mTimerToBlockComputerCard = null;
                }
            };
            mTimerToBlockComputerCard.start();
        }
        else
        {
            mbBlockSwitchingToComputeCard = false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.i(TAG, "onNewIntent - set new intent.");

        if (intent != null) {
            Bundle bd = intent.getExtras();
            if (bd != null) {
                int intentSetVideoSource = bd.getInt(INTENT_SELECT_VIDEO_SOURCE, 10000);
                if (10000 != intentSetVideoSource) {
                    Log.i(TAG, "New intent contains video source: "
                            + VideoSource.sReturnStringForVideoSource.get(intentSetVideoSource));
                    setIntent(intent);
                }
            }

            if (mTvViewHandler != null) {
                mTvViewHandler.tune(intent);
            }
        }
    }

    /**
     * Keeps the stored intent in step with the last switch, so a later onResume selects the same
     * source again. For example, extras holding 3 and a switch to 6 make the extra 6, which
     * onResume turns into 5 plus the compute-card flag. An intent without extras is left as it is.
     */
    private void updateIntent(int videoSource) {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bd = intent.getExtras();
            if (bd != null) {
                        if (videoSource != bd.getInt(INTENT_SELECT_VIDEO_SOURCE, 10000)) {
                            intent.putExtra(INTENT_SELECT_VIDEO_SOURCE, videoSource);
                            Log.i(TAG, "update video source for current intent to: "
                                    + VideoSource.sReturnStringForVideoSource.get(videoSource));
                            setIntent(intent);
                        }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Requests a final thumbnail of the current input (31 or 36); the pending source is set to
        // 0, so no switch follows.
        captureRecentInputThumbnailIfRequired(0);

        Log.d(TAG, "onDestroy");
        Log.d(TAG, "This: " + MonitorViewActivity.this.toString());
        Log.d(TAG, "Calling dismiss");
        // Does nothing if onPause already dismissed.
        dismiss();

        toastView.onDestroy();

        // Unsubscribe from the MCU service events
        sendMsgToMCUService(2, 500, 0, null,
                null);
        sendMsgToMCUService(2, 1000, 0, null, null);
        sendMsgToMCUService(2, 900, 0, null,
                null);
        mPowerManager.unsubscribeToPowerState();
        mWallpaperMgr.cleanup();

        // Unsubscribe to asynchronous messages from the video service
        sendMsgToVideoService(11, 0, 0);
        Log.d(TAG, "OnDestroy - unbind service.");
        unbindService(mConnection);

        dismissIntentReceiver();
        unregisterReceiver(penUpReceiver);
        unregisterReceiver(acetateUpReceiver);
        // Registered in onCreate only on boards with a TvView
        if (mTvViewHandler != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        mFreezeFrame.removeFreezeFrameOverlay();
    }

    @Override
    protected void onPause() {
        // Unregisters the command-bar overlay and listeners that onResume registered.
        commonCommandBar.unregisterPersistentListeners(this);
        commonCommandBar.unregisterOverlay();
        super.onPause();

        bActive = false;
        iAmActive = false;

        Log.d(TAG, "onPause - User" + SMARTUserHandle.getUserHandle());
        Log.d(TAG, "This: " + MonitorViewActivity.this.toString());
        Log.d(TAG, "Calling dismiss");

        // Hands input back to Android and reports input 0 to the MCU, unless onPause already ran
        // dismiss.
        dismiss();

        enableProximity();

        // A pause switching event is recorded unless events are suspended or another path has
        // already tracked this switch; the flag is then reset for the next time.
        if (!InputSwitchingEvent.sbHasBeenSuspended && !sbIsTrackingCalled) {
            VideoService.sInputSwitchingEvent.track(InputSwitchingEvent.SwitchingReason.SR_SWITCH_ACTIVITY_PAUSE, 0);
        }

        sbIsTrackingCalled = false;

        // The freeze-frame button is reported available to the MCU unless the screen is off or the
        // acetate layer is up.
        if (!mbInPowerStateWithScreenOff && !bAcetateLayerUp) {
            enableFreezeFrameButton(true);
        }

        // Only boards without the TvView audio handler broadcast the Android-input report here;
        // TvView boards do their hand-off through the delayed runnable in dismiss.
        if (mScheduleToRestoreAudioToAndroidHandler == null) {
            Intent intent = new Intent("com.norletor.roomcontrol.REPORT_INPUT_ANDROID");
            this.getApplicationContext().sendBroadcast(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        bActive = true;
        iAmActive = true;
        bDismissed = false;
        bAmIActiveWhenPutToReadyState = false;

        Log.d(TAG, "onResume - User" + SMARTUserHandle.getUserHandle());

        // Cancels the delayed audio hand-off posted by dismiss, so returning within 500 ms keeps
        // the input without a switch to none.
        if (mScheduleToRestoreAudioToAndroidHandler != null) {
            mScheduleToRestoreAudioToAndroidHandler.removeCallbacksAndMessages(null);
        }

        mbReturnToInputLobbyEnabled = SystemProperties.getBoolean("persist.input.returntoinputlobby", true);
        Log.d(TAG, "onResume - mbReturnToInputLobbyEnabled is set to " + mbReturnToInputLobbyEnabled);

        // Outside noIQ mode, automatic switching to the compute card is blocked whenever a default
        // input other than the iQ experience is configured.
        if(!mIsNoIQMode)
        {
            mbBlockSwitchingToComputeCard = isSomeDefaultInputSourceSelected();
        }

        Intent intent = getIntent();
        if (intent != null) {
            Log.i(TAG, "onResume - Intent is not null.");
            Bundle bd = intent.getExtras();
            if (bd != null) {
                Log.i(TAG, "Extras is not null.");
                // The source comes from the intent extras and falls back to 5 when the extra is
                // missing.
                mCurrentVideoSource = bd.getInt(INTENT_SELECT_VIDEO_SOURCE, 5);
                Log.i(TAG, "video source set from intent = "
                        + VideoSource.sReturnStringForVideoSource.get(mCurrentVideoSource));

                // A toast switch reported by a different user is tracked as a toast switch. The
                // intent is then stamped with the current user, so a later resume matches the
                // second branch instead of tracking it again.
                if (bd.containsKey("Report User")
                        && ((bd.getInt("Report User")) != (SMARTUserHandle.getUserHandle()))
                        && bd.containsKey("Report Switch Reason")
                        && ((bd.getInt("Report Switch Reason")) == (InputSwitchingEvent.SwitchingReason.SR_TOAST.ordinal()))) {
                    VideoService.sInputSwitchingEvent.track(InputSwitchingEvent.SwitchingReason.SR_TOAST, mCurrentVideoSource);
                    intent.putExtra("Report User", SMARTUserHandle.getUserHandle());
                    setIntent(intent);
                } else if (!InputSwitchingEvent.sbHasBeenSuspended && !sbIsTrackingCalled) {
                    VideoService.sInputSwitchingEvent.track(InputSwitchingEvent.SwitchingReason.SR_SWITCH_ACTIVITY_RESUME,
                            mCurrentVideoSource);
                }

                sbIsTrackingCalled = false;

                // Source 6 is stored as 5 plus the compute-card flag, the same as in the switch
                // routines.
                if (mCurrentVideoSource == 6) {
                    mDoesOPSHaveComputeCardConnected = true;
                    mCurrentVideoSource = 5;
                } else {
                    mDoesOPSHaveComputeCardConnected = false;
                }

                Log.i(TAG, "converted video source = "
                        + VideoSource.sReturnStringForVideoSource.get(mCurrentVideoSource)
                        + ", CC card inserted = " + mDoesOPSHaveComputeCardConnected);
            }
        }

        Log.d(TAG, "OnResume - set video source to "
                + VideoSource.sReturnStringForVideoSource.get(mCurrentVideoSource));

        // Event flags from the previous session are cleared so that they only affect the next
        // dismiss.
        mbDoesPowerReadyEventHappen = false;
        mbDoesPowerButtonHoldFor4SecHappen = false;
        mbDoesCurtainTriggerEventHappen = false;
        // If dismiss switched the input to none, the source is selected again: with message 39 on
        // a Dragon board when less than 300 ms have passed, otherwise with 12. The time is cut to
        // an int and passed as an argument.
        if (mbDoesSwitchingToVideoSourceNoneHappen) {

            long time = System.currentTimeMillis();
            Log.d(TAG, "Restore to video source: " + VideoSource.sReturnStringForVideoSource.get(mCurrentVideoSource)
                + " after switching to video source none, time " + (int) time);
            if (BoardUtils.isDragon() && (lTimeStampToSwitchInputToNone != 0)
                    && ((time - lTimeStampToSwitchInputToNone) < MIN_TIME_INTERVAL_TO_CHANGE_INPUT)) {
                sendMsgToVideoService(39, mCurrentVideoSource, (int) time);
            } else {
                sendMsgToVideoService(12, mCurrentVideoSource, (int) time);
            }
            mbDoesSwitchingToVideoSourceNoneHappen = false;
        } else {
            // Otherwise message 19 is sent and the mute-audio wake lock is acquired again for
            // 1000, with mMuteAudioHandler.
            sendMsgToVideoService(19, 0, 0);
            if (mMuteAudioWakeLock != null) {
                mMuteAudioWakeLock.setHeldState(false);
                mMuteAudioWakeLock.acquire(mMuteAudioHandler, 1000);
            }
        }
        sendMsgToVideoService(23, mCurrentVideoSource, 0);
        // Lets the next stability report set the freeze-frame feature once.
        mbCheckOnce = false;

        Log.d(TAG, "This: " + MonitorViewActivity.this.toString());
        mConnectionStatusView.setDevice(mCurrentVideoSource, mStrEmbeddedModel, mDoesOPSHaveComputeCardConnected);

        // The MCU receives the original source: with the flag set and source 5, it receives 6;
        // otherwise it receives mCurrentVideoSource unchanged.
        int mcuVideoSource = mCurrentVideoSource;
        if (mDoesOPSHaveComputeCardConnected && (mCurrentVideoSource == 5))
            mcuVideoSource = 6;
        Log.d(TAG, "OnResume: send message MSG_SET_USB_ON_VIDEO_INPUT for input: "
                + VideoSource.sReturnStringForVideoSource.get(mcuVideoSource));

        sendMsgToMCUService(101, mcuVideoSource, 0, null, null);

        // Without a stable signal the video timeout timer starts; handleUnstableToStableState
        // cancels it.
        if (!mbIsSignalStabled) {
            mPowerManager.startVideoTimeoutTimer();
        }

        // The old window is dropped and a fresh query is scheduled with 300, so a stale rectangle
        // is not used for the resumed source.
        mCurrentActiveWindow.setEmpty();
        mTouchRectHandler.removeActiveWindowForSelectedVideoSource();
        mTouchRectHandler.queryActiveWindow(300);

        commonCommandBar.registerOverlay(this,
                commonCommandBarListener,
                null,
                null);

        commonCommandBar.registerPersistentListeners(this,
                commonCommandBarStateListener,
                null);

        disableProximityForExternalInputs();

        // Applies the contrast value held in VideoSelect.iDisplayContrast.
        mVideoPropertiesManager.setContrast(VideoSelect.iDisplayContrast);
        Log.d(TAG, "Set display contrast to " + VideoSelect.iDisplayContrast);

        // A signal that is already stable on resume causes no transition in message 13, so on
        // Casper boards the thumbnail is requested here instead.
        if (BoardUtils.isCasper()) {
            if (mbIsSignalStabled) {
                //Favorite input took when signal is stable
                Log.d(TAG, "Onresume: Favorite input (stable signal): Trigger to capture thumbnail for recent: "
                        + VideoSource.sReturnStringForVideoSource.get(mCurrentVideoSource));
                sendMsgToVideoService(31, mCurrentVideoSource, 1000);
            }
        }
    }

    /**
     * Returns true only when the setting exists and differs from that exact text; a missing
     * setting counts as no other default.
     */
    private boolean isSomeDefaultInputSourceSelected() {
        String defaultInputSource = Settings.System.getString(this.getApplicationContext().getContentResolver(),
                "smart_default_input");
        if (defaultInputSource != null) {
            return !defaultInputSource.equals("iQ embedded experience (default)");
        }
        return false;
    }

    /**
     * Runs only once until enableProximity resets it, and only while active with a cable attached.
     * The flag is set even when eco external inputs keeps the MCU message from being sent, so the
     * next enableProximity still sends 1104 with arg1 0.
     */
    private void disableProximityForExternalInputs() {
        if (!mRemoteUserActivty) {
            if (bActive) {
                if (mConnectionStatusView.getCableAttached()) {
                    boolean eco_external_inputs_enabled = mEcoExternalInputs.getInstantValue(this);
                    if (!eco_external_inputs_enabled) {

                        // Don't send message to MCU if ECO external inputs is ON
                        Log.d(TAG, "Disabling proximity for input " + mCurrentVideoSource);
                        sendMsgToMCUService(1104, 1, 0, null, null);
                    } else {
                        Log.i(TAG, "Not disabling proximity for input " + mCurrentVideoSource + " due to eco_external_inputs==ON");
                    }

                    mRemoteUserActivty = true;
                }
            }
        }
    }

    /**
     * Sends 1104 with arg1 0 only when this activity last disabled proximity, then clears that
     * record.
     */
    private void enableProximity() {
        if (mRemoteUserActivty) {
            Log.i(TAG, "Enabling proximity");
            sendMsgToMCUService(1104, 0, 0, null, null);
            mRemoteUserActivty = false;
        }
    }

    /**
     * Runs once per resume cycle. Curtain, four-second power-button and power-ready events report
     * input 0 to the MCU at once. Otherwise, on TvView boards the switch to none and the report
     * wait 500 ms and are skipped if the input lobby has already done it; other boards hand off
     * immediately.
     */
    private void dismiss() {
        if (!bDismissed) {
            Log.d(TAG, "Dismiss, which is being called from MonitorView");

            toastView.OnPause();

            mCurrentActiveWindow.setEmpty();
            mTouchRectHandler.removeActiveWindowForSelectedVideoSource();
            mTouchRectHandler.removeToastsArea();

            // After a curtain event the freeze-frame feature is left enabled, and the LED is
            // restored when power comes back.
            if (!mbDoesCurtainTriggerEventHappen) {
                mFreezeFrame.removeAnimationIfSkipped();
                mFreezeFrame.enableFreezeFrameFeature(false);
            }
            mConnectionStatusView.stopReturnToLobbyTimeoutIfNoStableSignal();
            mConnectionStatusView.stopReturnToLobbyTimeoutIfNoCableAttached();
            mPowerManager.cancelVideoTimeoutTimer();

            if (mbDoesCurtainTriggerEventHappen || mbDoesPowerButtonHoldFor4SecHappen || mbDoesPowerReadyEventHappen) {

                sendMsgToMCUService(101, 0, 0, null, null);
            } else {
                if (mScheduleToRestoreAudioToAndroidHandler != null) {
                    Runnable scheduleToRestoreAudioToAndroid = new Runnable() {
                        @Override
                        public void run() {
                            if (!VideoSelectActivity.bActive) {
                                restoreAudioToAndroid();
                            } else {
                                Log.d(TAG, "on skip to restore audio to android because input lobby is active and has done it.");
                            }

                            sendMsgToMCUService(101, 0, 0, null, null);
                        }
                    };
                    Log.d(TAG, "on postDelayed to restore audio to Android in 500 ms");
                    // onResume removes this runnable if the activity comes back within the 500 ms.
                    mScheduleToRestoreAudioToAndroidHandler.postDelayed(scheduleToRestoreAudioToAndroid,500);
                } else {
                    restoreAudioToAndroid();
                    sendMsgToMCUService(101, 0, 0, null, null);
                }
            }

            enablePicker();

            if (mMuteAudioWakeLock != null) {
                mMuteAudioWakeLock.setHeldState(false);
            }

            bDismissed = true;
        }
    }

    /**
     * Records the time, asks the service to switch to no source (38, with the time cut to an int)
     * and sets the flag that makes the next onResume select the source again.
     */
    private void restoreAudioToAndroid() {
        long time = System.currentTimeMillis();
        lTimeStampToSwitchInputToNone = time;
        Log.d(TAG, "on Switching to video source none, time " + (int) time);
        sendMsgToVideoService(38, (int) time, 0);
        mbDoesSwitchingToVideoSourceNoneHappen = true;
    }

    @Override
    public void enablePicker() {
        Intent intent = new Intent("com.norletor.scaler.systemui.channels.COLLAPSE_PICKER");
        intent.putExtra("com.norletor.scaler.systemui.channels.PICKER_DISABLE", false);
        this.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Reports the button state to the MCU as arg1 of message 109: 1 when available, 0 when not.
     */
    private void enableFreezeFrameButton(boolean available) {
        int iAvailable = 0;
        if (available) {
            iAvailable = 1;
        }
        sendMsgToMCUService(109, iAvailable, 0, null, null);
    }

    /**
     * Toast Interface functions
     */
    @Override
    public void reportTotalToastArea(Rect rec) {
        if (BoardUtils.isPhT()) {
            final int iUsbOverrideOriginalVal = SystemProperties.getInt("persist.config.usb_override", 0);
            if (iUsbOverrideOriginalVal == 1) {
                Intent intent = new Intent("com.norletor.pht_usb_override");
                intent.putExtra("usb_override_start", false);
                this.getApplicationContext().sendBroadcast(intent);
            }
        }
        /* pass rectangle to TouchRectHandler*/
        mTouchRectHandler.reportToastsArea(rec);
    }

    @Override
    public void reportAllToastsDismissed() {
        if (BoardUtils.isPhT()) {
            final int iAllowUsbOverride = SystemProperties.getInt("persist.config.usb_override", 0);
            if (iAllowUsbOverride == 1) {
                Intent intent = new Intent("com.norletor.pht_usb_override");
                intent.putExtra("usb_override_start", true);
                this.getApplicationContext().sendBroadcast(intent);
            }
        }
        mTouchRectHandler.removeToastsArea();
    }

    @Override
    public void reportSwitchRequest(final int deviceId) {
        Log.d(TAG, "Switch to video source: " + VideoSource.sReturnStringForVideoSource.get(deviceId));
        VideoService.sInputSwitchingEvent.track(InputSwitchingEvent.SwitchingReason.SR_TOAST, deviceId);
        sbIsTrackingCalled = false;
        if (!VideoSource.AvailableVideoSelectSources.contains(deviceId)) {
            if ((deviceId != 6) && (deviceId != 5)) {
                return;
            }
        }

        if (captureRecentInputThumbnailIfRequired(deviceId)) {
            mbIsTriggeredByToast = true;
        } else {
            mPendingInputSource = 0;
            switchInputSourceForToast(deviceId);
        }
    }

    /**
     * Service Messaging routines
     */
    @Override
    public void sendMsgToMCUService(int msgType, int arg1, int arg2, Object obj, Bundle bundle) {
        Message theMessage = Message.obtain(null, msgType, arg1, arg2, obj);
        theMessage.replyTo = mMessenger;
        if (bundle != null)
            theMessage.setData(bundle);
        try {
            if (mMCUServiceMessenger != null)
                mMCUServiceMessenger.send(theMessage);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException is thrown during sending message to MCU service " + msgType);
        }
    }

    @Override
    public void sendMsgToVideoService(int msgType, int arg1, int arg2) {
        Message theMessage = Message.obtain(null, msgType, arg1, arg2);
        theMessage.replyTo = mMyMessengerForVideoService;
        try {
            if (mService != null)
                mService.send(theMessage);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException is thrown during sending message to binded video service " + msgType);
        }
    }

    @Override
    public WindowManager getWindowManagerFromActivity() {
        return (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public Rect getCurrentActiveWindow() {
        return mCurrentActiveWindow;
    }

    @Override
    public int getCurrentVideoSource() {
        return mCurrentVideoSource;
    }

    @Override
    public void frameFreezeChanged(boolean freezed) {
        // Pen toasts on the command bar are enabled only while the frame is frozen.
        commonCommandBar.setPenToastsEnabled(freezed);
    }

    @Override
    public void removeFreezeFrame() {
        mFreezeFrame.screenTouchRemoveFreezeFrame();
    }

    @Override
    public void sendWakeUpForScreenOff() {
        Log.d(TAG, "Send a fake touch report to wake the PC up.");
        // Sends message 1018 with arg1 3 to the MCU.
        sendMsgToMCUService(1018, 3, 0, null, null);
    }

    @Override
    public void returnToInputLobby(String callFrom) {
        Log.d(TAG, "returnToInputLobby call from: " + callFrom);
        if (bActive) {
            if (mbReturnToInputLobbyEnabled) {
                Intent intent = VideoInputApp.getSelectActivityIntent(MonitorViewActivity.this);
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean isCurrentSignalStable()
    {
        return mbIsSignalStabled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, " onKeyDown = " + keyCode + " repeated=" + event.getRepeatCount());
        if (keyCode == KeyEvent.KEYCODE_BACK && bAcetateLayerUp) {
            Log.d(TAG, "Ignoring KEYCODE_BACK since acetate layer is up");
            return false;
        }
        handleKeyPress(keyCode, true, event.getRepeatCount() > 0);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, " onKeyUp = " + keyCode + " repeated=" + event.getRepeatCount());
        // Releases are forwarded with pressed set to false, so the MCU gets matching press and
        // release events.
        handleKeyPress(keyCode, false, event.getRepeatCount() > 0);
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Turns remote keys into HID codes and sends them to the MCU as message 1701, with a bundle
     * holding keycode and keypressed, but only while active; hidKeycode 0 means nothing is sent.
     * Play/pause changes the freeze state instead. Key 1059 sends its own code, but repeats fall
     * through to play/pause.
     */
    private void handleKeyPress(int keyCode, boolean bKeyPressed, boolean bRepeated) {
        int hidKeycode = 0;
        switch (keyCode) {
        // Repeated presses fall through to the play/pause handling below
        case 1059:
            if (!bRepeated) {
                hidKeycode = 0xf1;
                break;
            }
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Acts only on a press while active: a frozen screen is unfrozen, and a stable,
                // unfrozen signal asks the service for a screenshot (25). hidKeycode stays 0.
                if ((bActive & bKeyPressed) & mFreezeFrame.isFrozen()) {
                    Log.d(TAG, "Received KeyPress.MSG_KEYPRESS_EVENT:KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE" +
                            " to unfreeze frozen screen.");
                    mFreezeFrame.reportFreezeFrameState(false, null);
                    mPowerManager.setInactivityTimeoutAdjust(true);

                } else if (((bActive & bKeyPressed) & mbIsSignalStabled) & !mFreezeFrame.isFrozen()) {
                    Log.d(TAG, "Received KeyPress.MSG_KEYPRESS_EVENT:KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE" +
                            " to freeze screen.");
                    sendMsgToVideoService(25, 0, 0);
                    mPowerManager.setInactivityTimeoutAdjust(true);
                }
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            hidKeycode = 0x50;
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            hidKeycode = 0x4f;
            break;
        case KeyEvent.KEYCODE_DPAD_UP:
            hidKeycode = 0x52;
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            hidKeycode = 0x51;
            break;
        // Decoupling remote center key
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_NUMPAD_ENTER:
            // Both the press and the release of one key send the same code, because the toggle
            // flips only after the release is built. The first Enter sends 0x3e down and up, and
            // the next sends 0x29.
            if (!bRepeated) {
                if (mbRemoteEnterKeyToggle) {
                    hidKeycode = 0x3e;
                } else {
                    hidKeycode = 0x29;
                }
                if (!bKeyPressed) {
                    mbRemoteEnterKeyToggle = !mbRemoteEnterKeyToggle;
                }
            }
            break;
        // Curtain key
        case 3200:
            // A press of key 3200 marks a curtain event, which dismiss and the power-on path act
            // on.
            if(bKeyPressed)
            {
                Log.d(TAG, "Received KEYCODE_CURTAIN, keypressed = " + bKeyPressed);
                mbDoesCurtainTriggerEventHappen = true;
            }
            break;
        }
        // Every forwarded key also adjusts the inactivity timeout.
        if ((hidKeycode != 0) & bActive) {
            mPowerManager.setInactivityTimeoutAdjust(true);
            Bundle b = new Bundle();
            Log.d(TAG, "Send KeyPress.MSG_KEYPRESS_EVENT with hid keycode = " + hidKeycode +
                    ", keyPressed = " + bKeyPressed + " to MCU.");
            b.putInt("keycode", hidKeycode);
            b.putBoolean("keypressed", bKeyPressed);
            sendMsgToMCUService(1701, 0, 0, null, b);
        }
    }

    @Override
    public Messenger getUIThreadMessenger() {
        return mMyMessengerForVideoService;
    }

    @Override
    public void setCommonCommandBarVisible(boolean visible) {
        // Visible uses the translucent theme and cannot be minimized; hidden uses the dark theme
        // and can be minimized.
        commonCommandBar.setTheme(visible ? "CCBThemeTranslucent" : "CCBThemeDark");
        commonCommandBar.setBarMinimizable(!visible);
        commonCommandBar.setBarVisibility(visible);
    }

    @Override
    public void setSplashScreenViewIsFront(boolean isFront) {
        // The command bar stays hidden while the splash screen is in front.
        setCommonCommandBarVisible(!isFront);
    }

    /*
     * Set Wallpaper Background.
     */
    private void setWallPaperBackground(Drawable wallpaper) {
        // A null drawable is ignored, and the current wallpaper stays.
        if (wallpaper != null) {
            Log.d(TAG, "set wall paper.");
            mConnectionStatusView.setWallpaper(wallpaper);
        }
    }

    /**
     * Queries the active window with 50 and cancels the video timeout. Freeze-frame is enabled
     * unless the screen is off.
     */
    private void handleUnstableToStableState() {
        Log.d(TAG, "Active video signal status: <NOT STABLE> to <STABLE>");
        mTouchRectHandler.queryActiveWindow(50);
        mPowerManager.cancelVideoTimeoutTimer();
        if (!mbInPowerStateWithScreenOff) {
            mFreezeFrame.enableFreezeFrameFeature(true);
        }
    }

    /**
     * Restarts the video timeout, disables freeze-frame and drops the active window, since it
     * belonged to the lost signal.
     */
    private void handleStableToUnstableState() {
        Log.d(TAG, "Active video signal status: <STABLE> to <NOT STABLE>");
        mPowerManager.startVideoTimeoutTimer();
        mFreezeFrame.enableFreezeFrameFeature(false);
        mCurrentActiveWindow.setEmpty();
        mTouchRectHandler.removeActiveWindowForSelectedVideoSource();
    }

    /**
     * Sets the freeze-frame feature from the first report only, and not while frozen. The flag is
     * set even when frozen, so later reports do not retry.
     */
    private void checkVideoStatusOnce(boolean isStable) {
        if (!mbCheckOnce && !mFreezeFrame.isFrozen()) {
            Log.d(TAG, "call enableFreezeFrameFeature with signal status is " + (isStable ? "STABLE" : "NOT STABLE"));
            mFreezeFrame.enableFreezeFrameFeature(isStable);
        }
        mbCheckOnce = true;
    }

    /**
     * With a stable signal it asks for a thumbnail (31, arg2 0), stores videoSource as pending and
     * returns true, and the caller waits for message 32. With only a cable attached it sends 36
     * and returns false, so the caller switches now. With neither it does nothing and returns
     * false.
     */
    private boolean captureRecentInputThumbnailIfRequired(int videoSource) {
        boolean bReturn = false;

        if (mbIsSignalStabled) {
            Log.d(TAG, "Favorite input: trigger to capture thumbnail for recent: "
                    + VideoSource.sReturnStringForVideoSource.get(mCurrentVideoSource));

            sendMsgToVideoService(31, mCurrentVideoSource, 0);
            mPendingInputSource = videoSource;
            bReturn = true;
        } else if (mConnectionStatusView.getCableAttached()) {
            sendMsgToVideoService(36, mCurrentVideoSource, 0);
        }

        return bReturn;
    }

    /**
     * Updates the intent, restarts both lobby timeouts and the video timeout, then sends 12 with
     * the raw source, so the service receives 6 as 6. Only after that is the source stored in its
     * converted form. For example, 6 sends 12 with 6, stores 5 with the flag, and announces 23
     * with 5. A source of 0 only clears the pending source.
     */
    private void switchInputSource(int videoSource) {
        if (videoSource != 0) {
            // Update intent video source
            updateIntent(videoSource);

            // Start timeout timer when switching video source
            mConnectionStatusView.setCableAttached(false, true);
            mConnectionStatusView.startReturnToLobbyTimeoutIfNoCableAttached();

            mConnectionStatusView.startReturnToLobbyTimeoutIfNoStableSignal();
            mPowerManager.startVideoTimeoutTimer();

            sendMsgToVideoService(12, videoSource, 0);
            mCurrentVideoSource = videoSource;
            mDoesOPSHaveComputeCardConnected = false;
            if (videoSource == 6) {
                mDoesOPSHaveComputeCardConnected = true;
                mCurrentVideoSource = 5;
            }
            Log.i(TAG, "COMMAND_SWITCH_SOURCE: video source = "
                    + VideoSource.sReturnStringForVideoSource.get(mCurrentVideoSource));
            mConnectionStatusView.setDevice(mCurrentVideoSource, mStrEmbeddedModel, mDoesOPSHaveComputeCardConnected);
            mConnectionStatusView.updateViews();

            sendMsgToVideoService(23, mCurrentVideoSource, 0);
            mCurrentActiveWindow.setEmpty();
            mTouchRectHandler.removeActiveWindowForSelectedVideoSource();
            mTouchRectHandler.queryActiveWindow(300);
        }
        mPendingInputSource = 0;
    }

    /**
     * Does the same as switchInputSource, but skips updateViews, announces 23 before setDevice and
     * also clears the toast flag.
     */
    private void switchInputSourceForToast(int videoSource) {
        if (videoSource != 0) {

            // Update intent video source
            updateIntent(videoSource);

            // Start timeout timer when switching video source
            mConnectionStatusView.setCableAttached(false, true);
            mConnectionStatusView.startReturnToLobbyTimeoutIfNoCableAttached();

            mConnectionStatusView.startReturnToLobbyTimeoutIfNoStableSignal();
            mPowerManager.startVideoTimeoutTimer();

            sendMsgToVideoService(12, videoSource, 0);
            mCurrentVideoSource = videoSource;
            mDoesOPSHaveComputeCardConnected = false;
            if (videoSource == 6) {
                mDoesOPSHaveComputeCardConnected = true;
                mCurrentVideoSource = 5;
            }
            sendMsgToVideoService(23, mCurrentVideoSource, 0);
            mConnectionStatusView.setDevice(mCurrentVideoSource, mStrEmbeddedModel, mDoesOPSHaveComputeCardConnected);
            mCurrentActiveWindow.setEmpty();
            mTouchRectHandler.removeActiveWindowForSelectedVideoSource();
            mTouchRectHandler.queryActiveWindow(300);
        }
        mPendingInputSource = 0;
        mbIsTriggeredByToast = false;
    }

    @Override
    public void onOPSPowerStatusReport(int OpsPowerState) {
        Log.d(TAG, "MonitorViewActivity Received MSG_OPS_POWER_STATUS_REPORT from MCU, OpsPowerState=" + OpsPowerState);

        // Only OPS power states 2 and 3 count, and not during the boot-up debounce. The lobby
        // opens when source 5 is shown and either the model lacks "AM" or the compute-card flag is
        // set. For example, an empty model with source 5 returns to the lobby.
        if (!mbIsComputeCardBootingUp
                && ((OpsPowerState == 2)
                        || (OpsPowerState == 3))) {
            Log.d(TAG, "mCurrentVideoSource="
                    + VideoSource.sReturnStringForVideoSource.get(mCurrentVideoSource)
                    + "; mStrEmbeddedModel=" + mStrEmbeddedModel
                    + "; mDoesOPSHaveComputeCardConnected="
                    + mDoesOPSHaveComputeCardConnected);

            if (mCurrentVideoSource == 5
                    && (!mStrEmbeddedModel.contains("AM") || mDoesOPSHaveComputeCardConnected)) {
                returnToInputLobby("onOPSPowerStatusReport");
            }
        }
    }

    /**
     * Starts the 30-second debounce on a java.util.Timer thread, which clears the flag from that
     * thread, then requests the switch to 6 as a toast would.
     */
    private void switchVideoToABootingUpComputeCard() {
        mbIsComputeCardBootingUp = true;
        Log.d(TAG, "set mbIsComputeCardBootingUp to " + mbIsComputeCardBootingUp);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                mbIsComputeCardBootingUp = false;
                Log.d(TAG, "set mbIsComputeCardBootingUp to " + mbIsComputeCardBootingUp);
            }
        }, COMPUTE_CARD_BOOT_UP_DEBOUNCE_TIMEOUT);
        reportSwitchRequest(6);
    }

    /**
     * Stays null when SMARTUpdateService.create returns null.
     */
    private SMARTUpdateService.WakeLock mMuteAudioWakeLock;
    private final Handler mMuteAudioHandler = new Handler();
    /**
     * This handler and mTvViewHandler are non-null only on boards that need a TvView, and several
     * paths branch on that.
     */
    private Handler mScheduleToRestoreAudioToAndroidHandler;
    private TvViewHandler mTvViewHandler;

    private final BroadcastReceiver penUpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A pen-up broadcast hides the freeze-frame play/pause button.
            mFreezeFrame.hidePlayPauseButton();
        }
    };

    private final BroadcastReceiver acetateUpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without extras are ignored. When the layer hides while the activity is
            // active and not frozen, the freeze state is reported as off and the LED is restored
            // to match the signal.
            Bundle bd = intent.getExtras();
            if (bd != null) {
                bAcetateLayerUp = bd.getBoolean("isShowing");
                if(!bAcetateLayerUp && bActive && !mFreezeFrame.isFrozen())
                {
                    mFreezeFrame.reportFreezeFrameState(false,null);
                    mFreezeFrame.restoreFreezeFrameButtonLED(mbIsSignalStabled);
                }
            }
        }
    };

    private void startIntentReceiver() {

        // A curtain broadcast marks a curtain event for dismiss and the power-on path.
        mIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if(intent.getAction().equals("com.norletor.smartcurtain.CURTAIN_COMMING_UP"))
                {
                    Log.d(TAG,"receive intent for curtain comming up");
                    mbDoesCurtainTriggerEventHappen = true;
                }
            }
        };

        IntentFilter hookFilter = new IntentFilter();
        hookFilter.addAction("com.norletor.smartcurtain.CURTAIN_COMMING_UP");
        // Registered on the application context, so dismissIntentReceiver must unregister it there
        // too.
        this.getApplicationContext().registerReceiver(mIntentReceiver,
                hookFilter);
    }

    private void dismissIntentReceiver() {
        // The null check and the reset make repeated calls do nothing.
        if (mIntentReceiver != null) {
            Log.d(TAG, "unregisterReceiver for INTENT_CURTAIN_COMMING_UP");
            this.getApplicationContext().unregisterReceiver(mIntentReceiver);
            mIntentReceiver = null;
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The stop-TV-app broadcast releases the TvView handler's resources.
            if (mTvViewHandler != null && ACTION_STOP_TV_APP.equals(intent.getAction())) {
                Log.i(TAG, "ACTION_STOP_TV_APP is received");
                mTvViewHandler.cleanup();
            }
        }
    };
}
