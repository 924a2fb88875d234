package com.norletor.videoinput;

/**
 * An interface for the class that needs to do some UI work base on the power state status of OPS.
 */
public interface IOPSPowerStateStatus {
    /**
     * Called when OPS power status report is received.
     */
    public void onOPSPowerStatusReport(int opsPowerState);

    /**
     * Called to check for a stable preview signal.
     * @return True if signal is stable. False otherwise
     */
    public boolean isCurrentSignalStable();

    /**
     * The message text is passed through to the lobby unchanged.
     */
    public void returnToInputLobby(String mesg);
}
