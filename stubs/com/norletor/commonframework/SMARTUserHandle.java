// Stand-in for the vendor's com.norletor.commonframework.SMARTUserHandle: the Android user this process runs as.
package com.norletor.commonframework;

import android.os.UserHandle;

public class SMARTUserHandle {
    public static int getUserHandle() {
        return UserHandle.myUserId();
    }

    /** The default (system) user, as opposed to a signed-in user. */
    public static boolean isDefaultUser() {
        return getUserHandle() == UserHandle.USER_SYSTEM;
    }
}
