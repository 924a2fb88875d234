/*
 * Picks one of two activity pairs at startup. onCreate reads the split-screen beta flag into
 * mIsResizable. A background thread then enables the matching select and view activities and
 * disables the other pair through PackageManager. getSelectActivityIntent follows the stored flag,
 * while getViewActivityIntent takes the choice from its caller.
 */
package com.norletor.videoinput;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.norletor.commonframework.beta.BetaFeatureHelper;

public class VideoInputApp extends Application {
    @Override
    public void onCreate() {
        mIsResizable = BetaFeatureHelper.isFeatureEnabled(this, SPLIT_SCREEN_VIDEOINPUT);
        // mIsResizable is set before the thread starts, so the thread sees its value; the
        // component changes run off the main thread.
        new Thread(() -> runEnableComponents()).start();
    }

    void runEnableComponents() {
        enableComponents();
    }

    private void enableComponents() {
        // enable the set of components matching the resizable mode
        final Context context = getApplicationContext();
        final PackageManager pm = context.getPackageManager();
        // Disabling one pair while enabling the other leaves exactly one select and one view
        // activity enabled.
        if (mIsResizable) {
            // disable old components
            changeComponentState(pm, VideoSelectActivity.class, false);
            changeComponentState(pm, MonitorViewActivity.class, false);
            // enable new resizable components
            changeComponentState(pm, VideoSelectActivityResizable.class, true);
            changeComponentState(pm, MonitorViewActivityResizable.class, true);
        } else {
            // enable old components
            changeComponentState(pm, VideoSelectActivity.class, true);
            changeComponentState(pm, MonitorViewActivity.class, true);
            // disable new resizable components
            changeComponentState(pm, VideoSelectActivityResizable.class, false);
            changeComponentState(pm, MonitorViewActivityResizable.class, false);
        }
    }

    private void changeComponentState(PackageManager pm, Class<?> cls, boolean enable) {
        final int enabledState = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // DONT_KILL_APP keeps the running process alive while a component's state changes.
        pm.setComponentEnabledSetting(new ComponentName(this, cls), enabledState,
                PackageManager.DONT_KILL_APP);
    }

    public static Intent getViewActivityIntent(Context context, boolean isResizable) {
        final Intent intent = new Intent();
        if (isResizable) {
            intent.setClass(context, MonitorViewActivityResizable.class);
        } else {
            intent.setClass(context, MonitorViewActivity.class);
        }
        return intent;
    }

    /** The lobby's intent, for the activity of the pair that the mode enabled. */
    public static Intent getSelectActivityIntent(Context context) {
        // Casts the application context to VideoInputApp, so any other Application class throws
        // ClassCastException here.
        return new Intent(context, ((VideoInputApp) context.getApplicationContext()).mIsResizable
                ? VideoSelectActivityResizable.class : VideoSelectActivity.class);
    }

    /**
     * Public and written only in onCreate; false selects the original, non-resizable pair.
     */
    public boolean mIsResizable = false;

    public static final String SPLIT_SCREEN_VIDEOINPUT = "split_screen_videoinput";
}
