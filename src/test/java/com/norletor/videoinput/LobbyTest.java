/*
 * Drives the input lobby through a booted host the way a user meets it. Every test sets the board
 * property, boots the host, launches the lobby and lets 3000 of host time pass. It then changes
 * the device through the host's MCU and switcher, taps or types through the window, and reads back
 * what is drawn. Tile names come from a walk of the view tree in layout order, colours are sampled
 * by drawing views into bitmaps, and MCU messages are read as the last one of a given what.
 * Settings and properties the lobby reads on launch are set before open.
 */
package com.norletor.videoinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ISMARTMCUService;
import android.os.ISMARTVideoSwitcherService;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norletor.commoncommandbar.CommonCommandBarManager;
import com.norletor.libspm.SPMMessageHandler;
import com.norletor.videoinput.customviews.TileView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Issue 7: the input lobby (jobs 3 to 7) as a user meets it, with VideoService booted and the device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    /**
     * ARGB colours the tests expect for a tile with no connection, for a connected tile before its
     * thumbnail arrives, and for a pinned favourite button.
     */
    private static final int NONE = 0xFF37474F, LOADING = 0xFF4E342E, PINNED = 0xFFD81B60;
    /**
     * The blurred wallpaper's image URI: the Wallpapers provider hands it out, and the first test
     * serves a PNG from it.
     */
    private static final Uri WALLPAPER = Uri.parse("content://com.norletor.wallpaper.WallpaperProvider/image/blurred");
    /**
     * The iQ mode setting's URI; noIqModeShowsSettings notifies a change on it after switching the
     * mode while the lobby is away.
     */
    private static final Uri IQ_MODE = Uri.parse(
            "content://com.norletor.advancedsettingsprovider.SystemSettingsProvider/Settings/smart_iq_mode");
    /**
     * Recreated by every open, so each assertLayouts call in layoutPerBoard starts from a fresh
     * host; lobby is replaced whenever a test launches again.
     */
    private DisplayHost host;
    private Activity lobby;

    /**
     * The board property is set before boot so the host and lobby see it, and 3000 of host time
     * passes after launch before any assert.
     */
    private void open(String board) {
        SystemProperties.set("stub.board", board);
        host = new DisplayHost();
        host.boot();
        lobby = host.launch();
        host.advance(3000);
    }

    /** The names of the tiles on screen, in layout order. */
    private List<String> tiles() {
        List<String> names = new ArrayList<>();
        collect(lobby.getWindow().getDecorView(), names);
        return names;
    }

    /**
     * Depth-first walk. A shown TileView adds its corner label when that label is shown, and its
     * own children are not walked. Any other ViewGroup is searched child by child, so names keep
     * the layout's child order. Hidden tiles drop out because isShown also checks every ancestor.
     */
    private void collect(View v, List<String> names) {
        if (v instanceof TileView && v.isShown()) {
            TextView corner = v.findViewById(R.id.textViewCorner);
            if (corner.isShown()) {
                names.add(corner.getText().toString());
            }
        } else if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), names);
            }
        }
    }

    private TileView tile(int id) {
        return lobby.findViewById(id);
    }

    /**
     * Reads the label whether shown or not; the tile id must exist in the lobby, or findViewById
     * returns null and this throws.
     */
    private String corner(int tile) {
        return ((TextView) tile(tile).findViewById(R.id.textViewCorner)).getText().toString();
    }

    /** The colour a view shows at (x, y) of its own area. */
    private static int pixel(View v, int x, int y) {
        // The view must already be laid out with a non-zero size, since createBitmap rejects a
        // zero width or height; only the view and its children are drawn, onto a transparent
        // bitmap.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    /** The tile's colour left of its icon: border (no connection), loading (connected) or the thumbnail. */
    private int colour(int tile) {
        TileView t = tile(tile);
        // Samples one eighth in from the left at half height; a 400 by 200 tile is read at (50,
        // 100).
        return pixel(t, t.getWidth() / 8, t.getHeight() / 2);
    }

    private int pin(int tile) {
        View b = tile(tile).findViewById(R.id.favorites_button);
        // The pixel two in from the button's top-left corner, which tests compare with PINNED.
        return pixel(b, 2, 2);
    }

    /** A finger down and up on the middle of the view, through the window as the screen delivers it. */
    private void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Window coordinates of the view's centre: a view at (100, 40) sized 200 by 80 is touched
        // at (200, 80).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = v.getRootView();
        // Dispatched from the root, so the touch goes through hit-testing and reaches whatever
        // view is on top, unlike performClick; the up comes 50 ms after the down, well under the
        // platform's long-press timeout, so it is a tap.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the tap queued before the caller asserts.
        host.idle();
    }

    private void tap(int tile, int part) {
        tap(tile(tile).findViewById(part));
    }

    /** Edits the tile's name on the on-screen keyboard and presses Enter. */
    private void rename(int tile, String name) {
        // Tapping the edit button must show and focus the name box, or the assert fails before any
        // typing.
        tap(tile, R.id.edit_button);
        EditText box = tile(tile).findViewById(R.id.editText_box);
        assertTrue(box.isShown() && box.hasFocus());
        box.getText().clear();
        // Characters go through the virtual keyboard's key map, whose getEvents returns null for
        // characters it cannot type, so names are kept to plain keyboard text; an empty name
        // yields no events and only Enter is pressed.
        for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(name.toCharArray())) {
            lobby.dispatchKeyEvent(e);
        }
        // Enter, down then up, commits the typed name.
        lobby.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        lobby.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        host.idle();
    }

    /** The lobby is closed and opened again from the launcher (a new activity). */
    private void reopen() {
        // The old activity is finished and idled away before a new instance launches, so anything
        // still shown afterwards was kept outside that activity.
        lobby.finish();
        host.idle();
        lobby = host.launch();
        host.advance(1000);
    }

    /** The user leaves for the home screen (the home key). */
    private void goHome() {
        // Leaves through the host; the lobby activity itself is not finished here.
        host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        host.idle();
    }

    private String defaultInput() {
        // The favourite's port name as pinning in no-iQ mode stores it, such as "HDMI 2"; null
        // while nothing has written the setting.
        return Settings.System.getString(host.app.getContentResolver(), "smart_default_input");
    }

    /**
     * The three keys a 2001 report and its reply carry; a null name leaves deviceNameStringKey
     * null.
     */
    private static Bundle favourite(int action, int tileType, String name) {
        Bundle b = new Bundle();
        b.putInt("actionTypeNumberKey", action);
        b.putInt("tileTypeNumberKey", tileType);
        b.putString("deviceNameStringKey", name);
        return b;
    }

    private ISMARTMCUService.Received last(int what) {
        // Null when nothing with that what was received; callers read arg1 or data straight off
        // the result, so they rely on at least one message.
        List<ISMARTMCUService.Received> r = host.mcu.getReceived(what);
        return r.isEmpty() ? null : r.get(r.size() - 1);
    }

    private boolean wentHome() {
        // An intent counts as going home when it names the home screen's package directly or
        // through its component; && binds tighter than ||, so the null check guards only the
        // component test.
        return host.leftApp.stream().anyMatch(i -> "com.norletor.homescreen".equals(i.getPackage())
                || i.getComponent() != null && "com.norletor.homescreen".equals(i.getComponent().getPackageName()));
    }

    /** The display's home screen app, which the lobby returns to. */
    private void installHomeScreen() {
        // Without this resolve entry the package manager finds no launcher activity for the home
        // screen package; tests call it after open and before any timeout or back press.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.norletor.homescreen");
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.norletor.homescreen";
        ri.activityInfo.name = "com.norletor.homescreen.HomeActivity";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(launch, ri);
    }

    /** The wallpaper app's provider: the current wallpaper of each mode (a read-only provider like the iQ mode's). */
    public static class Wallpapers extends DisplayHost.IqModeSetting {
        /**
         * Ignores the URI and all arguments and returns one row, key "blurred" with WALLPAPER as
         * img_uri, so a caller following img_uri opens WALLPAPER's registered stream.
         */
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"key", "img_uri"});
            cursor.addRow(new Object[] {"blurred", WALLPAPER.toString()});
            return cursor;
        }
    }

    // Job 3: the wallpaper shows darkened behind the tiles, and each read of its file closes it.
    @Test
    public void wallpaperIsDarkenedBehindTheTilesAndItsFileIsClosed() {
        // A 16 by 9 all-white PNG, so any darkening shows as grey at the middle pixel (8, 4).
        Bitmap white = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        white.compress(Bitmap.CompressFormat.PNG, 100, png);
        List<AtomicBoolean> closed = new ArrayList<>();
        // Each open of WALLPAPER gets a fresh stream with its own closed flag, so the asserts
        // below see every read and not just the last.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(WALLPAPER, () -> {
            AtomicBoolean c = new AtomicBoolean();
            closed.add(c);
            return new ByteArrayInputStream(png.toByteArray()) {
                @Override
                public void close() {
                    c.set(true);
                }
            };
        });
        // Registered under the provider's authority before open, since the asserts right after
        // open expect the wallpaper already read.
        Robolectric.setupContentProvider(Wallpapers.class, "com.norletor.wallpaper.WallpaperProvider");
        open("");
        BitmapDrawable wallpaper = (BitmapDrawable) ((ImageView) lobby.findViewById(R.id.background_image)).getDrawable();
        // White comes back as this grey, the darkened colour.
        assertEquals(0xFFAFAFAF, wallpaper.getBitmap().getPixel(8, 4));
        // At least one read happened, and every stream opened was closed.
        assertFalse(closed.isEmpty());
        assertTrue(closed.stream().allMatch(AtomicBoolean::get));
    }

    // Job 3: tiles follow cable, thumbnail and touch.
    @Test
    public void tilesFollowCableThumbnailAndTouch() {
        open("");
        host.mcu.plug(1);
        host.idle();
        assertEquals(List.of("HDMI 1", "HDMI 2", "HDMI 3", "VGA"), tiles());
        // Right after the plug the tile shows LOADING; only after 3000 more does it show the
        // switcher's frame colour for input 1.
        assertEquals(LOADING, colour(R.id.tileViewHDMI1));
        host.advance(3000);
        assertEquals(ISMARTVideoSwitcherService.Device.frameColour(1), colour(R.id.tileViewHDMI1));
        // The other ports have no cable and stay in NONE.
        for (int t : new int[] {R.id.tileViewHDMI2, R.id.tileViewDP, R.id.tileViewVGA}) {
            assertEquals(NONE, colour(t));
        }
        View touch = tile(R.id.tileViewHDMI1).findViewById(R.id.textViewTouchEnabled);
        host.mcu.setTouch(1, true);
        host.idle();
        assertTrue(touch.isShown());
        // Unplug and touch off together; after 3000 the tile is back to NONE and the touch label
        // is hidden.
        host.mcu.unplug(1);
        host.mcu.setTouch(1, false);
        host.advance(3000);
        assertEquals(NONE, colour(R.id.tileViewHDMI1));
        assertFalse(touch.isShown());
    }

    // Rule: the OPS re-layout (generic OPS, then the compute card; applied on resume when it came while away).
    @Test
    public void opsConnectionRelaysTheLobbyOut() {
        open("");
        // Plugging 5 adds an OPS tile at the end and unplugging removes it; 6, plugged while the
        // user is home, also shows as OPS once the lobby is launched again.
        host.mcu.plug(5);
        host.advance(1000);
        assertEquals(List.of("HDMI 1", "HDMI 2", "HDMI 3", "VGA", "OPS"), tiles());
        host.mcu.unplug(5);
        host.advance(1000);
        assertEquals(List.of("HDMI 1", "HDMI 2", "HDMI 3", "VGA"), tiles());
        goHome();
        host.mcu.plug(6);
        host.advance(1000);
        lobby = host.launch();
        host.advance(1000);
        assertEquals(List.of("HDMI 1", "HDMI 2", "HDMI 3", "VGA", "OPS"), tiles());
    }

    /** The board's lobby without OPS, then with an OPS plugged in. */
    private void assertLayouts(String board, List<String> without, List<String> with) {
        // Each call opens a fresh host for the board, then plugs 5 and waits 1000 for the
        // re-layout.
        open(board);
        assertEquals(without, tiles());
        host.mcu.plug(5);
        host.advance(1000);
        assertEquals(with, tiles());
    }

    // Rule: the layout choice per board, without and with OPS.
    @Test
    public void layoutPerBoard() {
        assertLayouts("dragon", List.of("HDMI 1", "HDMI 2", "HDMI 3", "HDMI 4", "USB-C", "VGA"),
                List.of("HDMI 1", "HDMI 2", "HDMI 3", "HDMI 4", "USB-C", "VGA", "OPS"));
        assertLayouts("moose", List.of("HDMI 1", "HDMI 2", "HDMI 3", "VGA", "USB-C 2", "USB-C 1"),
                List.of("HDMI 1", "HDMI 2", "HDMI 3", "VGA", "USB-C 2", "USB-C 1", "OPS"));
        // With VGA off the moose board orders USB-C 1 before USB-C 2 and puts OPS between them
        // rather than at the end.
        SystemProperties.set("stub.board.vga", "false");
        assertLayouts("moose", List.of("HDMI 1", "HDMI 2", "HDMI 3", "USB-C 1", "USB-C 2"),
                List.of("HDMI 1", "HDMI 2", "HDMI 3", "USB-C 1", "OPS", "USB-C 2"));
        // VGA is set back on so that casper is checked with it, together with the USB-C flag.
        SystemProperties.set("stub.board.vga", "true");
        SystemProperties.set("stub.board.usbc", "true");
        assertLayouts("casper", List.of("HDMI 1", "HDMI 2", "HDMI 3", "VGA", "USB-C"),
                List.of("HDMI 1", "HDMI 2", "HDMI 3", "VGA", "USB-C", "OPS"));
    }

    // Job 4: leaving without a press selects no input; pressing HDMI 1 switches to it and opens the input view.
    @Test
    public void pressingATileSelectsItsInput() {
        open("");
        host.mcu.plug(1);
        host.advance(3000);
        goHome();
        // Leaving without a press leaves source 0 on the switcher and 0 in the last 101 message.
        assertEquals(0, host.switcher.getCurrentActiveVideoSource());
        assertEquals(0, last(101).arg1());
        lobby = host.launch();
        host.advance(1000);
        // Tapping the tile's image button selects input 1: the switcher, the last 101 message and
        // the input view's INTENT_SELECT_VIDEO_SOURCE extra all carry 1.
        tap(R.id.tileViewHDMI1, R.id.imageButton);
        assertEquals(1, host.switcher.getCurrentActiveVideoSource());
        assertEquals(1, last(101).arg1());
        Activity view = host.front();
        assertTrue(view instanceof MonitorViewActivity);
        assertEquals(1, view.getIntent().getIntExtra(MonitorViewActivity.INTENT_SELECT_VIDEO_SOURCE, -1));
        // Until the signal locks, the input view's menu shows in the colour its overlay gives it.
        assertEquals(0xff43aada, pixel(view.findViewById(R.id.connection_menu), 60, 500));
    }

    // Job 5: renaming a tile; kept when the lobby is created again.
    @Test
    public void renamingATileKeepsTheName() {
        open("");
        rename(R.id.tileViewHDMI1, "Laptop");
        // The corner shows the custom name followed by the port name in brackets.
        assertEquals("Laptop (HDMI 1)", corner(R.id.tileViewHDMI1));
        // The name is still there in a newly created activity, so it is stored outside the
        // activity.
        reopen();
        assertEquals("Laptop (HDMI 1)", corner(R.id.tileViewHDMI1));
    }

    // Rule: an empty or blank name goes back to the port's name.
    @Test
    public void anEmptyNameGoesBackToThePortName() {
        open("");
        // Blank spaces and the empty string each reset a custom name; Camera is set again before
        // the second case so it also starts from a renamed tile.
        rename(R.id.tileViewHDMI2, "Camera");
        rename(R.id.tileViewHDMI2, "   ");
        assertEquals("HDMI 2", corner(R.id.tileViewHDMI2));
        rename(R.id.tileViewHDMI2, "Camera");
        rename(R.id.tileViewHDMI2, "");
        assertEquals("HDMI 2", corner(R.id.tileViewHDMI2));
        reopen();
        assertEquals("HDMI 2", corner(R.id.tileViewHDMI2));
    }

    // Job 6 in no-iQ mode, and the rule of the single favourite.
    @Test
    public void pinningAFavouriteInNoIqMode() {
        // No-iQ mode is set before open so the lobby starts in it.
        DisplayHost.setIqMode("0");
        open("");
        // Pinning HDMI 1 and then HDMI 2 leaves only HDMI 2 pinned and stored as the default
        // input.
        tap(R.id.tileViewHDMI1, R.id.favorites_button);
        tap(R.id.tileViewHDMI2, R.id.favorites_button);
        assertEquals("HDMI 2", defaultInput());
        assertEquals(PINNED, pin(R.id.tileViewHDMI2));
        assertTrue(pin(R.id.tileViewHDMI1) != PINNED);
        // A second tap on the pinned tile clears the favourite, so FavoritedInput reads source 0;
        // a third tap pins it again.
        tap(R.id.tileViewHDMI2, R.id.favorites_button);
        assertEquals(0, new FavoritedInput(host.app).getVideoSource());
        tap(R.id.tileViewHDMI2, R.id.favorites_button);
        // With the favourite pinned again and 10000 passed, connecting its cable switches to it
        // within 100 and opens the input view.
        host.advance(10000);
        host.mcu.plug(2);
        host.advance(100);
        assertEquals(2, host.switcher.getCurrentActiveVideoSource());
        assertTrue(host.front() instanceof MonitorViewActivity);
    }

    // Job 6 in iQ mode: the home screen's favourite and recent reports (MCU 2001).
    @Test
    public void homeScreenFavouriteReports() {
        open("");
        // In iQ mode the pin is reported: the last 2001 message has action 1 and port 2 in arg1.
        tap(R.id.tileViewHDMI2, R.id.favorites_button);
        assertEquals(1, last(2001).data().getInt("actionTypeNumberKey"));
        assertEquals(2, last(2001).arg1());
        // A report with arg1 1, action 1 and a name pins HDMI 1 and renames it; action 3 then
        // unpins it.
        host.mcu.sendReport(2001, 1, 0, favourite(1, 0, "Cam"));
        host.idle();
        assertEquals(PINNED, pin(R.id.tileViewHDMI1));
        assertEquals("Cam (HDMI 1)", corner(R.id.tileViewHDMI1));
        host.mcu.sendReport(2001, 1, 0, favourite(3, 0, null));
        host.idle();
        assertTrue(PINNED != pin(R.id.tileViewHDMI1));
        // Action 0 with tile type 2 pins it again and is answered with a 2001 carrying arg1 1,
        // action 2, tile type 2 and the stored name.
        host.mcu.sendReport(2001, 1, 0, favourite(0, 2, null));
        host.idle();
        assertEquals(PINNED, pin(R.id.tileViewHDMI1));
        ISMARTMCUService.Received reply = last(2001);
        assertEquals(1, reply.arg1());
        assertEquals(2, reply.data().getInt("actionTypeNumberKey"));
        assertEquals(2, reply.data().getInt("tileTypeNumberKey"));
        assertEquals("Cam", reply.data().getString("deviceNameStringKey"));
        // A report with arg1 8 gets a reply with arg1 8 and action 3.
        host.mcu.sendReport(2001, 8, 0, favourite(0, 0, null));
        host.idle();
        reply = last(2001);
        assertEquals(8, reply.arg1());
        assertEquals(3, reply.data().getInt("actionTypeNumberKey"));
    }

    // Job 7 in iQ mode: brightness and hit-test rect; the home-screen timeout; back goes home.
    @Test
    public void barAndTimersInIqMode() {
        // Both values are in place before open; with brightness 128 the last 601 message carries
        // 50.
        SystemProperties.set("persist.input.returntohome", "10000");
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "screen_brightness", 128);
        open("");
        installHomeScreen();
        assertEquals(50, last(601).arg1());
        // The hit-test rect sent in 801 names the lobby's class; that same object comes back in
        // 802 when the lobby times out.
        Object rect = last(801).obj();
        assertEquals("com.norletor.videoinput.VideoSelectActivity", ((SPMMessageHandler.TOUCH_HITTEST_RECT) rect).sID);
        assertFalse(CommonCommandBarManager.isButtonVisible("button_settings"));
        // A shown bar of 80 hides the lobby's menu view but leaves all four tiles.
        CommonCommandBarManager.reportBarState(true, 80);
        host.idle();
        assertFalse(lobby.findViewById(R.id.menuView).isShown());
        assertEquals(4, tiles().size());
        // Open's 3000 plus 5000 makes 8000, under the 10000 set above, so nothing has gone home;
        // 2500 more makes 10500 and the lobby goes home.
        host.advance(5000);
        assertFalse(wentHome());
        host.advance(2500);
        assertTrue(wentHome());
        assertTrue(last(802).obj() == rect);
        // Cleared so that only the back press's trip home is counted; pressButton returns true
        // here.
        host.leftApp.clear();
        lobby = host.launch();
        assertTrue(CommonCommandBarManager.pressButton("button_id_back"));
        host.advance(10);
        assertTrue(wentHome());
    }

    // Job 7 in no-iQ mode, entered while the lobby was away: settings shows and opens the settings app; no timeout.
    @Test
    public void noIqModeShowsSettings() {
        SystemProperties.set("persist.input.returntohome", "5000");
        // The lobby opens in iQ mode and is left before the setting turns to 0 and its URI is
        // notified, so the change arrives while the lobby is away.
        DisplayHost.setIqMode("1");
        open("");
        installHomeScreen();
        goHome();
        DisplayHost.setIqMode("0");
        host.app.getContentResolver().notifyChange(IQ_MODE, null);
        host.idle();
        lobby = host.launch();
        assertTrue(CommonCommandBarManager.isButtonVisible("button_settings"));
        assertFalse(CommonCommandBarManager.pressButton("button_id_back"));
        host.leftApp.clear();
        // 6000 passes the 5000 timeout set above, yet nothing leaves the app, so this mode has no
        // timeout.
        host.advance(6000);
        assertTrue(host.leftApp.isEmpty());
        // The settings button opens the settings app, the last intent to leave the app.
        assertTrue(CommonCommandBarManager.pressButton("button_settings"));
        host.idle();
        Intent settings = host.leftApp.get(host.leftApp.size() - 1);
        assertEquals("com.norletor.commonsettings", settings.getComponent().getPackageName());
    }
}
