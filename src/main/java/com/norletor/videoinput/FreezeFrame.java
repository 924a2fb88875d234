package com.norletor.videoinput;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.os.ISMARTInputFilter;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.norletor.lib.scaler.ServiceMessages.BoardUtils;
import com.norletor.libspm.SPMMessageHandler;
import com.norletor.videoinput.customviews.FreezeFrameView;
import com.norletor.videoinput.customviews.WakelockFreezeFrameView;
import com.norletor.videoinput.service.IActivityMethods;

/**
 * Handles the state of Freeze Frame i.e. whether it is active or not
 */
public class FreezeFrame {

    private IServiceConnector mServiceonnector = null;
    private final Context context;
    private FreezeFrameView mFreezeFrameView;
    private WindowManager mWMFreezeFrameOverlayWindow;
    private boolean mbFrameFrozen = false;
    private static final String TAG = "FreezeFrame";
    private TouchRectHandler mTouchRectHandler = null;
    private IActivityMethods mActivityMethods = null;
    private boolean mbIsFreezeFrameForIQ = false;
    private ISMARTInputFilter mSMARTInputFilter = null;
    private boolean mbSkippedFreezeFrameAnimationDismiss = false;

    /**
     * In IQ mode the touch handler and activity methods are not stored and stay null. The private
     * helpers below check the mode before using them.
     */
    public FreezeFrame(Context context, IServiceConnector serviceConnector,
            TouchRectHandler tRectHandler, IActivityMethods actMethods, boolean bIsFreezeFrameForIQ) {
        this.context = context;
        mbIsFreezeFrameForIQ = bIsFreezeFrameForIQ;
        if (!mbIsFreezeFrameForIQ) {
            mTouchRectHandler = tRectHandler;
            mActivityMethods = actMethods;
        }
        mServiceonnector = serviceConnector;
        mFreezeFrameView = new WakelockFreezeFrameView(context);

        // Get the ISMARTInputFilter interface to capture screenshots
        mSMARTInputFilter = ISMARTInputFilter.Stub.asInterface(
                (IBinder) context.getSystemService("SMARTInputFilter"));

        // The overlay is added once, here, and stays hidden until a freeze is shown.
        setupFreezeFrameOverlayForIQ();
    }

    public boolean isFrozen() {
        return mbFrameFrozen;
    }

    /**
     * Setup's view for the Activity, one time called when configuring the Activity.
     */
    public void setupFreezeFrameOverlayForIQ() {
        mWMFreezeFrameOverlayWindow = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // Custom fullscreen overlay window type
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                2101,
                WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.OPAQUE);
        params.gravity = Gravity.CENTER;
        params.x = 0;
        params.y = 0;
        // Add the view to the WindowManager
        mWMFreezeFrameOverlayWindow.addView(mFreezeFrameView, params);
        // Call this setup only once: adding the same view to the WindowManager again throws.
        mFreezeFrameView.setVisibility(View.GONE);
    }

    /**
     * Removes the overlay that the constructor added; called when the owner is destroyed.
     */
    public void removeFreezeFrameOverlay() {
        mWMFreezeFrameOverlayWindow.removeView(mFreezeFrameView);
    }

    /**
     * Enable the freeze/unfreeze feature and the corresponding LED state.
     * @param enable True for enabling freeze frame feature; False to disable it.
     */
    public void enableFreezeFrameFeature(boolean enable) {
        // Disabling while frozen unfreezes first, so the view, MCU state and broadcast are cleared
        // before the LED goes off.
        if (!enable && mbFrameFrozen) {
            reportFreezeFrameState(false, null);
        }

        // While the acetate layer is up, message 109 turns the button LED off whatever enable is.
        if (!mbIsFreezeFrameForIQ && MonitorViewActivity.bAcetateLayerUp) {
            Log.i(TAG, "Turn freeze frame button LED to OFF since acetateLayer is shown.");
            mServiceonnector.sendMsgToMCUService(109, 0, 0, null, null);
        } else {
            Log.i(TAG, "Turn freeze frame button LED: " + (enable ? "ON" : "OFF"));
            mServiceonnector.sendMsgToMCUService(109, (enable ? 1 : 0), 0, null, null);
        }
    }

    /**
     * Restore the freeze frame button LED if the system is not in freeze.
     * @param bSignalStable True if current signal is stable; false if it can not be determined.
     */
    public void restoreFreezeFrameButtonLED(boolean bSignalStable) {
        // This only turns the LED on and never turns it off.
        if (!mbFrameFrozen && bSignalStable) {
            mServiceonnector.sendMsgToMCUService(109, 1, 0, null, null);
        }
    }

    /**
     * Called post request receipt to show or remove freeze frame
     * @param bFreezeFrame True to show the freeze frame; false to remove it.
     * @param snapshot - the frame to be frozen
     */
    public void reportFreezeFrameState(boolean bFreezeFrame, Bitmap snapshot) {
        // State and message 108 are set before branching, so the early return below still leaves
        // the state and the MCU unfrozen.
        mbFrameFrozen = bFreezeFrame;
        mServiceonnector.sendMsgToMCUService(108, (bFreezeFrame? 1 : 0), 0, null, null);
        if (bFreezeFrame) {
            Log.i(TAG, "Freeze frame is activated. Show video source image and mute audio.");
            mFreezeFrameView.setFreezeFrame(snapshot);
            // remove touch for external input
            removeActiveWindowForSelectedVideoSource();
            if (!BoardUtils.isSmartPentrayMCUDeployed()) {
                setHitTestRectVisible(true);
            }
        } else {
            // Trying to remove the freeze frame on an external input
            if (MonitorViewActivity.bAcetateLayerUp && !mbIsFreezeFrameForIQ) {
                Log.i(TAG, "Freeze frame is trying to de-activate on the external input but the Save dialog is still up");
                // Broadcast freeze frame de-activation
                sendFreezeFrameStateUpdatedIntent(bFreezeFrame);
                mbSkippedFreezeFrameAnimationDismiss = true;
                return;
            }
            Log.i(TAG, "Freeze frame is de-activated");
            mFreezeFrameView.clearFreezeFrame();
            mbSkippedFreezeFrameAnimationDismiss = false;
            // add touch back for external input
            if (!BoardUtils.isSmartPentrayMCUDeployed()) {
                setHitTestRectVisible(false);
            }
            reportActiveWindowForSelectedVideoSource();
        }
        // Broadcast freeze frame activation/de-activation
        sendFreezeFrameStateUpdatedIntent(bFreezeFrame);
        if (!mbIsFreezeFrameForIQ) {
            mActivityMethods.frameFreezeChanged(isFrozen());
        }
    }

    /**
     * Completes an unfreeze that was deferred while the acetate layer was up.
     */
    public void removeAnimationIfSkipped() {
        if (!mbIsFreezeFrameForIQ && mbSkippedFreezeFrameAnimationDismiss) {
            Log.d(TAG, "Removing Freeze Frame animation since the removal was skipped");
            mFreezeFrameView.clearFreezeFrame();
            mbSkippedFreezeFrameAnimationDismiss = false;
        }
    }

    private void sendFreezeFrameStateUpdatedIntent(boolean bFreezeFrame) {
        Intent intent = new Intent();
        intent.setAction("com.norletor.videoinput.InputFreezeFrameReceiver");
        intent.putExtra("isFrameFreeze", bFreezeFrame);
        // Sent to all users so receivers in any user profile see the state change.
        context.sendBroadcastAsUser(intent, UserHandle.ALL);
        Log.i(TAG, "sendFreezeFrameStateUpdatedIntent: "+ bFreezeFrame);
    }

    public void hidePlayPauseButton() {
        if (mbFrameFrozen) {
            mFreezeFrameView.hideFreezeIcon();
        }
    }

    public void setFeedback(IFreezeFrameStatusFeedback feedback) {
        mFreezeFrameView.setFreezeFrameStatusFeedback(feedback);
    }

    public void animateFreezeFrameForBackgroundActivity() {
        mFreezeFrameView.animatePlayIconShowAndHideForBackgroundActivity();
    }

    /**
     * Screen has been touched while freeze frame is active
     */
    public void screenTouchRemoveFreezeFrame() {
        // Unlike reportFreezeFrameState(false), this does not clear the freeze frame view. The
        // hit-test rect is hidden because the flag is already false.
        if (mbFrameFrozen) {
            mbFrameFrozen = false;
            mServiceonnector.sendMsgToMCUService(108, 0, 0, null, null);
            reportActiveWindowForSelectedVideoSource();
            if (!BoardUtils.isSmartPentrayMCUDeployed()) {
                setHitTestRectVisible(mbFrameFrozen);
            }
            sendFreezeFrameStateUpdatedIntent(false);
            if (!mbIsFreezeFrameForIQ) {
                mActivityMethods.frameFreezeChanged(isFrozen());
            }
        }
    }

    public Bitmap takeBackgroundSnapshot() throws RemoteException{
            // Captures display 0 through the input filter service. A RemoteException reaches the
            // caller.
            return mSMARTInputFilter.getScreenCapture(0);
    }

    private void removeActiveWindowForSelectedVideoSource() {
        if (!mbIsFreezeFrameForIQ) {
            mTouchRectHandler.removeActiveWindowForSelectedVideoSource();
        }
    }

    private void setHitTestRectVisible(boolean bTouchRectVisibility) {
        if (!mbIsFreezeFrameForIQ) {
            mTouchRectHandler.setHitTestRectVisible(bTouchRectVisibility);
        }
    }

    private void reportActiveWindowForSelectedVideoSource() {
        if (!mbIsFreezeFrameForIQ) {
             // The current source number is converted to VIDEO_INPUT_PORT by value, so it must
             // match a defined port.
             mTouchRectHandler.reportActiveWindowForSelectedVideoSource(mActivityMethods.getCurrentActiveWindow(), SPMMessageHandler.VIDEO_INPUT_PORT.valueOf(mActivityMethods.getCurrentVideoSource()));
        }
    }
}
