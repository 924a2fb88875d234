package com.norletor.videoinput;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.ISMARTMCUService;
import android.os.ISMARTVideoSwitcherService;
import android.os.Looper;
import android.os.UserHandle;
import android.view.View;

import com.norletor.commoncommandbar.CommonCommandBarManager;
import com.norletor.powermanagers.PowerEvents;
import com.norletor.videoinput.DataAnalytics.InputSwitchingEvent;
import com.norletor.videoinput.customviews.ConnectionStatusView;
import com.norletor.videoinput.customviews.ToastViewIQ;
import com.norletor.videoinput.service.VideoSelect;
import com.norletor.videoinput.service.VideoService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The Android host's part of a run under Robolectric: what the system does on the device. It
 * delivers the boot broadcast, creates the services and activities that the app starts, binds
 * VideoService the way the activities bind it, keeps the activity stack and its foreground task,
 * and renders the screen. The display's services are the stand-ins in stubs/.
 */
public class DisplayHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ISMARTMCUService.Device mcu;
    public final ISMARTVideoSwitcherService.Device switcher;
    public ServiceController<VideoService> service;
    /** The app's activities, the one in front last. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents that the app sent out of the app, e.g. to the home screen or settings. */
    public final List<Intent> leftApp = new ArrayList<>();
    private boolean topResumed = false;

    public DisplayHost() {
        ISMARTMCUService.Device.reset();
        ISMARTVideoSwitcherService.Device.reset();
        // Each run is a new process on the device; app statics survive between tests in one JVM.
        VideoService.mServiceListenerList.clear();
        VideoService.mPhysicalConnectedSignals.clear();
        VideoService.sInputSwitchingEvent = null;
        VideoService.mbAcetateLayerIsUp = false;
        VideoService.mbFreezeFrameIQIsUp = false;
        VideoService.mOpsPowerState = 1;
        VideoSelect.bIsSwitchingToInputOnConnectExpiredAfterOnCreate = false;
        InputSwitchingEvent.sbHasBeenSuspended = false;
        MonitorViewActivity.bActive = false;
        MonitorViewActivity.bAcetateLayerUp = false;
        MonitorViewActivity.mbDoesSwitchingToVideoSourceNoneHappen = false;
        VideoSelectActivity.bActive = false;
        VideoSelectActivity.bDestroyed = true;
        ToastViewIQ.isIQToastActive = false;
        PowerEvents.reset();
        CommonCommandBarManager.reset();
        // The first no-signal timeout of a process is the longer one.
        ReflectionHelpers.setStaticField(ConnectionStatusView.class, "mMultiplierForNoSignalInitialTimeOut", 2);
        ReflectionHelpers.setStaticField(PowerManager.class, "mMultiplierForNoSignalInitialTimeOut", 2);
        mcu = ISMARTMCUService.Device.get();
        switcher = ISMARTVideoSwitcherService.Device.get();
        awaitComponentStates();
    }

    /**
     * VideoInputApp flips the activity pairs on a thread of its own; the host waits until the
     * last component it sets has the state of the app's mode.
     */
    public void awaitComponentStates() {
        PackageManager pm = app.getPackageManager();
        ComponentName last = new ComponentName(app, MonitorViewActivityResizable.class);
        int wanted = ((VideoInputApp) app).mIsResizable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        long end = System.currentTimeMillis() + 5000;
        while (pm.getComponentEnabledSetting(last) != wanted && System.currentTimeMillis() < end) {
            Thread.yield();
        }
    }

    /** The boot broadcast reaches ServiceStartup; the service it starts is created and bindable. */
    public VideoService boot() {
        new ServiceStartup().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            startService(started);
        }
        idle();
        return service == null ? null : service.get();
    }

    private void startService(Intent intent) {
        service = Robolectric.buildService(VideoService.class, intent);
        ReflectionHelpers.setField(ContextWrapper.class, service.get(), "mBase", new ServiceBase(service.get().getBaseContext()));
        service.create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, VideoService.class), new ComponentName(app, VideoService.class),
                service.get().onBind(intent));
    }

    /**
     * Android's activity starter gives a start from outside an activity (here the service's
     * startActivityAsUser) a new task; Robolectric's context would throw instead.
     */
    private static class ServiceBase extends ContextWrapper {
        ServiceBase(Context base) {
            super(base);
        }

        @Override
        public void startActivityAsUser(Intent intent, UserHandle user) {
            super.startActivityAsUser(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), user);
        }
    }

    /**
     * Another app's startService for one of the app's services: it is created and started, an
     * IntentService's work runs on its own thread, and a service that stopped itself is destroyed.
     */
    @SuppressWarnings("unchecked")
    public Service runService(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> c = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        if (c.get() instanceof IntentService) {
            shadowOf((Looper) ReflectionHelpers.getField(c.get(), "mServiceLooper")).idle();
        }
        idle();
        if (shadowOf(c.get()).isStoppedBySelf()) {
            c.destroy();
        }
        return c.get();
    }

    /** The launcher opens the app's enabled MAIN/LAUNCHER activity. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (Class<? extends Activity> cls : List.of(VideoSelectActivity.class, VideoSelectActivityResizable.class)) {
            if (isEnabled(new ComponentName(app, cls))) {
                return start(intent.setClass(app, cls));
            }
        }
        throw new ActivityNotFoundException("no enabled launcher activity");
    }

    public boolean isEnabled(ComponentName cn) {
        PackageManager pm = app.getPackageManager();
        int state = pm.getComponentEnabledSetting(cn);
        if (state != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        }
        try {
            return pm.getActivityInfo(cn, PackageManager.MATCH_DISABLED_COMPONENTS).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Starts an activity as the system does: the one in front pauses, the new one resumes. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            cn = intent.resolveActivity(app.getPackageManager());
        }
        if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
            leftApp.add(intent);
            pauseTop();
            return null;
        }
        if (!isEnabled(cn)) {
            throw new ActivityNotFoundException("disabled: " + cn.getClassName());
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
        } catch (ClassNotFoundException e) {
            throw new ActivityNotFoundException(cn.getClassName());
        }
        ActivityController<? extends Activity> top = top();
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getClass() == cls) {
                // An existing instance comes to the front with the new intent.
                if (c != top) {
                    pauseTop();
                    stack.remove(c);
                    stack.add(c);
                    c.restart().newIntent(intent).resume();
                } else if (!topResumed) {
                    // The app's task comes back from the background (e.g. from the home screen).
                    c.restart().newIntent(intent).resume();
                } else {
                    c.newIntent(intent);
                }
                setForeground(cn);
                topResumed = true;
                idle();
                return c.get();
            }
        }
        pauseTop();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        setForeground(cn);
        topResumed = true;
        c.setup();
        idle();
        return c.get();
    }

    private void pauseTop() {
        ActivityController<? extends Activity> top = top();
        if (top != null && topResumed && !top.get().isFinishing()) {
            top.pause().stop();
        }
        topResumed = false;
        setForeground(null);
    }

    /** getRunningTasks tells the app which activity is in front. */
    private void setForeground(ComponentName cn) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (cn != null) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = cn;
            tasks.add(task);
        }
        shadowOf(am).setTasks(tasks);
    }

    public ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** The activity in front, or null when the app is not in front. */
    public Activity front() {
        ActivityController<? extends Activity> top = top();
        return top == null || !topResumed ? null : top.get();
    }

    /** Runs what is due on the main thread, then starts what the app asked for and ends what it finished. */
    public void idle() {
        boolean again = true;
        while (again) {
            shadowOf(Looper.getMainLooper()).idle();
            again = false;
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing()) {
                    boolean wasTop = c == top();
                    c.pause().stop().destroy();
                    stack.remove(c);
                    if (wasTop && top() != null) {
                        top().restart().resume();
                        topResumed = true;
                        setForeground(top().get().getComponentName());
                    }
                    again = true;
                }
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                start(next);
                again = true;
            }
            Intent nextService = shadowOf(app).getNextStartedService();
            if (nextService != null && service == null) {
                startService(nextService);
                again = true;
            }
        }
    }

    /** Lets time pass on the main thread, running the timers that fall due. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /** Renders the activity's window into target/<name>.png. */
    public File screenshot(Activity activity, String name) throws IOException {
        idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The advanced settings app's provider of the iQ mode setting. */
    public static class IqModeSetting extends ContentProvider {
        static String value;

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"value"});
            cursor.addRow(new Object[] {value});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The settings app sets the iQ mode: "1" iQ mode, "0" no-iQ mode. */
    public static void setIqMode(String value) {
        IqModeSetting.value = value;
        Robolectric.setupContentProvider(IqModeSetting.class, "com.norletor.advancedsettingsprovider.SystemSettingsProvider");
    }

    /** What the app told the device. */
    public String report() {
        StringBuilder sb = new StringBuilder();
        sb.append("switcher active input: ").append(switcher.getCurrentActiveVideoSource()).append('\n');
        sb.append("switcher SetVideoSource calls: ").append(switcher.setVideoSourceCalls).append('\n');
        sb.append("MCU received:\n");
        for (ISMARTMCUService.Received r : mcu.getReceived()) {
            sb.append("  ").append(r.what()).append(" arg1=").append(r.arg1()).append(" arg2=").append(r.arg2());
            if (r.data() != null) {
                sb.append(' ').append(r.data());
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
