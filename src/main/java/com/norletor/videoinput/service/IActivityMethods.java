package com.norletor.videoinput.service;

import android.graphics.Rect;
import android.view.WindowManager;

public interface IActivityMethods {

	/**
	 * Get current active window
	 */
	public Rect getCurrentActiveWindow();
	
	public WindowManager getWindowManagerFromActivity();
	
	/**
	 * Get current video source from main activity of VideoService
	 */
	public int getCurrentVideoSource();
	
	/**
	 * Called with true when the frame freezes and false when it resumes.
	 */
	public void frameFreezeChanged(boolean isFrozen);
}
