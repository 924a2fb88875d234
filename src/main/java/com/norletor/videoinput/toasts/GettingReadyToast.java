/*
 * Provides the built-in toast that the manager creates under a fixed name. When the build check is
 * true it registers for screen-on and boot-complete broadcasts: screen-on shows the toast, and
 * boot-complete dismisses it as cancelled whatever the success flag says. Showing the toast
 * broadcasts touch as unavailable, and hiding it broadcasts touch as available again.
 */
package com.norletor.videoinput.toasts;

import android.content.Intent;
import android.os.SMARTBuild;
import android.os.UserHandle;

import com.norletor.videoinput.R;

public class GettingReadyToast extends AbstractCustomToast {

    public static final String NAME = "getting_ready";

    /**
     * Evaluated once when the class loads; when false, no actions are registered, so screen-on and
     * boot-complete never reach this toast.
     */
    private static final boolean SCREEN_ON_SHOW_GETTING_READY =
            SMARTBuild.isPhantomTrain();

    private static final String EXTRA_BOOT_SUCCESS =
            "com.norletor.touch.huaxin.BOOT_SUCCESS";
    private static final String ACTION_HUAXIN_BOOT_COMPLETE =
            "com.norletor.touch.huaxin.boot_complete";

    public GettingReadyToast() {
        super(NAME, R.layout.getting_ready_toast);
    }

    // AbstractCustomToast Overrides

    /** {@inheritDoc} */
    @Override
    protected void onToastCreated() {
        super.onToastCreated();

        if (SCREEN_ON_SHOW_GETTING_READY) {
            final ICustomToastManager manager = getManager();

            manager.registerForIntent(Intent.ACTION_SCREEN_ON);
            manager.registerForIntent(ACTION_HUAXIN_BOOT_COMPLETE);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void receiveIntent(Intent intent) {
        super.receiveIntent(intent);
        String action = intent.getAction();

        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            onScreenOn();
        } else if (action.equals(ACTION_HUAXIN_BOOT_COMPLETE)) {
            onHuaxinBootComplete(intent.getBooleanExtra(EXTRA_BOOT_SUCCESS,
                    false));
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onToastShown() {
        super.onToastShown();
        // Touch stays reported unavailable for as long as the toast is visible.
        sendTouchAvailability(false);
    }

    /** {@inheritDoc} */
    @Override
    protected void onToastHidden() {
        super.onToastHidden();
        sendTouchAvailability(true);
    }

    // Workflow Actions

    private void onScreenOn() {
        Log.d("onScreenOn");
        getManager().showOwnToast();
    }

    private void onHuaxinBootComplete(boolean success) {
        Log.d("onHuaxinBootComplete: success: %s",
                success ? "true" : "false");
        // The success flag is only logged; a failed boot also dismisses the toast.
        getManager().dismissOwnToast(CustomToastManager.DIMSMISED_BECAUSE_CANCELLED);
    }

    // Touch availability

    private void sendTouchAvailability(boolean available) {
        Log.d("sendTouchAvailability: available: %s",
                available ? "true" : "false");
        Intent intent = new Intent();
        intent.setAction("com.norletor.intent.TOUCH_AVAILABILITY");
        intent.putExtra("com.norletor.intent.TOUCH_STATUS", available);
        // Sent to all users, with the availability in the TOUCH_STATUS extra.
        getContext().sendBroadcastAsUser(intent, UserHandle.ALL);
    }

}
