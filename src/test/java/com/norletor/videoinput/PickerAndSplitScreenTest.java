/*
 * Starts StartOPSService the way the channel picker does, with an explicit intent and optional
 * string extras. Each test then checks that the display ends on OPS (source 5), that the last 101
 * message says so, and that the last analytics event names the picker. Branding is checked on
 * splash screens built by hand before or after the pick. Split-screen mode is switched on through
 * a system property and a rerun of the application's onCreate before boot, after which the lobby
 * and input view are the resizable classes. The last test counts the service's toast windows by
 * window type.
 */
package com.norletor.videoinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.ISMARTMCUService;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.videoinput.customviews.SplashScreenView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Issue 10: OPS from the channel picker (job 18) and split-screen mode (job 1), as their users run them. */
@RunWith(RobolectricTestRunner.class)
public class PickerAndSplitScreenTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    private final DisplayHost host = new DisplayHost();

    /** The channel picker's startService: an explicit intent with the branding extras it has. */
    private void pick(String... extras) throws Exception {
        // Extras come as key, value pairs, so pick("A", "x") puts A=x; an odd count reads past the
        // end of the array.
        Intent intent = new Intent().setComponent(new ComponentName(host.app, StartOPSService.class));
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        host.runService(intent);
    }

    /** The beta flag as a new process reads it: set before the application is created. */
    private void splitScreenMode() {
        // Must run before host.boot(): the flag is set first and the application's onCreate is run
        // again so it is read.
        SystemProperties.set("persist.beta.split_screen_videoinput", "true");
        host.app.onCreate();
        host.awaitComponentStates();
    }

    private void pressTile(Activity lobby, int tile) {
        // Clicks the image button directly, with no touch dispatch, then runs what the click
        // queued.
        lobby.findViewById(tile).findViewById(R.id.imageButton).performClick();
        host.idle();
    }

    /** OPS on the switcher, the MCU told OPS by the input view, and the switch tracked as the picker's. */
    private void assertOnOps() {
        // Only the latest 101 message and the latest analytics event are read, so earlier switches
        // in the same test don't count.
        assertEquals(5, host.switcher.getCurrentActiveVideoSource());
        List<ISMARTMCUService.Received> told = host.mcu.getReceived(101);
        assertEquals(5, told.get(told.size() - 1).arg1());
        MixPanelWrapper.Event last = MixPanelWrapper.events.get(MixPanelWrapper.events.size() - 1);
        assertEquals("Channel Picker", last.props().get("Reason For Switching"));
        assertEquals("OPS", last.props().get("Going To Port"));
    }

    /** A splash screen as a layout inflates it, showing the picker's branding. */
    private SplashScreenView splash() {
        // Built in code, so the instance initializer calls onFinishInflate as inflation would,
        // before setLook applies the branding current at that moment.
        SplashScreenView splash = new SplashScreenView(host.app) {
            {
                onFinishInflate();
            }
        };
        splash.setLook();
        return splash;
    }

    private static Object logo(SplashScreenView splash) {
        Drawable d = ((ImageView) splash.findViewById(R.id.channel_logo)).getDrawable();
        // Bitmap drawables compare by their bitmap and others by the drawable itself, so
        // assertSame in the bad-extras test sees whether the logo changed.
        return d instanceof BitmapDrawable b ? b.getBitmap() : d;
    }

    private static int background(SplashScreenView splash) {
        // Assumes the logo layout's background is a ColorDrawable, or the cast throws.
        return ((ColorDrawable) splash.findViewById(R.id.logo_layout).getBackground()).getColor();
    }

    @Test
    public void opsFromThePickerWithTheLobbyNeverOpened() throws Exception {
        host.boot();
        host.mcu.plug(5);
        // The lobby is never launched: the pick alone brings the input view up on OPS.
        pick();
        assertEquals(MonitorViewActivity.class, host.front().getClass());
        assertOnOps();
    }

    @Test
    public void inputViewInFrontIsToldToSwitchToOps() throws Exception {
        host.boot();
        // Report 102 with arg1 1 opens the input view first, so the pick finds it in front.
        host.mcu.sendReport(102, 1, 0, null);
        host.idle();
        Activity view = host.front();
        int activities = host.stack.size();
        pick();
        host.advance(1000);
        // Same activity and same stack size: the view in front is switched, not replaced.
        assertSame(view, host.front());
        assertEquals(activities, host.stack.size());
        assertOnOps();
    }

    @Test
    public void brandingExtrasReachTheSplashScreen() throws Exception {
        host.boot();
        // A 24 by 12 red PNG in the cache dir, passed by path; the splash logo must come back at
        // that width and colour, and the background must be #336699.
        Bitmap png = Bitmap.createBitmap(24, 12, Bitmap.Config.ARGB_8888);
        png.eraseColor(Color.RED);
        File file = new File(host.app.getCacheDir(), "channel.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick("ChannelAppIcon", file.getPath(), "SplashscreenBackground", "#336699");
        SplashScreenView splash = splash();
        Bitmap logo = (Bitmap) logo(splash);
        assertEquals(24, logo.getWidth());
        assertEquals(Color.RED, logo.getPixel(3, 3));
        assertEquals(Color.parseColor("#336699"), background(splash));
        assertOnOps();
    }

    @Test
    public void missingOrBadExtraSkipsItsStepAndAnIconSystemUiLacksSetsNoLogo() throws Exception {
        // A SystemUI package is installed so that the icon name below is looked up against it.
        PackageInfo systemUi = new PackageInfo();
        systemUi.packageName = "com.android.systemui";
        systemUi.applicationInfo = new ApplicationInfo();
        systemUi.applicationInfo.packageName = systemUi.packageName;
        shadowOf(host.app.getPackageManager()).installPackage(systemUi);
        host.boot();
        SplashScreenView before = splash();
        // An icon name that is no file, a colorFilter and a colour that does not parse: logo and
        // background stay as before the pick, and OPS is still selected.
        pick("ChannelAppIcon", "no_such_channel_icon", "colorFilter", "#ff0000", "SplashscreenBackground", "teal-ish");
        SplashScreenView after = splash();
        assertSame(logo(before), logo(after));
        assertEquals(background(before), background(after));
        assertOnOps();
    }

    @Test
    public void splitScreenModeOpensTheResizablePairEverywhere() throws Exception {
        // Flag first, then boot, so the lobby launched is the resizable class.
        splitScreenMode();
        host.boot();
        Activity lobby = host.launch();
        assertEquals(VideoSelectActivityResizable.class, lobby.getClass());

        pressTile(lobby, R.id.tileViewHDMI1);
        View back = host.front().findViewById(R.id.buttonBackArrow);
        assertEquals(MonitorViewActivityResizable.class, host.front().getClass());
        assertTrue(back.isShown());
        // The back arrow returns to the same lobby instance, not a new one.
        back.performClick();
        host.idle();
        assertSame(lobby, host.front());

        // With no cable the input view returns to the lobby by itself.
        pressTile(lobby, R.id.tileViewHDMI2);
        // 46000 of host time with no cable on HDMI 2 is long enough for that return.
        host.advance(46000);
        assertSame(lobby, host.front());

        // In split-screen mode the pick opens the resizable input view.
        pick();
        assertEquals(MonitorViewActivityResizable.class, host.front().getClass());
        assertOnOps();
    }

    @Test
    public void resizableLobbyAndInputViewInFrontKeepTheGlobalToastAway() {
        // Set before the flag's onCreate so the app starts with user setup complete.
        Settings.Secure.putInt(host.app.getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, 1);
        splitScreenMode();
        host.boot();
        Activity lobby = host.launch();
        host.mcu.plug(2);
        host.advance(500);
        // Plugs while the resizable lobby, and then the input view, is in front add no toast
        // window.
        assertEquals(0, globalToasts());
        pressTile(lobby, R.id.tileViewHDMI1);
        host.mcu.plug(3);
        host.advance(500);
        assertEquals(0, globalToasts());

        // Outside the app it is shown.
        host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        host.mcu.plug(1);
        host.advance(500);
        assertEquals(1, globalToasts());
    }

    /** VideoService's input toast windows (type 2107). */
    private int globalToasts() {
        ShadowWindowManagerImpl wm = Shadow.extract(host.app.getSystemService(Context.WINDOW_SERVICE));
        // Counts type 2107 among every view the window manager holds; each view's layout params
        // are cast to the window kind.
        return (int) wm.getViews().stream()
                .filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type == 2107).count();
    }
}
