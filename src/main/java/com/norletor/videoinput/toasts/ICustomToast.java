package com.norletor.videoinput.toasts;

import android.content.Intent;

/**
 * Implements custom toast action.
 */
public interface ICustomToast {

    /**
     * Create toast using given manager, which supplies custom toast
     * implementation needs.
     */
    void createToast(ICustomToastManager manager);

    /**
     * Get unique name of toast used to show and dismiss it.
     */
    String name();

    /**
     * Show toast.
     * @return true if shown, otherwise false.
     */
    boolean show();

    /**
     * Hide toast.
     * @return true if hidden, otherwise false.
     */
    boolean hide();

    /**
     * Receive intent forwarded to toast through registerForIntent.
     */
    void receiveIntent(Intent intent);

    /**
     * Get height of toast, used with setPosition for stacking.
     */
    float getHeight();

    /**
     * Position toast bottom using dimension, used for stacking.
     * @param bottom at which to position bottom
     */
    void setPosition(float bottom);

}
