// Stand-in for the common command bar's state callback: the bar was shown or hidden.
package com.norletor.commoncommandbar;

public interface ICommonCommandBarStateListener {
    void onCommonCommandBarStateChange(boolean visible, float expandedWidth);
}
