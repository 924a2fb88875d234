// Stand-in for the display's panel properties. The panel is one per process, so the state is
// static: a run reads or sets contrast, resetPDController, dynamicBacklight and reads calls.
package com.norletor.videomanagers;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PropertiesManager implements IPropertiesManager {
    public static int contrast = 50;
    public static boolean resetPDController = true;
    public static boolean dynamicBacklight = false;
    /** Every setting call the app made, e.g. "setContrast(50)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    public PropertiesManager(Context context) {
    }

    @Override
    public void setContrast(int value) {
        calls.add("setContrast(" + value + ")");
        contrast = value;
    }

    @Override
    public int getContrast() {
        return contrast;
    }

    @Override
    public void enableResetPDController(boolean enable) {
        calls.add("enableResetPDController(" + enable + ")");
        resetPDController = enable;
    }

    @Override
    public boolean getDynamicBacklightControl() {
        return dynamicBacklight;
    }

    @Override
    public void enableDynamicBacklightControl(boolean enable) {
        calls.add("enableDynamicBacklightControl(" + enable + ")");
        dynamicBacklight = enable;
    }
}
