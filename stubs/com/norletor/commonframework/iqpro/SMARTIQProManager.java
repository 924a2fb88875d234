// Stand-in for the display's iQ Pro manager: whether the iQ Pro launcher is the home screen.
// Read from the system property stub.iqpro.launcher (false when unset).
package com.norletor.commonframework.iqpro;

import android.content.Context;
import android.os.SystemProperties;

public class SMARTIQProManager {
    public SMARTIQProManager(Context context) {
    }

    public boolean checkIQProLauncherEnabled() {
        return SystemProperties.getBoolean("stub.iqpro.launcher", false);
    }
}
