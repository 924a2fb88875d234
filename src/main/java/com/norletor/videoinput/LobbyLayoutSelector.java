/*
 * Decides which tile layout the lobby shows as OPS and compute-card connection changes arrive, and
 * keeps the last OPS layout as one byte in a private file. The constructor reads that byte and
 * starts on the board's layout without OPS. updateOpsConnectionState sets a pending layout and
 * reports whether a redraw is due; switchToPendingLayout then makes it current, and
 * saveLayoutToFile persists a layout. getLayout picks the code pair by board type.
 */
package com.norletor.videoinput;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.norletor.lib.scaler.ServiceMessages.BoardUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class LobbyLayoutSelector {
	private static final String TAG = "LobbyLayoutSelector";
	
	/**
	 * Codes go through bindTiles and are stored as one byte, so they must stay within 0 to 255 to
	 * read back unchanged.
	 */
	public final static int LAYOUT_BSQ_FOUR_TILES = 0;
	public final static int LAYOUT_BSQ_FIVE_TILES_WITH_OPS = 1;
	public final static int LAYOUT_DRAGON_SIX_TILES = 2;
	public final static int LAYOUT_DRAGON_SEVEN_TILES_WITH_OPS = 3;
	public final static int LAYOUT_CASPER_USBC_FIVE_TILES = 4;
	public final static int LAYOUT_CASPER_USBC_SIX_TILES_WITH_OPS = 5;
	public final static int LAYOUT_MOOSE_WITHOUT_VGA_FIVE_TILES = 6;
	public final static int LAYOUT_MOOSE_WITHOUT_VGA_SIX_TILES_WITH_OPS = 7;
	
	private Activity mActivity = null;
	private int mCurrentLayout = LAYOUT_BSQ_FOUR_TILES;
	/**
	 * Layout that the next switchToPendingLayout makes current.
	 */
	private int mPendingLayout = 0;		
	private int mSavedLayout = 0; // Store the previous layout that is selected
	/**
	 * True only when the constructor read a byte; until then every save writes the file even if
	 * the layout is unchanged.
	 */
	private boolean mFileIsExisting = false;
	private String mFilename = "previous_selected_layout";
	private boolean mIsOpsConnected = false; // Mean OPS is connected
	private boolean mDoesOPSHaveComputeCardConnected = false;
	
	/**
	 * Set when a compute card connects while the board's OPS layout is already current, so a
	 * redraw is reported although the code is unchanged; switchToPendingLayout clears it.
	 */
	private boolean mSwitchFromGenericOpsToAMx0WithCC = false;
	
	public LobbyLayoutSelector(Activity activity) {
		mActivity = activity;
		
		// If the file is absent, empty or cannot be read, the saved layout defaults to this board's
		// OPS layout.
		try {
			File file = new File(mActivity.getFilesDir(), mFilename);
			if (file.exists()) {
				Log.d(TAG, "The file " + mFilename + " exists");
				FileInputStream inputStream = new FileInputStream(file);
				// read returns the first byte as 0 to 255, or -1 when the file is empty; the value
				// is not checked against the known codes.
				mSavedLayout = inputStream.read();
				inputStream.close();
				Log.d(TAG, "Read previous select layout: " + mSavedLayout);
				// An empty file (an interrupted write) holds no layout, as an absent one
				if (mSavedLayout == -1) {
					mSavedLayout = getLayout(true);
				}
				else {
					mFileIsExisting = true;
				}
			}
			else {
				Log.d(TAG, "The file " + mFilename + " does not exist. Select 5-tile or 7-tile layout");
				mSavedLayout = getLayout(true);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception when trying to read from " + mFilename + ". Select 5-tile or 7-tile layout", e);
			mSavedLayout = getLayout(true);
		}

		// The saved layout is applied only once a generic OPS connection is reported.
		mPendingLayout = getLayout(false);
		mCurrentLayout = mPendingLayout; // Start with the layout without OPS
		
		Log.d(TAG, "Default layout: " + Integer.toString(mCurrentLayout) + ", last ops layout detected: " + Integer.toString(mSavedLayout));
	}

	/**
	 * Update OPS connection state and check the need of redraw.
	 * @param isOpsConnected
	 * @param bIsComputeCard
	 * @return true if the layout has to be redrawn
	 */
	public boolean updateOpsConnectionState(boolean isOpsConnected, boolean bIsComputeCard) {
		// Generic OPS and compute card are tracked by separate flags; a generic connect restores
		// mSavedLayout, and a disconnect of either returns to the layout without OPS.
		if (!bIsComputeCard) {
			if (mIsOpsConnected != isOpsConnected) {
				mIsOpsConnected = isOpsConnected;

				if (!isOpsConnected) 
					mPendingLayout = getLayout(false);
				else {
					mPendingLayout = mSavedLayout;
				}
			}			
		}
		else {
			if (mDoesOPSHaveComputeCardConnected != isOpsConnected) {
				mDoesOPSHaveComputeCardConnected = isOpsConnected;

				if (!mDoesOPSHaveComputeCardConnected) {
					mPendingLayout = getLayout(false);
				}
				else {
					mPendingLayout = getLayout(true);
					// Example: on a Dragon board with current layout 3, a card connecting makes
					// pending 3 equal current, yet the flag makes the change report true so the
					// OPS tile is redrawn with source 6.
					if (mCurrentLayout == getLayout(true)) {
						Log.d(TAG, "Switching to five tiles layout with Compute Card");
						mSwitchFromGenericOpsToAMx0WithCC = true;
					}
				}
			}
		}
		
		Log.d(TAG, "Ops is connected: " + Boolean.toString(isOpsConnected) + ", compute card is connected: " + 
					mDoesOPSHaveComputeCardConnected + ", current layout: " + Integer.toString(mCurrentLayout) + ", pending layout: " + Integer.toString(mPendingLayout));
		
		return isTherePendingLayoutChange();
	}

	/**
	 * Return current layout
	 * @return
	 */
	public int getCurrentLayout() {
		return mCurrentLayout;
	}
	
	public boolean isOpsConnected() {
		return mIsOpsConnected;
	}
	
	public boolean doesOPSHaveComputeCardConnected() {
		return mDoesOPSHaveComputeCardConnected;
	}
	
	public int switchToPendingLayout() {
		mCurrentLayout = mPendingLayout;
		mSwitchFromGenericOpsToAMx0WithCC = false;
		return mPendingLayout;
	}

	/**
	 * 
	 * Return true if current layout and pending layout are different
	 */
	public boolean isTherePendingLayoutChange() {
		boolean bChange = false;
		
		if (mPendingLayout != mCurrentLayout)
			bChange = true;
		else
			bChange = mSwitchFromGenericOpsToAMx0WithCC;
		return bChange;
	}

	/**
	 * 
	 * Save layout to file
	 */
	public void saveLayoutToFile(int iLayout) {
		// Skips the write when the layout is unchanged and a saved byte was read at start.
		if (mSavedLayout != iLayout || !mFileIsExisting) {
			try {
				Log.d(TAG, "Trying to save layout: " + iLayout + ", in file: " + mFilename);
				FileOutputStream outputStream = mActivity.openFileOutput(mFilename, Context.MODE_PRIVATE);
				// Only the low byte of the code is written.
				outputStream.write(Integer.valueOf(iLayout).byteValue());
				outputStream.flush();
				// Forces the byte to storage before close; an empty file is handled in the
				// constructor.
				outputStream.getFD().sync();
				outputStream.close();
				Log.d(TAG, "File should be saved successfully");
			} catch (Exception e) {
				Log.e(TAG, "Exception when trying to save " + mFilename, e);
			}
			// Updated even when the write failed; mFileIsExisting is not set here.
			mSavedLayout = iLayout;
		}
	}
	
	/**
	 * Return a layout depending on the type of board
	 * @param bOpsPresent
	 * @return
	 */
	private int getLayout(boolean bOpsPresent) {
		int iLayout;
		// Moose without VGA is tested first because any Moose also matches the Dragon branch.
		if (BoardUtils.isMoose() && !BoardUtils.isVGASupported())
			iLayout = bOpsPresent ? LAYOUT_MOOSE_WITHOUT_VGA_SIX_TILES_WITH_OPS : LAYOUT_MOOSE_WITHOUT_VGA_FIVE_TILES; 
		else if (BoardUtils.isDragon() || BoardUtils.isMoose())
			iLayout = bOpsPresent ? LAYOUT_DRAGON_SEVEN_TILES_WITH_OPS : LAYOUT_DRAGON_SIX_TILES;
		else if (BoardUtils.isCasper() && BoardUtils.isUSBCSupported())
			iLayout = bOpsPresent ? LAYOUT_CASPER_USBC_SIX_TILES_WITH_OPS : LAYOUT_CASPER_USBC_FIVE_TILES;
		else
			iLayout = bOpsPresent ? LAYOUT_BSQ_FIVE_TILES_WITH_OPS : LAYOUT_BSQ_FOUR_TILES;
		return iLayout;
	}
}
