// Stand-in for the display's board hardware control interface (room-control echo, OPS hot-plug
// pin, what woke the display).
package com.norletor.videomanagers;

public interface IHardwareManager {
    enum WakeupSource {
        NONE, POWER_BUTTON, REMOTE, RTC
    }

    void enableEchoSelectedVideoSourceToRoomControl(boolean enable);

    void toggleOPSHotPlugDetectionPin();

    WakeupSource getWakeupSource();
}
