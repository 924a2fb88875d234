// Stand-in for the common command bar's button event: which bar button fired.
package com.norletor.commoncommandbar.buttons;

public class ButtonChangeEvent {
    private final String mButtonId;

    public ButtonChangeEvent(String buttonId) {
        mButtonId = buttonId;
    }

    public String getButtonId() {
        return mButtonId;
    }
}
