package com.norletor.videoinput;

import android.graphics.Rect;

/**
 * Abstraction for direct Toast feedback.
 *
 */
public interface IToastFeedback {

    /**
     * The source uses the unified numbering, as in FavoritedInput.
     */
    public void reportSwitchRequest(int UnifiedVideoSource);

    /**
     * Re-enables the input picker after a toast interaction.
     */
    public void enablePicker();

    /**
     * Let the toast know how much area its allowed to take up based on view obstructions like the
     * bottom bar.
     */
    public void reportTotalToastArea(Rect totalArea);

    /**
     * Last toast is dismissed and removed from toastContainer.
     */
    public void reportAllToastsDismissed();

}
