// Stand-in for the common command bar's button regions (the bar is another app's overlay).
package com.norletor.commoncommandbar.buttons.enums;

public enum ButtonRegion {
    BUTTON_REGION_BOTTOM
}
