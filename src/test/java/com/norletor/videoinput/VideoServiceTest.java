/*
 * Exercises VideoService and its clients as a booted host drives them. MCU reports go through the
 * host's MCU and are followed by idle and 1000 of host time, other apps are imitated with
 * broadcasts, and a client binds with a Messenger to log what it is sent. Results are read from
 * the front activity, the switcher's source and recorded setVideoSource calls, MCU messages
 * received, window views found by id, and the analytics events, where a tracked switch is a stop
 * event followed by a start event. setUp gives each test a new host with user setup complete and
 * no events.
 */
package com.norletor.videoinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.ISMARTMCUService;
import android.os.ISMARTVideoSwitcherService;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.libspm.SPMMessageHandler.TOUCH_AREA;
import com.norletor.libspm.SPMMessageHandler.TOUCH_HITTEST_RECT;
import com.norletor.powermanagers.PowerEvents;
import com.norletor.videomanagers.PropertiesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** Issue 9: VideoService and VideoSelect as ServiceStartup starts them and the activities bind them. */
@RunWith(RobolectricTestRunner.class)
public class VideoServiceTest {
    private static final Intent HOME = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    /** The permission that the apps showing custom toasts hold. */
    private static final String CUSTOM_TOAST = "com.norletor.videoinput.permission.CUSTOM_TOAST";
    private DisplayHost host;

    @Before
    public void setUp() {
        host = new DisplayHost();
        Settings.Secure.putInt(host.app.getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, 1);
        // The event list is static and outlives a test, so it is emptied before each one.
        MixPanelWrapper.events.clear();
    }

    /** The input view's no-signal timer runs on a thread of its own: leaving the app stops it. */
    @After
    public void tearDown() {
        host.start(HOME);
    }

    @Test
    public void bootStartsTheServiceWhichQueriesCablesUntilReadyAndTellsClients() throws Exception {
        // The boot receiver given a bare intent starts no service.
        new ServiceStartup().onReceive(host.app, new Intent());
        assertNull(shadowOf(host.app).getNextStartedService());

        // boot returns non-null and leaves one subscriber in each of the four MCU groups.
        assertNotNull(host.boot());
        for (int group : new int[] {100, 1000, 1200, 1800}) {
            assertEquals(1, host.mcu.getSubscribers(group).size());
        }
        // After 10000 exactly one 103 has gone out, and a client bound only then gets 40 with arg1
        // 0 as its only message.
        host.advance(10000);
        assertEquals(1, host.mcu.getReceived(103).size());
        assertEquals(List.of("40:0"), client());
    }

    @Test
    public void roomControlAndSnmpSelectAnInputAndTheInputViewFollows() {
        host.boot();
        host.mcu.plug(1);
        // Report 102 with arg1 1 selects HDMI 1: the input view opens, the switcher and the first
        // 101 message carry 1, and the switch is tracked as Room Control.
        report(102, 1, null);
        Activity view = host.front();
        assertTrue(view instanceof MonitorViewActivity);
        assertEquals(1, host.switcher.getCurrentActiveVideoSource());
        assertEquals(1, host.mcu.getReceived(101).get(0).arg1());
        assertTrue(tracked("Room Control", "HDMI1"));

        // The input view in front is told to switch; the compute card (6) is selected as OPS (5).
        report(111, 6, null);
        assertSame(view, host.front());
        assertEquals(5, host.switcher.getCurrentActiveVideoSource());
        assertTrue(tracked("SNMP", "OPS"));
    }

    @Test
    public void iqAppBroadcastMarksOnlyTheNextSelect() {
        host.boot();
        // The broadcast marks only the next 102 as an iQ Home request; the one after is Room
        // Control again.
        host.app.sendBroadcast(new Intent("com.norletor.videoinput.IQ_SEND_SELECT_VIDEO_INPUT"));
        report(102, 2, null);
        assertTrue(tracked("iQ Home Requests", "HDMI2"));
        report(102, 1, null);
        assertTrue(tracked("Room Control", "HDMI1"));
    }

    @Test
    public void cecActiveSourceSwitchesToHdmiExceptWhileTheLobbyIsActive() {
        host.boot();
        host.launch();
        // With the lobby in front, a CEC active source on port 1 leaves it there.
        cec(1);
        assertTrue(host.front() instanceof VideoSelectActivity);

        // Once home and 3000 later, CEC on port 3 opens the input view with the switcher on source
        // 7.
        host.start(HOME);
        host.advance(3000);
        cec(3);
        assertTrue(host.front() instanceof MonitorViewActivity);
        assertEquals(7, host.switcher.getCurrentActiveVideoSource());
        assertTrue(tracked("CEC Active Source event", "HDMI3"));
    }

    @Test
    public void cecEchoOfTheLastPreviewSwitchIsIgnoredOnce() {
        host.mcu.plug(1);
        host.mcu.plug(2);
        host.boot();
        host.launch();
        host.advance(3000);
        // Both inputs are plugged before boot so the lobby previews them; the source left on the
        // switcher is the last one previewed, 1 or 2.
        int previewed = host.switcher.getCurrentActiveVideoSource();
        assertTrue(previewed == 1 || previewed == 2);

        host.start(HOME);
        // The first CEC report for that port opens nothing, and a second identical one switches.
        cec(previewed);
        assertNull(host.front());
        cec(previewed);
        assertTrue(host.front() instanceof MonitorViewActivity);
        assertEquals(previewed, host.switcher.getCurrentActiveVideoSource());
    }

    @Test
    public void contrastReportIsKeptAndAppliedByTheInputView() {
        host.boot();
        Bundle data = new Bundle();
        data.putInt("contrast", 70);
        // The contrast from 1203 is what PropertiesManager holds once the input view opens.
        report(1203, 0, data);
        report(102, 1, null);
        assertTrue(host.front() instanceof MonitorViewActivity);
        assertEquals(70, PropertiesManager.contrast);
    }

    @Test
    public void globalToastSwitchesToTheConnectedInput() {
        host.boot();
        host.mcu.plug(1);
        // 500 after the plug the global toast names the input; its switch button opens the input
        // view on 1, is tracked as Toast and removes the toast window.
        host.advance(500);
        View toast = toast();
        assertEquals("HDMI 1 is connected", text(toast, R.id.device_name_text));
        toast.findViewById(R.id.toast_switch).performClick();
        host.advance(500);
        assertTrue(host.front() instanceof MonitorViewActivity);
        assertEquals(1, host.switcher.getCurrentActiveVideoSource());
        assertTrue(tracked("Toast", "HDMI1"));
        assertTrue(windows(R.id.device_name_text).isEmpty());
    }

    // The timer of a toast the user ignored leaves the next input's toast up, though that toast
    // comes before the old timer's next tick.
    @Test
    public void anIgnoredToastLeavesTheNextInputsToastUp() {
        host.boot();
        host.mcu.plug(1);
        host.advance(300);
        // Ignored 300 after the first plug; 2000 after the second plug the HDMI 2 toast is still
        // the one window up.
        toast().findViewById(R.id.toast_ignore).performClick();
        host.mcu.plug(2);
        host.advance(2000);
        assertEquals("HDMI 2 is connected", text(toast(), R.id.device_name_text));
    }

    @Test
    public void twoInputsGiveTheGroupToast() {
        host.boot();
        host.mcu.plug(1);
        host.advance(500);
        host.mcu.plug(2);
        host.advance(500);
        // With two inputs connected the toast has an OK button and names both ports, in either
        // order.
        View toast = toast();
        assertNotNull(toast.findViewById(R.id.toast_ok));
        String text = text(toast, R.id.device_name_text);
        assertTrue(text, text.matches("HDMI [12] and HDMI [12] are connected"));
    }

    @Test
    public void toastSwitchWaitsUntilTheAcetateLayerIsRemoved() {
        host.boot();
        // While the acetate layer shows, the switch waits: 2000 after the click nothing is in
        // front and no setVideoSource call was made; hiding the layer carries it out.
        acetate(true);
        host.mcu.plug(1);
        host.advance(500);
        toast().findViewById(R.id.toast_switch).performClick();
        host.advance(2000);
        assertNull(host.front());
        assertTrue(host.switcher.setVideoSourceCalls.isEmpty());

        acetate(false);
        assertTrue(host.front() instanceof MonitorViewActivity);
        assertEquals(1, host.switcher.getCurrentActiveVideoSource());
    }

    @Test
    public void toastSwitchIsNotRepeatedByALaterAcetateLayer() {
        host.boot();
        host.mcu.plug(2);
        host.advance(500);
        toast().findViewById(R.id.toast_switch).performClick();
        host.idle();
        assertTrue(host.front() instanceof MonitorViewActivity);

        host.start(HOME);
        host.advance(1000);
        // Calls are counted after the switch; a later acetate show and hide must add none and open
        // nothing.
        int calls = host.switcher.setVideoSourceCalls.size();
        acetate(true);
        acetate(false);
        assertNull(host.front());
        assertEquals(calls, host.switcher.setVideoSourceCalls.size());
    }

    @Test
    public void lobbyShowsAThumbnailOfEachConnectedInput() {
        host.mcu.plug(1);
        host.mcu.plug(2);
        host.boot();
        Activity lobby = host.launch();
        host.advance(3000);
        for (int source : new int[] {1, 2}) {
            // Each input is previewed by a SetVideoSourceCall of (source, true, 0), matched by
            // equality, and its tile shows that device's frame colour.
            assertTrue(host.switcher.setVideoSourceCalls.contains(
                    new ISMARTVideoSwitcherService.SetVideoSourceCall(source, true, 0)));
            assertEquals(ISMARTVideoSwitcherService.Device.frameColour(source), tileColour(lobby, source));
        }
    }

    @Test
    public void recentThumbnailIsReportedToTheMcuWhenTheLobbyIsGone() {
        host.mcu.plug(1);
        host.boot();
        // 2000 after selecting HDMI 1 the first 2001 message carries arg1 1, action 1 and tile
        // type 1.
        report(102, 1, null);
        host.advance(2000);
        ISMARTMCUService.Received recent = host.mcu.getReceived(2001).get(0);
        assertEquals(1, recent.arg1());
        assertEquals(1, recent.data().getInt("actionTypeNumberKey"));
        assertEquals(1, recent.data().getInt("tileTypeNumberKey"));
    }

    @Test
    public void customToastIsShownAndDismissedByBroadcast() {
        host.boot();
        // The permission is granted before any broadcast is sent.
        shadowOf(host.app).grantPermissions(CUSTOM_TOAST);
        Intent show = new Intent("com.norletor.videoinput.SHOW_CUSTOM_TOAST");
        // A copy with no extras is sent first and shows nothing; the extras are added to the
        // original afterwards.
        host.app.sendBroadcast(new Intent(show));
        host.idle();
        assertTrue(windows(R.id.toast_message).isEmpty());

        show.putExtra("toast", "generic:update").putExtra("message_text", "Update ready")
                .putExtra("accept_text", "Install").putExtra("ignore_text", "Later");
        host.app.sendBroadcast(show);
        host.idle();
        View toast = windows(R.id.toast_message).get(0);
        assertEquals("Update ready", text(toast, R.id.toast_message));
        assertEquals("Install", text(toast, R.id.toast_accept));
        assertEquals("Later", text(toast, R.id.toast_ignore));

        // The dismiss names the same toast key as the show.
        host.app.sendBroadcast(new Intent("com.norletor.videoinput.DISMISS_CUSTOM_TOAST")
                .putExtra("toast", "generic:update"));
        host.idle();
        assertTrue(windows(R.id.toast_message).isEmpty());
    }

    // On a display of another density the touch rect of a custom toast is the window it shows.
    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-hdpi")
    public void customToastTouchRectIsItsWindowAtAnyDensity() {
        // Under the hdpi qualifier the rect still matches the window's width and height in pixels,
        // and its bottom is 1080 less the window's y: a window at y 40 gives 1040.
        host.boot();
        shadowOf(host.app).grantPermissions(CUSTOM_TOAST);
        host.app.sendBroadcast(new Intent("com.norletor.videoinput.SHOW_CUSTOM_TOAST")
                .putExtra("toast", "generic:update").putExtra("message_text", "Update ready"));
        host.idle();
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) windows(R.id.toast_message).get(0).getLayoutParams();
        List<ISMARTMCUService.Received> rects = host.mcu.getReceived(801);
        TOUCH_AREA rect = ((TOUCH_HITTEST_RECT) rects.get(rects.size() - 1).obj()).sourceSpace;
        assertEquals(window.width, rect.right - rect.left);
        assertEquals(window.height, rect.bottom - rect.top);
        assertEquals(1080 - window.y, rect.bottom);
    }

    @Test
    public void noStableSignalInTheInputViewReturnsToTheLobbyAsALostSignalLaterTheFirstTime() {
        host.boot();
        // Input 1 gives no signal. Report's 1000 plus 50000 is 51000 and the input view stays;
        // 40000 more, 91000, brings the lobby back and tracks Lost Signal. The second time
        // report's 1000 plus 45000, 46000, is enough.
        host.switcher.noSignal.add(1);
        host.mcu.plug(1);
        report(102, 1, null);
        host.advance(50000);
        assertTrue(host.front() instanceof MonitorViewActivity);
        host.advance(40000);
        assertTrue(host.front() instanceof VideoSelectActivity);
        assertTrue(tracked("Lost Signal", "iQ"));

        report(102, 1, null);
        assertTrue(host.front() instanceof MonitorViewActivity);
        host.advance(45000);
        assertTrue(host.front() instanceof VideoSelectActivity);
    }

    @Test
    public void opsSleepShowsThePowerButtonOnTheOpsTileAndLeavesTheOpsView() {
        host.mcu.plug(5);
        host.boot();
        Activity lobby = host.launch();
        report(102, 5, null);
        assertTrue(host.front() instanceof MonitorViewActivity);
        host.switcher.noSignal.add(5); // the OPS computer sleeps and sends no picture
        // Report 1016 with arg1 2 returns to the same lobby, where the OPS tile's connector icon
        // is the power drawable.
        report(1016, 2, null);
        assertSame(lobby, host.front());
        // mSignalToTileViewMap is static and keyed by source number.
        ImageView icon = VideoSelectActivity.mSignalToTileViewMap.get(5).findViewById(R.id.imageViewVideoConnector);
        assertEquals(R.drawable.ic_power_settings_new_24_px, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void wakeFromStandbySwitchesToTheFavouriteInputOrOpensTheHomeScreen() {
        // Favourite and launcher property are set before boot, and 11000 passes the power-up
        // switch so only the switch on wake is checked.
        Settings.System.putString(host.app.getContentResolver(), "smart_default_input", "HDMI 2");
        SystemProperties.set("stub.iqpro.launcher", "true");
        host.boot();
        host.advance(11000); // past the switch to the favourite input at power-up
        host.mcu.plug(2);
        wake();
        assertTrue(host.front() instanceof MonitorViewActivity);
        assertEquals(2, host.switcher.getCurrentActiveVideoSource());
        assertTrue(tracked("Switch At Wake up from Standby", "HDMI2"));

        host.mcu.unplug(2);
        host.start(HOME);
        // With the favourite unplugged, the wake sends exactly one intent out of the app, a home
        // one, and none of the app's activities is in front.
        int left = host.leftApp.size();
        wake();
        assertEquals(left + 1, host.leftApp.size());
        assertTrue(host.leftApp.get(left).hasCategory(Intent.CATEGORY_HOME));
        assertNull(host.front());
    }

    @Test
    public void wakeFromStandbyInNoIqModeOpensTheLobby() {
        // No-iQ mode is set before boot, and waking opens the lobby.
        DisplayHost.setIqMode("0");
        host.boot();
        wake();
        assertTrue(host.front() instanceof VideoSelectActivity);
    }

    @Test
    public void userBackgroundStopsTrackingUntilForeground() {
        host.boot();
        // The background broadcast ends tracking with an event whose reason ends in the background
        // text; selects made after it record nothing until the foreground broadcast.
        host.app.sendBroadcast(new Intent(Intent.ACTION_USER_BACKGROUND));
        host.idle();
        assertTrue(MixPanelWrapper.events.get(MixPanelWrapper.events.size() - 1).props()
                .get("Reason For Switching").endsWith("User Process Turns To Background"));
        MixPanelWrapper.events.clear();
        report(102, 1, null);
        assertTrue(MixPanelWrapper.events.isEmpty());

        host.app.sendBroadcast(new Intent(Intent.ACTION_USER_FOREGROUND));
        report(102, 2, null);
        assertTrue(tracked("Room Control", "HDMI2"));
    }

    @Test
    public void eachConnectionChangeIsSentOnce() throws Exception {
        host.boot();
        // got keeps filling after client returns, so it holds the reply to the hello and then
        // every later change; plug, touch and two unplugs must give exactly the list below.
        List<String> got = client();
        host.mcu.plug(1);
        host.mcu.setTouch(1, true);
        host.mcu.unplug(1);
        host.mcu.unplug(1);
        host.idle();
        assertEquals(List.of("40:0", "16:1", "17:1"), got);
    }

    // Job 10 outside the app: the switcher's freeze request freezes the screen in VideoService's own
    // window (the MCU's freeze state follows); touching it shows the play icon, which unfreezes.
    @Test
    public void freezeFrameOutsideTheAppAndATouchRemovesIt() {
        host.boot();
        // Switcher event 24 with arg1 1 shows a freeze window with a background and sends 108 with
        // 1; clicking the frame and then the play icon hides it within 1000 and sends 108 with 0.
        host.switcher.sendEvent(24, 1, 0, null);
        host.idle();
        View freeze = windows(R.id.freeze_frame).get(0);
        assertTrue(freeze.isShown());
        assertNotNull(freeze.findViewById(R.id.freeze_frame).getBackground());
        assertEquals(List.of(1), arg1s(108));

        freeze.findViewById(R.id.freeze_frame).performClick();
        freeze.findViewById(R.id.freeze_icon).performClick();
        host.advance(1000);
        assertFalse(freeze.isShown());
        assertEquals(List.of(1, 0), arg1s(108));
    }

    /**
     * The arg1 of each received message of that what, in the order received.
     */
    private List<Integer> arg1s(int what) {
        List<Integer> args = new ArrayList<>();
        host.mcu.getReceived(what).forEach(r -> args.add(r.arg1()));
        return args;
    }

    private void report(int what, int arg1, Bundle data) {
        // Every report is followed by idle and 1000 of host time, which counts in the tests'
        // timings.
        host.mcu.sendReport(what, arg1, 0, data);
        host.idle();
        host.advance(1000);
    }

    /** A standby state, then the MCU reports the screen on again. */
    private void wake() {
        // The power state goes to standby first, so the 1009 report with arg1 1 comes as a wake.
        PowerEvents.reportPowerState(PowerEvents.PowerState.STANDBY_S3);
        report(1009, 1, null);
    }

    /** A client bound to the service as the activities bind it: the messages it gets, "what:arg1". */
    private List<String> client() throws RemoteException {
        List<String> got = new ArrayList<>();
        // Message 10 carries the replyTo messenger, whose handler on the main looper logs each
        // reply as "what:arg1", such as "40:0".
        Message hello = Message.obtain(null, 10);
        hello.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.what + ":" + msg.arg1);
            }
        });
        // Binds with a null intent and sends the hello straight to the service's binder; idle
        // delivers the reply.
        new Messenger(host.service.get().onBind(null)).send(hello);
        host.idle();
        return got;
    }

    /** Another app reports the CEC active source on an HDMI port. */
    private void cec(int port) {
        host.app.sendBroadcast(new Intent("com.norletor.videoinput.IQ_SEND_HDMI_CEC_ACTIVE_SOURCE")
                .putExtra("cec_port_number", port));
        host.idle();
    }

    private void acetate(boolean showing) {
        host.app.sendBroadcast(new Intent("norletor.intent.action.ACETATE_SHOWHIDE").putExtra("isShowing", showing));
        host.idle();
    }

    /** Whether a switch to the port was tracked: a stop event, then a start event with the reason. */
    private static boolean tracked(String reason, String port) {
        List<MixPanelWrapper.Event> events = MixPanelWrapper.events;
        // Only adjacent pairs count: a stop event, then a start event, both with the reason, the
        // start naming the port; fewer than two events gives false.
        for (int i = 1; i < events.size(); i++) {
            if (!events.get(i - 1).start() && events.get(i).start()
                    && reason.equals(events.get(i - 1).props().get("Reason For Switching"))
                    && reason.equals(events.get(i).props().get("Reason For Switching"))
                    && port.equals(events.get(i).props().get("Going To Port"))) {
                return true;
            }
        }
        return false;
    }

    /** The colour on screen at the middle of the lobby's tile of the input. */
    private static int tileColour(Activity lobby, int source) {
        View root = lobby.getWindow().getDecorView();
        // Draws the whole window, so the colour is what shows at the tile's centre, views drawn
        // over it included.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        View tile = VideoSelectActivity.mSignalToTileViewMap.get(source);
        int[] at = new int[2];
        tile.getLocationInWindow(at);
        // A tile at (100, 50) sized 300 by 200 is sampled at (250, 150).
        return screen.getPixel(at[0] + tile.getWidth() / 2, at[1] + tile.getHeight() / 2);
    }

    /** The app's windows outside its activities that hold a view with the id (toasts). */
    private List<View> windows(int id) {
        ShadowWindowManagerImpl wm = Shadow.extract(host.app.getSystemService(Context.WINDOW_SERVICE));
        List<View> found = new ArrayList<>();
        // Every window the window manager holds is searched, so any that holds the id counts,
        // whatever its type.
        for (View v : wm.getViews()) {
            if (v.findViewById(id) != null) {
                found.add(v);
            }
        }
        return found;
    }

    private View toast() {
        List<View> views = windows(R.id.device_name_text);
        // Exactly one toast window must be up.
        assertEquals(1, views.size());
        return views.get(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
