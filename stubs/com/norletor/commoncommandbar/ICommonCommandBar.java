// Stand-in for the common command bar's client interface (the bar is another app's overlay).
package com.norletor.commoncommandbar;

import android.app.Activity;

import com.norletor.commoncommandbar.buttons.ButtonInfo;

/**
 * Client calls on the shared command bar: add buttons, register button and state listeners, and
 * set button and bar state.
 */
public interface ICommonCommandBar {
    void addButton(ButtonInfo button);

    void register(Activity activity, ICommonCommandBarListener listener);

    void unregister();

    void registerOverlay(Activity activity, ICommonCommandBarListener listener, Object arg3, Object arg4);

    void unregisterOverlay();

    void registerPersistentListeners(Activity activity, ICommonCommandBarStateListener listener, Object arg3);

    void unregisterPersistentListeners(Activity activity);

    void setButtonEnabled(String buttonId, boolean enabled);

    void setButtonVisibility(String buttonId, boolean visible);

    void setPenToastsEnabled(boolean enabled);

    void setTheme(String theme);

    void setBarMinimizable(boolean minimizable);

    void setBarVisibility(boolean visible);
}
