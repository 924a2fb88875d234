/*
 * Runs the input lobby, a screen of tiles with one per video input, which shows each input's
 * connection state and thumbnail and passes the chosen input to the viewing activity. It talks to
 * two services through Messengers: VideoService, bound in onCreate, which answers through
 * IncomingVideoMessageHandler, and the MCU service, whose messages reach IncomingMCUMessageHandler
 * after the subscriptions made in onCreate. Both handlers find tiles by video source in the static
 * mSignalToTileViewMap, and they can rebind the layout through setPrivateContentView followed by
 * resetTilesState. onResume turns thumbnails, the touch hit-test rectangle, wake locks and the
 * home-screen timer on, and onPause turns them off again.
 */
package com.norletor.videoinput;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.ISMARTMCUService;
import android.os.ISMARTVideoSwitcherService;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norletor.commoncommandbar.CommonCommandBarManager;
import com.norletor.commoncommandbar.ICommonCommandBar;
import com.norletor.commoncommandbar.ICommonCommandBarListener;
import com.norletor.commoncommandbar.ICommonCommandBarStateListener;
import com.norletor.commoncommandbar.buttons.ButtonChangeEvent;
import com.norletor.commoncommandbar.buttons.ButtonInfo;
import com.norletor.commoncommandbar.buttons.enums.ButtonRegion;
import com.norletor.commonframework.CommonFrameworkUtils;
import com.norletor.commonframework.SMARTUpdateService;
import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.commonframework.beta.BetaFeatureHelper;
import com.norletor.commonframework.iqpro.SMARTIQProManager;
import com.norletor.lib.scaler.ServiceMessages.BoardUtils;
import com.norletor.lib.scaler.ServiceMessages.SPM.FavoriteInput;
import com.norletor.lib.scaler.ServiceMessages.SPM.LCM;
import com.norletor.lib.scaler.ServiceMessages.VideoSource;
import com.norletor.libspm.SPMMessageHandler;
import com.norletor.videoinput.customviews.MenuView;
import com.norletor.videoinput.customviews.TileView;
import com.norletor.videoinput.customviews.ToastViewIQ;
import com.norletor.videoinput.service.VideoSelect;
import com.norletor.videoinput.service.VideoService;
import com.norletor.videomanagers.HardwareManager;
import com.norletor.videomanagers.IHardwareManager;
import com.norletor.videomanagers.IPropertiesManager;
import com.norletor.videomanagers.PropertiesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The static fields below are shared by every instance and survive a destroyed instance within the
 * same process. Values such as bStartedOnce, bDestroyedOnce, the tile maps and mOpsPowerState
 * therefore carry over when the activity is recreated.
 */
public class VideoSelectActivity extends Activity
        implements ITileViewsControl, IOPSPowerStateStatus, IVisualStyleControl {
    
    static final String TAG = "VideoSelectActivity";
    /**
     * Bundle key under which onSaveInstanceState stores bStartedOnce and onCreate reads it back.
     */
    static final String STARTED_ONCE_TAG = "StartedOnce";
    
    /**
     * True from onCreate or onResume until onPause or onDestroy. It gates the freeze-frame
     * receiver, sendBitMapRequest and the layout rebinds in the MCU handler.
     */
    public static boolean bActive = false;
    public static boolean bStartedOnce = false;
    
    /**
     * Once set, a select-source-none message sent while VideoService is unbound is queued instead
     * of dropped (see sendMsgToVideoService).
     */
    public static boolean bDestroyedOnce = false;
    /**
     * False only between the end of onCreate and onDestroy.
     */
    public static boolean bDestroyed = true;

    /**
     * Keys are video source numbers. Source 5 and source 6 both get the OPS name, and source 6 has
     * no tile of its own because it is redirected to the tile at key 5.
     */
    public static HashMap<Integer, String> mSignalToPortNameMap = new HashMap<Integer, String>();
    public static HashMap<Integer, Drawable> mSignalToIconMap = new HashMap<Integer, Drawable>();
    public static HashMap<Integer, TileView> mSignalToTileViewMap = new HashMap<Integer, TileView>();
    
    // Delays before sending an invalid touch to wake up the remote device.
    public static final int DELAY_TO_SEND_INVALID_TOUCH_FOR_MCU_IMPLEMENTATION = 2000;
    public static final int DELAY_TO_SEND_INVALID_TOUCH_FOR_SCALER_INTERFACE_IMPLEMENTATION = 3000;
    public static final int DELAY_TO_SEND_INVALID_TOUCH_IF_NO_CHECK_ON_SIGNAL = 6000;

    /**
     * Used in onResume and onPause to switch the PD controller reset and dynamic backlight control
     * off while the lobby is shown and back on afterwards.
     */
    private IPropertiesManager mVideoPropertiesManager = null;
    
    private static final String RECT_HITTEST_ID = "com.norletor.videoinput.VideoSelectActivity";
    /**
     * Non-null only while a hit-test rectangle is registered with the MCU service, so removal
     * happens at most once per registration.
     */
    private SPMMessageHandler.TOUCH_HITTEST_RECT mHittestRect = null;
    
    /**
     * Layout id most recently bound by setPrivateContentView. resetTilesState and
     * sendBitMapRequest both branch on it.
     */
    private int miCurrentLayout;
    /**
     * Null until onServiceConnected and again after a disconnect. While it is null,
     * sendMsgToVideoService queues messages in mMsgToVideoServiceQueue.
     */
    private Messenger mService = null;
    // Open a portal to get data from the VideoService
    final Messenger mMyMessengerForVideoService = new Messenger(new IncomingVideoMessageHandler());
	private boolean mbIsServiceStarted = false;
	
    // Open a portal to get data from the SMARTMCUService
    final Messenger mMyMessengerForMCUService = new Messenger(new IncomingMCUMessageHandler());
    /**
     * Obtained once in onCreate. If that AIDL call fails it stays null, and every MCU message,
     * including the subscriptions, is silently skipped.
     */
    private Messenger mMCUServiceMessenger = null;
    private ISMARTMCUService mSmcus = null;
    private ISMARTVideoSwitcherService mSvss = null;
    private PowerManager mPowerManager;
    /**
     * Set by enableEditButtons while a tile's device name is being edited. onPause then hides the
     * soft keyboard and onResume shows it again.
     */
    private boolean mbIsDeviceNameBeingEdited = false;

    private IHardwareManager mVideoHWManager = null;
    /**
     * Dynamic backlight setting saved in onResume before it is turned off, and restored in
     * onPause.
     */
    private boolean mbCurrentDCRSetting = true;
    /**
     * Static flag set by switchSource and cleared in onResume. While it is true, sendBitMapRequest
     * sends nothing.
     */
    public static boolean mbStopCollectingThumbnails = false;
    
    private SMARTIQProManager mSmartiqProManager = null;
    private LayoutObjectsHelper mLayoutObjectsHelper = null;
    private WallpaperManager mWallpaperMgr = null;
    /**
     * Becomes true when VideoService sends message 40. Before that, resetTilesState does not ask
     * for thumbnails.
     */
    private boolean mbVideoConnectionStatusIsReady = false;

    /**
     * Sources the MCU last reported as video-connected in message 104. The contains checks keep
     * each source in the vector at most once.
     */
    private Vector<Integer> mPhysicalConnectedSignals = new Vector<Integer>(0);

    public static CountDownTimer mDelayToSendWakeUpTimer = null;
    /**
     * Updated from MCU message 1009 and read in onPause to decide whether the freeze-frame button
     * is re-enabled.
     */
    private boolean mbInPowerStateWithScreenOff = false;
    
    public static LobbyLayoutSelector mLayoutSelector = null;
    public static PowerUpVideoSelector mPowerUpVideoSelector = null;
    
    public TileView mTileEmpty1;
    public TileView mTileEmpty2;
    public TileView mTileViewHDMI1;
    public TileView mTileViewHDMI2;
    public TileView mTileViewHDMI4;
    public TileView mTileViewOPS;
    public TileView mTileViewDP;
    public TileView mTileViewUSBC1;
    public TileView mTileViewVGA;
    public MenuView mMenuView;

    /**
     * Set when HomeScreen's initiate tile action (action 0) arrives in
     * parseOpStatusReportReceivedFromHomeScreen. The retry timer checks it on each tick and stops
     * when it is true.
     */
    public static boolean isInitiateTileActionReceived = false;
    private CountDownTimer mWaitForInitiateTileActionTimer = null;

    /**
     * Last OPS power state reported through onOPSPowerStatusReport, starting at 1. Values 2 and 3
     * are treated alike everywhere in this class: the OPS tile shows its power button state.
     */
    public static int mOpsPowerState = 1;
    
    // Used to track whether it should switch to video source NONE when activity is on pause. It is not okay to send
    // "select video source none" during switching video source.
    public static boolean mbSwitchToVideoSourceNoneOnPause = true;

    private static final String BUTTON_SETTINGS = "button_settings";
    private ICommonCommandBar commonCommandBar;

    /**
     * Handles command bar button presses. Back first dismisses a shown freeze frame; only if none
     * is up does it return to the home screen.
     */
    private ICommonCommandBarListener commonCommandBarListener = new ICommonCommandBarListener() {
        @Override
        public void onButtonStateChanged(ButtonChangeEvent buttonChangeEvent) {
            if (buttonChangeEvent.getButtonId().equals("button_id_back")) {
                if (dismissFreezeFrame())
                    return;
                Log.d(TAG, "buttonChangeEvent: (BUTTON_ID_BACK) " + buttonChangeEvent.getButtonId());
                // The timer is cancelled first because createHomeScreenTimer does nothing while a
                // timer exists. A 1 ms timer then fires almost at once and onFinish launches the
                // home screen. In no-IQ mode createHomeScreenTimer ignores the request.
                cancelHomeScreenTimer();
                createHomeScreenTimer(1);
            } else if (buttonChangeEvent.getButtonId().equals(BUTTON_SETTINGS)) {
                Log.d(TAG, "buttonChangeEvent: (BUTTON_SETTINGS) " + buttonChangeEvent.getButtonId());
                Intent intent = new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS);
                //need to specify a sepecial category to pass security validation in android setting package
                intent.addCategory("com.norletor.category.SETTINGS");
                // An explicit component plus the special category opens the settings app's main
                // activity. NEW_TASK is needed because the start goes through the application
                // context.
                intent.setComponent(new ComponentName("com.norletor.commonsettings","com.norletor.commonsettings.MainActivity"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                getApplicationContext().startActivity(intent);
            }
        }
    };

    private boolean commonCommandBarEnabled = false;

    /**
     * Rebinds the layout only when the enabled flag really changes, since bindMenu lays out the
     * menu according to commonCommandBarEnabled.
     */
    private ICommonCommandBarStateListener commonCommandBarStateListener = new ICommonCommandBarStateListener() {
        @Override
        public void onCommonCommandBarStateChange(boolean enabled, float width)  {
            Log.d(TAG, "CCB visibility: " + enabled);
            final boolean previousState = commonCommandBarEnabled;
            commonCommandBarEnabled = enabled;
            if (previousState != commonCommandBarEnabled) {
                setPrivateContentView(miCurrentLayout);
                resetTilesState();
            }
        }
    };
    
    private CountDownTimer mHomeScreenTimer = null;
    /**
     * Default of 120000 ms, used when the persist.input.returntohome property is not set (see
     * getHomeScreenTimeout).
     */
    private final int HOME_SCREEN_TIMEOUT = 2 * 60 * 1000; // 2 minutes

    /**
     * Content URI watched by mNoIqObserver; a change there re-reads the no-IQ setting.
     */
    private static final Uri IQ_MODE_URI =
            Uri.parse("content://com.norletor.advancedsettingsprovider.SystemSettingsProvider/Settings/smart_iq_mode");

    /**
     * Holds messages sent while mService is null. They are flushed in order once the service
     * connects.
     */
    List<Message> mMsgToVideoServiceQueue = new ArrayList<>();
    private boolean mIsNoIQMode = false;
    /**
     * Stores the pinned default input in no-IQ mode; a saved source of 0 means no input is pinned.
     */
    private FavoritedInput mFavoritedInput = null;
    private final Handler mMuteHandler = new Handler();
    private boolean mIsResizable = false;

    private ContentObserver mDefaultInputObserver;
    private ContentObserver mNoIqObserver;

    /**
     * Both wake locks stay null when SMARTUpdateService.create returns null, so every use checks
     * for null first.
     */
    private SMARTUpdateService.WakeLock mMuteAudioWakeLock;
    private SMARTUpdateService.WakeLock mTransitionAudioMuteWakeLock;
    
    // Receives freeze frame requests
    BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
             // Get all the information
             String sAction = intent.getAction();
             if(sAction.equals("com.norletor.videoinput.InputFreezeFrameReceiver")){
            	 // Freeze requests are ignored unless the lobby is in the foreground.
            	 if(!bActive) {
            		 return;
            	 }
            	 boolean requestToFreezeON = intent.getBooleanExtra("isFrameFreeze", false);
            	 // While a frame is frozen the home-screen timer is stopped, so the lobby is not
            	 // left mid-freeze. When the freeze ends, a fresh timer with the configured
            	 // timeout starts.
            	 if (requestToFreezeON) {
            		 cancelHomeScreenTimer();
                     Log.d(TAG, "Freeze Frame Request ON - Cancel HomeScreen Timeout Timer");
            	 } else {
            		 createHomeScreenTimer(getHomeScreenTimeout());
                     Log.d(TAG, "Freeze Frame Request OFF - Restarting HomeScreen Timeout Timer");
            	 }
            	 if(mIsNoIQMode){
            		 // In no-IQ mode the settings button is hidden for as long as the frame is
            		 // frozen.
            		 commonCommandBar.setButtonVisibility(BUTTON_SETTINGS, !requestToFreezeON);
            	 }
             }
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established; messages to the service go through a Messenger.
            mService = new Messenger(service);
            mbIsServiceStarted = true;

            Log.d(TAG, "Service connection connected");
            
            // Message 10 goes out before any queued message, so the service always receives it
            // first after connecting.
            sendMsgToVideoService(10, 0, 0);
            // Each queued entry is re-sent by passing only its what, arg1 and arg2 to
            // sendMsgToVideoService, which builds a fresh Message. mService is already set here,
            // so every entry goes straight to the service.
            for(int i = 0; i < mMsgToVideoServiceQueue.size(); i++){
                sendMsgToVideoService(mMsgToVideoServiceQueue.get(i).what, mMsgToVideoServiceQueue.get(i).arg1, mMsgToVideoServiceQueue.get(i).arg2);
                Log.d(TAG, "Sending queued message to video service, message what= " + mMsgToVideoServiceQueue.get(i).what + " message.args = " + mMsgToVideoServiceQueue.get(i).arg1 + " " + mMsgToVideoServiceQueue.get(i).arg2);
            }
            // Clearing after the flush keeps a later reconnection from sending the same messages
            // again.
            mMsgToVideoServiceQueue.clear();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
        }
    };
    
    /**
     * Caches the home-screen timeout the first time getHomeScreenTimeout reads it, so the system
     * property is read at most once per instance.
     */
    private final AtomicReference<Long> mHomeScreenTimeout = new AtomicReference<>(null);

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate - User" + SMARTUserHandle.getUserHandle());
        
        mLayoutObjectsHelper = new LayoutObjectsHelper(this, getResources());
        
        // Restores bStartedOnce when the activity is recreated in a new process, where the static
        // value would otherwise be false and SMARTInk would be started again.
        if (savedInstanceState != null) {
            Log.i(TAG, "OnCreate - savedInstanceState is not null.");
            bStartedOnce = savedInstanceState.getBoolean(STARTED_ONCE_TAG, bStartedOnce);
            Log.i(TAG, "bStartedOnce set from savedInstanceState = " + bStartedOnce);
        }
        
        mIsNoIQMode = CommonFrameworkUtils.isNoIqEnabled(getApplicationContext());
        if(! mIsNoIQMode) {
            VideoSelect.bIsSwitchingToInputOnConnectExpiredAfterOnCreate = true;
        }
        // Both wake locks use flag 512. The mute lock is held from onResume to onPause, and the
        // transition lock is acquired for 2000 ms on each pause.
        SMARTUpdateService service = SMARTUpdateService.create(getApplicationContext());
        if (service != null) {
	        mMuteAudioWakeLock = service.newWakeLock(512, TAG);
	        mTransitionAudioMuteWakeLock = service.newWakeLock(512, TAG + ".Transition");
        }
        bActive = true;
        mWallpaperMgr = new WallpaperManager(getApplicationContext(), this);
        // The video switcher and MCU service binders come from system services; the MCU interface
        // is used right away to fetch its Messenger.
        IBinder b = (IBinder) this.getSystemService("SMARTVideoSwitcherService");
        mSvss = ISMARTVideoSwitcherService.Stub.asInterface(b);
        b = (IBinder) this.getSystemService("SMARTMCUService");
        mSmcus = ISMARTMCUService.Stub.asInterface(b);
        
        try {
            // This must come before the subscriptions, the PowerManager construction and
            // restoreSettingBrightness, because all of them send through mMCUServiceMessenger.
            mMCUServiceMessenger = mSmcus.getMessenger();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed on AIDL call to getMessenger.");
        }
        // Subscribe MCU message
        sendMsgToMCUService(1, 100, 0, null, null);
        sendMsgToMCUService(1, 1800, 0, null, null);
        sendMsgToMCUService(1, 2000, 0, null, null);
        sendMsgToMCUService(1, 400, 0, null, null);
        sendMsgToMCUService(1, 1000, 0, null, null);

        mPowerManager = new PowerManager(this.getApplicationContext(), mMCUServiceMessenger, this);
        // Binding is asynchronous. Until onServiceConnected runs, every message to VideoService is
        // queued or, for an early select-none, dropped.
        bindService(new Intent(this, VideoService.class), 
                mConnection, Context.BIND_AUTO_CREATE);
        
        // setPrivateContentView reads mFavoritedInput through updateDefaultInput, uses
        // mWallpaperMgr for the background and takes its layout from mLayoutSelector. All three
        // must therefore exist before the first call.
        mFavoritedInput = new FavoritedInput(getApplicationContext());
        mPowerUpVideoSelector = new PowerUpVideoSelector(this);
        mLayoutSelector = new LobbyLayoutSelector(this);

        setPrivateContentView(mLayoutSelector.getCurrentLayout());
        
        restoreSettingBrightness();
        
        mVideoPropertiesManager = new PropertiesManager(this.getApplicationContext());
        
        // SMARTInk is started only on the first creation in a process, or across a recreation
        // thanks to the value restored from savedInstanceState.
        if(! bStartedOnce){
             Log.i(TAG, STARTED_ONCE_TAG);
             startSMARTInk();
             bStartedOnce = true;
         }
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norletor.videoinput.InputFreezeFrameReceiver");
        // Registered on the application context, so onDestroy must unregister it from the same
        // context.
        getApplicationContext().registerReceiver(mIntentReceiver, filter);
        
        mVideoHWManager = new HardwareManager(this);

        commonCommandBar = new CommonCommandBarManager(this);

        ButtonInfo settings = new ButtonInfo.ButtonInfoBuilder(BUTTON_SETTINGS)
            .withRegion(ButtonRegion.BUTTON_REGION_BOTTOM)
            .withImage(R.drawable.ic_settings)
            .withColorFilterEnabled(false)
            .build();
        commonCommandBar.addButton(settings);

        // Re-reads the no-IQ setting whenever the watched URI changes. It rebinds the layout and
        // resets the tiles only when the mode actually flips.
        mNoIqObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                boolean isNoIQMode = CommonFrameworkUtils.isNoIqEnabled(getApplicationContext());
                if (mIsNoIQMode != isNoIQMode) {
                    mIsNoIQMode = isNoIQMode;
                    Log.d(TAG, "no-IQ mode enabled: " + mIsNoIQMode);
                    setPrivateContentView(mLayoutSelector.getCurrentLayout());
                    resetTilesState();
                }
            }
        };

        mDefaultInputObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                // This observer can fire for descendants of the registered URI
                // (notifyForDescendants is true), so it acts only on the exact default-input URI.
                if (uri != null && uri.equals(Settings.System.getUriFor("smart_default_input"))) {
                    updateDefaultInput();
                }
            }
        };

        // A registration failure is only logged; the lobby keeps working without live updates of
        // the mode or the default input.
        try {
            getApplicationContext().getContentResolver().registerContentObserver(IQ_MODE_URI, true, mNoIqObserver);
            getApplicationContext().getContentResolver().registerContentObserver(Settings.System.getUriFor("smart_default_input"), true, mDefaultInputObserver);
        } catch(Exception e) {
            Log.e(TAG, "Error during registerContentObserver with IQ_MODE_URI or SMART_DEFAULT_INPUT_URI!"+e);
        }

        // enableFavoriteInputFeature clears isInitiateTileActionReceived and starts asking
        // HomeScreen for its initiate action.
        enableFreezeFrameButton(true);
        enableFavoriteInputFeature();

        mSmartiqProManager = new SMARTIQProManager(getApplicationContext());
        // From here on the activity counts as alive until onDestroy sets bDestroyed again.
        bDestroyed = false;
        mIsResizable = BetaFeatureHelper.isFeatureEnabled(this, VideoInputApp.SPLIT_SCREEN_VIDEOINPUT);
    }
	
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        // Only replaces the stored intent; nothing here re-reads it or switches sources.
        setIntent(intent);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        //saves the data in case the activity is restarted
        super.onSaveInstanceState(savedInstanceState);
        Log.i(TAG, "onSaveInstanceState save bStartedOnce = " + bStartedOnce);
        // Saves the static bStartedOnce so a recreated process still knows SMARTInk was started.
        if (savedInstanceState != null) { 
            savedInstanceState.putBoolean(STARTED_ONCE_TAG, bStartedOnce);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resuming lifts the thumbnail block left by switchSource, so sendBitMapRequest can ask
        // for screenshots again.
        bActive = true;
        mbStopCollectingThumbnails = false;

        Log.d(TAG, "onResume - set video source.");

        // Any IQ toast is removed locally, then a cancel broadcast is sent for other processes,
        // then local toasts are removed again in case one was added meanwhile.
        if(ToastViewIQ.isIQToastActive) {
            ToastViewIQ.removeAllToasts();
            Intent intent = new Intent("com.norletor.toast.cancel_toast");
            getApplicationContext().sendBroadcast(intent);
            ToastViewIQ.removeAllToasts();
        }
        // Echoing the selected source to room control stays off while the lobby is shown and is
        // turned back on in onPause.
        mVideoHWManager.enableEchoSelectedVideoSourceToRoomControl(false);
        sendMsgToMCUService(1015, 0, 0, null, null);

        // A layout change recorded while the activity was in the background is applied here before
        // the tiles are reset; otherwise the current layout's tiles are just reset.
        if(mLayoutSelector.isTherePendingLayoutChange()){
            setPrivateContentView(mLayoutSelector.switchToPendingLayout());
            resetTilesState();
        } else {
            resetTilesState();
        }
        // Sent on every resume. If the service is not yet connected, the message waits in the
        // queue.
        sendMsgToVideoService(20, 0, 0);

        // Registers the full visible window as a hit-test area with the MCU; onPause removes it.
        setHitTestRectVisible(true);

        if (mMuteAudioWakeLock != null) {
        	mMuteAudioWakeLock.setHeldState(true);
        }

        // The keyboard is reopened after a 500 ms delay when a pause interrupted a device-name
        // edit, so the window is focused when the toggle runs.
        if(mbIsDeviceNameBeingEdited){
            Handler onResumehandler = new Handler();
            onResumehandler.postDelayed(new Runnable() {
                public void run() {
                    Log.d(TAG, "Show keyboard because it was paused with editing on");
                    InputMethodManager inputMethodManager= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
                            InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }, 500);
        } 
        // Both registrations are undone at the start of onPause, so listeners are active only
        // while the lobby is in the foreground.
        commonCommandBar.register(this, commonCommandBarListener);
        commonCommandBar.registerPersistentListeners(this, commonCommandBarStateListener, null);

        // In no-IQ mode the back button is disabled and the settings button is shown; in IQ mode
        // it is the other way round.
        if (mIsNoIQMode) {
            commonCommandBar.setButtonEnabled("button_id_back", false);
            commonCommandBar.setButtonVisibility(BUTTON_SETTINGS, true);
        } else {
            commonCommandBar.setButtonEnabled("button_id_back", true);
            commonCommandBar.setButtonVisibility(BUTTON_SETTINGS, false);
        }
        // A new home-screen timer starts on each resume. It exists only when not in no-IQ mode and
        // the timeout is at least 1 ms.
        createHomeScreenTimer(getHomeScreenTimeout());
        // Re-armed on every resume: unless a tile press or switchSource clears it, the next
        // onPause selects video source none.
        mbSwitchToVideoSourceNoneOnPause = true;

        mVideoPropertiesManager.enableResetPDController(false);
        // The user's backlight setting is saved before it is turned off, and onPause restores
        // exactly this saved value.
        mbCurrentDCRSetting = mVideoPropertiesManager.getDynamicBacklightControl();
        mVideoPropertiesManager.enableDynamicBacklightControl(false);

        // In no-IQ mode the system UI picker is disabled while the lobby is shown and enabled
        // again in onPause.
        if(mIsNoIQMode) {
            disablePicker();
        }

        // Re-enable onTouch events after app is paused, we don't want tiles to remain in their cleared (unpressed)
        // state if they were long-pressed.
        Iterator<TileView> tItr = mSignalToTileViewMap.values().iterator();
        // Every tile in the map is made clickable again, including tiles that were left disabled
        // by a long press before the pause.
        while(tItr.hasNext()){
            TileView tmp = tItr.next();
            tmp.enableTileToResponseToClick(true);
        }

        // Sends message 109 only when the freeze-frame state differs from the one requested (see
        // enableFreezeFrameButton).
        enableFreezeFrameButton(true);
    }
    
    @Override
    protected void onPause() {

        // The command bar listeners are removed before super.onPause, so no button event reaches a
        // lobby that is being paused.
        commonCommandBar.unregisterPersistentListeners(this);
        commonCommandBar.unregister();

        super.onPause();

        // Static flag in VideoService, set on every pause of the lobby.
        VideoService.sIgnoreActiveSourceCommandExtension = true;

        // Cleared before thumbnail collection stops, so a late sendBitMapRequest cannot restart
        // it.
        bActive = false;

        Log.d(TAG, "onPause - stop collecting video bitmaps");
        // Message 18 stops thumbnail collection in VideoService.
        sendMsgToVideoService(18, 0, 0);
        mVideoHWManager.enableEchoSelectedVideoSourceToRoomControl(true);
        setHitTestRectVisible(false);

        if(mbIsDeviceNameBeingEdited){
            Log.d(TAG, "Dismiss keyboard");
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
        }

        // The transition lock is first released and then acquired for 2000 ms through
        // mMuteHandler, giving audio a gap while the source changes.
        if (mTransitionAudioMuteWakeLock != null) {
        	mTransitionAudioMuteWakeLock.setHeldState(false);
        	// Give some audio gap during source transition
        	mTransitionAudioMuteWakeLock.acquire(mMuteHandler, 2000);
        }
        
        if (mMuteAudioWakeLock != null) {
        	mMuteAudioWakeLock.setHeldState(false);
        }

        // Reached only when no tile was pressed and switchSource did not run since onResume.
        // Message 12 with source 0 selects no source.
        if(mbSwitchToVideoSourceNoneOnPause){
            // No input was selected by the user, switch to video source NONE.
        	long time = System.currentTimeMillis();
            Log.d(TAG, "Switching to video source none, no user selected input, time " + (int)time);
            // arg2 carries the low 32 bits of the wall-clock time in milliseconds, so it can be
            // negative.
            sendMsgToVideoService(12, 0, (int)time);         
        }

        // The timer is stopped so the home screen is not launched while another activity is in
        // front.
        cancelHomeScreenTimer();
        Iterator<TileView> tItr = mSignalToTileViewMap.values().iterator();
        while(tItr.hasNext()) {
            TileView tmp = tItr.next();
            // Each tile is told its thumbnail was updated before the lobby goes to the background.
            tmp.reportThumbnailUpdated();
        }
        mVideoPropertiesManager.enableResetPDController(true);

        // Restores the dynamic backlight value that onResume saved and turned off.
        mVideoPropertiesManager.enableDynamicBacklightControl(mbCurrentDCRSetting);
        if(mIsNoIQMode) {
            enablePicker();
        }

        // Keep the freeze frame button available while the screen is on and the acetate layer is up.
        if (!mbInPowerStateWithScreenOff && VideoService.mbAcetateLayerIsUp) {
            // Only when the screen is on and the acetate layer is up does the pause re-enable the
            // freeze-frame button.
            enableFreezeFrameButton(true);
        }
    }
    
    /**
     * Sends the collapse-picker broadcast with the disable extra set to true. enablePicker sends
     * the same broadcast with false.
     */
    public void disablePicker(){
        Intent intent = new Intent("com.norletor.scaler.systemui.channels.COLLAPSE_PICKER");
        intent.putExtra("com.norletor.scaler.systemui.channels.PICKER_DISABLE", true);
        getApplicationContext().sendBroadcast(intent);
    }

    public void enablePicker(){
        Intent intent = new Intent("com.norletor.scaler.systemui.channels.COLLAPSE_PICKER");
        intent.putExtra("com.norletor.scaler.systemui.channels.PICKER_DISABLE", false);
        getApplicationContext().sendBroadcast(intent);
    }
    
	/**
	 * Sends message 109 only on a real change. For example, isEnable true with no freeze frame up
	 * sends 109 with arg1 1, while isEnable true with a freeze frame up sends nothing.
	 */
	private void enableFreezeFrameButton(boolean isEnable) {
		if (VideoService.mbFreezeFrameIQIsUp == !isEnable) {
			sendMsgToMCUService(109, isEnable ? 1 : 0, 0, null, null);
		}
	}

    /**
     * Returns true after asking the MCU (message 107) to dismiss a shown freeze frame, so the back
     * handler stops there. It returns false when no freeze frame is up.
     */
    private boolean dismissFreezeFrame(){
        if (VideoService.mbFreezeFrameIQIsUp) {
            sendMsgToMCUService(107, 0, 0, null, null);
            return true;
        }
        return false;
    }
    
    @Override
    protected void onDestroy() {    	
        super.onDestroy();
        
        // bDestroyedOnce stays true for the rest of the process, so later early select-none
        // messages are queued instead of dropped.
        bActive = false;
        bDestroyedOnce = true;
        bDestroyed = true;
        Log.d(TAG, "onDestroy");
        // Unsubscribe all subscribed MCU message
        sendMsgToMCUService(2, 100, 0, null, null);
        sendMsgToMCUService(2, 1800, 0, null, null);
        sendMsgToMCUService(2, 2000, 0, null, null);
        sendMsgToMCUService(2, 400, 0, null, null);
        sendMsgToMCUService(2, 1000, 0, null, null);

        // Power-state reporting stops and message 11 is sent before unbinding; if the service is
        // not connected, message 11 only joins the queue.
        mPowerManager.unsubscribeToPowerState();
        sendMsgToVideoService(11, 0, 0);

        unbindService(mConnection);
        
        // Undoes the receiver and observer registrations made in onCreate, using the same
        // application context.
        getApplicationContext().unregisterReceiver(mIntentReceiver);
        getApplicationContext().getContentResolver().unregisterContentObserver(mNoIqObserver);
        getApplicationContext().getContentResolver().unregisterContentObserver(mDefaultInputObserver);
        mWallpaperMgr.cleanup();

        // After onPause has already removed the rectangle, mHittestRect is null and no MCU message
        // is sent.
        setHitTestRectVisible(false);
    }
    
    /**
     * Draws the highlight border on the layout that holds the focused tile. If the helper has no
     * layout for the source, it only logs.
     */
    private void moveKbdFocusToTile(int iNewFocusTile){

        RelativeLayout rl = mLayoutObjectsHelper.getLayoutUnderKbdFocus(iNewFocusTile);
        if(rl == null){
            Log.e(TAG, "moveKbdFocusToCurrTile: rl not found for source !!!!!!!!!!!! ");
            return;
        }

        rl.setBackgroundDrawable(this.getDrawable(R.drawable.tileview_highlight_border));
    }
    
    /**
     * Removes the highlight border and redraws the layout that held the previously focused tile.
     */
    private void clearKbdFocusOnTile(int iOldFocusTile){
        RelativeLayout rlOld = mLayoutObjectsHelper.getLayoutUnderKbdFocus(iOldFocusTile);
        if(rlOld != null){
            rlOld.setBackgroundDrawable(null);
            rlOld.invalidate();
        } else
            Log.e(TAG, "clearKbdFocusOnTile : rl not found for source !!!!!!!!!!!! ");
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, " onKeyDown = " + keyCode);
        // Outside no-IQ mode every key goes to the default handling.
        if (!mIsNoIQMode) {
            return super.onKeyDown(keyCode, event);
        }
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // intercepts KEYCODE_BACK and it should do nothing.
            Log.d(TAG, "Back Key is intercepted.");
            // Returning without calling super keeps the Activity's default back handling from
            // running, so back does nothing in no-IQ mode.
            return false;
        default:
            break;
        }

        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Stops thumbnails first, may wake the OPS, marks that a source is being switched, selects the
     * source in VideoService and then opens the viewing activity.
     */
    public void switchSource(int videoSource) {
        // Switch to the selected video source, immediately stop collecting thumbnails.
        Log.d(TAG, "switchSource: stop collecting thumbnails.");
        mbStopCollectingThumbnails = true;
        sendMsgToVideoService(18, 0, 0);
        String strEmbeddedModel = SystemProperties.get("persist.product.compmod.model", "");
        
        // && binds tighter than ||, so the test is (source 5 on a model whose property lacks "AM",
        // or source 6) while the OPS power state is 2 or 3. For example, source 6 in state 3 sends
        // message 1017, and source 5 on a model containing "AM" does not.
        if (( videoSource == 5 && !strEmbeddedModel.contains("AM") || videoSource == 6) && (( mOpsPowerState == 2) || (mOpsPowerState == 3)) ) {
        	sendMsgToMCUService(1017, 1, 0, null, null);
        }
        
        //Track current switching video source
		mbSwitchToVideoSourceNoneOnPause = false;
        Log.d(TAG, "switchSource: set video source to " + VideoSource.sReturnStringForVideoSource.get(Integer.valueOf(videoSource)));
        // Message 12 carries the chosen source in arg1; the same message with source 0 is what
        // onPause sends when nothing was chosen.
        sendMsgToVideoService(12, videoSource, 0);
        transactToTvViewActivity(videoSource);
    }
    
    // Create a timer to delay sending invalid touch to wake up the remote device.
    public void sendDelayWakeUpTheScreen(int delayInMilliSecond) {
        Log.d(TAG, "Create delay timer to send invalid touch to wake up the remote device.");
        // The static field always refers to the timer started most recently. onFinish clears it
        // after sending message 1018 with arg1 3.
        mDelayToSendWakeUpTimer =
                new CountDownTimer(delayInMilliSecond, delayInMilliSecond) {
                    public void onTick(long millisUntilFinished) {
                        // do nothing.
                    }

                    public void onFinish() {
                        Log.d(TAG,
                                "delay timer expired: send invalid touch to "
                                + "wake up the remote device.");
                        sendMsgToMCUService(1018, 3, 0, null, null);
                        mDelayToSendWakeUpTimer = null;
                    }
                }.start();
    }
    
    /**
     * Rebinds tiles and menu for the given layout, then restores the favorite icons, the
     * HomeScreen initiate request, the default input and the blurred wallpaper on the newly bound
     * tiles.
     */
    private void setPrivateContentView(int layout) {
        
        Log.d(TAG, "Switch to Layout: " + Integer.toString(layout));
        miCurrentLayout = layout;
        mLayoutObjectsHelper.bindTiles(miCurrentLayout);
        mLayoutObjectsHelper.bindMenu(commonCommandBarEnabled);

        // When switching the layout, we need to rebuild the state of tiles that are created new.
        // Enabling Favorite Input Feature will add Favorite Input icon on corresponding tile.
        enableAllFavoriteInputIcons();

        Log.d(TAG, "After layout change, isInitiateTileActionReceived = " + isInitiateTileActionReceived 
            + "; mWaitForInitiateTileActionTimer = " + (mWaitForInitiateTileActionTimer != null));
        // A new layout creates new tiles that missed the earlier initiate action. Clearing the
        // flag lets setRequestFavoriteInputInitiateActionRequest ask for it again, provided no
        // retry timer is already running.
        if (isInitiateTileActionReceived) {
            isInitiateTileActionReceived = false;
            // The initiate tile action arrived before the new layout was bound, so HomeScreen
            // needs to send it again for every input tile.
            Log.d(TAG, "Already received initiate tile message before switching layout, need to request HomeLobby to re-send Initiate Tile Action for all input tiles.");
            setRequestFavoriteInputInitiateActionRequest();
        }
        // The default-input star is drawn on the tiles bound just now, so it has to be applied
        // after every rebind.
        updateDefaultInput();
        setWallPaperBackground(mWallpaperMgr.getWallpaperDrawable(WallpaperManager.WALLPAPER_TYPE_BLURRED));
    }

    private void updateDefaultInput() {
        // In no-IQ mode all favorite marks are cleared first, so at most one tile, the saved
        // default input, ends up marked.
        if (mIsNoIQMode) {
            Iterator<TileView> tItr = mSignalToTileViewMap.values().iterator();
            while (tItr.hasNext()) {
                TileView tmp = tItr.next();
                tmp.removeFavorite();
            }
            // A saved source of 0 means nothing is pinned, so no tile is marked.
            if (mFavoritedInput.getVideoSource() != 0) {
                // The compute module shares the OPS tile.
                if (mFavoritedInput.getVideoSource() == 6) {
                    // The tile at key 5 is marked only while it currently shows source 6. If it
                    // shows source 5, a saved default of 6 marks nothing.
                    if (mSignalToTileViewMap.get(5) != null &&
                        mSignalToTileViewMap.get(5).getVideoSource() == 6) {
                        mSignalToTileViewMap.get(5).addFavorite();
                    }
                } else if (mSignalToTileViewMap.get(mFavoritedInput.getVideoSource()) != null) {
                    mSignalToTileViewMap.get(mFavoritedInput.getVideoSource()).addFavorite();
                }
            }
        }
    }

    /**
     * Puts every tile that exists in the current layout back into its initial state. Optional
     * tiles are touched only for layouts that contain them.
     */
    private void resetTilesState(){
        mTileViewHDMI1.setConnectState(TileView.CONNECTSTATE.INITIAL, null);
        mTileViewHDMI2.setConnectState(TileView.CONNECTSTATE.INITIAL, null);
        mTileViewDP.setConnectState(TileView.CONNECTSTATE.INITIAL, null);
        mTileViewVGA.setConnectState(TileView.CONNECTSTATE.INITIAL, null);
        if (miCurrentLayout == LobbyLayoutSelector.LAYOUT_BSQ_FIVE_TILES_WITH_OPS || 
            miCurrentLayout == LobbyLayoutSelector.LAYOUT_CASPER_USBC_SIX_TILES_WITH_OPS || 
            miCurrentLayout == LobbyLayoutSelector.LAYOUT_DRAGON_SEVEN_TILES_WITH_OPS || 
            miCurrentLayout == LobbyLayoutSelector.LAYOUT_MOOSE_WITHOUT_VGA_SIX_TILES_WITH_OPS) {
            // In power states 2 and 3 the OPS tile shows its power button instead of the initial
            // state.
            if ((mOpsPowerState == 2) || (mOpsPowerState == 3)) {
                mTileViewOPS.setConnectState(TileView.CONNECTSTATE.CONNECTED_POWER_BUTTON, null);
            } else {
                mTileViewOPS.setConnectState(TileView.CONNECTSTATE.INITIAL, null);
            }
        }
        if (miCurrentLayout == LobbyLayoutSelector.LAYOUT_DRAGON_SIX_TILES || 
            miCurrentLayout == LobbyLayoutSelector.LAYOUT_DRAGON_SEVEN_TILES_WITH_OPS) {
            mTileViewHDMI4.setConnectState(TileView.CONNECTSTATE.INITIAL, null);
            mTileViewUSBC1.setConnectState(TileView.CONNECTSTATE.INITIAL, null);
        }
        if (miCurrentLayout == LobbyLayoutSelector.LAYOUT_MOOSE_WITHOUT_VGA_FIVE_TILES || 
            miCurrentLayout == LobbyLayoutSelector.LAYOUT_MOOSE_WITHOUT_VGA_SIX_TILES_WITH_OPS) {
            mTileViewHDMI4.setConnectState(TileView.CONNECTSTATE.INITIAL, null);
        }
        if (miCurrentLayout == LobbyLayoutSelector.LAYOUT_CASPER_USBC_FIVE_TILES || 
            miCurrentLayout == LobbyLayoutSelector.LAYOUT_CASPER_USBC_SIX_TILES_WITH_OPS) {
            mTileViewUSBC1.setConnectState(TileView.CONNECTSTATE.INITIAL, null);
        }
        if (miCurrentLayout == LobbyLayoutSelector.LAYOUT_BSQ_FIVE_TILES_WITH_OPS || miCurrentLayout == LobbyLayoutSelector.LAYOUT_CASPER_USBC_FIVE_TILES ||
            miCurrentLayout == LobbyLayoutSelector.LAYOUT_DRAGON_SEVEN_TILES_WITH_OPS || miCurrentLayout == LobbyLayoutSelector.LAYOUT_MOOSE_WITHOUT_VGA_FIVE_TILES) {
            mTileEmpty1.setConnectState(TileView.CONNECTSTATE.INITIAL, null);
            if (miCurrentLayout == LobbyLayoutSelector.LAYOUT_DRAGON_SEVEN_TILES_WITH_OPS) {
                mTileEmpty2.setConnectState(TileView.CONNECTSTATE.INITIAL, null);
            }
        }
        // Thumbnails are requested only after VideoService has sent message 40. Until then,
        // message 40 itself triggers the first request.
        if (mbVideoConnectionStatusIsReady) {
            sendBitMapRequest();
        }
        //reset USB-C status
        sendMsgToMCUService(103, 0, 0, null, null);
    }
    
    /**
     * Sends message 14 once per source shown in the current layout. The first request in each
     * layout branch carries arg2 1 and later ones 0. Layouts outside these branches get only the
     * shared requests below.
     */
    private void sendBitMapRequest() {
    	if (bActive && !mbStopCollectingThumbnails) {
	        Log.i(TAG, "Start to request screen shots");
	        if(miCurrentLayout == LobbyLayoutSelector.LAYOUT_BSQ_FIVE_TILES_WITH_OPS){
	            sendMsgToVideoService(14, 5, 1);
	            sendMsgToVideoService(14, 1, 0);
	        } else if(miCurrentLayout == LobbyLayoutSelector.LAYOUT_BSQ_FOUR_TILES) {
	            sendMsgToVideoService(14, 1, 1);
	        } else if(miCurrentLayout == LobbyLayoutSelector.LAYOUT_DRAGON_SIX_TILES){
	            sendMsgToVideoService(14, 9, 1);
	            sendMsgToVideoService(14, 
	                    BoardUtils.isMoose() ? 10 : 8, 0);
	            sendMsgToVideoService(14, 1, 0);
	        } else if(miCurrentLayout == LobbyLayoutSelector.LAYOUT_DRAGON_SEVEN_TILES_WITH_OPS){
	            sendMsgToVideoService(14, 5, 1);
	            sendMsgToVideoService(14, 9, 0);
	            sendMsgToVideoService(14, 
	                    BoardUtils.isMoose() ? 10 : 8, 0);
	            sendMsgToVideoService(14, 1, 0);
	        } else if(miCurrentLayout == LobbyLayoutSelector.LAYOUT_CASPER_USBC_FIVE_TILES){
	            sendMsgToVideoService(14, 9, 1);
	            sendMsgToVideoService(14, 1, 0);
	        } else if(miCurrentLayout == LobbyLayoutSelector.LAYOUT_CASPER_USBC_SIX_TILES_WITH_OPS){
	            sendMsgToVideoService(14, 5, 1);
	            sendMsgToVideoService(14, 9, 0);
	            sendMsgToVideoService(14, 1, 0);
	        } else if(miCurrentLayout == LobbyLayoutSelector.LAYOUT_MOOSE_WITHOUT_VGA_FIVE_TILES || miCurrentLayout == LobbyLayoutSelector.LAYOUT_MOOSE_WITHOUT_VGA_SIX_TILES_WITH_OPS) {
	            if (miCurrentLayout == LobbyLayoutSelector.LAYOUT_MOOSE_WITHOUT_VGA_SIX_TILES_WITH_OPS) {
	                sendMsgToVideoService(14, 5, 1);
	                sendMsgToVideoService(14, 1, 0);
	            } else {
	                sendMsgToVideoService(14, 1, 1);
	            }
	            sendMsgToVideoService(14, 9, 0);
	            sendMsgToVideoService(14, 10, 0);
	        }
	
	        // Sources 2 and 7 are requested in every layout.
	        sendMsgToVideoService(14, 2, 0);
	        sendMsgToVideoService(14, 7, 0);
	        
	        // Source 4, named VGA in the port name map, is skipped for both WITHOUT_VGA layouts.
	        if(!(miCurrentLayout == LobbyLayoutSelector.LAYOUT_MOOSE_WITHOUT_VGA_FIVE_TILES || miCurrentLayout == LobbyLayoutSelector.LAYOUT_MOOSE_WITHOUT_VGA_SIX_TILES_WITH_OPS))
	        	sendMsgToVideoService(14, 4, 0);
    	} else {
    		// Happens, for example, when resetTilesState runs while paused or right after
    		// switchSource.
    		Log.i(TAG, "not sending bitmap request because: bActive = " + bActive + ", mbStopCollectingThumbnails = " + mbStopCollectingThumbnails);
    	}
    }
    
    private void transactToTvViewActivity(int videoSource){
        //Reset after every video source switch.
        MonitorViewActivity.mbDoesSwitchingToVideoSourceNoneHappen = false;
        Intent intent = VideoInputApp.getViewActivityIntent(getApplicationContext(), ((VideoInputApp)getApplication()).mIsResizable);
        // REORDER_TO_FRONT brings an existing viewing activity forward instead of stacking a new
        // one. The source arrives in the INTENT_SELECT_VIDEO_SOURCE extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(MonitorViewActivity.INTENT_SELECT_VIDEO_SOURCE, videoSource);
        startActivity(intent);
    }
    
    // Messages sent before the service is connected are queued.
    private void sendMsgToVideoService(int msgType, int arg1, int arg2) {
        Message theMessage = Message.obtain(null, msgType, arg1, arg2);
        // replyTo lets VideoService answer this activity through IncomingVideoMessageHandler.
        theMessage.replyTo = mMyMessengerForVideoService;
        
        try {
            if(mService != null)
                mService.send(theMessage);
            else{
                // Before the activity has ever been destroyed, an early select-none (message 12
                // with source 0) is dropped, not queued. After a destroy, the same message is
                // queued and sent on connect.
                if(msgType == 12 && arg1 == 0 && !bDestroyedOnce){
                    // Before the activity was ever destroyed, a switch to none source sent before
                    // the service is connected is dropped instead of queued.
                    Log.d(TAG, "Drop message to select video source to none at the beginning.");
                } else {
                    mMsgToVideoServiceQueue.add(theMessage);
                    Log.d(TAG, "Stored message to video service, message what= " + theMessage.what + " message.args = " + theMessage.arg1 + " " + theMessage.arg2);
                }
            }
            
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException is thrown during sending message to binded video service " + msgType);
        }
    }
    
    @Override
    public void enableEditButtons(boolean bState)
    {
        // The flag is the inverse of bState: disabling the edit buttons means a name is being
        // edited.
        mbIsDeviceNameBeingEdited = ! bState;
        Iterator<TileView> tItr = mSignalToTileViewMap.values().iterator();
        while(tItr.hasNext()){
            TileView tmp = tItr.next();
            tmp.enableEdit(bState);
        }
    }
    
    @Override
    public void onFocusChanged(int iVideoSource, boolean bFocus) {
        Log.d(TAG, "onFocusChange in src=" + VideoSource.sReturnStringForVideoSource.get(Integer.valueOf(iVideoSource)) + " focus=" + bFocus);
        if(bFocus){
            // Gaining focus also counts as user activity for the power manager's inactivity
            // timeout; losing focus only clears the border.
            moveKbdFocusToTile(iVideoSource);
            
            mPowerManager.setInactivityTimeoutAdjust(true);
        } else
            clearKbdFocusOnTile(iVideoSource);
    }
    
    @Override
    public void sendMsgToMCUService(int msgType, int arg1, int arg2, Object obj, Bundle data)
    {
        // obj carries objects such as the hit-test rectangle for messages 801 and 802, and data
        // holds the Bundle of favorite-input reports.
        Message theMessage = Message.obtain(null, msgType, arg1, arg2, obj);
        theMessage.replyTo = mMyMessengerForMCUService;
        if(data != null){
            theMessage.setData(data);
        }
        
        try {
            // While the MCU Messenger is null, the message is dropped without any log.
            if (mMCUServiceMessenger != null){
                mMCUServiceMessenger.send(theMessage);
            }       
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException is thrown during sending message to MCU service " + msgType);
        }
    }
    
    @Override
    public void onFavoriteInputTilePined(int iVideoSource, boolean bPined){
        // Pinning counts as activity and restarts a running home-screen timer. Only in no-IQ mode
        // is the pin saved as the default input.
        mPowerManager.setInactivityTimeoutAdjust(true);
        resetHomeScreenTimer();
        if(mIsNoIQMode){
            if(bPined){
                Iterator<TileView> tItr = mSignalToTileViewMap.values().iterator();
                while(tItr.hasNext()){
                    TileView tmp = tItr.next();
                    // Pinning one tile unmarks every other favorited tile, so at most one default
                    // input is marked and saved.
                    if(tmp.getVideoSource() != iVideoSource && tmp.isBeingFavorited()){
                        tmp.removeFavorite();
                    }
                }
                mFavoritedInput.saveVideoSource(iVideoSource);
            }else{
                // Unpinning saves 0, which updateDefaultInput treats as no default input.
                mFavoritedInput.saveVideoSource(0);
            }
        }
    }
    
    @Override
    public void onEditTileDeviceNameButtonPressed(int iVideoSource)
    {
        mPowerManager.setInactivityTimeoutAdjust(true);
        resetHomeScreenTimer();
    }

    @Override
    public void onTilePressed(int iVideoSource) {
        // A pressed tile leaves the lobby for the selected input, so onPause must not switch to video source NONE.
        mPowerManager.setInactivityTimeoutAdjust(true);
        resetHomeScreenTimer();
        // The tile press leads to the selected input, so onPause leaves the current source alone
        // instead of selecting none.
        mbSwitchToVideoSourceNoneOnPause = false;
    }
    
    @Override
    public Messenger getUIThreadMessenger() {
        // Callers receive the Messenger that routes to IncomingVideoMessageHandler.
        return mMyMessengerForVideoService;
    }
    
    /**
     * Set the lobby wallpaper background.
    */
    private void setWallPaperBackground(BitmapDrawable wallpaper){
        
        // A null blurred wallpaper is only logged and the current background stays.
        if(wallpaper == null){
            Log.e(TAG, "set wall paper failed because wallpaper drawable is null.");
            return;
        }
        
        Log.d(TAG, "set wall paper.");
        ImageView backgroundView = (ImageView)findViewById(R.id.background_image);
        backgroundView.setImageDrawable(wallpaper);
    }
    
    /**
     * Asks HomeScreen (message 2002) for its initiate tile action and repeats the request on the
     * timer ticks until the action arrives or the timer ends. Nothing happens if the action was
     * already received or a timer is running.
     */
    private void setRequestFavoriteInputInitiateActionRequest() {
        
        // If never receive initiate tile action from HomeLobby, request HomeLobby to send
        // Initiate Action for the first time.
        if ( !isInitiateTileActionReceived && mWaitForInitiateTileActionTimer == null) {
            sendMsgToMCUService(2002, 0, 0, null, null);
            // Set a timer every 15 seconds for 1 minute, send the request again till 
            // received initiate tile action from HomeLobby.
            mWaitForInitiateTileActionTimer = new CountDownTimer(60000, 15000) {
                public void onTick(long millisUntilFinished) {
                    if ( isInitiateTileActionReceived ) {
                        Log.d(TAG, "Cancel mWaitForInitiateTileActionTimer since received initiate tile action from AMx0");
                        // Once the action has arrived, the timer is cancelled and cleared, so a
                        // later layout change can start a new one.
                        mWaitForInitiateTileActionTimer.cancel();
                        mWaitForInitiateTileActionTimer = null;
                    } else {
                        Log.d(TAG, "Request HomeLobby to send Initiate Tile Action for all input tiles.");
                        sendMsgToMCUService(2002, 0, 0, null, null);
                    }
                }
        
                public void onFinish() {
                    Log.d(TAG, "After timeout: Stop to request HomeLobby to send Initiate Tile Action for all input tiles.");
                    // Clearing the field when the minute ends lets the next layout change or
                    // enableFavoriteInputFeature start another round of requests.
                    mWaitForInitiateTileActionTimer = null;
                }
            }.start();           
        }
    }
    
    private void setHitTestRectVisible(boolean isVisible) {
        // Adds a touch hit-test rectangle covering the visible window, or removes the current one.
        Log.d(TAG, "setHitTestRectVisible: " + isVisible);
        if (isVisible) {
            mHittestRect = new SPMMessageHandler.TOUCH_HITTEST_RECT();
            // The 1920x1080 values are overwritten by getWindowVisibleDisplayFrame, which fills in
            // the visible window bounds.
            Rect rectLimit = new Rect(0, 0, 1920, 1080);
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rectLimit);
            SPMMessageHandler.TOUCH_AREA hitAreaTwo = new SPMMessageHandler.TOUCH_AREA(rectLimit.left, rectLimit.top, 
                    rectLimit.right, rectLimit.bottom);
            // The rectangle has a source area only, no destination area, and it is sent with
            // message 801 under this activity's fixed ID.
            mHittestRect.destinationPort = SPMMessageHandler.VIDEO_INPUT_PORT.NONE;
            mHittestRect.sourceSpace = hitAreaTwo;
            mHittestRect.destinationSpace = null;
            mHittestRect.sID = RECT_HITTEST_ID;
            sendMsgToMCUService(801, 0, 0, mHittestRect, null);
        } else  if (mHittestRect != null) {
            // Message 802 removes the rectangle registered earlier, and the field is cleared so
            // removal happens only once.
            sendMsgToMCUService(802, 0, 0, mHittestRect, null);
            mHittestRect = null;
        }
    }
    
    private boolean boardSupportsAutoBrightness() {
        // Only these boards also copy the brightness mode in the non-primary-user branch of
        // restoreSettingBrightness.
        return (BoardUtils.isDragon() || BoardUtils.isPhT() || BoardUtils.isRoute56());
    }
    
    @SuppressWarnings("deprecation")
    private void restoreSettingBrightness() {
        // For user 0 the stored brightness is sent to the MCU as a percentage. For other users,
        // user 0's settings are copied into the current user's settings.
        if (SMARTUserHandle.getUserHandle() == 0) {
            // If the setting is missing, this 70 is sent as-is without conversion, because the
            // exception skips the conversion call.
            int iBrightness = 70;
            try {
                iBrightness = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                LCM lcm = new LCM();
                // The raw value is converted with LCM over the 0 to 255 range before it is sent
                // with message 601.
                iBrightness  = lcm.BrightnessValueToPercentage(iBrightness, 0, 255);  
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            
            try {
                Message mMessage = Message.obtain(null, 601, iBrightness, 0);
                if (mMCUServiceMessenger != null) {
                    mMCUServiceMessenger.send(mMessage);
                    Log.d(TAG, "Sent set brightness messages to MCU " + Integer.toString(iBrightness));
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Failure communicating with SMARTMCUService", e);
            }
        } else {
            try {
                // The three-argument getIntForUser reads the value stored for user handle 0, and
                // putInt writes it for the current user. It throws if user 0 has no value.
                int iBrightnessLevel = Settings.System.getIntForUser(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
                Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, iBrightnessLevel);
               
                if (boardSupportsAutoBrightness()) {
                    // Copies user 0's brightness mode: automatic stays automatic, and any other
                    // value is written as manual.
                    boolean isAutoMode = Settings.System.getIntForUser(this.getContentResolver(), 
                        Settings.System.SCREEN_BRIGHTNESS_MODE, 0) ==
                            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
                    if (isAutoMode) {
                        Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,             
                                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);          
                    } else {
                        Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,             
                                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);                           
                    }                                 
                } 
                            
            } catch (Settings.SettingNotFoundException e) {    
                e.printStackTrace();    
            }
        }

    }

    @Override
    public void onOPSPowerStatusReport(int OpsPowerState) {
        Log.d(TAG, "VideoSelectActivity Received MSG_OPS_POWER_STATUS_REPORT from MCU, OpsPowerState=" + OpsPowerState);
        Log.d(TAG, "OpsPowerState change from " + mOpsPowerState + " to " + OpsPowerState);
        // The new state is stored before branching, so resetTilesState, switchSource and the
        // message handlers all see it.
        mOpsPowerState = OpsPowerState;
        if ((mOpsPowerState == 2) || (mOpsPowerState == 3)) {
        	// In power states 2 and 3, message 29 is sent for source 5 and the OPS tile, if bound,
        	// shows its power button. Every other state toggles the OPS hot-plug detection pin.
        	sendMsgToVideoService(29, 5, 0);
        	if(mTileViewOPS != null)
        	    mTileViewOPS.setConnectState(TileView.CONNECTSTATE.CONNECTED_POWER_BUTTON, null);
		} else {
			mVideoHWManager.toggleOPSHotPlugDetectionPin();
        }
    }
	
    @Override
    public void returnToInputLobby(String from) {
        // Only logs the caller; the lobby takes no action.
        Log.d(TAG, "returnToInputLobby call from: " + from);
    }

    @Override
    public boolean isCurrentSignalStable() {
        // Always reports the signal as not stable.
        return false;
    }

    private void enableFavoriteInputFeature(){
        enableAllFavoriteInputIcons();

        // The flag is cleared so the request below actually goes out, unless a retry timer from an
        // earlier call is still running.
        isInitiateTileActionReceived = false;
        Log.d(TAG, "set isInitiateTileActionReceived = " + isInitiateTileActionReceived
                + " because enableFavoriteInputFeature is being called.");
        setRequestFavoriteInputInitiateActionRequest();
    }

    /**
     * Turns the favorite-input feature on for every tile currently in the map, whatever its
     * source.
     */
    private void enableAllFavoriteInputIcons() {
        // Enable Favorite Input for all tiles
        Iterator<TileView> tItr = mSignalToTileViewMap.values().iterator();
        while (tItr.hasNext()) {
            TileView tmp = tItr.next();
            Log.d(TAG, "set Favorite input icon for " + tmp.getPortName() + " to true");
            tmp.enableFavoritInputFeature(true);
        }
    }
    
    /**
     * Applies one HomeScreen favorite-input report to the tile for the source. Action 0 resets the
     * tile from scratch, 1 adds a favorite, 2 renames and 3 removes. Tile types 0, 1 and 2 select
     * favorite, recent or both.
     */
    private void parseOpStatusReportReceivedFromHomeScreen(int videoSource, int actionType, int tileType, String name) {

            // The compute module shares the OPS tile.
            if (videoSource == 6)
                videoSource = 5;

            // A report is applied only when a tile exists for the source and the tile type is in
            // FavoriteInput.sAvailableTileTypeList.
            TileView theTile = mSignalToTileViewMap.get(videoSource);
            if (theTile != null
                    && FavoriteInput.sAvailableTileTypeList.contains(Integer.valueOf(
                            tileType))) {
                switch (actionType) {
                    case 0:
                        Log.d(TAG,
                                "ACTION_TYPE_INITIATE_TILE is received: set isInitiateTileActionReceived = true");
                        // Setting this flag stops the initiate-request retry timer at its next
                        // tick.
                        isInitiateTileActionReceived = true;

                        // Initiate Action for remove, add
                        theTile.favoriteInputRemovedFromHomeScreen();
                        theTile.recentInputRemovedFromHomeScreen();

                        if (tileType == 0) {
                            theTile.favoriteInputAddedToHomeScreen(null);
                        } else if (tileType == 1) {
                            theTile.recentInputTrackedByHomeScreen();
                        } else if (tileType == 2) {
                            theTile.favoriteInputAddedToHomeScreen(null);
                            theTile.recentInputTrackedByHomeScreen();
                        }

                        theTile.responseInitiateAction();
                        break;
                    case 1:
                        if (tileType == 0)
                            theTile.favoriteInputAddedToHomeScreen(name);
                        break;
                    case 2:
                        if (name != null
                                || tileType == 0
                                || tileType == 1
                                || tileType == 2) {
                            theTile.updatedDeviceNameFromHomeScreen(name);
                        }
                        break;
                    case 3:
                        if (tileType == 0)
                            theTile.favoriteInputRemovedFromHomeScreen();
                        else if (tileType == 1)
                            theTile.recentInputRemovedFromHomeScreen();
                        else if (tileType == 2) {
                            theTile.favoriteInputRemovedFromHomeScreen();
                            theTile.recentInputRemovedFromHomeScreen();
                        }
                        break;
                    default:
                        break;
                }
            }

        // Report back to HomeScreen for an initiated input that has no tile.
        if (theTile == null &&  videoSource != 5 
                && actionType == 0 && tileType != 3)
        {
            // Sent for an initiate action on a source with no tile here, except type 3. It replies
            // with action 3 and empty name and path. Sources 5 and 6 never reply, because 6 is
            // mapped to 5 above.
            Bundle data = new Bundle();
            data.putInt("actionTypeNumberKey", 3);
            data.putInt("tileTypeNumberKey", tileType);
            data.putString("deviceNameStringKey", null);
            data.putString("imageFilepathStringKey", null);

            Log.d(TAG, "Send Favorite input report: action = "
                    + FavoriteInput.sReturnStringForActionType
                            .get(Integer.valueOf(3)) + "; videosource = "
                    + VideoSource.sReturnStringForVideoSource
                            .get(Integer.valueOf(videoSource))
                    + "; tiletype = "
                    + FavoriteInput.sReturnStringForTileType.get(Integer.valueOf(tileType))
                    + "; deviceName = " + "" + "; filepath = " + "");
            // Message 2001 goes back to the MCU with the source in arg1 and the report in the
            // Bundle.
            sendMsgToMCUService(2001, videoSource, 0,
                    null, data);
        }
    }
    
    private long getHomeScreenTimeout() {
        Long homeScreenTimeout = mHomeScreenTimeout.get();
        if (homeScreenTimeout == null) {
            // Reads persist.input.returntohome in milliseconds and falls back to 120000. A value
            // of 0 or less makes createHomeScreenTimer skip the timer entirely.
            homeScreenTimeout = (long) SystemProperties.getInt("persist.input.returntohome", HOME_SCREEN_TIMEOUT);
            mHomeScreenTimeout.set(homeScreenTimeout);
        }
        return homeScreenTimeout;
    }

    private void createHomeScreenTimer(long homeScreenTimeout) {
        // Does nothing when a timer already exists, in no-IQ mode, or when the timeout is below 1
        // ms. For example, a property value of 0 leaves the lobby without a timeout.
        if (mHomeScreenTimer == null && !mIsNoIQMode && homeScreenTimeout >= 1) {
            Log.i(TAG, "Create home screen timer");
            // Duration and tick interval are equal, so only onFinish matters.
            mHomeScreenTimer = new CountDownTimer(homeScreenTimeout, homeScreenTimeout) {
                public void onTick(long millisUntilFinished) {
                    // do nothing.
                }
                
                public void onFinish() {
                    // The field is cleared before launching, so a later createHomeScreenTimer can
                    // build a new timer.
                    mHomeScreenTimer = null;
                    launchHomeScreen("Home screen timer finished, launch home screen.");
                }
            }.start();           
        }
    }
    
    /**
     * Restarts a running timer from its full duration; when no timer exists, nothing happens.
     */
    private void resetHomeScreenTimer() {
        if (mHomeScreenTimer != null) {
            Log.i(TAG, "Reset home screen timer");
            mHomeScreenTimer.cancel();
            mHomeScreenTimer.start();           
        }
    }
    
    /**
     * Cancels and clears the timer, which lets createHomeScreenTimer create a new one.
     */
    private void cancelHomeScreenTimer() {
        if (mHomeScreenTimer != null) {
            Log.i(TAG, "Cancel home screen timer");
            mHomeScreenTimer.cancel();
            mHomeScreenTimer = null;           
        }
    }

    /**
     * Starts the touch listener service by explicit class name. Any exception is logged and the
     * lobby continues.
     */
    private void startSMARTInk() {
        try {
            Log.i(TAG, "Send intent to start SMARTInk");
            Intent startSMARTInkIntent = new Intent();
            startSMARTInkIntent.setClassName("com.norletor.smartink",
                    "com.norletor.smartink.TouchListenerService");
            startService(startSMARTInkIntent);
        } catch (Exception e) {
            Log.e(TAG, "Exception while starting SMARTInk: ", e);
        }
    }
    
    private void launchHomeScreen(String msg) {
        Log.i(TAG, msg);
        // With the IQ Pro launcher enabled, the generic home intent is used. Otherwise the home
        // screen package is launched, and nothing happens if it has no launch intent.
        if(mSmartiqProManager.checkIQProLauncherEnabled()){
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(
            "com.norletor.homescreen");
            if(intent != null){
                startActivity(intent);
            }
        }
    }
    
    /**
     * Fills the shared icon map by video source. It does not clear the map first, so existing keys
     * are simply overwritten.
     */
    public static void initializeInputIconMap(Context context) {
        mSignalToIconMap.put(1, context.getResources()
                .getDrawable(R.drawable.ic_hdmi_icon));
        mSignalToIconMap.put(2, context.getResources()
                .getDrawable(R.drawable.ic_hdmi_icon));
        mSignalToIconMap.put(7, context.getResources()
                .getDrawable(R.drawable.ic_hdmi_icon));
        mSignalToIconMap.put(8, context.getResources()
                .getDrawable(R.drawable.ic_hdmi_icon));
        mSignalToIconMap.put(9, context.getResources()
                .getDrawable(R.drawable.ic_usbc_icon));
        mSignalToIconMap.put(10, context.getResources()
                .getDrawable(R.drawable.ic_usbc_icon));
        mSignalToIconMap.put(3, context.getResources()
                .getDrawable(R.drawable.ic_dp_icon));
        mSignalToIconMap.put(4, context.getResources()
                .getDrawable(R.drawable.ic_vga_icon));
        mSignalToIconMap.put(5, context.getResources()
                .getDrawable(R.drawable.ic_ops_compute_module_in_tile));
        mSignalToIconMap.put(6, context.getResources()
                .getDrawable(R.drawable.ic_ops_compute_module_in_tile));
    }
    
    /**
     * Rebuilds the shared port name map from scratch by video source. For example, source 9 gets
     * the plain USB-C name when only one USB-C port exists, otherwise the USB-C 1 name.
     */
    public static void generateInputPortNameMap(Context context, boolean bOnlyHaveOneUsbcPort) {        
        // If there's only 1 USB-C port, name it as USB-C directly instead
        // of USB-C 1.
        mSignalToPortNameMap.clear();
        mSignalToPortNameMap.put(1,
                context.getResources().getString(R.string.hdmi1));
        mSignalToPortNameMap.put(2,
                context.getResources().getString(R.string.hdmi2));
        mSignalToPortNameMap.put(7,
                context.getResources().getString(R.string.hdmi3));
        mSignalToPortNameMap.put(8,
                context.getResources().getString(R.string.hdmi4));
        mSignalToPortNameMap.put(9,
                (bOnlyHaveOneUsbcPort) ? context
                        .getResources().getString(R.string.usbc) : context
                        .getResources().getString(R.string.usbc1));
        mSignalToPortNameMap.put(10,
                context.getResources().getString(R.string.usbc2));
        mSignalToPortNameMap.put(3,
                context.getResources().getString(R.string.dislayport));
        mSignalToPortNameMap.put(4,
                context.getResources().getString(R.string.vga));
        mSignalToPortNameMap.put(5,
                context.getResources().getString(R.string.ops));
        mSignalToPortNameMap.put(6,
                context.getResources().getString(R.string.ops));
    }
    
    /**
     * Runs VideoService replies on the main thread. Messages 35 and 40 act on the activity as a
     * whole; every other code needs a tile for the source in arg1.
     */
    private class IncomingVideoMessageHandler extends Handler { // Handler of
        // incoming
        // messages from
        // service.
        @Override
        public void handleMessage(Message theMessage) {
            
            // Messages 35 and 40 are handled before the tile lookup, so they take effect even when
            // arg1 names no tile.
            if(theMessage.what == 35){
                setWallPaperBackground(mWallpaperMgr.getWallpaperDrawable(WallpaperManager.WALLPAPER_TYPE_BLURRED));
            }
            
            if(theMessage.what == 40){
                mbVideoConnectionStatusIsReady = true;
                // Message 40 marks the video connection status as ready and sends the first
                // thumbnail request for the current layout.
                sendBitMapRequest();
            }
            
            TileView theTile = mSignalToTileViewMap.get(theMessage.arg1);
            // Any message whose arg1 source has no tile in the current layout is ignored from here
            // on.
            if(theTile == null) return;

            switch (theMessage.what) {
            case 16:
                Log.d(TAG, "Received connect notification for video source " + VideoSource.sReturnStringForVideoSource.get(Integer.valueOf(theMessage.arg1)) +
                    " with mOpsPowerState " + mOpsPowerState);
                // A connected OPS (source 5) in power state 2 or 3 shows its power button. Any
                // other connection shows the loading state until a thumbnail arrives.
                if (!(theMessage.arg1 == 5  && ((mOpsPowerState == 2) || (mOpsPowerState == 3)))) {
                	theTile.setConnectState(TileView.CONNECTSTATE.CONNECTED_LOADING_IMAGE, null);
                } else {
                	theTile.setConnectState(TileView.CONNECTSTATE.CONNECTED_POWER_BUTTON, null);
                }
                theTile.reportInputConnected();
                break;
            case 17:
                Log.d(TAG, "Received disconnect notification for video source " + VideoSource.sReturnStringForVideoSource.get(Integer.valueOf(theMessage.arg1)));
                theTile.setConnectState(TileView.CONNECTSTATE.DISCONNECTED, null);
                theTile.reportInputDisconnected();
                break;
            case 15:
                // A captured thumbnail updates the tile only when a bitmap is attached; an empty
                // message 15 leaves the tile as it is.
                if (theMessage.obj != null)
                    theTile.setConnectState(TileView.CONNECTSTATE.CONNECTED_IMAGE_CAPTURED,
                            (Bitmap) theMessage.obj);
                break;
            case 32:
                Log.d(TAG, "Received favorite input: recent thumbnail update: success = "
                        + theMessage.arg2 + "; bitmap = " + (theMessage.obj != null)
                        + " for input:" + VideoSource.sReturnStringForVideoSource.get(Integer.valueOf(theMessage.arg1)));
                // Only a success flag of 1 together with a bitmap adds or updates the recent
                // thumbnail; any other combination removes it.
                if (theMessage.arg2 == 1 && theMessage.obj != null) {
                // Add/Update Recent bitmap
                theTile.reportRecentInputAddedtoHomeScreen((Bitmap) theMessage.obj);
                } else {
                // Remove Recent input
                theTile.reportRecentInputAddedtoHomeScreen(null);
                }
                break;
            case 36:
                theTile.reportRecentInputAddedtoHomeScreen(null);
                break;
            case 34:
                // The OPS tile is left unchanged unless its power state is 1; every other tile
                // switches to sleeping.
                if (!(theTile.equals(mTileViewOPS) && mOpsPowerState != 1))  {
                    // The OPS tile only shows sleeping while the OPS power state is 1
                	theTile.setConnectState(TileView.CONNECTSTATE.SLEEPING, null);
                }
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Runs MCU service messages on the main thread. They cover activity signals, video and touch
     * status per source, screen power state and favorite-input reports from HomeScreen.
     */
    private class IncomingMCUMessageHandler extends Handler    
    {
        @Override 
        public void handleMessage(Message theMessage ) 
        {    
            switch( theMessage.what )
            {
	            case 102:
	            case 111:
	            {
                    // Messages 102 and 111 only count as user activity for the inactivity timeout.
                    mPowerManager.setInactivityTimeoutAdjust(true);
	                break;
	            }
	            case 104:
	            {          	
	                Bundle data = theMessage.getData();
	                if( data != null ){
	                    
	                    // A status report counts as activity, so reset the inactivity timeout.
                        mPowerManager.setInactivityTimeoutAdjust(true);
	                    
	                    // Both flags default to false when missing from the Bundle, so a partial
	                    // report is treated as disconnected without touch.
	                    boolean bConnected = data.getBoolean("videoConnected", false);
	                    boolean bTouchEnabled = data.getBoolean("touchEnabled", false);
                        Log.d(TAG, "Received usb and video status for video "
                                + VideoSource.sReturnStringForVideoSource
                                        .get(Integer.valueOf(theMessage.arg1))
                                + "; touchEnabled = " + bTouchEnabled + "; bConnected = " + bConnected);
	                    
	                    // When the compute module (source 6) disconnects while the layout records
	                    // it as present, the OPS tile, which it shares, is told the input is gone.
	                    if (!bConnected && theMessage.arg1 == 6 && mLayoutSelector.doesOPSHaveComputeCardConnected() && mTileViewOPS != null)
	                    {
	                        mTileViewOPS.reportInputDisconnected();
	                    }
	                    
	                    TileView theTile = mSignalToTileViewMap.get(theMessage.arg1);
	                    if(theTile != null)
	                    	theTile.setUsbConnectionState(bTouchEnabled);
	                    
	                    if(mPhysicalConnectedSignals.contains(theMessage.arg1) && !bConnected){
                            // The cast selects remove(Object). Without it, remove(int) would
                            // remove by index, so a report for source 5 would remove the sixth
                            // element.
                            mPhysicalConnectedSignals.remove((Integer)theMessage.arg1);
                        }
                        else if(!mPhysicalConnectedSignals.contains(theMessage.arg1) && bConnected){
                            mPhysicalConnectedSignals.add((Integer)theMessage.arg1);
                        }

                        // OPS and compute module connection changes can change the layout. Rebinds
                        // happen only while active; onResume applies a pending layout change.
                        if(theMessage.arg1 == 5 || theMessage.arg1 == 6){
                            if(bConnected)
	                        {
                                if (theMessage.arg1 == 6) {
                                	Log.d(TAG, "setDevice - CC connected, enabling home button" );
            		                // The picker is enabled when the compute module connects,
            		                // whatever the current mode.
            		                enablePicker();
                                }
                                if(theMessage.arg1 == 5 && !mLayoutSelector.isOpsConnected()) {
                                    // For source 5 the layout is rebound only if
                                    // updateOpsConnectionState reports a change and the lobby is
                                    // active.
                                    if(mLayoutSelector.updateOpsConnectionState(true, false) && bActive){
                                        setPrivateContentView(mLayoutSelector.switchToPendingLayout());
                                        resetTilesState();
                                    }
                                } else if (theMessage.arg1 == 6 && !mLayoutSelector.doesOPSHaveComputeCardConnected()) {
                                    // For source 6 the result of updateOpsConnectionState is not
                                    // checked; the layout is rebound whenever the lobby is active.
                                    mLayoutSelector.updateOpsConnectionState(true, true);
                                    if(bActive){
                                        setPrivateContentView(mLayoutSelector.switchToPendingLayout());
                                        resetTilesState();
                                        Log.d(TAG, "Video source: " 
                                                + VideoSource.sReturnStringForVideoSource.get(Integer.valueOf(theMessage.arg1)) 
                                                + " connected");
                                    }
                                }
                            }
	                        else
	                        {
	                            // A disconnect is acted on only if the layout selector still
	                            // records that input as connected, so repeated disconnect reports
	                            // do nothing.
	                            if(theMessage.arg1 == 5 && mLayoutSelector.isOpsConnected()){
	                                if(mLayoutSelector.updateOpsConnectionState(false, false) && bActive){
	                                    setPrivateContentView(mLayoutSelector.switchToPendingLayout());
	                                    resetTilesState();
	                                }
	                            } else if(theMessage.arg1 == 6 && mLayoutSelector.doesOPSHaveComputeCardConnected()){
	                            	if(mLayoutSelector.updateOpsConnectionState(false, true) && bActive){
	                                    setPrivateContentView(mLayoutSelector.switchToPendingLayout());
	                                    resetTilesState();
	                                    Log.d(TAG, "Video source: " 
	                                            + VideoSource.sReturnStringForVideoSource.get(Integer.valueOf(theMessage.arg1)) 
	                                            + " disconnected");
	                                }
	                            }
	                        }
	                    }
	                }
	                
	                 break;
	            }

	            case 410:
	            {         
                    // Message 410 counts as activity and restarts a running home-screen timer.
                    mPowerManager.setInactivityTimeoutAdjust(true);
                    resetHomeScreenTimer();
	                break;
	            }
	            case 1009:
	            {
                    // arg1 1 means the screen is on and 0 that it is off. Any other value leaves
                    // the flag unchanged.
                    if (theMessage.arg1 == 1) {
                        Log.i(TAG, "set mbInPowerStateWithScreenOff to false");
                        mbInPowerStateWithScreenOff = false;
                    } else if (theMessage.arg1 == 0){
                        Log.i(TAG, "set mbInPowerStateWithScreenOff to true");
                        mbInPowerStateWithScreenOff = true;
                    }
	                break;
	            }
	            case 2001:
	            {
	                // Favorite-input reports from HomeScreen are ignored in no-IQ mode, where
	                // updateDefaultInput manages the favorite marks instead.
	                if (!mIsNoIQMode) {
	                    Bundle data = theMessage.getData();
	                    if( data != null ){
	                        
	                        // getInt returns 0 when a key is missing, so a report without an
	                        // action is handled as the initiate action.
	                        int action = data.getInt("actionTypeNumberKey");
	                        int tileType = data.getInt("tileTypeNumberKey");
	                        String name = data.getString("deviceNameStringKey", null);
	                        
	                        Log.d(TAG, "Received Favorite input report: input=" 
	                                + VideoSource.sReturnStringForVideoSource.get(Integer.valueOf(theMessage.arg1))
	                                + "; action=" + FavoriteInput.sReturnStringForActionType.get(Integer.valueOf(action))
	                                + "; tile=" + FavoriteInput.sReturnStringForTileType.get(Integer.valueOf(tileType))
	                                + "; name=" + name);
	                        parseOpStatusReportReceivedFromHomeScreen(theMessage.arg1, action, tileType, name);
	                                        
	                    }
	                }
	                break;
	            }
	            default:
	            	break;
            }
        }
    }
}
