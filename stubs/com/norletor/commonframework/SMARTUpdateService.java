// Stand-in for the display's update system service and its special wake locks (audio mute,
// freeze-frame view, waiting for user interaction). The service is one per device, so the held
// locks are process-wide: a run holds one with newWakeLock(flags, tag).setHeldState(true).
package com.norletor.commonframework;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class SMARTUpdateService {
    private static final List<WakeLock> sHeld = new ArrayList<>();

    public static SMARTUpdateService create(Context context) {
        return new SMARTUpdateService();
    }

    public WakeLock newWakeLock(int flags, String tag) {
        return new WakeLock(flags, tag);
    }

    /** True while a lock holding all the given flags is held. */
    public boolean isWakeLockHeld(int flags) {
        synchronized (sHeld) {
            for (WakeLock lock : sHeld) {
                if ((lock.flags & flags) == flags) {
                    return true;
                }
            }
        }
        return false;
    }

    public static class WakeLock {
        public final int flags;
        public final String tag;
        private final Runnable mRelease = () -> setHeldState(false);

        WakeLock(int flags, String tag) {
            this.flags = flags;
            this.tag = tag;
        }

        public void setHeldState(boolean held) {
            synchronized (sHeld) {
                sHeld.remove(this);
                if (held) {
                    sHeld.add(this);
                }
            }
        }

        /** Holds the lock and releases it through the handler after timeoutMs. */
        public void acquire(Handler handler, long timeoutMs) {
            setHeldState(true);
            handler.removeCallbacks(mRelease);
            handler.postDelayed(mRelease, timeoutMs);
        }

        public boolean isHeld() {
            synchronized (sHeld) {
                return sHeld.contains(this);
            }
        }

        @Override
        public String toString() {
            return "WakeLock(" + flags + ", " + tag + ")";
        }
    }
}
