/*
 * Shows the overlay toast each time the screen turns on and hides it after a delay. register()
 * creates and registers a screen-on receiver only when SMARTBuild.isPhantomTrain() is true and
 * none is registered yet; unregister() removes it. Each screen-on cancels any pending hide, calls
 * show() (a no-op if already shown) and posts a new hide, so the countdown restarts from the
 * latest screen-on.
 */
package com.norletor.videoinput.toasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Messenger;
import android.os.SMARTBuild;
import android.os.SystemProperties;
import android.util.Log;

/**
 * Once registered on a Phantom board, listens for screen-on events.
 * Upon receiving the event, an {@link OverlayToast} is displayed. Use it in the following manner:
 *
 * In onCreate, instantiate and register:
 * wakeReceiver = new WakeReceiver(this, MCUServiceMessenger);
 * wakeReceiver.register();
 *
 * In onDestroy:
 * wakeReceiver.unregister();
 * wakeReceiver = null;
 *
 */
public class WakeReceiver {

    /**
     * Default hide delay in milliseconds (26000), used when the property is unset.
     */
    private static final int TOAST_DELAY = 26 * 1000;
    private static final String TAG = "WakeReceiver";
    private static final String TOAST_DELAY_PROP_KEY = "persist.sys.pht.toastdelay";

    private BroadcastReceiver broadcastReceiver;

    private OverlayToast overlayToast;
    private IntentFilter intentFilter;
    private Context appContext;

    private Handler handler;

    public WakeReceiver(Context context, Messenger videoInputServiceMessenger) {
        // Bound to the Looper of the constructing thread, so construction must happen on a thread
        // that has one; toastHider runs on that thread.
        handler = new Handler();
        // The toast and both receivers use the application context, not the caller's context.
        appContext = context.getApplicationContext();

        overlayToast = new OverlayToast(appContext, videoInputServiceMessenger);

        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
    }

    public void register() {
        if(broadcastReceiver == null && SMARTBuild.isPhantomTrain()) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onBroadcastReceive(intent);
                }
            };
            appContext.registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    public void unregister() {
        if(broadcastReceiver != null) {
            appContext.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    private void onBroadcastReceive(Intent intent) {
        if(Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            showToast();
        }
    }

    private void showToast() {
        // Drops any earlier pending hide so that only the newest delay takes effect.
        handler.removeCallbacks(toastHider);
        overlayToast.show();

        // Read on every show, so a changed property applies at the next screen-on; for example,
        // 5000 dismisses the toast after five seconds.
        int toastDelay = SystemProperties.getInt(TOAST_DELAY_PROP_KEY, TOAST_DELAY);
        Log.i(TAG, "Toast Displayed - Will be dismissed after "+toastDelay+"ms");
        handler.postDelayed(toastHider, toastDelay);
    }

    private Runnable toastHider = new Runnable() {
        @Override
        public void run() {
            if(overlayToast != null) {
                // Exceptions from hide() are logged and swallowed so they do not propagate out of
                // the handler callback.
                try {
                    overlayToast.hide();
                } catch(Exception e) {
                    Log.i(TAG, "Error occurred when trying to hide OverlayToast");
                }
            }
        }
    };

}
