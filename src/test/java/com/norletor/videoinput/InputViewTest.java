package com.norletor.videoinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.tv.TvView;
import android.os.Bundle;
import android.os.ISMARTMCUService.Received;
import android.os.ISMARTVideoSwitcherService;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norletor.commoncommandbar.CommonCommandBarManager;
import com.norletor.libspm.SPMMessageHandler.HITTEST_Z_ORDER_PRIORITY;
import com.norletor.libspm.SPMMessageHandler.TOUCH_AREA;
import com.norletor.libspm.SPMMessageHandler.TOUCH_HITTEST_RECT;
import com.norletor.libspm.SPMMessageHandler.VIDEO_INPUT_PORT;
import com.norletor.videoinput.customviews.ConnectionStatusView;
import com.norletor.videoinput.customviews.FreezeFrameView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Issue 8: the input view (MonitorViewActivity) as the app opens it, with VideoService and the device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class InputViewTest {
    private static final long LOCK = ISMARTVideoSwitcherService.Device.LOCK_MILLIS;
    private static final long TIMEOUT = ConnectionStatusView.RETURN_TO_INPUT_LOBBY_TIME_OUT_FOR_NO_CABLE_ATTACHED;
    private final DisplayHost host = new DisplayHost();

    /** The user goes home: the view pauses and stops its timers, which run on threads of their own. */
    @After
    public void leave() {
        // A home intent is outside the app's package, so the host records it as leaving the app
        // and pauses and stops the view in front.
        host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        // Cleared to the empty string so a board or lobby setting from one test does not carry
        // into the next.
        SystemProperties.set("stub.board", "");
        SystemProperties.set("persist.input.returntoinputlobby", "");
    }

    /** Boots, plugs the given cables and lets room control select the input: VideoService opens the view. */
    private Activity select(int source, int... cables) {
        host.boot();
        // Cables are plugged before the select report, so a test can choose whether the selected
        // source already has a signal.
        for (int cable : cables) {
            host.mcu.plug(cable);
        }
        host.idle();
        // The select report carries the source in its second argument; the assertion after the
        // idle proves VideoService opened the view.
        host.mcu.sendReport(102, source, 0, null);
        host.idle();
        assertTrue(host.front() instanceof MonitorViewActivity);
        return host.front();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int portImage(Activity a) {
        // The drawable's creating resource id is what the tests compare against R.drawable values.
        return shadowOf(((ImageView) a.findViewById(R.id.port_image)).getDrawable()).getCreatedFromResId();
    }

    private Received last(int what) {
        List<Received> all = host.mcu.getReceived(what);
        // Null when the MCU never received that code, which the freeze tests use to show nothing
        // was sent.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private List<TOUCH_HITTEST_RECT> rects(int what) {
        List<TOUCH_HITTEST_RECT> rects = new ArrayList<>();
        host.mcu.getReceived(what).forEach(r -> rects.add((TOUCH_HITTEST_RECT) r.obj()));
        return rects;
    }

    /** Work the app hands to a timer thread comes back to the main thread. */
    private void until(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 10 ms, about two seconds, idling the main thread each time so
        // posted-back work runs, then the condition must hold.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            host.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private PopupWindow toast() {
        return shadowOf(host.app).getLatestPopupWindow();
    }

    /** The input view's freeze-frame window (VideoService has one of its own). */
    private FreezeFrameView freezeWindow(Activity view) {
        WindowManager wm = (WindowManager) view.getSystemService(Activity.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Comparing the context picks the view's own freeze window over the one VideoService
            // adds.
            if (v instanceof FreezeFrameView && v.getContext() == view) {
                return (FreezeFrameView) v;
            }
        }
        throw new AssertionError("no freeze-frame window");
    }

    /**
     * A press is a down and an up, each dispatched, then idle lets the handlers' posted work run.
     */
    private void key(Activity a, int keyCode) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        host.idle();
    }

    @Test
    public void overlayShowsPortGraphicThenConnectingThenHidesOnStableSignal() throws Exception {
        // No cable is plugged, so the overlay shows the highlighted port graphic and the
        // looking-for-connection text.
        Activity view = select(2);
        View overlay = view.findViewById(R.id.connection_status);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(R.drawable.ic_casper_hdmi_2_highlighted, portImage(view));
        assertEquals(view.getString(R.string.connect_to_hdmi_usb), text(view, R.id.port_text));
        assertEquals(view.getString(R.string.looking_for_conn), text(view, R.id.no_connect_text));
        assertTrue(CommonCommandBarManager.isBarVisible());
        host.screenshot(view, "input_view_overlay");

        // With the cable in, the port image leaves the layout entirely (findViewById gives null)
        // while the overlay stays until the signal locks.
        host.mcu.plug(2);
        host.idle();
        assertEquals(view.getString(R.string.establish_conn), text(view, R.id.no_connect_text));
        assertNull(view.findViewById(R.id.port_image));
        assertEquals(View.VISIBLE, overlay.getVisibility());

        host.advance(LOCK);
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(CommonCommandBarManager.isBarVisible());
    }

    @Test
    public void withoutCableTheViewReturnsToTheLobbyWhenItsTimeoutEnds() {
        Activity view = select(2);
        // One second before the timeout the view is still in front; two seconds later, one past
        // the timeout, the lobby is.
        host.advance(TIMEOUT - 1000);
        assertSame(view, host.front());
        host.advance(2000);
        assertTrue(host.front() instanceof VideoSelectActivity);
    }

    @Test
    public void returnToLobbyCanBeTurnedOff() {
        // Turned off before select, twice the timeout passes and the view stays in front.
        SystemProperties.set("persist.input.returntoinputlobby", "false");
        Activity view = select(2);
        host.advance(2 * TIMEOUT);
        assertSame(view, host.front());
    }

    @Test
    public void switchCommandMovesTheViewToAnotherInput() {
        Activity view = select(1, 1);
        host.advance(LOCK);
        // A second select report while the view is in front keeps the same activity; only the
        // switcher and the MCU's last code-101 message move to source 2.
        host.mcu.sendReport(102, 2, 0, null);
        host.advance(100);
        assertSame(view, host.front());
        assertEquals(2, host.switcher.getCurrentActiveVideoSource());
        assertEquals(2, last(101).arg1());
        // Source 2 has no cable, so the overlay comes back with its port graphic.
        assertEquals(View.VISIBLE, view.findViewById(R.id.connection_status).getVisibility());
        assertEquals(R.drawable.ic_casper_hdmi_2_highlighted, portImage(view));
    }

    /** The compute card's signal locks before any connect report for OPS (5) comes: the overlay still hides. */
    @Test
    public void computeCardShowsAsOps() {
        Activity view = select(1, 1);
        host.advance(LOCK);
        // Plugging source 6 is reported to the MCU as 6 while the switcher is set to 5 and the OPS
        // graphic is shown.
        host.mcu.plug(6);
        host.idle();
        assertEquals(6, last(101).arg1());
        assertEquals(5, host.switcher.getCurrentActiveVideoSource());
        assertEquals(R.drawable.ic_casper_ops_highlighted, portImage(view));
        host.advance(LOCK);
        assertEquals(View.GONE, view.findViewById(R.id.connection_status).getVisibility());
    }

    /** Dragon board: more inputs than four can toast. */
    @Test
    public void inputToastsSwitchIgnoreAndLeaveWithTheirCable() throws Exception {
        // On this board value more than four inputs can toast.
        SystemProperties.set("stub.board", "dragon");
        Activity view = select(1, 1);
        host.advance(LOCK);
        host.mcu.plug(2);
        host.idle();
        PopupWindow hdmi2 = toast();
        assertTrue(hdmi2.isShowing());
        assertEquals("HDMI 2 is connected", ((TextView) hdmi2.getContentView().findViewById(R.id.device_name_text)).getText());
        // Ignore closes the toast at once, without a timer.
        hdmi2.getContentView().findViewById(R.id.toast_ignore).performClick();
        assertFalse(hdmi2.isShowing());

        // HDMI 3 has a custom name from the lobby (flag byte, then the name).
        try (java.io.FileOutputStream out = view.openFileOutput("device_name.7", 0)) {
            out.write(1);
            out.write("Laptop".getBytes());
        }
        host.mcu.plug(7);
        host.idle();
        PopupWindow hdmi3 = toast();
        assertTrue(hdmi3.isShowing());
        assertEquals(view.getString(R.string.custom_toast_str, "Laptop", "HDMI 3"),
                ((TextView) hdmi3.getContentView().findViewById(R.id.device_name_text)).getText());
        // The toast closes on a timer thread, so the check polls until it is gone.
        host.mcu.unplug(7);
        until(() -> !hdmi3.isShowing());

        // VGA, HDMI 4 and USB-C: the fifth input seen still gets its toast and leaves with its cable.
        for (int source : new int[] {4, 8}) {
            host.mcu.plug(source);
            host.idle();
            assertTrue(toast().isShowing());
            toast().getContentView().findViewById(R.id.toast_ignore).performClick();
        }
        host.mcu.plug(9);
        host.idle();
        PopupWindow usbc = toast();
        assertTrue(usbc.isShowing());
        assertEquals("USB-C is connected", ((TextView) usbc.getContentView().findViewById(R.id.device_name_text)).getText());
        host.mcu.unplug(9);
        until(() -> !usbc.isShowing());
        assertSame(view, host.front());

        // Unplugging and replugging source 2 brings its toast back so the switch button can be
        // tried.
        host.mcu.unplug(2);
        host.mcu.plug(2);
        host.idle();
        toast().getContentView().findViewById(R.id.toast_switch).performClick();
        // After the switch click the same view stays in front and both the switcher and the MCU
        // move to source 2.
        host.advance(100);
        assertFalse(toast().isShowing());
        assertSame(view, host.front());
        assertEquals(2, host.switcher.getCurrentActiveVideoSource());
        assertEquals(2, last(101).arg1());
    }

    @Test
    public void freezeFrameByMcuRequestOrPlayPauseKeyAndTouchRemovesIt() {
        Activity view = select(1, 1);
        host.advance(LOCK);
        host.switcher.sendEvent(24, 1, 0, null);
        host.idle();
        FreezeFrameView freeze = freezeWindow(view);
        assertTrue(freeze.isShown());
        BitmapDrawable frame = (BitmapDrawable) freeze.findViewById(R.id.freeze_frame).getBackground();
        assertEquals(ISMARTVideoSwitcherService.Device.frameColour(1), frame.getBitmap().getPixel(10, 10));
        ImageView icon = freeze.findViewById(R.id.freeze_icon);
        assertEquals(R.drawable.ic_freezeframe, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(1, last(108).arg1());

        // Event 24 with 0 closes it again, and code 108 goes out with 0.
        host.switcher.sendEvent(24, 0, 0, null);
        host.advance(1000);
        assertFalse(freeze.isShown());
        assertEquals(0, last(108).arg1());

        // The play/pause key freezes too; the icon starts hidden, a tap on the frame shows it, and
        // a tap on the icon ends the freeze.
        key(view, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        host.advance(1000);
        assertTrue(freeze.isShown());
        assertEquals(1, last(108).arg1());
        assertEquals(View.GONE, icon.getVisibility());
        freeze.findViewById(R.id.freeze_frame).performClick();
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        host.advance(1000);
        assertFalse(freeze.isShown());
        assertEquals(0, last(108).arg1());
    }

    @Test
    public void freezeNeedsAStableSignalAndItsLedStaysOffUnderTheAcetateLayer() {
        // Source 2 has no cable and so no stable signal: neither the switcher event nor the key
        // starts a freeze or sends code 108.
        Activity view = select(2);
        host.switcher.sendEvent(24, 1, 0, null);
        host.idle();
        key(view, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        host.idle();
        assertNull(last(108));
        assertFalse(freezeWindow(view).isShown());

        host.app.sendBroadcast(new Intent("norletor.intent.action.ACETATE_SHOWHIDE").putExtra("isShowing", true));
        host.idle();
        // Messages of code 109 sent before the plug are counted so only those after the signal
        // locks under the acetate layer are checked, each with 0.
        int sent = host.mcu.getReceived(109).size();
        host.mcu.plug(2);
        host.advance(LOCK);
        List<Received> led = host.mcu.getReceived(109);
        assertTrue(led.size() > sent);
        led.subList(sent, led.size()).forEach(r -> assertEquals(0, r.arg1()));
    }

    @Test
    public void remoteKeysGoToTheMcuAsHidUsagesWhileTheViewIsInFront() {
        Activity view = select(1, 1);
        for (int keyCode : new int[] {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ENTER}) {
            key(view, keyCode);
        }
        List<String> sent = new ArrayList<>();
        for (Received r : host.mcu.getReceived(1701)) {
            Bundle b = r.data();
            sent.add(Integer.toHexString(b.getInt("keycode")) + (b.getBoolean("keypressed") ? "v" : "^"));
        }
        // Six keys, each down (v) then up (^), give 12 messages; the first ENTER goes out as 3e
        // and the second as 29.
        assertEquals(List.of("50v", "50^", "4fv", "4f^", "52v", "52^", "51v", "51^", "3ev", "3e^", "29v", "29^"), sent);

        // Once the lobby is in front, a key on the paused view sends nothing more: the count stays
        // 12.
        host.launch();
        key(view, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(12, host.mcu.getReceived(1701).size());
    }

    @Test
    public void activeWindowAndToastsAreHitTestRectsUntilUnstableOrLeaving() {
        // The input rect's source space below is this switcher window.
        host.switcher.window.set(240, 0, 1680, 1080);
        select(1, 1);
        host.advance(LOCK);
        // After lock two rects are added, bars first and the input second.
        List<TOUCH_HITTEST_RECT> added = rects(801);
        assertEquals(2, added.size());
        TOUCH_HITTEST_RECT bars = added.get(0);
        TOUCH_HITTEST_RECT input = added.get(1);
        assertEquals(HITTEST_Z_ORDER_PRIORITY.PRIORITY_EXTERNAL_INPUT_BARS, bars.iZPriority);
        assertEquals(new TOUCH_AREA(0, 0, 1920, 1080), bars.sourceSpace);
        assertEquals(VIDEO_INPUT_PORT.HDMI1, input.destinationPort);
        assertEquals(new TOUCH_AREA(240, 0, 1680, 1080), input.sourceSpace);
        assertEquals(new TOUCH_AREA(0, 0, 1920, 1080), input.destinationSpace);

        host.mcu.plug(2);
        host.idle();
        TOUCH_HITTEST_RECT toast = rects(801).get(2);
        assertEquals(VIDEO_INPUT_PORT.NONE, toast.destinationPort);
        // The toast rect spans 584 to 1336, symmetric about 960, the middle of the 1920-wide bars
        // space.
        assertEquals(584, toast.sourceSpace.left);
        assertEquals(1336, toast.sourceSpace.right);

        // Event 13 with 2 removes both rects, input before bars; event 13 with 1 adds the input
        // rect again as the fifth rect added.
        host.switcher.sendEvent(13, 2, 0, null);
        host.idle();
        assertEquals(List.of(input, bars), rects(802));
        host.switcher.sendEvent(13, 1, 0, null);
        host.advance(100);
        TOUCH_HITTEST_RECT again = rects(801).get(4);
        assertEquals(input.sourceSpace, again.sourceSpace);

        // Leaving for the lobby removes the re-added input rect and the toast rect.
        host.launch();
        assertTrue(rects(802).containsAll(List.of(again, toast)));
    }

    /** The host has no TV input service: TvView keeps the input it was told to tune in its pending session. */
    @Test
    public void tvViewBoardTunesTheInputOfATvAppIntent() {
        // On this board value the view shows a TvView and the app sends the REWRITE broadcast once
        // the signal locks.
        SystemProperties.set("stub.board", "moose");
        Activity view = select(2, 2);
        host.advance(LOCK);
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.norletor.pq.service.REWRITE".equals(i.getAction())));

        // The TV-app intent resolves to the view already on the stack, so the host hands it to
        // that same instance with newIntent.
        host.start(new Intent("com.smart.intent.action.TV_APP").putExtra("INPUT_ID", "com.example.tv/.Hdmi/HW2"));
        assertSame(view, host.front());
        TvView tv = view.findViewById(R.id.tv_view);
        Object session = ReflectionHelpers.getField(tv, "mSessionCallback");
        assertEquals("com.example.tv/.Hdmi/HW2", ReflectionHelpers.getField(session, "mInputId"));
        // The channel URI is the passthrough URI of the input id, with each slash encoded as %2F.
        assertEquals("content://android.media.tv/passthrough/com.example.tv%2F.Hdmi%2FHW2",
                ReflectionHelpers.getField(session, "mChannelUri").toString());

        host.app.sendBroadcast(new Intent("com.smart.intent.action.STOP_TV_APP"));
        host.idle();
        assertNull(ReflectionHelpers.getField(tv, "mSessionCallback"));

        // Destroyed, the view leaves no receiver behind.
        view.finish();
        // Idle destroys the finishing view, after which no receiver for the stop action may
        // remain.
        host.idle();
        assertTrue(shadowOf(host.app).getRegisteredReceivers().stream()
                .noneMatch(r -> r.intentFilter.hasAction("com.smart.intent.action.STOP_TV_APP")));
    }
}
