/*
 * Records input-source switches as paired timed analytics events through MixPanelWrapper: each
 * switch closes an event for the port being left and opens one for the port being entered, both
 * tagged with a readable reason. The current source and the starting reason are kept per instance,
 * while the suspended flag is static and so shared by every instance. A broadcast receiver
 * registered in the constructor follows user background and foreground intents. While the user is
 * in background, track, suspend and restore do nothing; suspend and restore pair up to stop and
 * later reopen timing for the same port.
 */
package com.norletor.videoinput.DataAnalytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.lib.scaler.ServiceMessages.VideoSource;
import com.norletor.videoinput.MonitorViewActivity;
import com.norletor.videoinput.service.VideoService;

import java.util.HashMap;

public class InputSwitchingEvent {
    /**
     * Each constant maps to a display string in getSwitchingReasonString; a constant without a
     * case there is reported as "Unknown".
     */
    public enum SwitchingReason {
        SR_ROOM_CTRL, SR_SNMP, SR_INPUT_LOBBY, SR_IQ_APP, SR_LOST_SIGNAL, SR_LOST_CONNECTION, SR_TOAST, SR_SWITCH_ACTIVITY_PAUSE, SR_SWITCH_ACTIVITY_RESUME, SR_PLUG_IN_SWITCHING, SR_POWER_UP_SWITCHING, SR_WAKE_FROM_STANDBY_SWITCHING, SR_POWER_ON_STATE, SR_POWER_READY_STATE, SR_POWER_UPDATE_STATE, SR_POWER_REBOOT_STATE, SR_USER_BACKGROUND, SR_USER_FOREGROUND, SR_CEC_ACTIVESOURCE, SR_INITIALIZATION, SR_CHANNEL_PICKER
    }

    private static final String TAG = "InputSwitchingEvent";

    private static final String EVENT_TAG = "Input Switched";

    private static final String REASON_FOR_SWITCHING_PROPS = "Reason For Switching";

    private static final String GOING_TO_PORT_PROPS = "Going To Port";

    private static final String LEAVING_PORT_PROPS = "Leaving Port";

    private static final String USER_STRING = "User";

    public static final String REPORT_USER = "Report User";

    public static final String REPORT_SWITCH_REASON = "Report Switch Reason";

    private Context mContext;

    private SwitchingReason mStartTrackingReason = null;

    /**
     * Source whose timed event is open, reported by getSourceName (0 is "iQ"). It names the port
     * on the next stop event, so it changes only when a new start is sent.
     */
    private int mCurrentVideoSource = 0;

    /**
     * Static, so one suspension is shared by every instance. It is set by suspendTracking and
     * cleared by restoreTracking, which keeps a second suspend from sending a duplicate stop and a
     * restore without a suspend from starting again.
     */
    public static boolean sbHasBeenSuspended = false;

    public InputSwitchingEvent(Context context) {
        mContext = context;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.USER_BACKGROUND");
        intentFilter.addAction("android.intent.action.USER_FOREGROUND");
        context.registerReceiver(mBroadcastReceiver, intentFilter);

        // The initialized flag lives on VideoService, so common data is set up once per process;
        // if initialization throws, the flag stays false and the next instance tries again.
        if (!VideoService.bIsInitializedToMixPanel) {
            try {
                Log.d(TAG, "User" + SMARTUserHandle.getUserHandle() + ": Init Data Collection");
                MixPanelWrapper.initializeCommonData(context);
                Log.d(TAG, "User" + SMARTUserHandle.getUserHandle() + ": initialized Common Data");
                VideoService.bIsInitializedToMixPanel = true;
            } catch (Exception e) {
                Log.d(TAG, "Error Mixpanel " + e);
            }
        }
        // Opens the first timed event at source 0, which also makes mStartTrackingReason non-null
        // so that suspendTracking can act.
        trackTimeEventStart(SwitchingReason.SR_INITIALIZATION, 0);

    }

    /**
     * Set only by the receiver; while true, every public tracking call is ignored.
     */
    private boolean mbHasUserGoneToBackground = false;

    // Listen the user background / foreground action, when user has gone to
    // background, not allow to tracking switching datas
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.USER_FOREGROUND")) {
                Log.d(TAG, "receive intent ACTION_USER_FOREGROUND: " + USER_STRING
                        + SMARTUserHandle.getUserHandle());
                mbHasUserGoneToBackground = false;
                // The flag is cleared before restoring because restoreTracking returns at once
                // while the flag is set.
                restoreTracking(SwitchingReason.SR_USER_FOREGROUND);
            } else if (intent.getAction().equals("android.intent.action.USER_BACKGROUND")) {
                Log.d(TAG, "receive intent ACTION_USER_BACKGROUND: " + USER_STRING
                        + SMARTUserHandle.getUserHandle());
                // Suspending before setting the flag lets the stop event for the current port
                // still go out; in the reverse order suspendTracking would see the user as
                // background and skip it.
                suspendTracking(SwitchingReason.SR_USER_BACKGROUND);
                mbHasUserGoneToBackground = true;
            }
        }
    };

    /**
     * The result depends only on the background flag; the reason is not consulted.
     */
    private boolean isUserProcessInForeground(SwitchingReason reason) {
        if (mbHasUserGoneToBackground) {
            return false;
        } else {
            return true;
        }
    }

    public void track(SwitchingReason reason, int newVideoSource) {
        if (isUserProcessInForeground(reason)) {
            // Pause and resume of the displaying activity are tracked but do not set the
            // activity's tracking-called flag.
            if (!(SwitchingReason.SR_SWITCH_ACTIVITY_PAUSE.equals(reason) || SwitchingReason.SR_SWITCH_ACTIVITY_RESUME
                    .equals(reason))) {
                MonitorViewActivity.sbIsTrackingCalled = true;
            }
            // Stop must come first: it reports the port being left from mCurrentVideoSource, which
            // trackTimeEventStart then overwrites. Moving from source 0 to 5 sends Leaving Port
            // "iQ", then Going To Port "OPS", both with the same reason.
            trackTimeEventStop(reason, mCurrentVideoSource);
            trackTimeEventStart(reason, newVideoSource);
        }
    }

    public void suspendTracking(SwitchingReason reason) {
        if (isUserProcessInForeground(reason)) {
            // Only the first suspend after a start or restore sends a stop event; the current
            // source is kept so restore can reopen it.
            if (!sbHasBeenSuspended && mStartTrackingReason != null) {
                sbHasBeenSuspended = true;
                trackTimeEventStop(reason, mCurrentVideoSource);
            }
        }
    }

    public void restoreTracking(SwitchingReason reason) {
        if (isUserProcessInForeground(reason)) {
            if (sbHasBeenSuspended) {
                // start tracking with whatever was last set
                trackTimeEventStart(reason, mCurrentVideoSource);
                // Unlike track, restore sets the activity flag for every reason, and clears the
                // suspended flag only after the new start is sent.
                MonitorViewActivity.sbIsTrackingCalled = true;
                sbHasBeenSuspended = false;
            }
        }
    }

    private void trackTimeEventStart(SwitchingReason reason, int newVideoSource) {
        mStartTrackingReason = reason;
        mCurrentVideoSource = newVideoSource;
        HashMap<String, String> props = generateProps(reason, newVideoSource, GOING_TO_PORT_PROPS);
        // The trailing true marks the start of the timed event; trackTimeEventStop passes false
        // for the same event name.
        MixPanelWrapper.trackTimeEvent(mContext, EVENT_TAG, props, true);
        Log.d(TAG, "User" + SMARTUserHandle.getUserHandle() + " - TrackTimeEventStart: "
                + reason.toString() + ", " + GOING_TO_PORT_PROPS.toString() + ", "
                + getSourceName(newVideoSource));
    }

    private void trackTimeEventStop(SwitchingReason reason, int newVideoSource) {
        HashMap<String, String> props = generateProps(reason, newVideoSource, LEAVING_PORT_PROPS);
        MixPanelWrapper.trackTimeEvent(mContext, EVENT_TAG, props, false);
        Log.d(TAG, "User" + SMARTUserHandle.getUserHandle() + " - TrackTimeEventStop: "
                + reason.toString() + ", " + LEAVING_PORT_PROPS.toString() + ", "
                + getSourceName(newVideoSource));
    }

    private HashMap<String, String> generateProps(SwitchingReason reason, int newVideoSource,
            String tag) {
        HashMap<String, String> props = new HashMap<String, String>();

        // The tag decides the key, so a start maps "Going To Port" and a stop maps "Leaving Port"
        // to the source name.
        props.put(tag, getSourceName(newVideoSource));

        // Background and foreground reasons get a user-type prefix. Their reason strings begin
        // with a space, so a signed-in user going to background is reported as "Signed-in User
        // Process Turns To Background".
        if (reason.equals(SwitchingReason.SR_USER_BACKGROUND)
                || reason.equals(SwitchingReason.SR_USER_FOREGROUND)) {
            props.put(
                    REASON_FOR_SWITCHING_PROPS,
                    (SMARTUserHandle.isDefaultUser() ? "Default" : "Signed-in")
                            + getSwitchingReasonString(reason));
        } else {
            props.put(REASON_FOR_SWITCHING_PROPS, getSwitchingReasonString(reason));
        }

        return props;
    }

    private String getSwitchingReasonString(SwitchingReason reason) {
        switch (reason) {
            case SR_ROOM_CTRL:
                return "Room Control";

            case SR_SNMP:
                return "SNMP";

            case SR_INPUT_LOBBY:
                return "Select Tile From Input Lobby";

            case SR_IQ_APP:
                return "iQ Home Requests";

            case SR_LOST_SIGNAL:
                return "Lost Signal";

            case SR_LOST_CONNECTION:
                return "Lost connection";

            case SR_TOAST:
                return "Toast";

            case SR_PLUG_IN_SWITCHING:
                return "Switch With New Connection";

            case SR_POWER_UP_SWITCHING:
                return "Switch At Power Up";

            case SR_SWITCH_ACTIVITY_PAUSE:
                return "Activity Displaying Input Gets Pause";

            case SR_SWITCH_ACTIVITY_RESUME:
                return "Activity Displaying Input Gets Resume";

            case SR_USER_BACKGROUND:
                return " User Process Turns To Background";

            case SR_USER_FOREGROUND:
                return " User Process Turns To Foreground";

            case SR_POWER_ON_STATE:
                return "Power State Turns To On";

            case SR_POWER_READY_STATE:
                return "Power State Turns To Ready";

            case SR_POWER_UPDATE_STATE:
                return "Power State Turns To Update";

            case SR_POWER_REBOOT_STATE:
                return "Power State Turns To Reboot";

            case SR_WAKE_FROM_STANDBY_SWITCHING:
                return "Switch At Wake up from Standby";

            case SR_CEC_ACTIVESOURCE:
                return "CEC Active Source event";
                
            case SR_INITIALIZATION:
                return "Initialization";

            case SR_CHANNEL_PICKER:
                return "Channel Picker";

            default:
                return "Unknown";
        }
    }

    /**
     * Sources 0 and 5 are named here; any other number is looked up in the VideoSource string
     * table.
     */
    public static String getSourceName(int source) {
        if (source == 0) {
            return "iQ";
        } else if (5 == source) {
            return "OPS";
        } else {
            return VideoSource.sReturnStringForVideoSource.get(source);
        }
    }
}
