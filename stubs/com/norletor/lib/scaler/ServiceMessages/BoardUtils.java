// Stand-in for the display's board identity and capabilities (which board the app runs on).
// Every predicate reads a system property on each call, so a run can switch board:
//   stub.board          "" (unset: the plain four-input board), "dragon", "casper", "moose", "pht" or "route56"
//   stub.board.vga      VGA input present (default true)
//   stub.board.usbc     USB-C input on a Casper, PhT or Route56 board (default false)
//   stub.board.tvview   input switching goes through a TvView (default true on "moose", else false;
//                       the input view's Moose path uses the TvView)
//   stub.board.pentray  the pen tray MCU is fitted (default false)
package com.norletor.lib.scaler.ServiceMessages;

import android.os.SystemProperties;

public class BoardUtils {
    private static boolean isBoard(String name) {
        return name.equals(SystemProperties.get("stub.board"));
    }

    public static boolean isCasper() {
        return isBoard("casper");
    }

    public static boolean isDragon() {
        return isBoard("dragon");
    }

    public static boolean isMoose() {
        return isBoard("moose");
    }

    public static boolean isPhT() {
        return isBoard("pht");
    }

    public static boolean isRoute56() {
        return isBoard("route56");
    }

    public static boolean isSmartPentrayMCUDeployed() {
        return SystemProperties.getBoolean("stub.board.pentray", false);
    }

    public static boolean isTvViewRequiredToSwitchInput() {
        return SystemProperties.getBoolean("stub.board.tvview", isMoose());
    }

    public static boolean isUSBCSupported() {
        return SystemProperties.getBoolean("stub.board.usbc", false);
    }

    public static boolean isVGASupported() {
        return SystemProperties.getBoolean("stub.board.vga", true);
    }
}
