/*
 * Callbacks for requesting an input switch or freeze frame removal.
 */
package com.norletor.videoinput;

public interface IGlobalToastFeedback {
    public void reportSwitchRequest(int UnifiedVideoSource);

    public void removeFreezeFrameRequest();
}
