// Stand-in for the vendor's com.norletor.commonframework.beta.BetaFeatureHelper: a beta feature is on when the
// system property "persist.beta.<feature>" is true (e.g. persist.beta.split_screen_videoinput=true); unset is off.
package com.norletor.commonframework.beta;

import android.content.Context;
import android.os.SystemProperties;

public class BetaFeatureHelper {
    public static boolean isFeatureEnabled(Context context, String feature) {
        return SystemProperties.getBoolean("persist.beta." + feature, false);
    }
}
