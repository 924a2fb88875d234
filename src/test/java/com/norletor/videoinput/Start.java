package com.norletor.videoinput;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in Robolectric with the display's stand-ins, as the device starts it
 * (VideoInputApp, VideoService from the boot broadcast, then the launcher activity), writes
 * target/screen.png and prints what the app told the device.
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        DisplayHost host = new DisplayHost();
        host.boot();
        Activity lobby = host.launch();
        host.advance(4000);
        System.out.println("Screen: " + host.screenshot(lobby, "screen"));
        System.out.println(host.report());
    }
}
