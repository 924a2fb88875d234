// Stand-in for the vendor's com.norletor.lib.scaler.ServiceMessages.VideoSource: names and lists of the video
// sources (0 none, 1 HDMI1, 2 HDMI2, 3 DP, 4 VGA, 5 OPS, 6 OPS with compute card, 7 HDMI3, 8 HDMI4, 9 USB-C 1,
// 10 USB-C 2).
package com.norletor.lib.scaler.ServiceMessages;

import java.util.List;
import java.util.Map;

public class VideoSource {
    /**
     * Source names for logs and hardware keys ("connectlayout." + name in lower case). They are the input
     * names of the hardware description (hdmi1, vga1, ops1, usbc1, ...).
     */
    public static final Map<Integer, String> sReturnStringForVideoSource = Map.ofEntries(
            Map.entry(0, "NONE"), Map.entry(1, "HDMI1"), Map.entry(2, "HDMI2"), Map.entry(3, "DP1"),
            Map.entry(4, "VGA1"), Map.entry(5, "OPS1"), Map.entry(6, "OPS1_COMPUTE_CARD"), Map.entry(7, "HDMI3"),
            Map.entry(8, "HDMI4"), Map.entry(9, "USBC1"), Map.entry(10, "USBC2"));

    /** Names shown to the user; 9 is "USB-C", which FavoritedInput reads back as 9. */
    public static final Map<Integer, String> sDisplayStringForVideoSource = Map.of(
            1, "HDMI 1", 2, "HDMI 2", 3, "DisplayPort", 4, "VGA", 5, "OPS", 6, "OPS",
            7, "HDMI 3", 8, "HDMI 4", 9, "USB-C", 10, "USB-C 2");

    /**
     * The external inputs the lobby selects (it has no tile for DP 3, whose "DP" tile is source 7); OPS and the
     * compute card are handled apart.
     */
    public static final List<Integer> AvailableVideoSelectSources = List.of(1, 2, 4, 7, 8, 9, 10);
}
