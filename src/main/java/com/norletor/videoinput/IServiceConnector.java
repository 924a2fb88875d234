package com.norletor.videoinput;

import android.os.Bundle;

/**
 * Abstraction for the window show /hide. Needed to keep the IQ service and the external inputs
 * services transparent to the freeze frame class.
 */
public interface IServiceConnector {
    /**
     * Send message to IQMCUService.
     * @param lMsg Integer value of the message; see MsgIDs for details.
     */
    public void sendMsgToMCUService(int msgType, int lMsg, int aMsg, Object obj, Bundle msgBundle);

    /**
     * Send message to VideoService.
     */
    public void sendMsgToVideoService(int msgType, int lMsg, int aMsg);
}
