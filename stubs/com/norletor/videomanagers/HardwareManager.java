// Stand-in for the display's board hardware control. The hardware is one per process, so the
// state is static: a run reads echoSelectedVideoSource and calls, and sets wakeupSource.
package com.norletor.videomanagers;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HardwareManager implements IHardwareManager {
    public static boolean echoSelectedVideoSource = true;
    public static WakeupSource wakeupSource = WakeupSource.NONE;
    /** Every call the app made, e.g. "toggleOPSHotPlugDetectionPin()". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    public HardwareManager(Context context) {
    }

    @Override
    public void enableEchoSelectedVideoSourceToRoomControl(boolean enable) {
        calls.add("enableEchoSelectedVideoSourceToRoomControl(" + enable + ")");
        echoSelectedVideoSource = enable;
    }

    @Override
    public void toggleOPSHotPlugDetectionPin() {
        calls.add("toggleOPSHotPlugDetectionPin()");
    }

    @Override
    public WakeupSource getWakeupSource() {
        return wakeupSource;
    }
}
