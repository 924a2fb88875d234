// Stand-in for the vendor's com.norletor.libspm.SPMMessageHandler: the value types of the touch hit-test
// messages (MCU 801/802). They go to the in-process stand-in MCU, so they are not Parcelable.
package com.norletor.libspm;

import java.util.Objects;

public class SPMMessageHandler {

    /** The input port touches are routed to; each port has its video source number. */
    public enum VIDEO_INPUT_PORT {
        NONE(0), HDMI1(1), HDMI2(2), DP(3), VGA(4), OPS(5), HDMI3(7), HDMI4(8), USBC1(9), USBC2(10);

        private final int mVideoSource;

        VIDEO_INPUT_PORT(int videoSource) {
            mVideoSource = videoSource;
        }

        /** The port of a video source; a source without a port (such as 6) is an error. */
        public static VIDEO_INPUT_PORT valueOf(int videoSource) {
            for (VIDEO_INPUT_PORT port : values()) {
                if (port.mVideoSource == videoSource) {
                    return port;
                }
            }
            throw new IllegalArgumentException("No input port for video source " + videoSource);
        }
    }

    /** Which rect wins where rects overlap, lowest first. */
    public enum HITTEST_Z_ORDER_PRIORITY {
        PRIORITY_EXTERNAL_INPUT_BARS, PRIORITY_EXTERNAL_INPUT, PRIORITY_OVERLAY
    }

    public static class TOUCH_AREA {
        public final int left;
        public final int top;
        public final int right;
        public final int bottom;

        public TOUCH_AREA(int l, int t, int r, int b) {
            left = l;
            top = t;
            right = r;
            bottom = b;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof TOUCH_AREA a && a.left == left && a.top == top && a.right == right && a.bottom == bottom;
        }

        @Override
        public int hashCode() {
            return Objects.hash(left, top, right, bottom);
        }

        @Override
        public String toString() {
            return "TOUCH_AREA(" + left + "," + top + "," + right + "," + bottom + ")";
        }
    }

    /** A touch area, where its touches go (null destinationSpace: unmapped) and its id for removal. */
    public static class TOUCH_HITTEST_RECT {
        public VIDEO_INPUT_PORT destinationPort;
        public TOUCH_AREA sourceSpace;
        public TOUCH_AREA destinationSpace;
        public String sID;
        /** Android windows (toasts, freeze frame, lobby) lie above the inputs unless told otherwise. */
        public HITTEST_Z_ORDER_PRIORITY iZPriority = HITTEST_Z_ORDER_PRIORITY.PRIORITY_OVERLAY;
        public boolean bBlackBars;
    }
}
