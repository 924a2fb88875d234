/*
 * Cycles the video switcher through connected inputs, waits for each signal to become stable,
 * grabs a screenshot and caches it per source as a thumbnail that is also pushed to subscribers.
 * Public calls from the service and capture results arriving on the messenger handler both move
 * the state machine held in mState. startNextStableSignalDetection picks the next source from two
 * rotation lists, switches the input and arms a timeout; a stable-signal callback then starts the
 * capture, and the result handler retries, stores the bitmap or moves on. Sources already visited
 * or failed move from the connected list to the not-stable list, so fresh sources come first.
 * Freeze-frame and recent-thumbnail requests share the same capture handler and are told apart by
 * flags that the result handler checks before the state-machine branch.
 */
package com.norletor.videoinput.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.ISMARTVideoSwitcherService;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.norletor.commonframework.hardware.Hardware;
import com.norletor.lib.scaler.ServiceMessages.BoardUtils;
import com.norletor.lib.scaler.ServiceMessages.VideoSource;
import com.norletor.screencapture.IScreenCaptureHandler;
import com.norletor.screencapture.ScreenCaptureHandler;
import com.norletor.videoinput.VideoSelectActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Handler, the CountDownTimer and the messenger's handler are all created without an explicit
 * Looper, so they bind to the constructing thread's looper. Their callbacks therefore run on that
 * thread, and they share the plain mutable fields below with the public methods.
 */
public class PreviewManager implements IPreviewManager {
    private static final String TAG = "PreviewManager";

    /**
     * Used by getOtherFrontSourceTimeout when the property is absent, unparsable or below 1. On
     * Casper boards, once a non-recent front source has gone this long without a capture, it is
     * captured again.
     */
    private static final long DEFAULT_OTHER_FRONT_SOURCE_TIMEOUT = 900000L;  // 15 minutes, in millliseconds

    /**
     * Highest channel value (0 to 255) that a pixel may have and still count as black. Used when
     * persist.input.black is absent, unparsable or outside -1..256.
     */
    private static final int DEFAULT_BLACK_LEVEL = 16;

    /**
     * Pair of millisecond waits for a stable signal on one input. StartToWaitForActiveSignal uses
     * normal while the connected list still has entries and retries once that list is empty.
     */
    private static class ThumbnailTimeouts {
        // Fallback values used when the hardware description has no entry for an input.
        public final int normal;
        /**
         * Applies during the revisit pass, when only the not-stable list has sources left.
         */
        public final int retries;

        public ThumbnailTimeouts(int n, int r) {
            normal = n;
            retries = r;
        }

        /**
         * A zero or negative value from the hardware description falls back to the legacy number.
         * For example, normal=0 with LEGACY_HDMI1 gives 4000.
         */
        private static int select(Hardware.JsonObject json, String prop, int legacy) {
            int v = json.select(prop).asInt();
            return v <= 0 ? legacy : v;
        }

        /**
         * Each field falls back on its own, so a description that sets only "retries" still gets
         * the legacy normal value.
         */
        public ThumbnailTimeouts(Hardware.JsonObject json, ThumbnailTimeouts legacy) {
            this(select(json, "normal", legacy.normal),
                 select(json, "retries", legacy.retries));
        }

        /**
         * Built-in defaults per input type as (normal, retries) in milliseconds. For example,
         * HDMI1 waits 4 s normally and 20 s on a retry pass.
         */
        public static final ThumbnailTimeouts LEGACY_HDMI1 = new ThumbnailTimeouts(4000, 20000);
        public static final ThumbnailTimeouts LEGACY_HDMI2 = new ThumbnailTimeouts(7000, 11000);
        public static final ThumbnailTimeouts LEGACY_HDMI3 = new ThumbnailTimeouts(10000, 14000);
        public static final ThumbnailTimeouts LEGACY_DP    = new ThumbnailTimeouts(10000, 14000);
        public static final ThumbnailTimeouts LEGACY_VGA   = new ThumbnailTimeouts(4000, 8000);
        public static final ThumbnailTimeouts LEGACY_OPS   = new ThumbnailTimeouts(4000, 20000);

        /**
         * Looks up video.inputs.<name>.timeouts.thumbnails; for example, "hdmi1" reads
         * video.inputs.hdmi1.timeouts.thumbnails.
         */
        public ThumbnailTimeouts(String name, ThumbnailTimeouts legacy) {
            this(Hardware.objectValue("video.inputs." + name + ".timeouts.thumbnails"), legacy);
        }
    }

    /**
     * Delay in milliseconds that is passed to rescheduleToCaptureRecent before each
     * recent-thumbnail retry.
     */
    public static final int DELAY_TO_CAPTURE_THUMBNAIL = 1000;

    /**
     * In this code it only feeds the attempt number in log lines: attempt = this minus remaining
     * retries plus 1, so 10 remaining gives attempt 1.
     */
    public static final int RETRY_ON_COLLECTING_RECENT_THUMBNAILS = 10;

    private ISMARTVideoSwitcherService mSvss;
    private ISubscriptionTracker mSubscriptionTracker;
    private IScreenCaptureHandler mScreenCaptureHandler;

    /**
     * Every change goes through changeFSMState, which also publishes the state name to a system
     * property.
     */
    private FSMState mState = FSMState.DONE;
    /**
     * Source the machine last switched to or is waiting on. The timer callback and the capture
     * handler both act on this value.
     */
    private int mActiveVideoSource;

    /**
     * Last accepted thumbnail per source. Entries are recycled when removed through
     * removeScreenShotCache.
     */
    private HashMap<Integer, Bitmap> mBitmapsContainer;
    /**
     * Number of stable-detection timeouts per source, cleared once the signal becomes stable or
     * the source is removed.
     */
    private HashMap<Integer,Integer> mUnstableSignalCounter;

    /**
     * Sources still to be captured in this round. addVideoSourceToCapture puts sources with no
     * cached bitmap here.
     */
    private RotationList mPhysicallyConnectSignalList;
    /**
     * Sources already visited, declined or failed, plus cached ones. They are revisited only when
     * the connected list is empty.
     */
    private RotationList mNotStabledVideoSignalList;

    /**
     * Pending stable-signal timeout. It is set to null when it fires, so later cancel calls skip
     * it.
     */
    private CountDownTimer cStableDetectionTimeOut = null;
    /**
     * Casper-only one-shot permission to capture the non-recent front source when it has no cached
     * image. It is cleared when the cache of front source 7 or 9 is removed while that source is
     * not the most recent.
     */
    private boolean mbAttemptToCollectOnceOnLessRecentFrontSource = false;

    private HashMap<Integer, ThumbnailTimeouts> mSignalToDetectionTimeOutMap;

    /**
     * Counts failed and all-black captures for the current source. It is reset to 0 whenever a new
     * source starts.
     */
    private int mNumberOfCaptureRetry = 0;

    /**
     * Marks that the next capture result also answers a freeze-frame request.
     */
    private boolean mIsFreezeFrameInAction = false;
    /**
     * Marks that the next capture result also answers a recent-thumbnail request for
     * mVideoSourceOfRecent.
     */
    private boolean mIsCaptureRecentThumbnailInAction = false;

    /**
     * Scheduled recent-thumbnail retries still allowed. 0 stops rescheduling.
     */
    private int mIRetryCounterForCollectingRecentThumbnails = 0;
    private int mVideoSourceOfRecent = 0;
    /**
     * Starts as 7, so source 7 counts as the most recent front source until
     * setMostRecentFrontSource is called.
     */
    private int mMostRecentFrontSource = 7;

    /**
     * Holds only the recent-thumbnail retry runnable, so removeCallbacksAndMessages(null) cancels
     * any pending retry.
     */
    private Handler mScheduleToRetryCapturingRecentHandler;

    /**
     * DONE is idle; WAIT_FOR_BITMAP_REQUEST means the active source was unusable and the machine
     * waits for addVideoSourceToCapture; WAIT_FOR_STABLE_ACTIVE_SIGNAL means a timeout is armed;
     * CAPTURE_ACTIVE_SIGNAL means a screenshot was requested.
     */
    private enum FSMState {
        DONE,
        WAIT_FOR_BITMAP_REQUEST,
        WAIT_FOR_STABLE_ACTIVE_SIGNAL,
        CAPTURE_ACTIVE_SIGNAL,
    };

    /**
     * Builds the per-source timeout table. Keys 1, 2, 7, 4 and 5 are always present, and extra
     * keys depend on the board. StartToWaitForActiveSignal reads this table for every source it
     * waits on.
     */
    PreviewManager(ISMARTVideoSwitcherService svss, ISubscriptionTracker st, Context context) {
        mBitmapsContainer = new HashMap<Integer, Bitmap>();
        mUnstableSignalCounter = new HashMap<Integer, Integer>();
        mPhysicallyConnectSignalList = new RotationList();
        mNotStabledVideoSignalList = new RotationList();
        mSvss = svss;
        mSubscriptionTracker = st;

        // mScreenCaptureHandlerMessenger is a field initializer, and field initializers run before
        // the constructor body, so it is already non-null here.
        mScreenCaptureHandler = new ScreenCaptureHandler(mScreenCaptureHandlerMessenger, mSvss, context);

        mSignalToDetectionTimeOutMap = new HashMap<Integer, ThumbnailTimeouts>();
        mSignalToDetectionTimeOutMap.put(1, new ThumbnailTimeouts("hdmi1", ThumbnailTimeouts.LEGACY_HDMI1));
        mSignalToDetectionTimeOutMap.put(2, new ThumbnailTimeouts("hdmi2", ThumbnailTimeouts.LEGACY_HDMI2));
        mSignalToDetectionTimeOutMap.put(7, new ThumbnailTimeouts("hdmi3", ThumbnailTimeouts.LEGACY_HDMI3));
        mSignalToDetectionTimeOutMap.put(4, new ThumbnailTimeouts("vga1", ThumbnailTimeouts.LEGACY_VGA));
        mSignalToDetectionTimeOutMap.put(5, new ThumbnailTimeouts("ops1", ThumbnailTimeouts.LEGACY_OPS));
        // Only the first matching board check adds entries. The Dragon and Moose entries reuse the
        // HDMI2 defaults, while the USB-C entry reads the hardware description.
        if (BoardUtils.isDragon()) {
            mSignalToDetectionTimeOutMap.put(8, ThumbnailTimeouts.LEGACY_HDMI2);
            mSignalToDetectionTimeOutMap.put(9, ThumbnailTimeouts.LEGACY_HDMI2);
        } else if (BoardUtils.isMoose()) {
            mSignalToDetectionTimeOutMap.put(9, ThumbnailTimeouts.LEGACY_HDMI2);
            mSignalToDetectionTimeOutMap.put(10, ThumbnailTimeouts.LEGACY_HDMI2);
        } else if (BoardUtils.isUSBCSupported()) {
            mSignalToDetectionTimeOutMap.put(9, new ThumbnailTimeouts("usbc1", ThumbnailTimeouts.LEGACY_HDMI2));
        }

        // Binds to the calling thread's looper, the same thread the timers and result handler run
        // on.
        mScheduleToRetryCapturingRecentHandler = new Handler();
    }

    /**
     * Starts a round only from DONE; calls in any other state are ignored. If the current input is
     * usable it is captured first without switching. Otherwise the state becomes
     * WAIT_FOR_BITMAP_REQUEST, and later addVideoSourceToCapture calls drive the round.
     */
    @Override
    public void startCaptureAllInputVideoBitmaps(boolean bIncludeOpsSignal) {
        boolean debugging = getDebugging();
        if(mState != FSMState.DONE) {
            return;
        }

        // Reset
        mScheduleToRetryCapturingRecentHandler.removeCallbacksAndMessages(null);
        // A new round drops any pending recent-thumbnail retry and both lists, but it keeps cached
        // bitmaps.
        mIRetryCounterForCollectingRecentThumbnails = 0;
        mPhysicallyConnectSignalList.clear();
        mNotStabledVideoSignalList.clear();

        try {
            mActiveVideoSource = retrieveActiveVideoSourceFromSystemService();
                if(debugging) {
                    Log.d(TAG, "Retrieve current video source: " + VideoSource.sReturnStringForVideoSource.get(mActiveVideoSource));
                }

            // The current source qualifies when it is physically connected and either OPS is
            // allowed by the caller or it is one of the selectable sources.
            if ( (bIncludeOpsSignal ||
                  (VideoSource.AvailableVideoSelectSources.contains(mActiveVideoSource))) &&
                  VideoService.mPhysicalConnectedSignals.contains(mActiveVideoSource) ) {
                // Already stable, so the source is added to the list and captured at once with a
                // fresh retry budget, skipping the timeout.
                if (mSvss.isActiveVideoSourceStabled()) {
                    if (debugging) {
                        Log.d(TAG, "Capture current video source because it is already stable: " +
                                                VideoSource.sReturnStringForVideoSource.get(mActiveVideoSource));
                    }
                    mPhysicallyConnectSignalList.add(mActiveVideoSource);
                    // Fresh retry budget for the source being captured.
                    mNumberOfCaptureRetry = 0;
                    changeFSMState(FSMState.CAPTURE_ACTIVE_SIGNAL);
                    mScreenCaptureHandler.startScreenCapture();
                } else {
                    if (debugging) {
                        Log.d(TAG, "Wait for the current video source to be stable: " +
                                                VideoSource.sReturnStringForVideoSource.get(mActiveVideoSource));
                    }
                    mNumberOfCaptureRetry = 0;
                    // The source is not added to the just-cleared connected list, so its size is 0
                    // and the wait uses the longer retries timeout.
                    StartToWaitForActiveSignal();
                }
            } else {
                if (debugging) {
                    Log.d(TAG, "Not using the retrieved current video source since it is either not connected now and Android OPS.");
                }
                // Nothing is started here; the round continues only when addVideoSourceToCapture
                // is called.
                changeFSMState(FSMState.WAIT_FOR_BITMAP_REQUEST);
            }
        } catch (RemoteException e) {
                // If either remote call fails, the state stays as it was, normally DONE.
                Log.e(TAG, "Failed to make one of 2 AIDL calls");
        }
    }

    @Override
    public void stopCaptureInputVideoBitmaps() {

        boolean debugging = getDebugging();
        // Cancels only the step that is pending. The lists and cached bitmaps are kept.
        switch(mState) {
        case CAPTURE_ACTIVE_SIGNAL:
            if (debugging) {
                Log.d(TAG, "Stop screen capture in current active source.");
            }
            mScreenCaptureHandler.stopScreenCapture();
            break;
        case WAIT_FOR_STABLE_ACTIVE_SIGNAL:
            if (debugging) {
                Log.d(TAG, "Cancel to look for stable active source.");
            }
            if (cStableDetectionTimeOut != null) {
                cStableDetectionTimeOut.cancel();
            }
            break;
        }

        // After DONE, a late capture result skips the state-machine branch of the handler, which
        // requires CAPTURE_ACTIVE_SIGNAL. Freeze-frame and recent flags are still honoured.
        changeFSMState(FSMState.DONE);
    }

    /**
     * Duplicates already in either list are ignored. A source with no cached bitmap goes to the
     * connected list to be captured soon; a cached one goes to the not-stable list to be refreshed
     * later.
     */
    @Override
    public void addVideoSourceToCapture(int videoSource) {

        boolean debugging = getDebugging();

        if (!mNotStabledVideoSignalList.contains(videoSource) &&
            !mPhysicallyConnectSignalList.contains(videoSource)) {
            // Make sure that previously previewed thumbnails are regularly updated again.
            if(getScreenShotCache(videoSource) == null) {
                mPhysicallyConnectSignalList.add(videoSource);
                if(debugging) {
                    Log.d(TAG, "Current mPhysicallyConnectSignalList size is " + Integer.toString(mPhysicallyConnectSignalList.size()) + 
                            " after adding video source " + VideoSource.sReturnStringForVideoSource.get(videoSource));
                }
            } else {
                mNotStabledVideoSignalList.add(videoSource);
                if(debugging) {
                    Log.d(TAG, "Current mNotStabledVideoSignalList size is " + Integer.toString(mNotStabledVideoSignalList.size()) + 
                            " after adding video source " + VideoSource.sReturnStringForVideoSource.get(videoSource));
                }
            }

            // Starts detection only when idle, so a running cycle is not interrupted; it reaches
            // the new entry when it moves on.
            if(mState == FSMState.DONE || mState == FSMState.WAIT_FOR_BITMAP_REQUEST) {
                startNextStableSignalDetection();
            }
        }

    }

    /**
     * Drops the source from both lists, its cache and its timeout counter. If it was the source
     * being waited on or captured, the machine cancels that step and moves on.
     */
    @Override
    public void removeVideoSourceToCapture(int videoSource) {
        boolean debugging = getDebugging();
        if (mPhysicallyConnectSignalList.contains(videoSource)) {
            if (debugging) {
                Log.d(TAG, "Remove physical connection list: " + VideoSource.sReturnStringForVideoSource.get(videoSource));
            }
            mPhysicallyConnectSignalList.remove(videoSource);
        }

        if (mNotStabledVideoSignalList.contains(videoSource)) {
            if (debugging) {
                Log.d(TAG, "Remove not stable connection list: " + VideoSource.sReturnStringForVideoSource.get(videoSource));
            }
            mNotStabledVideoSignalList.remove(videoSource);
        }

        removeScreenShotCache(videoSource);
        removeUnstableSignalCounter(videoSource);

        // In DONE or WAIT_FOR_BITMAP_REQUEST there is nothing pending for this source.
        if (mActiveVideoSource == videoSource) {
            if (mState == FSMState.CAPTURE_ACTIVE_SIGNAL) {
                if (debugging) {
                    Log.d(TAG, "Stop screen capture for video source " + VideoSource.sReturnStringForVideoSource.get(videoSource));
                }
                mScreenCaptureHandler.stopScreenCapture();
                startNextStableSignalDetection();
            } else if (mState == FSMState.WAIT_FOR_STABLE_ACTIVE_SIGNAL) {
                if (debugging) {
                    Log.d(TAG, "Cancel look for stable status for video source " + VideoSource.sReturnStringForVideoSource.get(videoSource));
                }
                if (cStableDetectionTimeOut != null) {
                    cStableDetectionTimeOut.cancel();
                }
                startNextStableSignalDetection();
            }
        }

        // Keeps a later capture result from being reported as the recent thumbnail of an unplugged
        // source.
        if(mIsCaptureRecentThumbnailInAction && (videoSource == mVideoSourceOfRecent)) {
            mIsCaptureRecentThumbnailInAction = false;
        }
    }

    /**
     * Ignored unless a stable-signal wait is pending. The timer is cancelled first so its onFinish
     * cannot also advance the machine.
     */
    @Override
    public void activeStableSignalDetected() {
        if (mState == FSMState.WAIT_FOR_STABLE_ACTIVE_SIGNAL) {
            if (getDebugging()) {
                Log.d(TAG, "Start screen capture in current active source.");
            }
            if (cStableDetectionTimeOut != null) {
                cStableDetectionTimeOut.cancel();
            }
            changeFSMState(FSMState.CAPTURE_ACTIVE_SIGNAL);

            // Extra settling delay before capturing on Casper and Moose boards
            if (BoardUtils.isCasper())
            {
                // These sleeps block the calling thread, so nothing else queued on it runs until
                // capture starts.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }

            if (BoardUtils.isMoose()) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
            }

            mScreenCaptureHandler.startScreenCapture();

            // The signal came up, so earlier timeouts on this source no longer count toward the
            // report in incrementUnstableSignalCounter.
            removeUnstableSignalCounter(mActiveVideoSource);
        }
    }

    /**
     * Returns null when no thumbnail is cached for the source.
     */
    @Override
    public Bitmap getScreenShotCache(int videoSource) {
        return mBitmapsContainer.get(videoSource);
    }

    /**
     * Recycles the cached bitmap. Any receiver of that Bitmap, including subscribers that got it
     * by message, can no longer draw it.
     */
    @Override
    public void removeScreenShotCache(int videoSource) {
        if (mBitmapsContainer.containsKey(videoSource)) {
            if (getDebugging()) {
                Log.d(TAG, "Remove bitmap cache list: " + VideoSource.sReturnStringForVideoSource.get(videoSource));
            }
            if(mBitmapsContainer.get(videoSource) != null) {
                mBitmapsContainer.get(videoSource).recycle();
                mBitmapsContainer.remove(videoSource);
            } else {
                mBitmapsContainer.remove(videoSource);
            }
        }

        // Removing the cache of the non-recent front source re-enables the one-time capture in
        // shouldCaptureSource.
        if (videoSource != mMostRecentFrontSource) {
            if (videoSource == 7 ||
                videoSource == 9) {
                mbAttemptToCollectOnceOnLessRecentFrontSource = false;
            }
        }
    }

    /**
     * Runs outside the state machine. The result handler answers with message 26: arg1 1 with the
     * bitmap on success, arg1 0 on failure.
     */
    @Override
    public void freezeFrameRequest() {
        mIsFreezeFrameInAction = true;
        mScreenCaptureHandler.startScreenCapture();
    }

    /**
     * When idle with an unstable signal, reports failure at once and schedules a retry; when idle
     * and stable, captures now. When the machine is busy, nothing is started but the flag stays
     * set, so the machine's own next capture result can answer it if the source matches.
     */
    @Override
    public void recentScreenShotRequest(int videoSource, int NumOfRetry ) {

        mIsCaptureRecentThumbnailInAction = true;
        mVideoSourceOfRecent = videoSource;
        mIRetryCounterForCollectingRecentThumbnails = NumOfRetry;

        // A new request replaces any retry still pending from an earlier one.
        mScheduleToRetryCapturingRecentHandler.removeCallbacksAndMessages(null);
        try {
            if (!mSvss.isActiveVideoSourceStabled() && mState == FSMState.DONE) {
                Message msg = Message.obtain(null, 32, mVideoSourceOfRecent, 0);
                mSubscriptionTracker.sendMsgToSubscriptors(msg);
                // The flag is cleared before rescheduling; the retry runnable sets it again when
                // it actually captures.
                mIsCaptureRecentThumbnailInAction = false;
                rescheduleToCaptureRecent(DELAY_TO_CAPTURE_THUMBNAIL);
            } else if (mState == FSMState.DONE) {
                mScreenCaptureHandler.startScreenCapture();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to make one of 2 AIDL calls");
            mIsCaptureRecentThumbnailInAction = false;
        }
    }

    /**
     * The first timeout stores 1 silently. Each later timeout before a reset sends message 34 for
     * the source and drops its cached thumbnail; for example, a second consecutive timeout stores
     * 2 and reports.
     */
    private void incrementUnstableSignalCounter(int videoSource) {
        boolean debugging = getDebugging();
        if(!mUnstableSignalCounter.containsKey(videoSource)) {
            mUnstableSignalCounter.put(videoSource, 1);
            if (debugging) {
                Log.d(TAG, "SleepCounter = 1 for video source: " + VideoSource.sReturnStringForVideoSource.get(videoSource));
            }
        } else {
            Integer sleepCounter = mUnstableSignalCounter.get(videoSource);
            if(sleepCounter + 1 > 1) {
                Message msg = Message.obtain(null, 34, videoSource, 0);
                mSubscriptionTracker.sendMsgToSubscriptors(msg);
                removeScreenShotCache(videoSource);
            }
            mUnstableSignalCounter.put(videoSource, sleepCounter + 1);
            if (debugging) {
                Log.d(TAG, "SleepCounter = " + (sleepCounter + 1) + " for video source: " + VideoSource.sReturnStringForVideoSource.get(videoSource));
            }
        }
    }

    /**
     * Safe to call for sources with no counter; it does nothing then.
     */
    private void removeUnstableSignalCounter(int videoSource) {
        if(mUnstableSignalCounter.containsKey(videoSource)) {
            if (getDebugging()) {
                Log.d(TAG, "Remove SleepCounter for video source: " + VideoSource.sReturnStringForVideoSource.get(videoSource));
            }
            mUnstableSignalCounter.remove(videoSource);
        }
    }

    /**
     * mState is updated before the remote call, so it changes even if publishing the property
     * fails.
     */
    private void changeFSMState(FSMState newState) {
        mState = newState;
        try {
             mSvss.setSystemPropertyString("com.norletor.inputlobby.state", newState.toString());
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to make AIDL call to setSystemPropertyString");
        }
    }

    /**
     * Only sources 7 and 9 are treated as front sources.
     */
    private boolean isFrontSource(int source) {
        switch (source) {
        case 7:
        case 9:
            return true;
        default:
            return false;
        }
    }

    /**
     * Swaps 7 and 9; any other source maps to itself.
     */
    private int otherFrontSource(int source) {
        switch (source) {
        case 7:
            return 9;
        case 9:
            return 7;
        default:
            return source;
        }
    }

    /**
     * Three values: 0 means not yet read, 1 means on, -1 means off.
     */
    private final AtomicInteger mDebugging = new AtomicInteger(0);

    /**
     * The property is read once and cached, so later changes are not seen by this instance. Any
     * non-empty value other than exactly "false", "no" or "0" enables logging; for example,
     * "FALSE" enables it because the comparison is case-sensitive. A missing or empty value, or a
     * failed read, caches off.
     */
    @Override
    public boolean getDebugging() {

        int state = mDebugging.get();

        if (state != 0) {
            return (state > 0);
        }

        boolean debugging = false;
        String value = null;
        try {
             value = mSvss.getSystemPropertyString("persist.input.debug");
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to make AIDL call to getSystemPropertyString");
        }

        if(value != null) {
            value = value.trim();
        }

        if (value != null && (value.length() > 0)) {

            if(value.equals("false") ||
               value.equals("no")    ||
               value.equals("0")) {
                debugging = false;
            } else {
                debugging = true;
            }
        }

        mDebugging.set(debugging ? 1 : -1);

        return debugging;
    }

    /**
     * Null until the first call reads the property; after that the value is fixed.
     */
    private final AtomicReference<Long> mOtherFrontSourceTimeout = new AtomicReference<Long> (null);

    /**
     * Value in milliseconds. For example, "60000" gives one minute, while "0", a negative number
     * or text falls back to 900000.
     */
    private long getOtherFrontSourceTimeout() {
        Long timeout = mOtherFrontSourceTimeout.get();
        if(timeout == null) {
            long value = 0L;
            String string = null;
			try {
                 string = mSvss.getSystemPropertyString("persist.input.front.timeout");
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to make AIDL call to getSystemPropertyString");
			}
            if (string != null && string.length() > 0) {
                try {
                    value = Long.parseLong(string);
                } catch (NumberFormatException e) {
                    Log.e(TAG,
                        "Property not a valid integer: persist.input.front.time: \"" + string + "\"");
                    value = 0L;
                }
            }
            if (value < 1) {
                value = DEFAULT_OTHER_FRONT_SOURCE_TIMEOUT;
            }
            timeout = value;
            mOtherFrontSourceTimeout.set(timeout);
        }
        return timeout;
    }

    /**
     * Wall-clock time at which startNextStableSignalDetection last switched to each front source.
     */
    private final HashMap<Integer, Long> mFrontSourceCaptureSystemTime = new HashMap<Integer, Long>();

    /**
     * Decides whether a candidate is worth switching to. Non-front sources, the most recent front
     * source, a front source whose partner is absent, and any source on non-Casper boards are all
     * accepted. On Casper with both front sources present, the non-recent one is taken only if the
     * clock went back, its last capture is older than the timeout, or once while it has no cache.
     */
    private boolean shouldCaptureSource(int source, long now) {

        String sourceName = VideoSource.sReturnStringForVideoSource.get(source);
        boolean debugging = getDebugging();
        if (!isFrontSource(source)) {
            if (debugging) {
                Log.i(TAG, "Will capture source " + sourceName + " because it is not a front source");
            }
            return true;
        }
        if (mMostRecentFrontSource == source) {
            if (debugging) {
                Log.i(TAG, "Will capture source " + sourceName +
                                " because it is the most recently selected front source");
            }
            return true;
        }
        // The partner counts as present while it is in either list.
        int other = otherFrontSource(source);

        // If the other front source is not even there, we should always
        // capture this one.

        if (!mPhysicallyConnectSignalList.contains(other) &&
            !mNotStabledVideoSignalList.contains(other)) {
            String otherName = VideoSource.sReturnStringForVideoSource.get(other);
            if (debugging) {
                Log.i(TAG, "Will capture source " + sourceName + " because the other front source (" + otherName + ") is not plugged in");
            }
            return true;
        }

        if (!BoardUtils.isCasper()) {
            if (debugging) {
                Log.i(TAG, "Since non-Casper doesn't have flickering problem on front io, Will capture source " + sourceName);
            }
            return true;
        }

        // A front source never captured has lastCapture 0, so delta equals the epoch time and
        // exceeds any realistic timeout; its first visit is therefore accepted.
        Long captureTime = mFrontSourceCaptureSystemTime.get(source);
        long lastCapture = (captureTime != null) ? captureTime : 0L;

        // If the clock has changed to the past, the last capture time is
        // meaningless. Pick this one now.

        if (now < lastCapture) {
                if (debugging) {
                    Log.i(TAG, "Will capture source " + sourceName + " because system time changed");
                }
                return true;
        }

        // For example, with the default timeout, a source last captured 10 minutes ago gives delta
        // 600000, which is below 900000, so the check falls through.
        long delta = now - lastCapture;

        // If it has been too long since this source was last captured,
        // pick it again.

        if (delta > getOtherFrontSourceTimeout()) {
            if (debugging) {
                Log.i(TAG, "Will capture source " + sourceName + " because it has been too long since it was last captured");
            }
            return true;
        }

        // Setting the flag makes this a single allowance until removeScreenShotCache clears it.
        if (!mbAttemptToCollectOnceOnLessRecentFrontSource &&
             getScreenShotCache(source) == null) {
            mbAttemptToCollectOnceOnLessRecentFrontSource = true;
            if (debugging) {
                Log.i(TAG, "Since there is no image cache for the new connection, Will capture source " + sourceName + " once");
            }
            return true;
        }

        if(debugging) {
            Log.i(TAG, "Won't capture source " + sourceName + " this time");
        }
        return false;
    }


    /**
     * Examines at most two candidates. A declined one is moved to the not-stable list so the
     * second pick differs. After two picks, the last one is used whatever shouldCaptureSource
     * said. The chosen source is then switched to and a stable-signal wait is armed.
     */
    private void startNextStableSignalDetection() {

        boolean debugging = getDebugging();
        long now = System.currentTimeMillis();

        for (int i = 0; i < 2; i++) {
            // Static flag checked on each pick. When it is set, the round ends in DONE without
            // switching input.
            if(VideoSelectActivity.mbStopCollectingThumbnails) {
                changeFSMState(FSMState.DONE);
                if(debugging) {
                    Log.d(TAG, "Input switching in on the way, stop switching input for collecting thumbnails");
                }
                return;
            }

            // Connected sources are preferred; the not-stable list is used only when the connected
            // list is empty.
            if (!mPhysicallyConnectSignalList.isEmpty() ||
                !mNotStabledVideoSignalList.isEmpty()) {

                // Get the next physically connected source or the next unstable one
                // if there are no physically connected ones.
                //
                if (!mPhysicallyConnectSignalList.isEmpty()) {
                    mActiveVideoSource = mPhysicallyConnectSignalList.getNext();
                    if (debugging) {
                        Log.d(TAG, "Pick up from physical connection list for setting next active source: " +
                                VideoSource.sReturnStringForVideoSource.get(mActiveVideoSource));
                    }
                } else {
                    mActiveVideoSource = mNotStabledVideoSignalList.getNext();
                    if (debugging) {
                        Log.d(TAG, "Pick up from not stable list for setting next active source: " +
                                VideoSource.sReturnStringForVideoSource.get(mActiveVideoSource));
                    }
                }

                // If this is one that we should grab a thumbnail of, stop looking
                // and select it. Otherwise, move to the next one.
                //
                if (shouldCaptureSource(mActiveVideoSource, now)) {
                    break;
                }

                // Moving a declined source out of the connected list keeps it from being offered
                // again first.
                if (mPhysicallyConnectSignalList.contains(mActiveVideoSource)) {
                    mPhysicallyConnectSignalList.remove(mActiveVideoSource);
                    mNotStabledVideoSignalList.add(mActiveVideoSource);
                }

            } else {
                // Both lists are empty, so the round is over.
                changeFSMState(FSMState.DONE);
                if (debugging) {
                    Log.d(TAG, "Leaving startNextStableSignalDetection with: " + mState.toString());
                }
                return;
            }
        }

        // Recording the time at the switch means the front-source timeout is measured from the
        // last switch, even if that capture later fails.
        try {
            if(isFrontSource(mActiveVideoSource)) {
                mFrontSourceCaptureSystemTime.put(mActiveVideoSource, now);
            }
            mSvss.SetVideoSource(mActiveVideoSource, true, 0);
            // Static fields on VideoService record that this switch came from the preview cycle.
            VideoService.sLastVideoSourceSetByPreviewManager = mActiveVideoSource;
            VideoService.sLastSourceIssueActiveSourceCommand = 0;
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to make AIDL call to SetVideoSource " + VideoSource.sReturnStringForVideoSource.get(mActiveVideoSource));
        }

        // Each newly selected source gets a fresh budget for failure and black-screen retries.
        mNumberOfCaptureRetry = 0;
        StartToWaitForActiveSignal();
    }


    /**
     * Sets the waiting state and arms a one-shot timeout. The timeout is normal while the
     * connected list has entries, otherwise retries; for example, source 1 with defaults waits
     * 4000 ms normally and 20000 ms in the revisit pass.
     */
    private void StartToWaitForActiveSignal() {
        changeFSMState(FSMState.WAIT_FOR_STABLE_ACTIVE_SIGNAL);

        ThumbnailTimeouts timeouts = mSignalToDetectionTimeOutMap.get(mActiveVideoSource);
        int timeOutValue = timeouts.normal;
        String which = "normal";

        if (mPhysicallyConnectSignalList.size() == 0) {
            timeOutValue = timeouts.retries;
            which = "retry";
        }

        if (getDebugging()) {
            Log.d(TAG, "Using " + which + " timeout value: " + Integer.toString(timeOutValue) + " ms");
        }

        // Interval equals the total so ticks carry no work; only onFinish matters.
        // activeStableSignalDetected cancels it when the signal comes up first.
        cStableDetectionTimeOut = new CountDownTimer(timeOutValue, timeOutValue) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Log.w(TAG, "Video signal is not available.");
                cStableDetectionTimeOut = null;
                // On timeout the source is counted, demoted to the not-stable list and skipped in
                // favour of the next one.
                incrementUnstableSignalCounter(mActiveVideoSource);
                mPhysicallyConnectSignalList.remove(mActiveVideoSource);
                mNotStabledVideoSignalList.add(mActiveVideoSource);
                startNextStableSignalDetection();
            }
        }.start();
    }

    /**
     * Tests bitmaps for an all-black image with pooled pixel arrays, one per resolution, kept
     * most-recently-used first so repeated checks at the same size do not allocate.
     */
    private static class AllBlackChecker {
        // Upper bound on the total bytes of pooled pixel buffers
        static final int MAX_SIZE_BYTES = 41848832;

        /**
         * One reusable ARGB array for a width by height image. size is its byte count; for
         * example, 1920x1080 gives 8294400.
         */
        private static class Pixels {
            final int width;
            final int height;
            final int size;
            final int[] pixels;

            Pixels(int w, int h) {
                width = w;
                height = h;
                size = width * height * 4;
                pixels = new int[width * height];
            }

            /**
             * hashCode uses size and equals compares dimensions; equal dimensions always give
             * equal size, so the two stay consistent.
             */
            @Override
            public int hashCode() {
                return size;
            }

            @Override
            public boolean equals(Object obj) {
                if (obj == null || !(obj instanceof Pixels)) {
                    return false;
                }
                Pixels p = (Pixels) obj;
                return p.width == width && p.height == height;
            }

            @Override
            public String toString() {
                return "Pixels[" + Integer.toString(width) + "x" + Integer.toString(height) + "]";
            }

            /**
             * Reads every pixel and returns false at the first one that is not fully opaque or has
             * any channel above black. With black 16, 0xFF101010 passes but 0xFF111010 fails on
             * red 17. The "all black" line is logged even when debugging is off.
             */
            boolean test(Bitmap bmp, int black, boolean debugging) {
                int i = 0;
                int a, r, g, b;
                bmp.getPixels(pixels, 0, width, 0, 0, width, height);
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        a = (pixels[i] >>> 24) & 0xFF;
                        r = (pixels[i] >>> 16) & 0xFF;
                        g = (pixels[i] >>>  8) & 0xFF;
                        b = (pixels[i]       ) & 0xFF;

                        if (a != 0xFF || r > black || g > black || b > black) {
                            if (debugging) {
                                Log.d(TAG, "Non-black pixel ARGB(#" + Integer.toHexString(pixels[i]) + ") at [" + Integer.toString(x) + "," + Integer.toString(y) + "]");
                            }
                            return false;
                        }
                        i++;
                    }
                }
                Log.i(TAG, "Bitmap is all black <= " + Integer.toString(black));
                return true;
            }

        }

        /**
         * Front is most recently used; eviction takes from the back.
         */
        private final LinkedList<Pixels> mBuffers = new LinkedList<Pixels>();

        /**
         * Returns null for an empty bitmap. An exact size match is moved to the front and reused.
         * Otherwise the new buffer's bytes plus all pooled bytes are summed, the oldest buffers
         * are dropped until the total fits or the pool is empty, and a new buffer is added at the
         * front. A single image larger than the limit empties the pool and is still allocated.
         */
        private synchronized Pixels getBuffer(Bitmap bmp) {

            int width = bmp.getWidth();
            int height = bmp.getHeight();

            if (width < 1 || height < 1) {
                return null;
            }

            int size = width * 4 * height;

            boolean top = true;
            for(Iterator<Pixels> it = mBuffers.iterator(); it.hasNext(); ) {
                Pixels buf = it.next();
                if (buf.width == width && buf.height == height) {
                    if (!top) {
                        it.remove();
                        mBuffers.offerFirst(buf);
                    }
                    return buf;
                }
                top = false;
                size += buf.size;
            }

            while (size > MAX_SIZE_BYTES && !mBuffers.isEmpty()) {
                Pixels buf = mBuffers.removeLast();
                size -= buf.size;
                Log.d(TAG, "Discard buffer: " + buf.toString());
            }

            Pixels buf = new Pixels(width, height);
            mBuffers.offerFirst(buf);
            Log.d(TAG, "Acquire buffer: " + buf.toString());
            return buf;
        }

        boolean test(Bitmap bmp, int black, boolean debugging) {
            Pixels buf = getBuffer(bmp);
            // A bitmap with no pixels gets no buffer and counts as all black.
            return (buf != null) ? buf.test(bmp, black, debugging) : true;
        }
    }

    final AllBlackChecker mAllBlackChecker = new AllBlackChecker();

    /**
     * The threshold and debug flag are both cached after their first property read.
     */
    boolean isAllBlack(Bitmap bmp) {
        return mAllBlackChecker.test(bmp, getBlackThreshold(), getDebugging());
    }

    /**
     * Returns a copy of the bitmap with a UTC timestamp and the source string drawn in blue at the
     * top-left; the original is left unchanged.
     */
    private Bitmap addTextToBitmap(Bitmap originalBitmap, String videoSourceString) {
        Bitmap newBitmap;
        // Locale.US keeps the digits ASCII whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String captionString = sdf.format(new Date()) + " - video source #" + videoSourceString;

        newBitmap = originalBitmap;
        if(captionString != null){
            // For some bitmap, getConfig() is returning null. Then, Bitmap.createBitmap()
            // would throw exception
            Bitmap.Config config = originalBitmap.getConfig();
            if(config == null) {
                config = Bitmap.Config.ARGB_8888;
            }
            // The copy has the original's size, so the caption is drawn over the picture rather
            // than added beside it.
            newBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), config);

            Canvas newCanvas = new Canvas(newBitmap);
            newCanvas.drawBitmap(originalBitmap, 0, 0, null);
            Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintText.setColor(Color.BLUE);
            paintText.setTextSize(50);
            paintText.setStyle(Paint.Style.FILL);
            paintText.setShadowLayer(10f, 10f, 10f, Color.BLACK);

            Rect rectText = new Rect();
            paintText.getTextBounds(captionString, 0, captionString.length(), rectText);

            // drawText takes the baseline as y, so using the text bounds' height places the glyphs
            // just inside the top edge.
            newCanvas.drawText(captionString, 0, rectText.height(), paintText);
        }

        return newBitmap;
    }

    /**
     * Null until the first call reads the property; after that the value is fixed.
     */
    private final AtomicReference<Integer> mBlackLevel = new AtomicReference<Integer> (null);

    /**
     * Accepts -1 through 256 and uses 16 otherwise. At -1 no pixel can count as black, since
     * channels are at least 0; at 255 or 256 every opaque pixel counts as black.
     */
    private int getBlackThreshold() {
        Integer level = mBlackLevel.get();
        if (level == null) {
            String string = null;
            try {
                 string = mSvss.getSystemPropertyString("persist.input.black");
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to make AIDL call to getSystemPropertyString");
            }
            // MIN_VALUE marks "not set" and is always out of range, so it falls through to the
            // default.
            int value = Integer.MIN_VALUE;
            if (string != null && string.length() > 0) {
                try {
                    value = Integer.parseInt(string);
                } catch (NumberFormatException e) {
                    Log.e(TAG,
                        "Can't parse persist.input.black : \"" + string + "\"");
                    value = Integer.MIN_VALUE;
                }
            }
            if (value < -1 || value > 256) {
                value = DEFAULT_BLACK_LEVEL;
            }
            level = value;
            mBlackLevel.set(level);
            if (getDebugging()) {
                Log.d(TAG, "Black level: " + Integer.toString(value));
            }
        }
        return level;
    }

    /**
     * Returns 0 if the remote call fails. Callers compare the result with real sources, so a
     * failure reads as a source mismatch.
     */
    private int retrieveActiveVideoSourceFromSystemService() {

        int rCurrentActiveSource = 0;

        try {
            rCurrentActiveSource = mSvss.getCurrentActiveVideoSource();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to make AIDL call to retrieve actvie video source");
        }

        return rCurrentActiveSource;
    }

    /**
     * The value is read by shouldCaptureSource and removeScreenShotCache.
     */
    @Override
    public void setMostRecentFrontSource(int source) {
        mMostRecentFrontSource = source;
        Log.i(TAG, "Most-recent front source is now: " + VideoSource.sReturnStringForVideoSource.get(source));
    }

    /**
     * Cancels any pending retry, then gives up (counter 0) if no retries remain or the current
     * input differs from the requested one; requested 6 with current 5 is accepted as a match.
     * Otherwise it posts a retry after the delay.
     */
    private void rescheduleToCaptureRecent(long timeIntervalInMillSec) {

        boolean debugging = getDebugging();

        mScheduleToRetryCapturingRecentHandler.removeCallbacksAndMessages(null);
        int currentVideoSource = retrieveActiveVideoSourceFromSystemService();
        if(mIRetryCounterForCollectingRecentThumbnails == 0 ||
           ((currentVideoSource != mVideoSourceOfRecent) &&! (mVideoSourceOfRecent == 6 && currentVideoSource == 5))) {
           if (debugging) {
               Log.d(TAG, "Cancel to schedule to retry on collecting recent thumbnails; set mIRetryCounterForCollectingRecentThumbnails = 0.");
           }
           mIRetryCounterForCollectingRecentThumbnails = 0;
        } else {
           if (debugging) {
               Log.d(TAG, "Schedule to retry collecting recent thumbnails of " +
                  VideoSource.sReturnStringForVideoSource.get(mVideoSourceOfRecent) + " - attempt # " +
                  (RETRY_ON_COLLECTING_RECENT_THUMBNAILS - mIRetryCounterForCollectingRecentThumbnails + 1));
           }
           // The runnable checks the counter, stability and source again, because the input may
           // change during the delay.
           Runnable scheduleToCaptureRecent = new Runnable() {
              @Override
              public void run() {
                  int currentVideoSource = retrieveActiveVideoSourceFromSystemService();
                  if(debugging) {
                      Log.d(TAG, "start collecting recent thumbnails of " +
                          VideoSource.sReturnStringForVideoSource.get(mVideoSourceOfRecent) + " - attempt # " +
                          (RETRY_ON_COLLECTING_RECENT_THUMBNAILS - mIRetryCounterForCollectingRecentThumbnails + 1));
                  }
                  try {
                      if(!(mIRetryCounterForCollectingRecentThumbnails == 0) &&
                         mSvss.isActiveVideoSourceStabled() && ((currentVideoSource == mVideoSourceOfRecent) ||
                         ((mVideoSourceOfRecent == 6) && (currentVideoSource == 5)))) {
                          // Each retried capture consumes one retry; the first capture made by
                          // recentScreenShotRequest does not. For example, a request with 3 allows
                          // up to 3 retried captures after it.
                          mIRetryCounterForCollectingRecentThumbnails--;
                          mIsCaptureRecentThumbnailInAction = true;
                          mScreenCaptureHandler.startScreenCapture();
                      } else {
                          if (debugging) {
                              Log.d(TAG, "Preconditions are not meet; set mIRetryCounterForCollectingRecentThumbnails = 0.");
                          }
                          mIRetryCounterForCollectingRecentThumbnails = 0;
                      }
                  } catch (RemoteException e) {
                          Log.e(TAG, "Failed to make AIDL call to retrieve signal status; set mIRetryCounterForCollectingRecentThumbnails = 0.");
                          mIRetryCounterForCollectingRecentThumbnails = 0;
                  }
              }
           };

            mScheduleToRetryCapturingRecentHandler.postDelayed(scheduleToCaptureRecent, timeIntervalInMillSec);
        }
    }

    /**
     * Receives ScreenCaptureHandler results through the messenger. A single result is checked in
     * turn for the freeze-frame request, the recent-thumbnail request and the state machine, so
     * one capture can answer more than one of them.
     */
    private class ScreenCaptureIncomingMsgHandler extends Handler {
        @Override
        public void handleMessage(Message theMessage) {

            boolean debugging = getDebugging();
            switch(theMessage.what){
            case 4: // capture failed
                if (mIsFreezeFrameInAction) {
                    Message msg = Message.obtain(null, 26, 0, 0);
                    mSubscriptionTracker.sendMsgToSubscriptors(msg);
                    mIsFreezeFrameInAction = false;
                }
                if(mIsCaptureRecentThumbnailInAction) {
                    Log.w(TAG, "Favorite input: Failed to capture image for recent thumbnail.");
                    Message msg =Message.obtain(null, 32, mVideoSourceOfRecent, 0);
                    mSubscriptionTracker.sendMsgToSubscriptors(msg);
                    mIsCaptureRecentThumbnailInAction = false;
                    rescheduleToCaptureRecent(DELAY_TO_CAPTURE_THUMBNAIL);
                }
                // Failure while cycling: the first failure waits for the signal again; from the
                // second on, the source is demoted and the cycle moves on.
                if(mState == FSMState.CAPTURE_ACTIVE_SIGNAL) {
                    Log.w(TAG, "Failed to capture active signal screenshot: " + VideoSource.sReturnStringForVideoSource.get(mActiveVideoSource));
                    mNumberOfCaptureRetry++;
                    // Black-screen retries share this counter, so a failure after a black retry
                    // already has count 2 or more and gives up.
                    if(mNumberOfCaptureRetry < 2) {
                        Log.i(TAG, "Will try capture one more time");
                        StartToWaitForActiveSignal();
                    } else {
                        Log.i(TAG, "Give up on trying to capture");
                        mPhysicallyConnectSignalList.remove(mActiveVideoSource);
                        mNotStabledVideoSignalList.add(mActiveVideoSource);
                        startNextStableSignalDetection();
                    }
                }
                break;
            case 3: // captured bitmap delivered
                // Get new Message object from Library... Can not use "msg" object we are using
                // must copy it if we want
                if (mIsFreezeFrameInAction) {
                    // Copies the delivered object onto a new message so the incoming message is
                    // not reused.
                    if (theMessage.obj != null){
                        Message msg =Message.obtain(null, 26, 1, 0);
                        msg.obj = theMessage.obj;
                        mSubscriptionTracker.sendMsgToSubscriptors(msg);
                    }
                    mIsFreezeFrameInAction = false;
                }
                // The recent-thumbnail answer requires the input still to be the requested one,
                // with 6 requested and 5 current counted as a match.
                int currentVideoSource = retrieveActiveVideoSourceFromSystemService();
                if(mIsCaptureRecentThumbnailInAction && ((currentVideoSource == mVideoSourceOfRecent) ||
                   ((mVideoSourceOfRecent == 6) && (currentVideoSource == 5)))){
                    Log.d(TAG, "Favorite input: Successfully capture image for recent thumbnail.");
                    Message msg;
                    // A black image is reported as failure (arg2 0) and a retry is scheduled; a
                    // usable one goes out with arg2 1 and the bitmap.
                    if(!isAllBlack((Bitmap)theMessage.obj)) {
                        msg = Message.obtain(null, 32, mVideoSourceOfRecent, 1);
                        msg.obj = theMessage.obj;
                    } else {
                        msg =Message.obtain(null, 32, mVideoSourceOfRecent, 0);
                        rescheduleToCaptureRecent(DELAY_TO_CAPTURE_THUMBNAIL);
                    }
                    mSubscriptionTracker.sendMsgToSubscriptors(msg);
                    mIsCaptureRecentThumbnailInAction = false;
                }

                if(mState == FSMState.CAPTURE_ACTIVE_SIGNAL) {
                    // A null result skips storage, but the source is still demoted and the cycle
                    // moves on.
                    if (theMessage.obj != null) {
                        if (debugging) {
                            Log.d(TAG, "Screenshot captured from scaler lib - video source: " +
                                VideoSource.sReturnStringForVideoSource.get(mActiveVideoSource) +
                                ", # of attempt: " + Integer.toString(mNumberOfCaptureRetry+1));
                        }
                        // Up to three black results cause another wait. The counter goes 0 to 1 to
                        // 2 to 3, and at 3 the next result is stored even if black, so at most
                        // four captures are made per source.
                        if(isAllBlack((Bitmap)theMessage.obj) && mNumberOfCaptureRetry < 3) {
                            mNumberOfCaptureRetry++;
                            Log.i(TAG, "The captured screenshot is a black screen. Redo screen capture in attempt #" + Integer.toString(mNumberOfCaptureRetry+1));
                            StartToWaitForActiveSignal();
                            break;
                        }
                        // Stores only if the input did not change during the capture, so a
                        // thumbnail is never filed under the wrong source.
                        if (mActiveVideoSource == retrieveActiveVideoSourceFromSystemService()){
                                // add new bitmap to the list
                                Bitmap thumbnailImage = (Bitmap)theMessage.obj;
                                mBitmapsContainer.put(mActiveVideoSource, thumbnailImage);

                                // Pushes the new thumbnail to subscribers as message 15 with the
                                // source in arg1.
                                Message msg = Message.obtain(null, 15, mActiveVideoSource, 0);
                                msg.obj = thumbnailImage;
                                mSubscriptionTracker.sendMsgToSubscriptors(msg);

                            if (debugging) {
                                Log.d(TAG, "Bitmap updated for " + VideoSource.sReturnStringForVideoSource.get(mActiveVideoSource));
                            }
                            } else {
                                Log.e(TAG, "mActiveVideoSource doesn't equal to active vidoe source retrieved: " + VideoSource.sReturnStringForVideoSource.get(mActiveVideoSource));
                        }
                    }

                    // Demoting the captured source lets the next pick move on to another connected
                    // source.
                    if(mPhysicallyConnectSignalList.contains(mActiveVideoSource)) {
                        mPhysicallyConnectSignalList.remove(mActiveVideoSource);
                        mNotStabledVideoSignalList.add(mActiveVideoSource);
                    }

                    startNextStableSignalDetection();
                }
                break;
            }
        }
    }

    /**
     * Created by a field initializer on the constructing thread, so its handler runs on that
     * thread's looper. The constructor hands it to ScreenCaptureHandler.
     */
    Messenger mScreenCaptureHandlerMessenger = new Messenger(new ScreenCaptureIncomingMsgHandler());
}
