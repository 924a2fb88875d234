/*
 * Shows a bottom-centred system overlay that offers to switch to a newly connected video input,
 * and merges several simultaneous connections into one grouped prompt. createToast waits 250 ms on
 * the main thread and checks shouldExternalInputToastBeShown. It then uses two static name sets,
 * one for names with a visible prompt and one for names whose removal has been reported, to choose
 * between doing nothing, showing a single prompt with Ignore and Switch buttons, or showing a
 * grouped prompt with an OK button. Each shown prompt gets a 9 s CountDownTimer whose 500 ms ticks
 * close it once its key leaves the displayed set. Switch dismisses a covering app when one is
 * detected, then reports the port through IGlobalToastFeedback after 1000 ms or 0 ms.
 */
package com.norletor.videoinput.customviews;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norletor.videoinput.IGlobalToastFeedback;
import com.norletor.videoinput.MonitorViewActivity;
import com.norletor.videoinput.R;
import com.norletor.videoinput.VideoSelectActivity;
import com.norletor.videoinput.service.VideoService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ToastViewIQ {
    /**
     * Static, so every instance shares it, and each constructor call replaces both sets with empty
     * ones. Keys are input descriptions, or one comma-joined string once prompts are grouped.
     */
    private static Set<String> toastsCurrentlyDisplayed;
    /**
     * Names reported as removed while their prompt was up. The prompt's timer clears them on its
     * next tick, and a createToast for the same name before then restores it to the displayed set.
     */
    private static Set<String> toastsPendingDismissed;

    private static final String TAG = "ToastViewIQ";

    public Context mContext;
    private View inputConnectedToastView;
    private WindowManager windowManager;
    private CountDownTimer toastCountDown;
    private WindowManager.LayoutParams params;
    private float density;
    private IGlobalToastFeedback mToastFeedback = null;
    /**
     * Set true just before a prompt is added, and false whenever one is dismissed or fails to
     * show; removeAllToasts also clears it.
     */
    public static boolean isIQToastActive = false;

    public ToastViewIQ(Context context, IGlobalToastFeedback globalToastFeedback) {
        toastsCurrentlyDisplayed = new HashSet<String>();
        toastsPendingDismissed = new HashSet<String>();
        mContext = context;
        mToastFeedback = globalToastFeedback;
        // Read before initDefaultParams because dpToPx multiplies by it; with density still zero,
        // every window size would come out as 0.
        density = context.getResources().getDisplayMetrics().density;
        // This first view is replaced by createInputConnectedToast or
        // createGroupInputConnectedToast before anything is added to the window.
        inputConnectedToastView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_toast, null);
        windowManager = ((WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE));
        initDefaultParams();
    }

    public void initDefaultParams() {
        try {
            float OVERLAYTOAST_WIDTH = mContext.getResources().getDimension(R.dimen.overlaytoast_width);
            float OVERLAYTOAST_HEIGHT = mContext.getResources().getDimension(R.dimen.overlaytoast_height);
            float overlaytoast_margin_bottom = mContext.getResources().getDimension(R.dimen.overlaytoast_margin_bottom);
            // Sizes and the bottom offset are dimension values multiplied by density and
            // truncated. FLAG_NOT_FOCUSABLE leaves key input with the window underneath, and
            // FLAG_KEEP_SCREEN_ON stops the display sleeping while the prompt is shown.
            params = new WindowManager.LayoutParams(dpToPx(OVERLAYTOAST_WIDTH), dpToPx(OVERLAYTOAST_HEIGHT),
                    dpToPx(0),    // x
                    dpToPx(overlaytoast_margin_bottom),   // y
                    2107,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);
            // With BOTTOM gravity the y value counts upward from the bottom edge, so the margin
            // lifts the prompt above it.
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        } catch (Exception e) {
            // On failure params keeps its previous value, possibly null; both create methods call
            // this again when it is null.
            Log.e(TAG, "initDefaultParams - Exception occurred " + e);
        }
    }

    public static final int USER_SETUP_PENDING = 0;
    /**
     * A 9000 ms run with 500 ms ticks gives a prompt about 18 chances to close early before
     * onFinish closes it.
     */
    public static final int INPUT_CONNECTED_TOAST_COUNTDOWN_DURATION = 9000;
    public static final int INPUT_CONNECTED_TOAST_TICKER_DURATION = 500;
    public static final int INPUT_CONNECTED_TOAST_DISPLAY_DELAY = 250;


    /**
     * Time delay before switching to the selected video source. Must be
     * non-zero if and only if we're dismissing another app (e.g. Smart Curtain) to
     * allow the input switch.
     */
    public static final int INPUT_CONNECTED_TOAST_DISPLAY_DELAY_AFTER_APP_SWITCH = 1000;
    public static final int INPUT_CONNECTED_TOAST_DISPLAY_DEFAULT_DELAY_NO_APP_SWITCH = 0;

    /**
     * This handler gets called when we receive input connected toast request
     */

    public void createToast(int portID, String desc) {
        // The work is posted to the main looper after 250 ms, so view changes run on the UI
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        final int deviceID = portID;
        final String newDevice = desc;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "[ToastViewIQ] isScalerToastActive?: "  + MonitorViewActivity.isScalerToastActive);
                    // When no prompt may be shown, the request is dropped and no set is changed.
                    if (!shouldExternalInputToastBeShown()) {
                        Log.d(TAG, "ignoring input connected toast request");
                        return;
                    }
                    // If we're over-riding a pending 'dismissed' action,
                    // cancel the pending dismissal
                    if (toastsPendingDismissed.contains(newDevice)) {
                        // Example: "HDMI 2" was reported removed but its timer has not ticked yet.
                        // It goes back into the displayed set, so the branch below treats it as
                        // already shown, and the next tick leaves its prompt up.
                        Log.d(TAG, "Input device toast already pending to be dismissed for " + newDevice +
                                "; cancel the pending dismissed state");
                        toastsCurrentlyDisplayed.add(newDevice); // add to currentlyDisplayed since we have a new request
                        toastsPendingDismissed.remove(newDevice); // cancel dismissal
                    }
                    
                    // There are three outcomes: a prompt already exists for this exact key;
                    // nothing is displayed, so a single prompt is made; or other prompts are up,
                    // so all of them are merged.
                    if (toastsCurrentlyDisplayed.contains(newDevice)) {
                        // Input device toast already being shown for the device
                        Log.d(TAG, "Input device toast already being shown for " + newDevice );
                    } else if (toastsCurrentlyDisplayed.isEmpty()) {
                        Log.d(TAG, "Adding Device to toastsCurrentlyDisplayed for single input: " + newDevice);   
                        toastsCurrentlyDisplayed.add(newDevice);
                        String custom_toast_str = mContext.getString(R.string.default_toast_str, newDevice);
                        Drawable drawable = VideoSelectActivity.mSignalToIconMap.get(deviceID);
                        // The flag is set before the view exists; if adding it fails,
                        // createInputConnectedToast resets the flag.
                        isIQToastActive = true;
                        createInputConnectedToast(deviceID, newDevice, custom_toast_str, drawable);        
                    } else {
                        // There are other inputs currently being displayed, and we need a new toast for this one
                        String existingDevices = getConnectedDevicesString();
                        // The match is a case-insensitive check against each of the joined
                        // names.
                        if (!isContained(newDevice, existingDevices)) {
                            // Example with displayed {"HDMI 1"} and new "HDMI 2": existingDevices
                            // is "HDMI 1" and the name is absent, so the set becomes {"HDMI 1",
                            // "HDMI 2"} and existingDevices becomes "HDMI 1, HDMI 2".
                            Log.d(TAG, "Adding Device to toastsCurrentlyDisplayed with other inputs: " + newDevice);
                            toastsCurrentlyDisplayed.add(newDevice);
                            
                            existingDevices += ", " + newDevice;
                            // The readable text is built while the set still holds the separate
                            // names, e.g. "HDMI 1 and HDMI 2". It follows the set's iteration
                            // order, which may differ from existingDevices.
                            String deviceName = getConnectedDevicesDisplayString();
                            // The set is then reduced to the one joined key that the group
                            // prompt's timer watches. A later removeDevice("HDMI 1") no longer
                            // matches it, and a third input joins as "HDMI 1, HDMI 2, HDMI 3".
                            toastsCurrentlyDisplayed = new HashSet<String>(); // Clear Set
                            toastsCurrentlyDisplayed.add(existingDevices); // Group new ones with existing
                            Drawable drawableImage = mContext.getResources().getDrawable(R.drawable.ic_hdmi_icon);
                            isIQToastActive = true;
                            // The old view is removed and its timer cancelled before the group
                            // view is added, so one prompt is on screen and the old timer cannot
                            // close the new one.
                            removeToastView();
                            stopCountDownTimer(); 
                            createGroupInputConnectedToast(existingDevices, deviceName, drawableImage);
                        }
                    }
                } catch (Exception e) {
                    // Any failure here, including a missing resource, clears the flag; the sets
                    // may already have been changed.
                    isIQToastActive = false;
                    Log.d(TAG, "Error occurred" + e);
                }
            }
        }, INPUT_CONNECTED_TOAST_DISPLAY_DELAY);
    }

    public static final String SMART_OTA_SYSTEM_UPDATER_ACTIVITY =  "com.norletor.kappsystemupdater.ui.UpdateActivity";
    public static final String SMART_OTA_FW_UPDATER_ACTIVITY = "com.norletor.smartotaupdater.UpdateActivity";

    /**
     * deviceName is the text shown, portName is the set key that the timer and Ignore act on, and
     * portID is what Switch reports.
     */
    public void createInputConnectedToast(final int portID, final String portName,
                                                 final String deviceName, Drawable drawable) {

        Log.d(TAG, "createInputConnectedToast: inflating toast view");
        try {
            // A fresh view is inflated per toast, replacing the field, so a previous view still
            // attached (e.g. one whose Switch was pressed) is removed first.
            removeToastView();
            inputConnectedToastView = ((LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_toast, null);
            inputConnectedToastView.findViewById(R.id.device_image).setBackground(drawable);

            ((TextView) inputConnectedToastView.findViewById(R.id.device_name_text)).setText(deviceName);

            ((Button)inputConnectedToastView.findViewById(R.id.toast_ignore)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick: ignore button action on "+portName+" toast");
                    // Ignore clears the name from both sets before removing the view. The timer
                    // keeps running until its next tick sees the name gone and cancels itself.
                    removeDeviceNow(portName);
                    isIQToastActive = false;
                    removeToastView();
                }
            });

            ((Button)inputConnectedToastView.findViewById(R.id.toast_switch)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The covering app is dismissed first so that the result can choose the delay:
                    // 1000 ms when something was dismissed, else 0.
                    final boolean backgroundAppDismissed = dismissAnyForegroundAppToAllowSwitch();
                    // Clearing every key, not just this one, lets this prompt's timer close the
                    // view on its next tick; the view is not removed here.
                    toastsCurrentlyDisplayed = new HashSet<String>(); // Clear Set
                    toastsPendingDismissed = new HashSet<String>(); // Clear Set
                    isIQToastActive = false;
                    // Perform the switch actual switch
                    switchToInput(backgroundAppDismissed ? INPUT_CONNECTED_TOAST_DISPLAY_DELAY_AFTER_APP_SWITCH
                            : INPUT_CONNECTED_TOAST_DISPLAY_DEFAULT_DELAY_NO_APP_SWITCH, portID);
                }
            });

            // Retries the layout setup when the constructor's attempt left params null.
            if (params == null) {
                initDefaultParams();
            }
            Log.d(TAG, "adding toast view by calling windowManager");

            windowManager.addView(inputConnectedToastView, params);

            // The timer starts only after addView succeeds, so an exception above leaves no timer
            // for this prompt.
            startCountDownTimer(portName);
        } catch (Exception e) {
            isIQToastActive = false;
            Log.d(TAG, "Error occurred when displaying input connected toast " + e);
        }
    }

    /**
     * Builds the grouped prompt: portNames is the comma-joined key the timer watches, and
     * groupName is the readable list placed into the message.
     */
    public void createGroupInputConnectedToast(final String portNames, final String groupName, Drawable drawable) {
        final Toast connectedToast = new Toast(mContext);
        try {
            inputConnectedToastView = ((LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_group_toast, null);
            inputConnectedToastView.findViewById(R.id.device_image).setBackground(drawable);
            ((TextView) inputConnectedToastView.findViewById(R.id.device_name_text)).setText(mContext.getString(R.string.custom_multiple_toast_str, groupName));
            ((Button)inputConnectedToastView.findViewById(R.id.toast_ok)).setText(mContext.getString(R.string.ok_str));
            ((Button)inputConnectedToastView.findViewById(R.id.toast_ok)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (connectedToast != null) {
                        connectedToast.cancel();
                    }
                    // OK clears both sets and removes the view and timer at once, rather than
                    // waiting for a tick.
                    toastsCurrentlyDisplayed = new HashSet<String>(); 
                    toastsPendingDismissed = new HashSet<String>(); 
                    isIQToastActive = false;  
                    removeToastView();
                    stopCountDownTimer();
                }
            });

            if (params == null) {
                initDefaultParams();
            }
            windowManager.addView(inputConnectedToastView, params);
            Log.d(TAG, "createGroupInputConnectedToast: calling startCountDownTimer");
            startCountDownTimer(portNames);
        } catch (Exception e) {
            isIQToastActive = false;
            Log.d(TAG, "Error occurred when displaying group input connected toast " + e);
        }
    }

    /**
     * Joins the displayed names for reading, in the set's iteration order: two names give "A and
     * B", three give "A, B and C", one gives "A", and none gives "".
     */
    private String getConnectedDevicesDisplayString() {
        StringBuilder connectedDevices = new StringBuilder();
        int i = 0;

        Iterator<String> inputDeviceIterator = toastsCurrentlyDisplayed.iterator();
        while (inputDeviceIterator.hasNext()) {
            final String  inputDevice = inputDeviceIterator.next();
            i++;

            if (toastsCurrentlyDisplayed.size() == 2) {
                if (i == 2) {
                    connectedDevices.append(inputDevice);
                    return connectedDevices.toString();
                } else {
                    connectedDevices.append(inputDevice);
                    connectedDevices.append(" and ");
                } 
            } else {
                // For three names: i=1 appends "A", i=2 appends ", B", and i=3 equals the size and
                // appends " and C".
                if (i == 1) {
                    connectedDevices.append(inputDevice);
                } else if (i == toastsCurrentlyDisplayed.size()) {
                    connectedDevices.append(" and ");
                    connectedDevices.append(inputDevice);
                } else {
                connectedDevices.append(", ");
                connectedDevices.append(inputDevice);
                }
            }
        }

        return connectedDevices.toString();
    }

    /**
     * Joins names with ", " in iteration order, e.g. "A, B, C"; isContained splits on the same
     * separator.
     */
    private String getConnectedDevicesString() {
        StringBuilder connectedDevices = new StringBuilder();
        int i = 0;

        Iterator<String> inputDeviceIterator = toastsCurrentlyDisplayed.iterator();
        while (inputDeviceIterator.hasNext()) {
            final String  inputDevice = inputDeviceIterator.next();
            i++;
            if (i == toastsCurrentlyDisplayed.size()) {
                connectedDevices.append(inputDevice);
            } else {
                connectedDevices.append(inputDevice).append(", ");
            }
        }
        return connectedDevices.toString();
    }

    /**
     * This handler gets called when we receive removeDevice request
     */
    public void removeDevice(final String portName){
        Log.d(TAG, "removeDevice");

        // Only a name present in the displayed set moves to pending, and the prompt's timer then
        // closes it on its next tick. An unknown name, including one already merged into a group
        // key, changes nothing.
        if (toastsCurrentlyDisplayed.contains(portName)) {
            Log.d(TAG, "Removing Device " + portName +" from toastsCurrentlyDisplayed");
            toastsCurrentlyDisplayed.remove(portName);

            Log.d(TAG, "Adding Device " + portName +" to toastsPendingDismissed");
            toastsPendingDismissed.add(portName);
        }
    }

    /**
     * Drops the name from both sets at once; Ignore and the timers use this when a prompt closes.
     */
    private void removeDeviceNow(final String portName) {  
        Log.d(TAG, "removeDeviceNow");   
        if (toastsCurrentlyDisplayed.contains(portName)) {
            Log.d(TAG, "Removing Device " + portName +" from toastsCurrentlyDisplayed");
            toastsCurrentlyDisplayed.remove(portName);
        }

        if (toastsPendingDismissed.contains(portName)) {
            toastsPendingDismissed.remove(portName);
            Log.d(TAG, "Removing Device " + portName +" from toastsPendingDismissed");
        }
    }

    /**
     * This handler gets called when we receive removeDeviceByID request
     */

    public void removeDeviceByID(int portID){
        Log.d(TAG, "removeDeviceByID");

        // Keys are looked up as the port's decimal text, e.g. port 3 becomes "3", so this matches
        // only a key stored in that form.
        String portName = Integer.toString(portID);

        if (toastsCurrentlyDisplayed.contains(portName)) {
            Log.d(TAG, "Removing Device " + portName +" from toastsCurrentlyDisplayed");
            toastsCurrentlyDisplayed.remove(portName);

            Log.d(TAG, "Adding Device " + portName +" to toastsPendingDismissed");
            toastsPendingDismissed.add(portName);
        }
    }

    /**
     * This handler gets called when we receive removeAllToasts request
     */
    public static void removeAllToasts() {
        Log.d(TAG, "removeAllToasts");

        // Needs an instance to have been constructed first, since the static sets are created in
        // the constructor.
        String strDevice[] = new String[toastsCurrentlyDisplayed.size()];

        int i = 0;
        Iterator<String> inputDeviceIterator = toastsCurrentlyDisplayed.iterator();
        while (inputDeviceIterator.hasNext()) {
            final String  inputDevice = inputDeviceIterator.next();
            strDevice[i] = inputDevice;
            i++;
        }
        // Only the flag is reset here; the sets, any view and any timer are left as they are.
        isIQToastActive = false;
    }

    /**
     * Case-insensitive test for an exact name in the comma-joined list.
     */
    private boolean isContained(String toBeMerged, String existingDevices) {
        // Example: existingDevices "HDMI 1, HDMI 2" splits into "hdmi 1" and "hdmi 2", so "hdmi 2"
        // matches but "HDMI" does not.
        if (Arrays.asList(existingDevices.toLowerCase().split(", ")).contains(toBeMerged.toLowerCase())){
            return true;
        }
        return false;
    }

    /**
     * Compares the top activity of the most recent task with activityName, ignoring case; returns
     * false when the service or the task list is unavailable.
     */
    private boolean isActivityInForeground(final String activityName) {
        ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            if (taskInfo != null && !taskInfo.isEmpty()) {
                final String topActivityClassName = taskInfo.get(0).topActivity.getClassName();
                boolean isRedirection = topActivityClassName.equalsIgnoreCase(activityName);
                if(isRedirection) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same lookup but returns the class name, or "" when nothing is available, which
     * matches none of the listed names.
     */
    private String currentActivityInForeground() {
        ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            if (taskInfo != null && !taskInfo.isEmpty()) {
                final String topActivityClassName = taskInfo.get(0).topActivity.getClassName();
                return topActivityClassName;
        }
        }
        return "";
    }   

    /**
     * The checks run in order: setup must be complete, then the top activity must not be listed,
     * then the scaler toast flag must be off. An exception lets the prompt show.
     */
    public boolean shouldExternalInputToastBeShown() {
        try{
            if (!isUserSetupComplete()) {
                return false;
            }
            final String currentActivity = currentActivityInForeground();
            List<String> unsupportedActivities = Arrays.asList(
                    "com.norletor.videoinput.MonitorViewActivity",
                    "com.norletor.videoinput.VideoSelectActivity",
                    "com.norletor.videoinput.MonitorViewActivityResizable",
                    "com.norletor.videoinput.VideoSelectActivityResizable",
                    SMART_OTA_SYSTEM_UPDATER_ACTIVITY,
                    SMART_OTA_FW_UPDATER_ACTIVITY,
                    "com.norletor.smartpowerinterface.PowerInterfaceActivity");

            // Matching ignores case and compares full class names, so a different activity from
            // the same package does not block the prompt.
            for (String string : unsupportedActivities) {
                if (currentActivity.equalsIgnoreCase(string)) {
                    return false;
                }
            }
            // Reaching here while the scaler toast is active falls through to return false.
            if (!MonitorViewActivity.isScalerToastActive) {
                return true;
            }
        }catch(Exception e){
            Log.e(TAG, "shouldExternalInputToastBeShown - Exception occurred " + e);
            return true;
        }
        return false;
    }

    /**
     * A missing setting reads as USER_SETUP_PENDING (0), so the device counts as not set up; any
     * non-zero value counts as complete.
     */
    boolean isUserSetupComplete() {
        final int userSetupCompleteValue = Settings.Secure.getInt(
                mContext.getContentResolver(),
                Settings.Secure.USER_SETUP_COMPLETE,
                USER_SETUP_PENDING);

        return userSetupCompleteValue != USER_SETUP_PENDING;
    }

    private static final String SMART_CURTAIN_PACKAGE = "com.norletor.smartcurtain";

    /**
     * Forces any foreground top application to relinquish foreground display
     * and allow necessary space for performing an input switch.
     *
     * @return `true` if some forced action was taken, else `false` if no
     * foreground top application was forced to relinquish display.
     */
    private boolean dismissAnyForegroundAppToAllowSwitch() {
        // Only the first matching case acts, in this order: CurtainActivity on top, then the
        // freeze-frame flag, then the acetate-layer flag.
        boolean backgroundAppDismissed;
        if (isActivityInForeground("com.norletor.smartcurtain.CurtainActivity")) {
            // Smart Curtain is currently open.
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(SMART_CURTAIN_PACKAGE);
            // Without a launch intent nothing is started, and false is returned even though
            // CurtainActivity is on top.
            if(intent != null) {
                intent.putExtra("com.norletor.smartcurtain.Dismiss", 1);
                mContext.startActivityAsUser(intent, UserHandle.CURRENT_OR_SELF);
                backgroundAppDismissed = true;
            } else {
                backgroundAppDismissed = false;
            }
        } else if (VideoService.mbFreezeFrameIQIsUp) {
            // Smart Freeze Frame is currently open.
            if (mToastFeedback !=null) {
                mToastFeedback.removeFreezeFrameRequest();
            }
            // True is returned even when mToastFeedback is null and no request was sent.
            backgroundAppDismissed = true;
        } else if (VideoService.mbAcetateLayerIsUp) {
            // The broadcast is sent for the current user.
            Intent intent = new Intent("com.android.systemui.channels.SWITCHAPP");
            mContext.sendBroadcastAsUser(intent, UserHandle.CURRENT_OR_SELF);
            backgroundAppDismissed = true;
        } else {
            backgroundAppDismissed = false;
        }
        return backgroundAppDismissed;
    }

    /**
     * Posts the report to the main looper after delay ms; with no feedback set, the request is
     * dropped.
     */
    public void switchToInput(final int delay, final int deviceId) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mToastFeedback != null) {
                    Log.d(TAG, "Switching Input after " + delay + "ms");
                    mToastFeedback.reportSwitchRequest(deviceId);
                }
            }
        }, delay);
    }

    /**
     * Shared by single and grouped prompts; portName is whichever key that prompt is stored under.
     */
    public synchronized void startCountDownTimer(final String portName) {
        // Replaces the stored timer. One started earlier keeps running unless stopCountDownTimer
        // was called first, and then only clears its own name.
        toastCountDown = new CountDownTimer(INPUT_CONNECTED_TOAST_COUNTDOWN_DURATION,INPUT_CONNECTED_TOAST_TICKER_DURATION) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick closes the toast once its key has left the displayed set. A timer that
                // a later toast's timer replaced leaves that toast's view and flag alone.
                if(!toastsCurrentlyDisplayed.contains(portName)){
                    Log.d(TAG, "onTick: remove toast with the portName="+portName);
                    removeDeviceNow(portName);
                    if (toastCountDown == this) {
                        isIQToastActive = false;
                        removeToastView();
                    }
                    cancel();
                } 
            }

            @Override
            public void onFinish() {
                Log.d(TAG, "onFinish: remove toast with the portname="+portName);
                removeDeviceNow(portName);
                // Unlike onTick, this closes whatever view is current and clears the flag without
                // checking that this timer is still the stored one.
                isIQToastActive = false;
                removeToastView();
            }
        };
        Log.d(TAG, "startCountDownTimer: start timer of " + INPUT_CONNECTED_TOAST_COUNTDOWN_DURATION + " ms");
        toastCountDown.start();
    }

    public synchronized void stopCountDownTimer() {
        Log.d(TAG, "Stop count down timer!");
        // Expects a timer to exist, because toastCountDown stays null until startCountDownTimer
        // first runs.
        toastCountDown.cancel();
    }

    public synchronized void removeToastView() {
        Log.d(TAG, "removeToastView!");
        // isShown skips views never added or already removed, so repeated calls do nothing.
        // removeViewImmediate detaches the view synchronously, before the next view is added.
        if(inputConnectedToastView != null && inputConnectedToastView.isShown()) {
            Log.d(TAG, "removeViewImmediate!");
            windowManager.removeViewImmediate(inputConnectedToastView);
        }
    }

    /**
     * Multiplies by density and truncates toward zero, e.g. 12.5 at density 2.0 gives 25, and 10.3
     * at density 1.5 gives 15.
     */
    private int dpToPx(float dp) {
        return (int)(density * dp);
    }
}
