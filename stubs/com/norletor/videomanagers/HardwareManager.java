// Stand-in for the display's board hardware control. The hardware is one per process, so the
// state is static: a run reads echoSelectedVideoSource and sets wakeupSource.
package com.norletor.videomanagers;

import android.content.Context;

public class HardwareManager implements IHardwareManager {
    public static boolean echoSelectedVideoSource = true;
    public static WakeupSource wakeupSource = WakeupSource.NONE;

    public HardwareManager(Context context) {
    }

    @Override
    public void enableEchoSelectedVideoSourceToRoomControl(boolean enable) {
        echoSelectedVideoSource = enable;
    }

    @Override
    public void toggleOPSHotPlugDetectionPin() {
    }

    @Override
    public WakeupSource getWakeupSource() {
        return wakeupSource;
    }
}
