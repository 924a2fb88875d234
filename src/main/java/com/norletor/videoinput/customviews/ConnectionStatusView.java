/*
 * Shows a full-screen status overlay while the selected video input has no cable or no stable
 * signal, and sends the user back to the input lobby when either condition lasts too long.
 * setDevice picks the port-hint layout and restarts the timers. setCableAttached and
 * setStableInput feed state changes in, and each calls updateLayout, which hides the view once
 * input is stable or else rebuilds the status text or port graphics. Two CountDownTimers, started
 * only while MonitorViewActivity.bActive is true, call returnToInputLobby through the feedback
 * object if their condition still holds when they expire, and each expiry cancels the other timer.
 * The feedback and transition-control objects are used without null checks, so they must be set
 * before state changes arrive or timers expire.
 */
package com.norletor.videoinput.customviews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norletor.commonframework.hardware.Hardware;
import com.norletor.lib.scaler.ServiceMessages.BoardUtils;
import com.norletor.lib.scaler.ServiceMessages.VideoSource;
import com.norletor.videoinput.DataAnalytics.InputSwitchingEvent;
import com.norletor.videoinput.IConnectionStatusFeedback;
import com.norletor.videoinput.IVideoTransitionControl;
import com.norletor.videoinput.MonitorViewActivity;
import com.norletor.videoinput.R;
import com.norletor.videoinput.VideoInputApp;
import com.norletor.videoinput.VideoSelectActivity;
import com.norletor.videoinput.service.VideoSelect;
import com.norletor.videoinput.service.VideoService;

public class ConnectionStatusView extends RelativeLayout implements View.OnClickListener {
    private static String TAG = "ConnectionStatusView";

    /**
     * Indicates whether cable has been detached or not
     */
    private CableAttachment mCableAttached = CableAttachment.UNKNOWN;

    /**
     * Indicates whether input content is stable or not
     */
    private InputStability mInputStable = InputStability.UNKNOWN;

    /**
     * The constructor's context is cast to Activity, so this view must be created with an Activity
     * context or the cast throws ClassCastException.
     */
    private Activity mContext = null;
    private int mDeviceId = 0;
    /**
     * Container that updateLayout inflates the device's port layout into; the arrow, graphic and
     * text views below are removed from it before each rebuild.
     */
    private RelativeLayout mFrame = null;
    private RelativeLayout mRemoteDesktopTouchArea = null;
    /**
     * References to views found after the last no-cable inflation; the second set is only filled
     * for device 4 on a Dragon board. Each is nulled after removal so it is removed at most once.
     */
    private View mArrow = null;
    private View mArrow2 = null;
    private View mGraphic = null;
    private View mGraphic2 = null;
    private View mText = null;
    private View mText2 = null;
    private TextView mTextView = null;
    private ImageView mbackground = null;
    /**
     * Stays -1 until setDevice runs; updateLayout inflates it whenever no cable is attached, so
     * setDevice must come before any update in that state.
     */
    private int layoutId = -1;
    /**
     * True only when setDevice received device id 5; updateLayout combines it with the model
     * string and compute-card flag to choose the status text.
     */
    private boolean mbIsOpsDisplayed = false;
    private boolean mDoesOPSHaveComputeCardConnected = false;

    /**
     * One-shot 45 s timer for the no-cable case; null whenever it is not running.
     */
    private CountDownTimer mCableAttachedTimer = null;

    private IConnectionStatusFeedback mFeedback;

    private IVideoTransitionControl mIVideoTransitionControl;

    private FreezeFrameView mFreezeFrameView = null;

    /**
     * Read once from BoardUtils at init; it selects the layout family in setDevice and the port
     * animations.
     */
    private boolean mbIsDragon;

    /**
     * The time to wait before returning to the input lobby
     */
    public static final int RETURN_TO_INPUT_LOBBY_TIME_OUT_FOR_NO_CABLE_ATTACHED = 45 * 1000; // 45 seconds
    private static final int RETURN_TO_INPUT_LOBBY_TIME_OUT_FOR_NO_SIGNAL         = 45 * 1000; // 45 seconds
    /**
     * Static, so it is shared by all instances: the first signal timer in the process runs 2 ×
     * 45000 = 90000 ms, and every later one runs 45000 ms.
     */
    private static int mMultiplierForNoSignalInitialTimeOut  = 2;                 // Changed to 1 after the initial delay

    private CountDownTimer mSignalStatusTimer = null;
    /**
     * Counted up by the signal timer every 500 ms and reset to 0 whenever that timer restarts.
     */
    private int mSignalTicks = 0;

    /**
     * Searched for "AM" in updateLayout when the OPS source is shown; it must be non-null in that
     * case.
     */
    private String mStrEmbeddedModel;

    private CountDownTimer mIgnoreCableAttachedTimer = null;
    /**
     * True for one second after setDevice; during that window a cable detach does not send the
     * user to the lobby at once.
     */
    private boolean mIgnoreCableAttachedChanged = false;

    /**
     * UNKNOWN is the state after setDevice or after a cable change, so the next real report always
     * counts as a change, because the setters return early when the state is unchanged.
     */
    private enum CableAttachment {
        UNKNOWN,
        DETACHED,
        ATTACHED;
    }

    private enum InputStability {
        UNKNOWN,
        UNSTABLE,
        STABLE;
    }

    /**
     * Each constructor inflates the layout and starts both lobby timers through initializeViews.
     */
    public ConnectionStatusView(Context context) {
        super(context);
        initializeViews(context);
    }

    public ConnectionStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public ConnectionStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    /**
     * A null drawable leaves the current background image unchanged.
     */
    public void setWallpaper(Drawable wallpaper) {
        if (null != wallpaper) {
            mbackground.setImageDrawable(wallpaper);
        }
    }

    /**
     * Inflates the layout into this view, adds one FreezeFrameView to the root, and starts both
     * lobby timers. The timers only start if MonitorViewActivity.bActive is already true.
     */
    private void initializeViews(Context context) {
        Log.d(TAG, "initializeViews");
        mContext = (Activity) context;
        mbIsDragon = BoardUtils.isDragon();

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.connection_status_view, this);

        if (null == mFreezeFrameView) {
            mFreezeFrameView = new FreezeFrameView(context);
        }
        RelativeLayout Ln_Root = (RelativeLayout) findViewById(R.id.connection_status_root);
        Ln_Root.addView(mFreezeFrameView);

        startReturnToLobbyTimeoutIfNoCableAttached();
        startReturnToLobbyTimeoutIfNoStableSignal();
    }

    /**
     * Cancels any pending window before starting a new one, so repeated calls measure one second
     * from the last call. A cancelled timer never runs onFinish, so the flag stays true until the
     * newest timer ends and clears both it and the field.
     */
    private void StartIgnoreCableAttachedTimeout() {
        if (null != mIgnoreCableAttachedTimer) {
            mIgnoreCableAttachedTimer.cancel();
        }

        mIgnoreCableAttachedTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long arg0) {
            }

            @Override
            public void onFinish() {
                Log.d(TAG, "mIgnoreCableAttachedTimer is expired");
                mIgnoreCableAttachedTimer = null;
                mIgnoreCableAttachedChanged = false;
            }
        }.start();

        mIgnoreCableAttachedChanged = true;
    }

    /**
     * Wires the child views. The back button opens the select-activity intent. A touch on the
     * remote-desktop area sends a wake-up only while the cable is attached, which needs mFeedback
     * to be set by then.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Setup controls for updates:
        mFrame = (RelativeLayout) findViewById(R.id.no_connection);
        mbackground = (ImageView) findViewById(R.id.background_image);

        mRemoteDesktopTouchArea = (RelativeLayout) findViewById(R.id.remote_desktop_touch_area);

        mTextView = (TextView) findViewById(R.id.no_connect_text);

        MenuView menuView = (MenuView) findViewById(R.id.connection_menu);
        // Passes three fixed ARGB colour values to the menu as they stand.
        menuView.setColors(0xff43aada, 0xffffffff, 0xff336bb3);
        menuView.setBackButtonListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = VideoInputApp.getSelectActivityIntent(getContext());
                getContext().startActivity(intent);
            }
        });

        mRemoteDesktopTouchArea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (getCableAttached()) {
                    mFeedback.sendWakeUpForScreenOff();
                }
            }
        });

    }

    /**
     * Logs only the id of the clicked view; it takes no other action.
     */
    @Override
    public void onClick(View view) {
        Log.d(TAG, "Clicked by: " + view.getId());
    }

    /**
     * Looks the menu up by id on every call; GONE removes it from layout instead of leaving blank
     * space.
     */
    public void hideMenuView(boolean bHideMenu) {
        MenuView menuView = (MenuView) findViewById(R.id.connection_menu);
        if (bHideMenu) {
            menuView.setVisibility(View.GONE);
        }
        else {
            menuView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets both states to UNKNOWN so the next cable and signal reports are treated as changes,
     * then chooses layoutId. VideoSource.sReturnStringForVideoSource must have an entry for
     * deviceId, or toLowerCase throws NullPointerException.
     */
    public void setDevice(int deviceId, String StrEmbeddedModel, boolean bComputeCardConnected) {
        Log.d(TAG, "setDevice paramaeter: video source = "
                + VideoSource.sReturnStringForVideoSource.get(deviceId) + ", model = "
                + StrEmbeddedModel + ", ComputeCardConnected = " + bComputeCardConnected);
        mDoesOPSHaveComputeCardConnected = bComputeCardConnected;
        mDeviceId = deviceId;
        mInputStable = InputStability.UNKNOWN;
        mCableAttached = CableAttachment.UNKNOWN;

        // A panel-specific name under the key "connectlayout." plus the lower-cased source name
        // overrides the built-in choice. It is resolved with getIdentifier, which returns 0 if no
        // such layout exists.
        String connectLayoutName = Hardware
                .stringValue("connectlayout."
                        + VideoSource.sReturnStringForVideoSource.get(deviceId)
                                .toLowerCase());
        if (connectLayoutName != null) {
            Log.d(TAG, "panelspecific provides layout name: " + connectLayoutName + " for "
                    + VideoSource.sReturnStringForVideoSource.get(deviceId));
            layoutId = this.getResources().getIdentifier(connectLayoutName, "layout",
                    mContext.getPackageName());
        }
        else {
            // On Dragon boards, ids 1, 2, 4, 7, 8 and 9 each have their own layout, and any other
            // id falls to the OPS layout.
            if (mbIsDragon) {
                switch (deviceId) {
                case 1:
                    layoutId = R.layout.dragon_hdmi1_connect;
                    break;
                case 2:
                    layoutId = R.layout.dragon_hdmi2_connect;
                    break;
                case 4:
                    layoutId = R.layout.dragon_vga_connect;
                    break;
                case 7:
                    layoutId = R.layout.dragon_hdmi3_connect;
                    break;
                case 8:
                    layoutId = R.layout.dragon_hdmi4_connect;
                    break;
                case 9:
                    layoutId = R.layout.dragon_usbc1_connect;
                    break;

                default:
                    layoutId = R.layout.dragon_ops_connect;
                    break;

                }
            }
            else {
                // On other boards id 8 is not listed and so falls to casper_ops_connect. For
                // example, id 7 on a board where isPhT is false while isRoute56 and
                // isUSBCSupported are both true yields rte56_lightning_hdmi3_connect.
                switch (deviceId) {
                case 1:
                    layoutId = R.layout.casper_hdmi1_connect;
                    break;
                case 2:
                    layoutId = R.layout.casper_hdmi2_connect;
                    break;
                case 4:
                    if (BoardUtils.isPhT()) {
                        layoutId = R.layout.mx2_vga_connect;
                    }
                    else {
                        layoutId = R.layout.casper_vga_connect;
                    }
                    break;
                case 7:
                    if (BoardUtils.isPhT()) {
                        if (BoardUtils.isUSBCSupported()) {
                            layoutId = R.layout.mx2_lightning_hdmi3_connect;
                        }
                        else {
                            layoutId = R.layout.mx2_hdmi3_connect;
                        }
                    }
                    else if (BoardUtils.isRoute56() && BoardUtils.isUSBCSupported()) {
                        layoutId = R.layout.rte56_lightning_hdmi3_connect;
                    }
                    else {
                        layoutId = R.layout.casper_hdmi3_connect;
                    }

                    break;
                case 9:
                    if (BoardUtils.isPhT()) {
                        layoutId = R.layout.mx2_lightning_usbc1_connect;
                    }
                    else {
                        layoutId = R.layout.rte56_lightning_usbc_connect;
                    }
                    break;

                default:
                    layoutId = R.layout.casper_ops_connect;
                    break;

                }

            }
        }

        mStrEmbeddedModel = StrEmbeddedModel;

        if (deviceId == 5) {
            mbIsOpsDisplayed = true;
        }
        else {
            mbIsOpsDisplayed = false;
        }

        // The one-second ignore window starts before the lobby timers restart, so a detach
        // reported during the device switch does not return to the lobby at once.
        StartIgnoreCableAttachedTimeout();

        // Restarting both timers gives the new device a fresh 45 s window for each, or 90 s for
        // the very first signal timer in the process.
        startReturnToLobbyTimeoutIfNoCableAttached();
        startReturnToLobbyTimeoutIfNoStableSignal();

    }

    /**
     * Starts from port_image_entry. Dragon boards use the VGA animation for device 4 and the HDMI
     * animation for 8 or 9, so Dragon device 1 keeps port_image_entry. Other boards use the VGA
     * animation for 4 and the HDMI one for every other id.
     */
    private int GetCorrectPortImageAnimatioin() {
        int retvalue = R.anim.port_image_entry; // Animation - set
                                                // Dragon default first.
        if (mbIsDragon) {
            if (mDeviceId == 4) {
                retvalue = R.anim.casper_vga_port_image_entry;
            }
            else if (mDeviceId == 9
                    || mDeviceId == 8) {
                retvalue = R.anim.casper_hdmi_port_image_entry;
            }

        }
        else {
            if (mDeviceId == 4) {
                retvalue = R.anim.casper_vga_port_image_entry;
            }
            else {
                retvalue = R.anim.casper_hdmi_port_image_entry;
            }
        }
        return retvalue;
    }

    public void updateViews() {
        updateLayout();
    }

    /**
     * A stable input hides this view and the command bar, and cancels the static wake-up delay
     * timers in VideoSelectActivity and VideoSelect. Otherwise it makes the view visible, drops
     * the previous port views, and shows either connection text or the inflated port hint.
     */
    private void updateLayout() {
        Log.d(TAG, "Updating layout");
        if (getStableInput()) {
            Log.d(TAG, "updateLayout: setBarVisibility(false)");
            mIVideoTransitionControl.setCommonCommandBarVisible(false);
            setVisibility(GONE);
            if (VideoSelectActivity.mDelayToSendWakeUpTimer != null) {
                Log.d(TAG,
                        "cancel VideoSelectActivity delay timer to send invalid touch since input signal is stabled.");
                VideoSelectActivity.mDelayToSendWakeUpTimer.cancel();
                VideoSelectActivity.mDelayToSendWakeUpTimer = null;
            }
            if (VideoSelect.mDelayToSendWakeUpTimer != null) {
                Log.d(TAG,
                        "cancel VideoSelect delay timer to send invalid touch  since input signal is stabled.");
                VideoSelect.mDelayToSendWakeUpTimer.cancel();
                VideoSelect.mDelayToSendWakeUpTimer = null;
            }
            return;
        }

        // Only when coming back from GONE is the progress bar toggled, which restarts its
        // animation.
        if (getVisibility() == GONE) {
            Log.d(TAG, "updateLayout: setBarVisibility(true) 1");
            mIVideoTransitionControl.setCommonCommandBarVisible(true);
            setVisibility(VISIBLE);

            // Hide and show the progress bar again to restart it
            ProgressBar pb = (ProgressBar) findViewById(R.id.progress_bar);
            pb.setVisibility(View.GONE);
            pb.setVisibility(View.VISIBLE);
        }
        else if (getVisibility() == VISIBLE && mFrame.isShown()) {
            Log.d(TAG, "updateLayout: setBarVisibility(true) 2");
            mIVideoTransitionControl.setCommonCommandBarVisible(true);
        }

        // Clears the views remembered from the previous no-cable inflation so the rebuild below
        // does not leave the earlier set behind.
        if (mArrow != null) {
            mFrame.removeView(mArrow);
            mArrow = null;
        }

        if (mArrow2 != null) {
            mFrame.removeView(mArrow2);
            mArrow2 = null;
        }

        if (mGraphic != null) {
            mFrame.removeView(mGraphic);
            mGraphic = null;
        }

        if (mGraphic2 != null) {
            mFrame.removeView(mGraphic2);
            mGraphic2 = null;
        }

        if (mText != null) {
            mFrame.removeView(mText);
            mText = null;
        }

        if (mText2 != null) {
            mFrame.removeView(mText2);
            mText2 = null;
        }

        if (getCableAttached()) {
            Log.d(TAG, "updateLayout - mStrEmbeddedModel: " + mStrEmbeddedModel);
            // OPS source with a model containing "AM" and no compute card shows the preparing
            // text; any other attached case shows the establishing-connection text.
            if (mbIsOpsDisplayed
                    && (mStrEmbeddedModel.contains("AM") && !mDoesOPSHaveComputeCardConnected)) {
                mTextView.setText(getContext().getString(R.string.preparing_iq_module));
            }
            else {
                mTextView.setText(getContext().getString(R.string.establish_conn));
            }
        }
        else { // no cable attached detected
            // Inflates the device's layout into mFrame. findViewById searches this whole view
            // tree, so the layout must provide arrow, port_text and port_image or the calls below
            // throw NullPointerException.
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(layoutId, mFrame, true);

            mArrow = findViewById(R.id.arrow);
            mArrow.startAnimation(AnimationUtils.loadAnimation(getContext(),
                    R.anim.port_arrow_text_entry));
            mText = findViewById(R.id.port_text);
            mText.startAnimation(AnimationUtils.loadAnimation(getContext(),
                    R.anim.port_arrow_text_entry));
            mGraphic = findViewById(R.id.port_image);
            mGraphic.startAnimation(AnimationUtils.loadAnimation(getContext(),
                    GetCorrectPortImageAnimatioin()));

            // The Dragon device 4 layout carries a second arrow, text and image, which get the
            // same entry animations.
            if (mbIsDragon && mDeviceId == 4) {
                mArrow2 = findViewById(R.id.arrow2);
                mArrow2.startAnimation(AnimationUtils.loadAnimation(getContext(),
                        R.anim.port_arrow_text_entry));
                mText2 = findViewById(R.id.port_text2);
                mText2.startAnimation(AnimationUtils.loadAnimation(getContext(),
                        R.anim.port_arrow_text_entry));
                mGraphic2 = findViewById(R.id.port_image2);
                mGraphic2.startAnimation(AnimationUtils.loadAnimation(getContext(),
                        GetCorrectPortImageAnimatioin()));
            }

            mTextView.setText(getContext().getString(R.string.looking_for_conn));
        }
    }

    public FreezeFrameView getFreezeFrameView() {
        return mFreezeFrameView;
    }

    /**
     * Stops any running instance first, so at most one no-cable timer exists. The interval equals
     * the total, so only onFinish matters. If the cable is still not attached after 45 s, it
     * cancels the signal timer, tracks SR_LOST_CONNECTION and returns to the lobby.
     */
    public void startReturnToLobbyTimeoutIfNoCableAttached() {
        stopReturnToLobbyTimeoutIfNoCableAttached();

        if (MonitorViewActivity.bActive) {
            Log.d(TAG, "startReturnToLobbyTimeoutIfNoCableAttached");
            mCableAttachedTimer = new CountDownTimer(RETURN_TO_INPUT_LOBBY_TIME_OUT_FOR_NO_CABLE_ATTACHED,
                    RETURN_TO_INPUT_LOBBY_TIME_OUT_FOR_NO_CABLE_ATTACHED) {

                @Override
                public void onTick(long arg0) {
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "ReturnToLobbyTimeoutIfNoCableAttached is expired");
                    stopReturnToLobbyTimeoutIfNoStableSignal();
                    mCableAttachedTimer = null;
                    if (!getCableAttached()) {
                        VideoService.sInputSwitchingEvent.track(InputSwitchingEvent.SwitchingReason.SR_LOST_CONNECTION, 0);
                        mFeedback.returnToInputLobby("ReturnToLobbyTimeoutIfNoCableAttached is expired");
                    }
                    else {
                        Log.i(TAG,
                                "**Ignore - ReturnToLobbyTimeoutIfNoCableAttached is expired since input is still connected.");
                    }
                }
            }.start();
        }
        else {
            Log.d(TAG, "startReturnToLobbyTimeoutIfNoCableAttached: MonitorViewActivity is not active");
        }
    }

    /**
     * Safe to call when no timer runs; it does nothing then.
     */
    public void stopReturnToLobbyTimeoutIfNoCableAttached() {
        if (mCableAttachedTimer != null) {
            Log.d(TAG, "stopReturnToLobbyTimeoutIfNoCableAttached");
            mCableAttachedTimer.cancel();
            mCableAttachedTimer = null;
        }
    }

    /*
     * Check whether the signal timer has ticked more than once after switching to input connection status
     */
    public boolean isInputInsertedAfterSwitchToSignal() {
        // ignore first tick as it might come promptly after moving to this screen
        return mSignalTicks > 1;
    }

    /**
     * Stops any running signal timer, resets the tick count, and starts a timer of multiplier ×
     * 45000 ms that ticks every 500 ms. On the first call in the process that is 90000 ms, and
     * 45000 ms after that.
     */
    public void startReturnToLobbyTimeoutIfNoStableSignal() {
        stopReturnToLobbyTimeoutIfNoStableSignal();

        if (MonitorViewActivity.bActive) {
            Log.d(TAG, "startReturnToLobbyTimeoutIfNoStableSignal");
            mSignalTicks = 0;
            mSignalStatusTimer = new CountDownTimer(mMultiplierForNoSignalInitialTimeOut * RETURN_TO_INPUT_LOBBY_TIME_OUT_FOR_NO_SIGNAL,
                    500) {

                @Override
                public void onTick(long arg0) {
                    mSignalTicks++;
                }

                // Cancels the no-cable timer as well, so only one lobby return comes from either
                // expiry; SR_LOST_SIGNAL is tracked only if the input is still not stable.
                @Override
                public void onFinish() {
                    Log.d(TAG, "ReturnToLobbyTimeoutIfNoStableSignal is expired");
                    stopReturnToLobbyTimeoutIfNoCableAttached();
                    mSignalStatusTimer = null;
                    if (!getStableInput()) {
                        VideoService.sInputSwitchingEvent.track(InputSwitchingEvent.SwitchingReason.SR_LOST_SIGNAL, 0);
                        mFeedback.returnToInputLobby("ReturnToLobbyTimeoutIfNoStableSignal is expired");
                    }
                    else {
                        Log.i(TAG,
                                "**Ignore - ReturnToLobbyTimeoutIfNoStableSignal is expired since signal is still stable");
                    }
                }
            }.start();
            // This is static, so only the very first timer in the process gets the doubled timeout.
            mMultiplierForNoSignalInitialTimeOut = 1;
        }
        else {
            Log.d(TAG, "startReturnToLobbyTimeoutIfNoStableSignal: MonitorViewActivity is not active");
        }
    }

    /**
     * Safe to call when no timer runs; cancelling also stops mSignalTicks from growing.
     */
    public void stopReturnToLobbyTimeoutIfNoStableSignal() {
        if (mSignalStatusTimer != null) {
            Log.d(TAG, "stopReturnToLobbyTimeoutIfNoStableSignal");
            mSignalStatusTimer.cancel();
            mSignalStatusTimer = null;
        }
    }

    /**
     * UNKNOWN counts as not attached, so right after setDevice this returns false.
     */
    public boolean getCableAttached() {
        return mCableAttached == CableAttachment.ATTACHED;
    }

    /**
     * An unchanged state is ignored. A change resets stability to UNKNOWN and refreshes the
     * layout. Attaching cancels the no-cable timer. Detaching returns to the lobby at once unless
     * overrideReturnToInputLobby is true or the one-second ignore window is open; in those cases
     * only an already running no-cable timer can return later, because detaching does not start
     * one.
     */
    public void setCableAttached(boolean cableAttached, boolean overrideReturnToInputLobby) {
        CableAttachment attachment = (cableAttached ? CableAttachment.ATTACHED
                : CableAttachment.DETACHED);
        if (mCableAttached == attachment) {
            return;
        }

        Log.d(TAG, "Setting cable attachment to " + attachment + " (" + overrideReturnToInputLobby + ")");
        mCableAttached = attachment;
        mInputStable = InputStability.UNKNOWN; // Everytime the cable
                                               // has to be first
                                               // connected then only
                                               // do we continue
                                               // further, input
                                               // stabe and
                                               // disconnected can
                                               // happen at the same
                                               // time
        updateLayout();

        if (getCableAttached()) {
            stopReturnToLobbyTimeoutIfNoCableAttached();
        }
        else {
            // Example: a detach 2 s after setDevice with override false leaves the window closed,
            // so SR_LOST_CONNECTION is tracked and the lobby is shown immediately.
            if (!overrideReturnToInputLobby && !mIgnoreCableAttachedChanged) {
                // Cable explicitly unattached - returnToInputLobby;
                Log.d(TAG, "Return to input lobby since connection has been unplugged");
                stopReturnToLobbyTimeoutIfNoStableSignal();
                VideoService.sInputSwitchingEvent.track(InputSwitchingEvent.SwitchingReason.SR_LOST_CONNECTION, 0);
                mFeedback.returnToInputLobby("Return to input lobby since connection has been unplugged");
            }
        }
    }

    /**
     * UNKNOWN and UNSTABLE both count as not stable.
     */
    public boolean getStableInput() {
        return mInputStable == InputStability.STABLE;
    }

    /**
     * An unchanged state is ignored. An unstable report only refreshes the layout and leaves both
     * timers running. A stable report also marks the cable attached, which runs updateLayout once
     * while stability is briefly UNKNOWN, before the final updateLayout hides the view.
     */
    public void setStableInput(boolean stableInput) {
        InputStability stable = stableInput ? InputStability.STABLE : InputStability.UNSTABLE;
        if (mInputStable == stable) {
            return;
        }

        Log.d(TAG, "Setting input stability to " + stable + ", cable attachment is: " + mCableAttached);
        mInputStable = stable;

        // A stable signal implies a cable. Both lobby timers are cancelled: the no-cable one
        // inside setCableAttached when the cable was not yet marked attached, and the signal one
        // below. setCableAttached resets the stability when it marks the cable, so it is set again.
        if (getStableInput()) {
            setCableAttached(true, false);
            mInputStable = stable;
            stopReturnToLobbyTimeoutIfNoStableSignal();
        }

        updateLayout();
    }

    /**
     * Required before either lobby timer expires, before a detach or wake-up touch, since those
     * paths call it directly.
     */
    public void setConnectionStatusFeedback(IConnectionStatusFeedback feedback) {
        mFeedback = feedback;
    }

    /**
     * Required before updateLayout first runs, because each visibility change calls
     * setCommonCommandBarVisible on it.
     */
    public void setVideoTransitionControl(IVideoTransitionControl iVideoTransitionControl) {
        mIVideoTransitionControl = iVideoTransitionControl;
    }
}
