package com.norletor.videoinput;

import android.os.Messenger;

/**
 * Provides access to the UI thread messenger.
 */
public interface IVisualStyleControl {
    /**
     * Posting to this messenger runs the work on the UI thread.
     */
    public Messenger getUIThreadMessenger();
}
