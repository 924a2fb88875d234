/*
 * Callbacks to return to the input lobby or wake the screen.
 */
package com.norletor.videoinput;

public interface IConnectionStatusFeedback {
    public void returnToInputLobby(String mesg);

    public void sendWakeUpForScreenOff();
}
