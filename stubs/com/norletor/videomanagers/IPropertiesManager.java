// Stand-in for the display's panel properties interface (contrast, PD controller reset, dynamic
// backlight).
package com.norletor.videomanagers;

public interface IPropertiesManager {
    void setContrast(int contrast);

    int getContrast();

    void enableResetPDController(boolean enable);

    boolean getDynamicBacklightControl();

    void enableDynamicBacklightControl(boolean enable);
}
