// Stand-in for the vendor's com.norletor.commonframework.CommonFrameworkUtils: reads the iQ mode setting
// content://com.norletor.advancedsettingsprovider.SystemSettingsProvider/Settings/smart_iq_mode (first column of
// the first row; "1"/"true" iQ mode, any other value no-iQ mode). With no provider or no value iQ mode is on.
package com.norletor.commonframework;

import android.content.Context;

import com.norletor.commonframework.hardware.settings.HardwareSettingObserver;

public class CommonFrameworkUtils {
    private static final HardwareSettingObserver<Boolean> IQ_MODE = HardwareSettingObserver
            .createBooleanSettingObserver("com.norletor.advancedsettingsprovider.SystemSettingsProvider",
                    "Settings/smart_iq_mode", true)
            .withLogTag("CommonFrameworkUtils");

    public static boolean isNoIqEnabled(Context context) {
        return !IQ_MODE.getInstantValue(context);
    }
}
