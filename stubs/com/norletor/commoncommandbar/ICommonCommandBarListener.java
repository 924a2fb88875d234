// Stand-in for the common command bar's button callback (the bar is another app's overlay).
package com.norletor.commoncommandbar;

import com.norletor.commoncommandbar.buttons.ButtonChangeEvent;

public interface ICommonCommandBarListener {
    void onButtonStateChanged(ButtonChangeEvent event);
}
