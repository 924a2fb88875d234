// Stand-in for the display's power event callback (power state, power button, presence).
package com.norletor.powermanagers;

public interface IPowerEventCallback {
    void onPowerStateChange(PowerEvents.PowerState state);

    void onPowerButtonPressed4Seconds();

    void onPowerButtonPressedLessThan4Seconds();

    void onPresenceDetected();
}
