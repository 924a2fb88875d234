// Stand-in for the vendor's com.norletor.lib.scaler.ServiceMessages.SPM.LCM: brightness conversion for the MCU.
package com.norletor.lib.scaler.ServiceMessages.SPM;

public class LCM {
    /** The value's place in min..max as a rounded percentage, clamped to 0..100. */
    public int BrightnessValueToPercentage(int value, int min, int max) {
        int v = Math.max(min, Math.min(max, value));
        return Math.round((v - min) * 100f / (max - min));
    }
}
