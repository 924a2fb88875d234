package com.norletor.videoinput.toasts;

import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;

/**
 * Custom toast manager for use by custom toasts.
 */
public interface ICustomToastManager {

    /**
     * Get parent context for use creating toast window.
     */
    Context getContext();

    /**
     * Get messenger to MCU.
     */
    Messenger getMessenger();

    /**
     * Register for specific intent/action to be forwarded to the custom
     * toast whether it is shown or not.
     * @param action to forward to custom toast
     */
    void registerForIntent(String action);

    /**
     * Send message to MCU.
     */
    void sendMessageToMCU(int msg, int param1, int param2, Object obj,
            Bundle data);

    /**
     * Show this custom toast.
     */
    void showOwnToast();

    /**
     * Dismiss this custom toast for the given reason.
     */
    void dismissOwnToast(int because);
}
