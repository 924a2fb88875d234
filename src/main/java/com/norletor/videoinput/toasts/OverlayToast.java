/*
 * Shows a small non-focusable overlay window at the bottom centre of the screen. While it is up,
 * it registers its screen rectangle with the MCU service as a touch hit-test area and broadcasts
 * that touch is unavailable. The constructor computes the window size, position and rectangle
 * once, and registers a receiver whose boot-complete broadcast hides the overlay. show() and
 * hide() flip the shown flag under the object lock, so repeated calls do nothing. Each one adds or
 * removes the view, updates the hit-test rectangle, then broadcasts availability as the opposite
 * of the shown state.
 */
package com.norletor.videoinput.toasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.norletor.lib.scaler.ServiceMessages.BoardUtils;
import com.norletor.libspm.SPMMessageHandler;
import com.norletor.videoinput.R;

public class OverlayToast {
    
    private static final String TAG = "OverlayToast";

    /**
     * Put into the sID field of the hit-test rectangle on every registration.
     */
    private static final String RECT_HITTEST_ID = "com.norletor.videoinput.OverlayToast";
    
    private View overlayToastView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private Context mContext = null;
    /**
     * Guards show() and hide() so the view is added at most once and removed only while attached;
     * removing a view that is not attached makes WindowManager throw.
     */
    private boolean shown = false;
    
    private Messenger mMCUServiceMessenger = null;
    /**
     * Holds the rectangle sent by the last show(). It is null while none is registered, which lets
     * hide() skip the unregister message.
     */
    private SPMMessageHandler.TOUCH_HITTEST_RECT mHittestRect = null;
    
    private float density;

    private Rect mToastRect = new Rect();
    /**
     * Read once at construction, so neither the rectangle nor this size is recomputed if the
     * display size changes later.
     */
    private Point mScreenSize;

    /**
     * Hides the overlay on the boot-complete broadcast whether BOOT_SUCCESS is true or false; the
     * flag is only logged.
     */
    private BroadcastReceiver mHuaxinBootCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.norletor.touch.huaxin.boot_complete")) {
                boolean success = intent.getBooleanExtra("com.norletor.touch.huaxin.BOOT_SUCCESS", false);
                Log.i(TAG, "Received broadcast boot_complete - BOOT_SUCCESS was " + success);
                hide();
            }
        }
    };

    public OverlayToast(Context context, Messenger MCUServiceMessenger) {
        mContext = context;
        mMCUServiceMessenger = MCUServiceMessenger;
        
        density = context.getResources().getDisplayMetrics().density;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        overlayToastView = LayoutInflater.from(context).inflate(R.layout.overlay_toast, null, false);

        // TYPE_SYSTEM_ALERT draws above applications, FLAG_NOT_FOCUSABLE leaves key input with the
        // window beneath, and FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edges.
        int layoutParamsType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        int layoutParamsFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS|
                WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;

        float toastWidth = mContext.getResources().getDimension(R.dimen.overlaytoast_width);
        float toastHeight = mContext.getResources().getDimension(R.dimen.overlaytoast_height);
        float toastMarginBottom = mContext.getResources().getDimension(R.dimen.overlaytoast_margin_bottom);
        // The x offset is 0 and y is the bottom margin; with BOTTOM gravity, y is measured upward
        // from the bottom edge.
        layoutParams = new WindowManager.LayoutParams(
                dpToPx(toastWidth),
                dpToPx(toastHeight),
                dpToPx(0),
                dpToPx(toastMarginBottom),
                layoutParamsType,
                layoutParamsFlags,
                PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

        /*
         * Calculate rect coordinates, note that the x, y positions of the
         * WindowManager.LayoutParams do not take bottom anchored position into account
         */
        mScreenSize = new Point();
        windowManager.getDefaultDisplay().getSize(mScreenSize);
        // Screen coordinates for the bottom-anchored window, in the window's own scaled pixels.
        // For example, a 1920x1080 screen with width 400, height 100 and margin 50 gives left 760,
        // top 930, right 1160 and bottom 1030.
        mToastRect.set(
                (mScreenSize.x - layoutParams.width) / 2,
                mScreenSize.y - layoutParams.y - layoutParams.height,
                (mScreenSize.x + layoutParams.width) / 2,
                mScreenSize.y - layoutParams.y);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norletor.touch.huaxin.boot_complete");
        context.registerReceiver(mHuaxinBootCompleteReceiver, filter);
    }
    
    /**
     * Multiplies by the display density and truncates toward zero; for example, 50.5 at density
     * 1.5 gives 75.75, cast to 75.
     */
    private int dpToPx(float dp) {
        return (int) (dp * density);
    }
    
    public synchronized void show() {
        if(!shown) {
            shown = true;
            // The view is attached before the hit-test rectangle is registered and before
            // listeners hear that touch is unavailable.
            windowManager.addView(overlayToastView, layoutParams);
            setHitTestRectVisible(shown);
            sendTouchAvailability(!shown);
        }
    }

    public synchronized void hide() {
        if(shown) {
            shown = false;
            // removeViewImmediate detaches synchronously, so the view is gone before the rectangle
            // is unregistered and touch is announced as available again.
            windowManager.removeViewImmediate(overlayToastView);
            setHitTestRectVisible(shown);
            sendTouchAvailability(!shown);
        }
    }
    
    /**
     * Sent to all users; the status extra is false while the overlay is shown and true once it is
     * hidden.
     */
    private void sendTouchAvailability(boolean isAvailable) {
        Intent touchAvailability = new Intent();
        touchAvailability.setAction("com.norletor.intent.TOUCH_AVAILABILITY");
        // A value of true indicates the status is a "positive" one rather than a "negative" one
        touchAvailability.putExtra("com.norletor.intent.TOUCH_STATUS", isAvailable);
        mContext.sendBroadcastAsUser(touchAvailability, UserHandle.ALL);
    }
    
    private void setHitTestRectVisible(boolean visible) {
        Log.d(TAG, "setHitTestRectVisible: " + visible);
        
        // Handle PhT usb_override
        if(BoardUtils.isPhT()) {
            // Sent only when the board check passes and the property equals 1; usb_override_start
            // is true when hiding and false when showing.
            if(SystemProperties.getInt("persist.config.usb_override", 0) == 1) {
                Intent intentOverride = new Intent("com.norletor.pht_usb_override");
                intentOverride.putExtra("usb_override_start", !visible);
                mContext.sendBroadcast(intentOverride);
            }
        }
        
        // Handle setting overlay to capture touches
        if(visible) {
            // A new rectangle is built on each show. It carries the source area in screen pixels,
            // with no destination port and no destination space.
            mHittestRect = new SPMMessageHandler.TOUCH_HITTEST_RECT();
            Log.i(TAG, "rect for toast, left: " + mToastRect.left + ", top: " + mToastRect.top + ", width: " + mToastRect.width() +", height: " + mToastRect.height());
            SPMMessageHandler.TOUCH_AREA sourceRect = new SPMMessageHandler.TOUCH_AREA(mToastRect.left, mToastRect.top, mToastRect.right, mToastRect.bottom);
    
            mHittestRect.destinationPort = SPMMessageHandler.VIDEO_INPUT_PORT.NONE;
            mHittestRect.sourceSpace = sourceRect;
            mHittestRect.destinationSpace = null;
            mHittestRect.sID = RECT_HITTEST_ID;
            // 801: register hit-test rect
            sendMsgToMCUService(801, 0, 0, mHittestRect, null);    
        } else {
            // The null check makes a second hide(), or a hide() with no earlier show(), send
            // nothing.
            if (mHittestRect != null) {
                // 802: unregister hit-test rect
                sendMsgToMCUService(802, 0, 0, mHittestRect, null);
                mHittestRect = null;
            }
        }
    }
    
    /**
     * Takes a Message from the global pool. If the messenger is null the message is dropped. A
     * RemoteException is only logged, so show() and hide() still finish their other steps.
     */
    private void sendMsgToMCUService(int what, int arg1, int arg2, Object obj, Bundle data) {
        Message message = Message.obtain(null, what, arg1, arg2, obj);
        if (data!=null) {
            message.setData(data);
        }
        try {
            if (mMCUServiceMessenger != null) {
                mMCUServiceMessenger.send(message);
            }
        }
        catch (RemoteException e) {
            Log.e(TAG, "RemoteException is thrown during sending message to MCU service " + what);
        }
    }
}
