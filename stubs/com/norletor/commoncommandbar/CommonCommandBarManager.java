// Stand-in for the common command bar client: the bar is another app's overlay and there is one
// per device, so its state is static and shared by every manager. A run presses a bar button with
// pressButton(id) (delivered to the registered listener when the button is known, visible and
// enabled), reports the bar shown or hidden with reportBarState, and reads the states below.
package com.norletor.commoncommandbar;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norletor.commoncommandbar.buttons.ButtonChangeEvent;
import com.norletor.commoncommandbar.buttons.ButtonInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommonCommandBarManager implements ICommonCommandBar {
    /** The bar's own back button. */
    public static final String BUTTON_ID_BACK = "button_id_back";

    private static ICommonCommandBarListener sListener;
    private static final Map<Activity, ICommonCommandBarStateListener> sStateListeners = new LinkedHashMap<>();
    private static final Map<String, ButtonInfo> sButtons = new LinkedHashMap<>();
    private static final Map<String, Boolean> sEnabled = new HashMap<>();
    private static final Map<String, Boolean> sVisible = new HashMap<>();
    private static boolean sBarVisible = true;
    private static float sExpandedWidth = 0f;

    private ICommonCommandBarListener mListener;

    public CommonCommandBarManager(Context context) {
    }

    /** Presses a bar button; false when nobody listens or the button is unknown, hidden or disabled. */
    public static boolean pressButton(String buttonId) {
        if (sListener == null || !(BUTTON_ID_BACK.equals(buttonId) || sButtons.containsKey(buttonId))
                || !isButtonEnabled(buttonId) || !isButtonVisible(buttonId)) {
            return false;
        }
        sListener.onButtonStateChanged(new ButtonChangeEvent(buttonId));
        return true;
    }

    /** The bar was shown or hidden: tells the persistent listeners (on the main Looper). */
    public static void reportBarState(boolean visible, float expandedWidth) {
        sBarVisible = visible;
        sExpandedWidth = expandedWidth;
        for (ICommonCommandBarStateListener listener : new ArrayList<>(sStateListeners.values())) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onCommonCommandBarStateChange(visible, expandedWidth));
        }
    }

    /** Forgets every listener, button and state (a fresh bar). */
    public static void reset() {
        sListener = null;
        sStateListeners.clear();
        sButtons.clear();
        sEnabled.clear();
        sVisible.clear();
        sBarVisible = true;
        sExpandedWidth = 0f;
    }

    public static boolean isButtonEnabled(String buttonId) {
        return sEnabled.getOrDefault(buttonId, true);
    }

    public static boolean isButtonVisible(String buttonId) {
        return sVisible.getOrDefault(buttonId, true);
    }

    public static boolean isBarVisible() {
        return sBarVisible;
    }

    @Override
    public void addButton(ButtonInfo button) {
        sButtons.put(button.id, button);
    }

    @Override
    public void register(Activity activity, ICommonCommandBarListener listener) {
        sListener = mListener = listener;
    }

    @Override
    public void unregister() {
        if (sListener == mListener) {
            sListener = null;
        }
        mListener = null;
    }

    @Override
    public void registerOverlay(Activity activity, ICommonCommandBarListener listener, Object arg3, Object arg4) {
        register(activity, listener);
    }

    @Override
    public void unregisterOverlay() {
        unregister();
    }

    @Override
    public void registerPersistentListeners(Activity activity, ICommonCommandBarStateListener listener, Object arg3) {
        sStateListeners.put(activity, listener);
    }

    @Override
    public void unregisterPersistentListeners(Activity activity) {
        sStateListeners.remove(activity);
    }

    @Override
    public void setButtonEnabled(String buttonId, boolean enabled) {
        sEnabled.put(buttonId, enabled);
    }

    @Override
    public void setButtonVisibility(String buttonId, boolean visible) {
        sVisible.put(buttonId, visible);
    }

    @Override
    public void setPenToastsEnabled(boolean enabled) {
        // the bar's pen toasts are drawn by the other app
    }

    @Override
    public void setTheme(String theme) {
        // the bar's look is drawn by the other app
    }

    @Override
    public void setBarMinimizable(boolean minimizable) {
        // the bar's look is drawn by the other app
    }

    @Override
    public void setBarVisibility(boolean visible) {
        if (visible != sBarVisible) {
            reportBarState(visible, sExpandedWidth);
        }
    }
}
