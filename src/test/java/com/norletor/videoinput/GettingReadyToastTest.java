/*
 * Checks that on the board value "pht" a screen-on brings up the getting-ready toast and a
 * touch-unavailable broadcast, and that a cable's input toast waits until the touch controller
 * reports a successful boot. The helpers read touch state from the newest matching broadcast and
 * the toast texts from the shown text views of every window the window manager holds.
 */
package com.norletor.videoinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Issue 9: the getting-ready toast of a board whose build flag asks for it (Phantom Train).
 * GettingReadyToast reads the build flag once per process, so this class gets a sandbox of its
 * own (a fresh process) by instrumenting the toasts package.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.norletor.videoinput.toasts")
public class GettingReadyToastTest {
    @Test
    public void screenOnShowsGettingReadyAndTouchIsUnavailableUntilTheTouchControllerBoots() {
        // Set before the host is made and the app boots, so the first read of the board in this
        // sandbox already sees it.
        SystemProperties.set("stub.board", "pht");
        DisplayHost host = new DisplayHost();
        Settings.Secure.putInt(host.app.getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, 1);
        host.boot();
        // The broadcast is only delivered when the main looper runs, hence the idle right after.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.idle();
        assertEquals(List.of("Getting your display ready…"), texts(host));
        assertFalse(touchAvailable(host));

        // The input toast waits while touch is unavailable.
        host.mcu.plug(1);
        // Half a second after the plug the screen still holds only the getting-ready text, so the
        // input toast is held back rather than dropped.
        host.advance(500);
        assertEquals(List.of("Getting your display ready…"), texts(host));

        // A successful boot report from the touch controller is what lets touch become available
        // and the waiting input toast appear.
        host.app.sendBroadcast(new Intent("com.norletor.touch.huaxin.boot_complete")
                .putExtra("com.norletor.touch.huaxin.BOOT_SUCCESS", true));
        host.advance(500);
        assertTrue(touchAvailable(host));
        assertEquals(List.of("HDMI 1 is connected"), texts(host));
    }

    /** The last touch availability the app broadcast. */
    private static boolean touchAvailable(DisplayHost host) {
        // Walks the sent broadcasts from newest to oldest so the latest availability wins; a
        // matching intent without the status extra counts as available.
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.norletor.intent.TOUCH_AVAILABILITY".equals(sent.get(i).getAction())) {
                return sent.get(i).getBooleanExtra("com.norletor.intent.TOUCH_STATUS", true);
            }
        }
        // Failing here keeps a test from passing when the app never reported touch state at all.
        throw new AssertionError("no touch availability broadcast");
    }

    /** The texts on the app's toast windows. */
    private static List<String> texts(DisplayHost host) {
        ShadowWindowManagerImpl wm = Shadow.extract(host.app.getSystemService(Context.WINDOW_SERVICE));
        List<String> texts = new ArrayList<>();
        for (View v : wm.getViews()) {
            collect(v, texts);
        }
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        // Buttons are TextViews too and are left out, so only message text is collected; a view
        // that is not shown adds nothing, and a TextView's own children are not visited.
        if (v instanceof TextView && !(v instanceof android.widget.Button) && v.isShown()) {
            texts.add(((TextView) v).getText().toString());
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
