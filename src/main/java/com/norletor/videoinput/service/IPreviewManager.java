package com.norletor.videoinput.service;

import android.graphics.Bitmap;

public interface IPreviewManager {

	public boolean getDebugging();
	
	/**
	 * Starts capturing bitmaps for all input sources.
	 */
	public void startCaptureAllInputVideoBitmaps(boolean includeOpsSignal);
	
	/**
	 * Sets the most recently connected front input source
	 * @param source
	 */
	public void setMostRecentFrontSource(int source);
	/**
	 * Stops updating the input bitmaps
	 */
	public void stopCaptureInputVideoBitmaps();
	
	/**
	 * Adds {@code videoSource} to the sources whose bitmaps are captured
	 * @param videoSource
	 */
	public void addVideoSourceToCapture(int videoSource);
	
	/**
	 * Removes {@code videoSource} from the sources whose bitmaps are captured
	 * @param videoSource
	 */
	public void removeVideoSourceToCapture(int videoSource);
	
	public void recentScreenShotRequest(int videoSource, int numOfRetry);
	
	/**
	 * Returns the cached screenshot for videoSource.
	 */
	public Bitmap getScreenShotCache(int videoSource);
	
	/**
	 * Drops the cached screenshot for videoSource.
	 */
	public void removeScreenShotCache(int videoSource);
	
	public void freezeFrameRequest();
	
	public void activeStableSignalDetected();
}
