package com.norletor.videoinput.customviews;

import android.content.Context;

import com.norletor.commonframework.SMARTUpdateService;

/**
 * A FreezeFrameView that holds a wakelock only while it is visible.
 *
 * {@link #onVisibilityAggregated} reports when the View becomes visible or hidden to the user.
 */
public final class WakelockFreezeFrameView extends FreezeFrameView {

    private static final String TAG = "WakelockFreezeFrameView";

    /**
     * Passed unchanged as the flags to newWakeLock.
     */
    private static final int WAKE_LOCKS = 4608;

    private final SMARTUpdateService.WakeLock mWakeLock;

    public WakelockFreezeFrameView(Context context) {
        super(context);
        final SMARTUpdateService service = SMARTUpdateService.create(context);
        // Stays null when the service cannot be created. Visibility changes then do nothing.
        mWakeLock = service != null ? service.newWakeLock(WAKE_LOCKS, TAG) : null;
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        if (mWakeLock != null) {
            // The lock is held exactly while the aggregated visibility is true.
            mWakeLock.setHeldState(isVisible);
        }
    }
}
