/*
 * Callback that FreezeFrame.setFeedback passes to the freeze frame view.
 */
package com.norletor.videoinput;

public interface IFreezeFrameStatusFeedback {
    public void removeFreezeFrame();
}
