// Stand-in for the display's power event source: it tells its callback about power state
// changes. The events come from the device, so a run reports them through reportPowerState to
// every PowerEvents created in the process.
package com.norletor.powermanagers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PowerEvents implements IPowerEvents {
    public enum PowerState {
        ON, READY, STANDBY_S3, STANDBY_CHARGING
    }

    private static final List<IPowerEventCallback> sCallbacks = new ArrayList<>();

    public PowerEvents(Context context, IPowerEventCallback callback) {
        sCallbacks.add(callback);
    }

    public static void reportPowerState(PowerState state) {
        for (IPowerEventCallback callback : new ArrayList<>(sCallbacks)) {
            callback.onPowerStateChange(state);
        }
    }

    /** Forgets every callback. */
    public static void reset() {
        sCallbacks.clear();
    }
}
