/*
 * Keeps the MCU's touch hit-test regions in step with what is on screen: the input video's area,
 * the black bars around it, the toast area and a freeze-frame area. Each region is a
 * TOUCH_HITTEST_RECT sent to the MCU service through IServiceConnector, as message 801 to add and
 * 802 to remove. The last region sent of each kind is kept in a field so it can be removed before
 * a replacement is sent. An active window with zero width or height is not registered; instead
 * message 27 goes to the video service after a delay.
 */
package com.norletor.videoinput;

import android.graphics.Rect;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.norletor.commonframework.hardware.Hardware;
import com.norletor.libspm.SPMMessageHandler.HITTEST_Z_ORDER_PRIORITY;
import com.norletor.libspm.SPMMessageHandler.TOUCH_AREA;
import com.norletor.libspm.SPMMessageHandler.TOUCH_HITTEST_RECT;
import com.norletor.libspm.SPMMessageHandler.VIDEO_INPUT_PORT;
import com.norletor.videoinput.service.IActivityMethods;

public class TouchRectHandler
{
	static final String TAG = "TouchRectHandler";
    private static final String INPUT_BARS_HITTEST_ID = "com.smart.monitorviewactivity.MonitorViewActivity.Bars";
    private static final String INPUT_RECT_HITTEST_ID = "com.smart.monitorviewactivity.MonitorViewActivity";
    private static final String FREEZE_FRAME_RECT_HITTEST_ID = "com.norletor.smartcurtain.FreezeFrame";
    private static final String TOAST_RECT_HITTEST_ID = "com.smart.monitorviewactivity.ToastView";
    // Waiting time when trying to query the active window.
    public static final int ACTIVE_WINDOW_QUERY_TIME = 50;
    public static final int ACTIVE_WINDOW_REQUERY_TIME = 300;
    /**
     * Read once at class load; when the hardware flag "touchscreen.hittest.noblackbars" is true,
     * the bars region is never sent.
     */
    private static final boolean SHOULD_SEND_BLACK_BARS = !Hardware.boolValue("touchscreen.hittest.noblackbars");

    /**
     * Input region currently registered with the MCU, or null when none;
     * removeActiveWindowForSelectedVideoSource removes and clears it together with the bars
     * region.
     */
    private TOUCH_HITTEST_RECT mInputHittestRect = null;
    private TOUCH_HITTEST_RECT mInputBarsHittestRect = null;
    private TOUCH_HITTEST_RECT mToastHittestRect = null;
    private TOUCH_HITTEST_RECT mHittestRect = null;

    private IServiceConnector mServiceonnector = null;
    private IActivityMethods mActivityMethods = null;
    private CountDownTimer mDelayTimer = null;
    /**
     * Last accepted active window and input, in the caller's coordinates before scaling; used to
     * drop duplicate reports, and reset to an empty Rect and NONE on removal.
     */
    private Rect mCurrentTouchRect = new Rect();
    private VIDEO_INPUT_PORT mCurrentInput = VIDEO_INPUT_PORT.NONE;
    
    public TouchRectHandler(IServiceConnector serviceConnector, IActivityMethods actMethods)
    {
    	mServiceonnector = serviceConnector;
    	mActivityMethods = actMethods;
    }
    
    public void reportActiveWindowForSelectedVideoSource(Rect activeWindow, VIDEO_INPUT_PORT input)
    {
        // Sanity check
        if( (activeWindow.width() == 0) ||
            (activeWindow.height() == 0))
        {
            Log.e(TAG, "Invalid touch rect set: activeWindowWidth="+activeWindow.width()+";activeWindowHeight="+activeWindow.height());
            // An empty window is rejected and a new query is scheduled after 300 ms, leaving the
            // current regions in place.
            queryActiveWindow(ACTIVE_WINDOW_REQUERY_TIME);
            return;
        }
        
        // An equal window and input mean the regions already sent still match, so nothing is
        // re-sent.
        if(mCurrentTouchRect.equals(activeWindow) && mCurrentInput == input)
        {
        	Log.d(TAG, "! Ignore new activeWindow since it is same as the current touch rect and input set !");
        	return;
        }

        // Removes the previous input and bars regions first, so each report leaves at most one of
        // each registered by this handler.
        removeActiveWindowForSelectedVideoSource();

        mCurrentTouchRect = new Rect(activeWindow);
        mCurrentInput = input;
        // Example: on a 1920x1080 display, an active window (160,0)-(1760,900) scales by
        // 1920/(2*160+1600) = 1.0 and 1080/(0+900) = 1.2, giving (160,0)-(1760,1080).
        final Rect rect = convertActiveWindowToAndroidScale(activeWindow);

        // Now send touch rects to the MCU according to the current active window
        Log.d(TAG, "Convert touch Rects for activeWindow to Android window scale: left="+rect.left+"; top="+rect.top+"; activeWindow: WIDTH="+rect.width()+"; HEIGHT="+rect.height());

        // Send a rect covering the whole screen including the black bars
        if ((rect.left > 0 || rect.top > 0) && SHOULD_SEND_BLACK_BARS)
        {
            // Because the conversion treats the window as centred, left+right and top+bottom give
            // the full screen, (0,0)-(1920,1080) in the example; bars are sent only when the
            // window leaves a margin.
            mInputBarsHittestRect = new TOUCH_HITTEST_RECT();
            final TOUCH_AREA sourceSpace = new TOUCH_AREA(0, 0, rect.left + rect.right, rect.top + rect.bottom);
            mInputBarsHittestRect.sourceSpace = sourceSpace;
            mInputBarsHittestRect.destinationSpace = null;
            mInputBarsHittestRect.sID = INPUT_BARS_HITTEST_ID;
            mInputBarsHittestRect.destinationPort = VIDEO_INPUT_PORT.NONE;
            mInputBarsHittestRect.iZPriority = HITTEST_Z_ORDER_PRIORITY.PRIORITY_EXTERNAL_INPUT_BARS;
            sendNewHittest(mInputBarsHittestRect);
        }
        
        // Use the rect for the input display and map it to a 0-origin destination
        mInputHittestRect = new TOUCH_HITTEST_RECT();
        final TOUCH_AREA sourceSpace = new TOUCH_AREA(rect.left, rect.top, rect.right, rect.bottom);
        final TOUCH_AREA destinationSpace = new TOUCH_AREA(0, 0, rect.left + rect.right, rect.top + rect.bottom);

        // When the window fills the screen, source and destination compare equal and
        // destinationSpace stays null; in the example, source (160,0)-(1760,1080) gets destination
        // (0,0)-(1920,1080).
        mInputHittestRect.destinationSpace = (sourceSpace.equals(destinationSpace) ? null : destinationSpace);
        mInputHittestRect.sourceSpace = sourceSpace;
        mInputHittestRect.sID = INPUT_RECT_HITTEST_ID;
        mInputHittestRect.bBlackBars = false;
        mInputHittestRect.destinationPort = input;
		mInputHittestRect.iZPriority = HITTEST_Z_ORDER_PRIORITY.PRIORITY_EXTERNAL_INPUT;
        Log.d(TAG, "Sending to port " + input.toString());
        sendNewHittest(mInputHittestRect);
    }

	public void queryActiveWindow(int delayInMs)
    {
  		// Cancelling any pending timer means only the latest request fires, after its own delay.
  		if(mDelayTimer != null)
  		{
  			mDelayTimer.cancel();  			
  		}
      // Count and interval are both delayInMs, so onTick does nothing and only onFinish matters.
      mDelayTimer = new CountDownTimer(delayInMs, delayInMs)
      {
          @Override
          public void onTick(long millisUntilFinished)
          {
          }

          @Override
          public void onFinish()
          {
              Log.d(TAG,"Send message to query active window.");
              mServiceonnector.sendMsgToVideoService(27, 0, 0);
              // Cleared after firing, so the next call has no timer to cancel.
              mDelayTimer = null;
          }
      }.start();
    }

	public void removeActiveWindowForSelectedVideoSource()
    {
        // Get rid of any old hittests for the input display and the bars
        Log.d(TAG, "Remove touch rects for active windows that include black bars");
        if (mInputHittestRect != null)
        {
            removeHittest(mInputHittestRect);
            mInputHittestRect = null;
        }
        if (mInputBarsHittestRect != null)
        {
            removeHittest(mInputBarsHittestRect);
            mInputBarsHittestRect = null;
        }
        // Resetting the remembered window and input lets the next report, even an identical one,
        // register regions again.
        mCurrentTouchRect = new Rect();
        mCurrentInput = VIDEO_INPUT_PORT.NONE;
    }

	public void reportToastsArea(Rect toastsArea)
	{
        // Sanity check
        if( (toastsArea.width() == 0) ||
            (toastsArea.height() == 0))
        {
            Log.e(TAG, "Invalid toasts area rect set: toastsAreaWidth="+toastsArea.width()+";toastAreasHeight="+toastsArea.height());
            // Unlike the active window, an empty toast area is not re-queried, and any existing
            // toast region stays registered.
            return;
        }

        removeToastsArea();

        // Now send touch rects to the MCU according to the current toasts area
        Log.d(TAG, "Set touch Rects for toastsArea: left="+toastsArea.left+"; top="+toastsArea.top+"; activeWindow: right="+toastsArea.right+"; bottom="+toastsArea.bottom);

        // Unlike the input regions, no iZPriority is assigned here.
        mToastHittestRect = new TOUCH_HITTEST_RECT();
        final TOUCH_AREA sourceSpace = new TOUCH_AREA(toastsArea.left, toastsArea.top, toastsArea.right, toastsArea.bottom);

        mToastHittestRect.destinationPort = VIDEO_INPUT_PORT.NONE;
        mToastHittestRect.sID = TOAST_RECT_HITTEST_ID;
        mToastHittestRect.sourceSpace = sourceSpace;
        mToastHittestRect.destinationSpace = null; // Set to destinationSpace if touch rect needs to be mapped
        sendNewHittest(mToastHittestRect);
    }

    public void removeToastsArea()
    {
        // Get rid of any old hittests for the toast area
        Log.d(TAG, "Remove touch rect for toasts area");
        if (mToastHittestRect != null)
        {
            removeHittest(mToastHittestRect);
            mToastHittestRect = null;
        }
    }

    // Messages to the McuService.
    private void sendNewHittest(TOUCH_HITTEST_RECT newRect)
    {
        Log.d(TAG, "Send SPM Hittest to MCU");
        // Message 801 carries the region as its payload; removeHittest sends the same object with
        // 802.
        mServiceonnector.sendMsgToMCUService(801, 0, 0, newRect, null);
    }

    private void removeHittest(TOUCH_HITTEST_RECT oldRect)
    {
        Log.d(TAG, "Send SPM Hittest Remove to MCU");
        mServiceonnector.sendMsgToMCUService(802, 0, 0, oldRect, null);
    }

    private Rect convertActiveWindowToAndroidScale(Rect activeWindow)
    {
        Rect androidWindow = new Rect();

        // Get the display dimension
        WindowManager wm = mActivityMethods.getWindowManagerFromActivity();
        Display display = wm.getDefaultDisplay();
        display.getRectSize(androidWindow);

        // Scale the displayed input according to the active window
        double windowHeightScale = (double)androidWindow.height() / (double)(activeWindow.top * 2 + activeWindow.height());
        // Both scales treat left and top as equal margins on each side, taking 2*left+width as the
        // full source width; the result fills the display only when the window is centred.
        double windowWidthScale = (double)androidWindow.width() / (double)(activeWindow.left * 2 + activeWindow.width());

        // The int casts truncate toward zero, so edges can land up to one pixel short.
        int left = (int)((double)activeWindow.left * windowWidthScale);
        int top = (int)((double)activeWindow.top * windowHeightScale);
        int right = (int)((double)activeWindow.right * windowWidthScale);
        int bottom = (int)((double)activeWindow.bottom * windowHeightScale);

        return new Rect(left, top, right, bottom);
    }
    
    /* Called for freezeframe
     * frozen = true: send a full-screen hittest rect for the freeze frame
     * frozen = false: remove the freeze frame hittest rect
     */
    public void setHitTestRectVisible(boolean frozen)
    {
    	Log.d(TAG, "setHitTestRectVisible for freezeframe: " + frozen);
    	if(frozen)
    	{
            mHittestRect = new TOUCH_HITTEST_RECT();
            // The freeze-frame region is a fixed 1920x1080 area, independent of the display size
            // read in the conversion above.
            final Rect selectedDisplayRect = new Rect(0,0,1920,1080);
            final TOUCH_AREA sourceSpace = new TOUCH_AREA(selectedDisplayRect.left, selectedDisplayRect.top, selectedDisplayRect.right, selectedDisplayRect.bottom);
   
            mHittestRect.destinationPort = VIDEO_INPUT_PORT.NONE;
            mHittestRect.sourceSpace = sourceSpace;
            mHittestRect.destinationSpace = null; // Set to destinationSpace if touch rect needs to be mapped
            mHittestRect.sID = FREEZE_FRAME_RECT_HITTEST_ID;
            sendNewHittest(mHittestRect);
    	}
    	else
    	{
  	      // Removes the most recently sent freeze-frame region; the field is not cleared.
  	      removeHittest(mHittestRect);
    	}
    }
  

}
