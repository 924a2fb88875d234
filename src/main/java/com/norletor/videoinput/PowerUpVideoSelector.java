/*
 * Chooses the video source to start with at power-up and remembers the last selected source as one
 * byte in a private app file. The constructor reads the power-on setting and that byte, falling
 * back to source 5 when the file is missing or the read throws. getVideoSource then returns either
 * the remembered value or 5, depending on the setting. saveVideoSource writes a new byte only when
 * the setting asks for the previous source and the value has changed. Since
 * retrieveSettingVideoInput returns START_WITH_OPS in every case, getVideoSource yields 5 and
 * saveVideoSource writes nothing.
 */
package com.norletor.videoinput;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.norletor.lib.scaler.ServiceMessages.VideoSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class PowerUpVideoSelector {

	public static final int START_WITH_PREVIOUS = 0;
	public static final int START_WITH_OPS = 1;

	private static final String TAG = "PowerUpVideoSelector";

	// Video source value used for OPS
	private static final int OPS_VIDEO_SOURCE = 5;

	private Activity mActivity = null;
	private int mPreviousVideoSelect;
	private int mPowerOnVideoSelectSetting;
	/**
	 * Resolved in the app's private files directory, both when reading in the constructor and when
	 * writing through openFileOutput.
	 */
	private String mFilename = "previous_selected_video_source";
	
	public PowerUpVideoSelector(Activity activity) {
		mActivity = activity;
		mPowerOnVideoSelectSetting = retrieveSettingVideoInput();
		
		try {
			File file = new File(mActivity.getFilesDir(), mFilename);
			if(file.exists()) {
				Log.d(TAG, "The file " + mFilename + " exists");
				FileInputStream fis = new FileInputStream(file);
				// read() returns the first byte as 0 to 255, or -1 when the file is empty, so an
				// empty file leaves -1 as the previous source.
				mPreviousVideoSelect = fis.read();
				fis.close();
				
				Log.d(TAG, "Read previous select video source from file: " + VideoSource.sReturnStringForVideoSource.get(mPreviousVideoSelect));
			} else {
				Log.d(TAG, "The file " + mFilename + " does not exist. Select OPS");
				mPreviousVideoSelect = OPS_VIDEO_SOURCE;
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception when trying to read from " + mFilename + ". Select OPS", e);
			mPreviousVideoSelect = OPS_VIDEO_SOURCE;
		}
	}
	
	/**
	 * Setting values other than 0 and 1 fall through to the default branch, which keeps the
	 * initial 5.
	 */
	public int getVideoSource() {
		int videoSource = OPS_VIDEO_SOURCE;
		switch(mPowerOnVideoSelectSetting) {
		case START_WITH_PREVIOUS:
			videoSource = mPreviousVideoSelect;
			Log.d(TAG, "START_WITH_PREVIOUS: return " + VideoSource.sReturnStringForVideoSource.get(videoSource));
			break;
		case START_WITH_OPS:
			videoSource = OPS_VIDEO_SOURCE;
			Log.d(TAG, "START_WITH_OPS: return " + VideoSource.sReturnStringForVideoSource.get(videoSource));			
			break;
		default:
			Log.d(TAG, "Default: return " + VideoSource.sReturnStringForVideoSource.get(videoSource));
			break;
		}
		return videoSource;
	}

	public void saveVideoSource(int videoSource) {
		// Do nothing unless the power on video setting is START_WITH_PREVIOUS.
		// Do nothing if the video source to be saved is the same as previously saved.
		if(retrieveSettingVideoInput() == START_WITH_PREVIOUS && videoSource != mPreviousVideoSelect) {
			try {
				Log.d(TAG, "Trying to save video source: " + VideoSource.sReturnStringForVideoSource.get(videoSource) +
						", in file: " + mFilename);
				FileOutputStream fos = mActivity.openFileOutput(mFilename, Context.MODE_PRIVATE);
				// Only the low 8 bits are stored: 261 would be written as 5, and any value is read
				// back in the range 0 to 255.
				fos.write((byte) videoSource);
				fos.flush();
				// sync forces the byte to storage before the stream is closed, rather than leaving
				// it in buffers.
				fos.getFD().sync();  
				fos.close();
				Log.d(TAG, "File should be saved successfully");
				// The cache changes only after a write that did not throw, so a failed save leaves
				// the old value and the next call with the same source tries again.
				mPreviousVideoSelect = videoSource;
			} catch (Exception e) {
				Log.e(TAG, "Exception when trying to save " + mFilename, e);
			}
		} else if (retrieveSettingVideoInput() == START_WITH_PREVIOUS && videoSource == mPreviousVideoSelect) {
			Log.d(TAG, "Skip to save video source: " + VideoSource.sReturnStringForVideoSource.get(videoSource)
					+ " since it is the same input saved previously.");
		}
	}
		
	public int getPowerOnVideoSelectSetting() {
		return mPowerOnVideoSelectSetting;
	}
	
	/**
	 * Reads "video_input_detect" from Settings.System with default 0, but the result is discarded.
	 */
	private int retrieveSettingVideoInput() {
		int defaultvalue = 0;
		// The stored setting is read, but starting with OPS is always returned.
		Settings.System.getInt(mActivity.getContentResolver(), "video_input_detect", defaultvalue);
		return START_WITH_OPS;
	}
}
