// Stand-in for the display's panel properties. The panel is one per process, so the state is
// static: a run reads or sets contrast, resetPDController, dynamicBacklight.
package com.norletor.videomanagers;

import android.content.Context;

public class PropertiesManager implements IPropertiesManager {
    public static int contrast = 50;
    public static boolean resetPDController = true;
    public static boolean dynamicBacklight = false;

    public PropertiesManager(Context context) {
    }

    @Override
    public void setContrast(int value) {
        contrast = value;
    }

    @Override
    public int getContrast() {
        return contrast;
    }

    @Override
    public void enableResetPDController(boolean enable) {
        resetPDController = enable;
    }

    @Override
    public boolean getDynamicBacklightControl() {
        return dynamicBacklight;
    }

    @Override
    public void enableDynamicBacklightControl(boolean enable) {
        dynamicBacklight = enable;
    }
}
