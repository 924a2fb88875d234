/*
 * Shows a stack of popup notifications at the bottom of the screen, one per external input device,
 * each offering to switch to that device or to be ignored. Up to five toasts sit in slots counted
 * from the bottom up, and each slot's Y offset is the offset below it plus that toast's height and
 * a spacing gap. A toast leaves on its ten-second timer, its ignore button, a kill request, or all
 * together on a switch or a picker-expanded broadcast. A single dismissal makes the toasts above
 * drop down with an animation, while a group dismissal removes them in place. After every show or
 * dismissal the covered screen rectangle, or the fact that none is left, goes to the
 * IToastFeedback, which must be set before any toast is shown.
 */
package com.norletor.videoinput.customviews;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norletor.lib.scaler.ServiceMessages.VideoSource;
import com.norletor.videoinput.IToastFeedback;
import com.norletor.videoinput.MonitorViewActivity;
import com.norletor.videoinput.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ToastView extends RelativeLayout {
	
	private static final String TAG = "ToastView";

	// Time in seconds that a toast exists before being dismissed
	private int dismissTime = 10;
	// Maximum number of toasts that can exist onscreen at once
	private static final int capacity = 5;
	/**
	 * Display size in pixels, read once at construction and used to turn bottom offsets into
	 * top-based screen coordinates.
	 */
	private Point screenSize;
	private int toastWidth;
	private float toastElevation;
	// The distance from the bottom of the screen to the lowest toast slot
	private int lowerYOffset;
	// The height of each toast slot in pixels, used in determining Y position
	private int [] toastHeights = new int [capacity];
	// The Y offset from the bottom of the screen of each toast slot
	private int [] toastYs = new int [capacity];
	// The toasts currently occupying each slot, from the bottom up
	private InputToast [] slots = new InputToast[capacity];

	// Maps the external deviceId's to an index in the list of InputToasts
	private HashMap <Integer, Integer> mIdMap;
	/**
	 * One entry per selectable video source, so each device index handed out by makeToast must
	 * stay below this count to get a toast.
	 */
	private final static int deviceCapacity = VideoSource.AvailableVideoSelectSources.size();
	private InputToast [] deviceToasts = new InputToast [deviceCapacity];
	
	/**
	 * Vertical gap in pixels between two stacked toasts.
	 */
	private int distance;
	
	// The view the toast popups are anchored to
	private final ToastView toastView = this;
	/**
	 * Used without a null check by reportToastedRegion and the switch button, so setToastFeedback
	 * has to run before makeToast.
	 */
	private IToastFeedback mToastFeedback = null;
	private static final String INTENT_PICKER_COLLAPSED = "com.norletor.scaler.systemui.channels.view.COLLAPSE";
	private static final String INTENT_PICKER_EXPANDED = "com.norletor.scaler.systemui.channels.view.EXPAND";
    /**
     * Both picker actions are registered, but only the expanded one clears the toasts here.
     */
    BroadcastReceiver mPickerUpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (intent.getAction().equals(INTENT_PICKER_EXPANDED)) {
        		Log.d(TAG, "receive intent picker expanded");
        		OnPause();
        	}
        }
    };
	
	public ToastView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeViews(context);
	}

	public ToastView(Context context, AttributeSet attrs) {
		super(context, attrs);
	    initializeViews(context);
	}
	
	public ToastView(Context context) {
		super(context);
		initializeViews(context);
	}
	
	private void initializeViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.toast_view, this);
		
		toastWidth = getResources().getDimensionPixelSize(R.dimen.toast_width);
		distance = getResources().getDimensionPixelSize(R.dimen.toast_distance);
		lowerYOffset = getResources().getDimensionPixelSize(R.dimen.toast_marginBottom);
		toastElevation = getResources().getDimensionPixelSize(R.dimen.toast_elevation);
		Log.d(TAG, "Resource pixel values: toastWidth(=752): "+toastWidth+", distance(=10) "+distance+", lowerYOffset(=14): "+lowerYOffset+", toastElevation(=3.0): "+toastElevation);
		
	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    screenSize = new Point();
	    display.getSize(screenSize);
	    
	    mIdMap = new HashMap<Integer, Integer>();
	    
        IntentFilter hookFilter = new IntentFilter();
        hookFilter.addAction(INTENT_PICKER_EXPANDED);
        hookFilter.addAction(INTENT_PICKER_COLLAPSED);
        // Registered on every construction; onDestroy is the only place it is unregistered, so the
        // owner needs to call it.
        getContext().registerReceiver(mPickerUpReceiver, hookFilter);
	}
	
	public void onDestroy () {
		getContext().unregisterReceiver(mPickerUpReceiver);
	}
	
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
    
	/**
	 * The loop stops at the first empty slot, so the highest occupied slot of the contiguous stack
	 * sets the top. Example with a 1080-pixel screen, a bottom offset of 14, a gap of 10 and two
	 * toasts 100 pixels tall: slot 1 sits at 124, so top = 1080 - 224 = 856 and bottom = 1066.
	 */
	private void reportToastedRegion() {
		if (slots[0] == null) {
			mToastFeedback.reportAllToastsDismissed();
			return;
		}
		// The rectangle is centred horizontally, matching popups shown with Gravity.BOTTOM and an
		// x of 0.
		int left = (screenSize.x - toastWidth) / 2;
		int right = (screenSize.x + toastWidth) / 2;
		

		int bottom = screenSize.y - lowerYOffset;
		int top = screenSize.y;
		for (int i = 0; i < capacity; ++i) {
			if (slots[i] == null) {
				break;
			}
			top = screenSize.y - (toastYs[i] + toastHeights[i]);
		}
    	mToastFeedback.reportTotalToastArea(new Rect(left, top, right, bottom));
	}

	/**
	 * Clears every device toast in place without drop animations, because all of them go at once.
	 */
	public void OnPause() {
		MonitorViewActivity.isScalerToastActive = false;
		for (int i = 0; i < deviceToasts.length; ++i) {
			if (deviceToasts[i] != null) {
				deviceToasts[i].dismissOnSwitch();
			}
		}
	}
	
	/**
	 * Unknown ids and devices with no toast on screen are ignored.
	 */
	public void killToast(int deviceId) {
		if (mIdMap.containsKey(deviceId)) {
			int index= mIdMap.get(deviceId);
			if (deviceToasts[index] != null) {
				deviceToasts[index].kill();
				MonitorViewActivity.isScalerToastActive = false;
			}
		}
	}
	
	public void makeToast(int deviceId, String portName, String deviceName, Drawable icon) {
		int index;
		if (mIdMap.containsKey(deviceId)) {
			index = mIdMap.get(deviceId);
		} else {
			// Indices are handed out in order of first appearance.
			index = mIdMap.size();
			mIdMap.put(deviceId,index);
		}
		
		// A device gets at most one toast at a time, and repeat calls while it is shown do
		// nothing. An index past the device capacity stays in the map, so that device never gets a
		// toast.
		if (index < deviceToasts.length && deviceToasts[index] == null) {
			String name;
			if (deviceName != null) {
				name = getContext().getString(R.string.custom_toast_str, deviceName, portName);
			} else {
				name = getContext().getString(R.string.default_toast_str, portName);
			}
			InputToast toast = new InputToast(deviceId, index, name, icon);
			// created() is false when all five slots were full; such a toast is thrown away and
			// the device may try again later.
			if (toast.created()) {
		    	MonitorViewActivity.isScalerToastActive = true;
				toast.show();
				deviceToasts[index] = toast;
			}
		}
	}
	
	public void setToastFeedback (IToastFeedback toastFeedback) {
		mToastFeedback = toastFeedback;
	}
	
	/**
	 * One popup tied to a device index and a stack slot, which owns its own timers and drop
	 * animation.
	 */
	private class InputToast implements ValueAnimator.AnimatorUpdateListener {
		private PopupWindow toast;
		private int slot;
		private int mId;
		private int mIndex;
		private Timer dismissTimer;
		private Timer killTimer;
		/**
		 * Distance from the bottom of the screen; the constructor adds each occupied lower slot's
		 * height plus the gap.
		 */
		private int yOffset = lowerYOffset;
		private ValueAnimator anim;
		private float mTension = 1.9f;
		private long mDropDuration = 320;
		private long mDropDelay = 250;
		
		public InputToast(int id, int index, String name, Drawable icon) {
			Log.v(TAG, "InputToast Constructor");
			mId = id;
			mIndex = index;
			
			// Get to correct slot
			slot = 0;
			// For example, with slot 0 holding a 100-pixel toast, a bottom offset of 14 and a gap
			// of 10, the new toast takes slot 1 at 14 + 100 + 10 = 124.
			while (slot < capacity && slots[slot] != null) {
				yOffset += toastHeights[slot] + distance;
				++slot;
			}
			
			// Leaves the popup unbuilt and marks this toast as not created.
			if (slot == capacity) {
				return;
			}
			toastYs[slot] = yOffset;
			slots[slot] = this;

			LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View customToast = inf.inflate(R.layout.custom_toast, null);
			customToast.findViewById(R.id.device_image).setBackground(icon);
			final InputToast that = this;
			((TextView) customToast.findViewById(R.id.device_name_text)).setText(name);
			Button dismissButton = (Button) customToast.findViewById(R.id.toast_ignore);
			dismissButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					that.dismiss();
				}
			});
			
			// Measures at the exact toast width with unbounded height so the slot height is known
			// before the popup is shown, since later slots stack on it.
			customToast.measure(View.MeasureSpec.makeMeasureSpec(toastWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			final int height = customToast.getMeasuredHeight();
			
			toastHeights[slot] = height;
			Button switchButton = (Button) customToast.findViewById(R.id.toast_switch);
			switchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mToastFeedback.enablePicker();
					mToastFeedback.reportSwitchRequest(mId);
					// Clears every slot through dismissOnSwitch, so nothing drops.
					for (int i = capacity-1; i >= 0; --i) {
						if (slots[i] != null) {
							slots[i].dismissOnSwitch();
						}
					}
				}
			});
			
			toast = new PopupWindow(customToast, toastWidth, LayoutParams.WRAP_CONTENT);
			if (slot == 0) {
				toast.setAnimationStyle(R.style.input_toast_entry);
			} else {
				toast.setAnimationStyle(R.style.input_toast_upper_slot);
			}
			toast.setElevation(toastElevation);
			
			// Sent whenever a toast is built, asking the channel picker to collapse.
			Intent intent = new Intent("com.norletor.scaler.systemui.channels.COLLAPSE_PICKER");
			intent.putExtra("com.norletor.scaler.systemui.channels.PICKER_DISABLE", false);
			getContext().sendBroadcast(intent);
		}
		
		public void show() {
			Log.v(TAG, "Showing Toast");
			if (slot == capacity) {
				return;
			}
			
			slots[slot] = this;
			
			// With Gravity.BOTTOM the y value is the distance up from the bottom edge.
			toast.showAtLocation(toastView, Gravity.BOTTOM, 0, yOffset);
			
			final Activity context = ((Activity) getContext());
			final InputToast that = this;
			// The timer fires on a background thread, so the dismissal is posted to the UI thread.
			// The view's context must be an Activity for this cast.
			dismissTimer = new Timer();
			dismissTimer.schedule(new TimerTask () {
	            @Override
	            public void run() {
	                context.runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                    	that.dismiss();
	                    }
	                });
	            }
	        }, dismissTime*1000);
			reportToastedRegion();
		}
				
		/**
		 * Safe to call more than once: a later call skips the popup work but still clears the
		 * device entry and reports the region.
		 */
		public void dismiss() {
			Log.d(TAG, "Dismiss");
			if (dismissTimer != null) {
				dismissTimer.cancel();
			}
			
			if (killTimer != null) {
				killTimer.cancel();
			}
			
			if (anim != null) {
				anim.cancel();
			}

			// the toast may already have been dismissed
			if (toast != null && toast.isShowing()) {
				toast.dismiss();
				slots[slot] = null;
				toast = null;
				// Only the toast directly above is told to drop; it passes the drop on to the
				// toasts above it.
				if (slot+1 < slots.length && slots[slot+1] != null) {
					slots[slot+1].drop();
				}
			}
			
			// Frees the device so a later makeToast for it can show a new toast.
			deviceToasts[mIndex] = null;
			
			reportToastedRegion();
		}
		
		/**
		 * Swaps in the killed exit animation, and update() applies it before a zero-delay timer
		 * runs dismiss on the UI thread.
		 */
		public void kill() {
			if (toast != null) {
				toast.setAnimationStyle(R.style.input_toast_killed);
				toast.update();
				final Activity context = ((Activity) getContext());
				final InputToast that = this;
				killTimer = new Timer();
				killTimer.schedule(new TimerTask () {
		            @Override
		            public void run() {
		                context.runOnUiThread(new Runnable() {
		                    @Override
		                    public void run() {
		                    	that.dismiss();
		                    }
		                });
		            }
		        }, 0);
			}
		}
		
		public boolean created() {
			return slot != capacity;
		}
		
		/**
		 * Needs slot of at least one. Bookkeeping moves at once while the popup animates over
		 * time. Example with heights 100, 80 and 60 at Y 14, 124 and 214, a gap of 10, after slot
		 * 0 is dismissed: slot 1 animates 124 to 14, slot 0 takes height 80, and the old slot's Y
		 * becomes 104. The toast above then animates 214 to 104, and its old slot's Y becomes 174.
		 */
		private void drop() {
			anim = ValueAnimator.ofInt(toastYs[slot], toastYs[slot-1]);
			anim.addUpdateListener(this);
			anim.setDuration(mDropDuration);
			anim.setStartDelay(mDropDelay);
			anim.setInterpolator(new OvershootInterpolator(mTension));
			anim.start();
			slots[slot-1] = this;
			toastHeights[slot-1] = toastHeights[slot];
			// Recomputes the freed slot's Y as if it sat on the moved toast, so the toast above
			// animates to the right place.
			toastYs[slot] = toastYs[slot-1] + toastHeights[slot-1] + distance;
			slots[slot] = null;
			--slot;
			// After the decrement, slot+2 is the slot right above this toast's old slot.
			if (slot+2 < slots.length && slots[slot+2] != null) {
				slots[slot+2].drop();
			}
			// Gives a toast that reaches the bottom the same animation style a toast created in
			// slot 0 gets.
			if (slot == 0) {
				toast.setAnimationStyle(R.style.input_toast_entry);
			}
		}
		
		/**
		 * Same as dismiss but without dropping the toasts above, for clearing all toasts at once.
		 */
		private void dismissOnSwitch() {
			Log.d(TAG, "Dismiss onSwitch");
			if (dismissTimer != null) {
				dismissTimer.cancel();
			}
			
			if (killTimer != null) {
				killTimer.cancel();
			}
			
			if (anim != null) {
				anim.cancel();
			}

			// the toast may already have been dismissed
			if (toast != null && toast.isShowing()) {
				toast.dismiss();
				slots[slot] = null;
				toast = null;
			}
			
			deviceToasts[mIndex] = null;
			
			reportToastedRegion();
		}
		
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			if (toast != null) {
				int animatedValue = (int) animation.getAnimatedValue();
				toast.update(0, animatedValue, -1, -1);
			}
		}
	}
}
