package com.norletor.videoinput.customviews;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.UserHandle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norletor.commonframework.CommonFrameworkUtils;
import com.norletor.lib.scaler.ServiceMessages.BoardUtils;
import com.norletor.lib.scaler.ServiceMessages.SPM.FavoriteInput;
import com.norletor.lib.scaler.ServiceMessages.VideoSource;
import com.norletor.videoinput.CustomNameManager;
import com.norletor.videoinput.DataAnalytics.InputSwitchingEvent;
import com.norletor.videoinput.ITileViewsControl;
import com.norletor.videoinput.R;
import com.norletor.videoinput.VideoSelectActivity;
import com.norletor.videoinput.service.VideoService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TileView extends RelativeLayout {
	private static String TAG = "TileView";
	public enum CONNECTSTATE {INITIAL, CONNECTED_LOADING_IMAGE, DISCONNECTED, SLEEPING,
		                    CONNECTED_IMAGE_CAPTURED, CONNECTED_POWER_BUTTON};

	private Context mContext;
	private String mCustomName = null;
	private String mPortName = null;
	private Drawable mIconDrawable = null;
	private int mVideoSource = VIDEO_SOURCE_NOT_SET;
	private TextView mCornerText = null;
	private ImageButton mImageButton = null;
	private ImageView mIconView = null;
	private ProgressBar mSpinner = null;
	private CONNECTSTATE mConnectState = CONNECTSTATE.INITIAL;

	// members for touch icon and text
	private TextView mTouchEnabledText = null;
	private ImageView mTouchIconView = null;
	private Drawable mIconTouchDrawable = null;

	// members for edit function
	private Button mEditButton = null;
	private EditText mEditTextBox = null;

	private Drawable mBorderDrawable = null;

	private static final int VIDEO_SOURCE_NOT_SET = 0;
	// number of tiles the layout holds; 6 selects the small tile layout.
	private int mTotalNumberOfTiles = 4;

	private ITileViewsControl mTileViewsControl = null;

	private boolean mIsNoIQMode = false;

	// bar button for favorites
	private Button mFavoritesButton = null;
	private boolean mbBeingFavorited = false;
	private boolean mbBeingRecented = false;
	private boolean mIsDelayedToReportRecent = false;
	private Bitmap mBitmapOfThumbnail = null;
	private String mCustomNameBeforeEdit = null;
	private boolean mbConnected = false;
	private boolean mbEnabledClickOnTile = true;
	private boolean mbFalseSleepModeOn = false;
	CustomNameManager mCustomNameManager = null;

	public TileView(Context context) {
		super(context);
		initializeViews(context);
	}
	public TileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attribute must be read before initializeViews, because the layout choice depends on
		// mTotalNumberOfTiles. The one-argument constructor keeps the default of 4 and gets
		// tile_view.
		checkAttribute(context, attrs);
		initializeViews(context);
	}

	public TileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		checkAttribute(context, attrs);
		initializeViews(context);
	}

	/**
	 * Inflates the views in the layout.
	 *
	 * @param context
	 *           the current context for the view.
	 */
	protected void initializeViews(Context context) {
		mContext = context;
		mIsNoIQMode = CommonFrameworkUtils.isNoIqEnabled(mContext);
		LayoutInflater inflater = (LayoutInflater) mContext
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (mTotalNumberOfTiles == 6) {
			inflater.inflate(R.layout.tile_view_small, this);
		} else {
			inflater.inflate(R.layout.tile_view, this);
		}

		mFavoritesButton = (Button) findViewById(R.id.favorites_button);
		// Not focusable, so these buttons do not take keyboard focus from the tile's image button.
		mFavoritesButton.setFocusable(false);

		mEditButton = (Button) findViewById(R.id.edit_button);
		mEditButton.setFocusable(false);

		mEditTextBox = (EditText) findViewById(R.id.editText_box);
		mEditTextBox.setVisibility(View.INVISIBLE);

		// Disable copy paste function
		mEditTextBox.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}
			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
		});

		mFavoritesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mbBeingFavorited = !mbBeingFavorited;
				mTileViewsControl.onFavoriteInputTilePined(mVideoSource, mbBeingFavorited);
				if (mbBeingFavorited) {
					// Pinning sends action 1 with the cached thumbnail, which storeThumbnailToFile
					// then releases; unpinning sends action 3 with no file.
					sendMsgToMCUForFavoriteInputFeature(1, 0, storeThumbnailToFile());
				} else {
					sendMsgToMCUForFavoriteInputFeature(3, 0, null);
				}
				mFavoritesButton.setBackground(getContext().getDrawable(mbBeingFavorited ?
					R.drawable.ic_favorite_enabled : R.drawable.ic_favorites_disabled));
			}
		});

		mEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mTileViewsControl.onEditTileDeviceNameButtonPressed(mVideoSource);
				mEditTextBox.setVisibility(View.VISIBLE);
				mCornerText.setVisibility(View.GONE);
				mEditButton.setVisibility(View.GONE);
				mTileViewsControl.enableEditButtons(false);
				mEditTextBox.requestFocus();
				showKeyboard(true);
				// Both the box text and the saved original may be null; the null-aware comparison
				// on Enter relies on that.
				mEditTextBox.setText(mCustomNameManager.getName());  // can be null
				mCustomNameBeforeEdit = mCustomNameManager.getName();  // can be null
				mEditTextBox.setSelection(mEditTextBox.getText().length()); // cursor always set to end of text.
				// Each edit click installs a new listener in place of the previous one.
				mEditTextBox.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// When user is done editing and pressed "enter"
						if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							String editTextString = mEditTextBox.getText().toString();
							// If the new name is empty, we store it as NULL
							if(editTextString.length() == 0 || editTextString.trim().length() == 0) {
								editTextString = null;
							}
							mCustomNameManager.setName(editTextString);
							mEditTextBox.clearFocus();
							// The edit click disabled the edit buttons through the control; they
							// are enabled again only on Enter.
							mTileViewsControl.enableEditButtons(true);

							// only report after edit if the new name is different from original name
							if (((editTextString != null) && (!editTextString.equals(mCustomNameBeforeEdit))) ||
									((editTextString == null) && (mCustomNameBeforeEdit != null))) {
								// we only report below event if the name has been changed to something new and the tile
								// is being tracked by home screen
								if (isInputBeingTrackedByHomeScreen()) {
									sendMsgToMCUForFavoriteInputFeature(2,
										returnTileType(), storeThumbnailToFile());
								}
							}
							showKeyboard(false);
							return true;
						}
						return false;
					}
				});
			}
		});
	}

	/**
	 * A function to handle custom parameters.
	 *
	 *@param context
	 *           the context for this view.
	 *@param attrs
	 *           the set of attributes to apply to this view.
	 *
	 */
	protected void checkAttribute(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
			R.styleable.TileViewTheme, 0, 0);
		try {
			// Index 0 is the first attribute of TileViewTheme; 4 is used when it is absent. The
			// array is recycled even if reading fails.
			mTotalNumberOfTiles = a.getInteger(0, 4);
		} finally {
			a.recycle();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// These views are only looked up here, so setDefaultValue and setConnectState need
		// onFinishInflate to have run first.
		mImageButton = (ImageButton) findViewById(R.id.imageButton);
		mIconView = (ImageView) findViewById(R.id.imageViewVideoConnector);
		mCornerText = (TextView) findViewById(R.id.textViewCorner);
		mSpinner = (ProgressBar) findViewById(R.id.progressBar);

		mTouchEnabledText = (TextView) findViewById(R.id.textViewTouchEnabled);
		mTouchIconView = (ImageView) findViewById(R.id.imageViewTouch);

		mImageButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				Log.d(TAG, "  on Focus Change = " + hasFocus);
				mTileViewsControl.onFocusChanged(mVideoSource, hasFocus);
			}
		});

		mImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reported on every click, including blocked ones and source 10000.
				mTileViewsControl.onTilePressed(mVideoSource);
				if (mbEnabledClickOnTile && (mVideoSource != 10000)) {   // has cable connected
					// The flag is only set back by enableTileToResponseToClick(true); until then
					// clicks still reach onTilePressed but never switch the source.
					mbEnabledClickOnTile = false;    // prevent second quick click to block following mechanism
					VideoService.sInputSwitchingEvent.track(InputSwitchingEvent.SwitchingReason.SR_INPUT_LOBBY,
						mVideoSource);
					// switch source
					((VideoSelectActivity) getContext()).switchSource(mVideoSource);
					// After switching, a delayed wake-up is requested for sleeping tiles, false
					// sleep and sources 5 and 6: 2000 ms when isSmartPentrayMCUDeployed() is true,
					// otherwise 3000 ms.
					if (mConnectState.equals(TileView.CONNECTSTATE.SLEEPING) || mbFalseSleepModeOn ||
							(mVideoSource == 6) || (mVideoSource == 5)) {
						// ask the activity to wake up the screen after a delay
						((VideoSelectActivity) getContext()).sendDelayWakeUpTheScreen(
							BoardUtils.isSmartPentrayMCUDeployed()
							? VideoSelectActivity.DELAY_TO_SEND_INVALID_TOUCH_FOR_MCU_IMPLEMENTATION
							: VideoSelectActivity.DELAY_TO_SEND_INVALID_TOUCH_FOR_SCALER_INTERFACE_IMPLEMENTATION);
					}
				} else {
					if (!mbEnabledClickOnTile) {
						Log.i(TAG, "block second quick click from the tile: " + mPortName);
					}
				}
			}
		});

		mImageButton.setOnTouchListener(new View.OnTouchListener() {
			private Rect bounds = null;
			 @Override
			public boolean onTouch(View v, MotionEvent event) {
				// Darken the tile while pressed; clear it on release, cancel or when
				// the finger moves outside the initial bounds.
				if(bounds == null) {
					// Bounds are taken once, on the first touch, in the parent's coordinates; a
					// later move or resize of the button is not reflected.
					bounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
				}
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:   // button push down
						// Alpha 0x33 is about 20% black; SRC_ATOP darkens only the pixels the
						// drawable already draws.
						v.getBackground().setColorFilter(0x33000000, PorterDuff.Mode.SRC_ATOP);
						if (mIconView.getDrawable() != null) {
							mIconView.getDrawable().setColorFilter(0x33000000, PorterDuff.Mode.SRC_ATOP);
						}
						break;
					case MotionEvent.ACTION_UP:     // button release
						v.getBackground().clearColorFilter();
						if (mIconView.getDrawable() != null) {
							mIconView.getDrawable().clearColorFilter();
						}
						break;
					case MotionEvent.ACTION_MOVE:   // finger moving
						// getX and getY are relative to the view, so adding left and top puts the
						// point in the same coordinates as bounds. Once the finger leaves, the
						// tint stays cleared even if it comes back.
						if(!bounds.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY())) {
							v.getBackground().clearColorFilter();
							if (mIconView.getDrawable() != null) {
								mIconView.getDrawable().clearColorFilter();
							}
						}
						break;
					case MotionEvent.ACTION_CANCEL: // e.g. finger moving out from button area
						v.getBackground().clearColorFilter();
						if (mIconView.getDrawable() != null) {
							mIconView.getDrawable().clearColorFilter();
						}
						break;
					}
				// Returning false leaves the event to the button, so click and focus handling
				// still run.
				return false;
			}
		});
	}

	/**
	 * A function to set the default value and configure the style for each views.
	 * @param title
	 * 				the default name for this tile view.
	 * @param icon
	 * 				the icon the set to this tile view.
	 * @param tViewsControl
	 * 				the listener for this views.
	 * @param border
	 * 				the back ground for this view.
	 */
	public void setDefaultValue(String title, Drawable icon, ITileViewsControl tViewsControl,
			Drawable border, int videoSource, boolean focusable) {
		// mPortName must be set before setDeviceName below, which appends it to the corner text.
		mPortName = title;
		mIconDrawable = icon;
		mImageButton.setFocusable(focusable);
		mTileViewsControl = tViewsControl;
		mBorderDrawable = border;
		mVideoSource = videoSource;
		mIconTouchDrawable = getContext().getDrawable(R.drawable.ic_touch_icon);

		// The spinner shows from setup until setConnectState receives a state that hides it.
		mSpinner.setVisibility(View.VISIBLE);
		mSpinner.bringToFront();
		mIconView.setImageDrawable(mIconDrawable);
		mTouchIconView.setBackground(mIconTouchDrawable);
		mTouchIconView.setVisibility(View.GONE);

		mTouchEnabledText.setText(getContext().getString(R.string.touch_enabled));
		mTouchEnabledText.setVisibility(View.GONE);

		mCornerText.setTextColor(Color.WHITE);
		mTouchEnabledText.setTextColor(Color.WHITE);
		mIconTouchDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
		mEditButton.setBackground(getContext().getDrawable(R.drawable.ic_edit_white));
		mCornerText.setVisibility(View.VISIBLE);
		// The name manager exists only after this call, so the edit, favorite and report paths
		// need setDefaultValue first. The context must be an Activity.
		mCustomNameManager = new CustomNameManager(videoSource, this, (Activity) getContext());

		String name = mCustomNameManager.getName();
		Log.d(TAG, name == null ? "Name is NULL" : "Name is : "+name);
		setDeviceName(name);

		if (mContext.getString(R.string.ops).equals(mPortName)) {
			ViewGroup.LayoutParams mParams = mIconView.getLayoutParams();
			if (VideoSelectActivity.mLayoutSelector.doesOPSHaveComputeCardConnected()) {
				// we need to shrink the icon size if compute module is connected
				mParams.height = getResources().getDimensionPixelSize(R.dimen.tile_view_computecard_connector_height_small);
				mParams.width = getResources().getDimensionPixelSize(R.dimen.tile_view_computecard_connector_width_small);
			} else {  // without compute module, we can set the dimension back to default ops dimension
				mParams.height = getResources().getDimensionPixelSize(R.dimen.tile_view_ops_connector_height_small);
				mParams.width = getResources().getDimensionPixelSize(R.dimen.tile_view_ops_connector_width_small);
			}
			Log.d(TAG, "OPS_compute_module height(=135): " + mParams.height + ", icon width(=104): " + mParams.width);
			mIconView.setLayoutParams(mParams);
		}
	}

	public void enableEdit(boolean bState) {
		if (bState) {
			mEditTextBox.setVisibility(View.INVISIBLE);
			mCornerText.setVisibility(View.VISIBLE);
			mEditButton.setVisibility(View.VISIBLE);
		} else {
			// Disabling only hides the edit button; an open edit box and the corner text stay as
			// they are.
			mEditButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Controls whether the tile responds to a click
	 *
	 * @param bEnable  True for responds to click on the tile
	 */
	public void enableTileToResponseToClick(boolean bEnable) {
		mbEnabledClickOnTile = bEnable;
	}

	/**
	 * set the icon and the image preview according to the connector state.
	 * When the connector is connected properly, and have a image preview,
	 * the second argument is the image preview. Otherwise, we will only
	 * set the icon drawable.
	 * @param state
	 *            the {@link CONNECTSTATE} enum to identify the state of the board
	 *            on the connector.
	 * @param image
	 *            the image preview bitmap.
	 */
	public void setConnectState(CONNECTSTATE state, Bitmap image) {
		// Applied on every call before the state switch; CONNECTED_POWER_BUTTON sets alpha back to
		// 1.0 until the next call.
		if ((mVideoSource == 5) || (mVideoSource == 6)) {
			// these sources always show their icon translucently
			mIconView.setAlpha(0.5f);
		}
		if (mVideoSource == 10000) {
			mCornerText.setVisibility(View.GONE);
			mSpinner.setVisibility(View.GONE);
			mIconView.setVisibility(View.GONE);
			mImageButton.setVisibility(View.GONE);
			mTouchEnabledText.setVisibility(View.GONE);
			mEditButton.setVisibility(View.GONE);
			mFavoritesButton.setVisibility(View.GONE);
			mTouchIconView.setVisibility(View.GONE);
			return;
		}

		// The real state is kept before the false-sleep substitution below, so the click handler
		// still sees it. Source 10000 returns earlier and never updates it.
		mConnectState = state;
		// If we're faking the sleep mode display a few of the states differently
		if (mbFalseSleepModeOn && (state.equals(CONNECTSTATE.CONNECTED_IMAGE_CAPTURED) ||
				state.equals(CONNECTSTATE.CONNECTED_LOADING_IMAGE) || state.equals(CONNECTSTATE.CONNECTED_POWER_BUTTON))) {
			state = CONNECTSTATE.SLEEPING;
		}
		switch (state) {
			case DISCONNECTED:
			case INITIAL:
				mSpinner.setVisibility(View.GONE);
				mIconView.setImageDrawable(mIconDrawable);
				mImageButton.setBackground(mBorderDrawable);
				break;
			case CONNECTED_IMAGE_CAPTURED:
				if (image != null && image.getWidth() > 0 && image.getHeight() > 0) {
					mCornerText.setVisibility(View.VISIBLE);
					mSpinner.setVisibility(View.GONE);
					// If the button has not been laid out yet its size is 0 and createScaledBitmap
					// throws; the catch logs it, nothing is cached and the icon is still cleared.
					try {
						// try to scale the bitmap before setting background
						Bitmap scaledImage = Bitmap.createScaledBitmap(image, mImageButton.getWidth(),
							mImageButton.getHeight(), true);
						Drawable d = new BitmapDrawable(addGradient(scaledImage));
						mImageButton.setBackgroundDrawable(d);
						// The cache takes the unscaled image without the gradient and keeps its
						// own 219 x 130 copy.
						cacheThumbnailBitmap(image);   // keep the thumbnail bitmap for tile
					} catch (Exception exception) {
						Log.e(TAG, "Failed to set preview image", exception);
					}
					mIconView.setImageDrawable(null);
				} else {
					// A null or empty image leaves the tile as it was, spinner included.
					Log.w(TAG, "Bad connected_image_captured image");
				}
				break;
			case CONNECTED_LOADING_IMAGE:
				mSpinner.setVisibility(View.VISIBLE);
				mIconView.setImageDrawable(null);
				mImageButton.setBackground(getContext().getDrawable(R.drawable.tileview_loading));
				break;
			case CONNECTED_POWER_BUTTON:
				mSpinner.setVisibility(View.GONE);
				mImageButton.setBackground(getContext().getDrawable(R.drawable.tileview_loading));
				mIconView.setImageDrawable(getContext().getDrawable(R.drawable.ic_power_settings_new_24_px));
				mIconView.setAlpha(1.0f);
				break;
			case SLEEPING:
				mSpinner.setVisibility(View.GONE);
				mIconView.setImageDrawable(mIconDrawable);
				mImageButton.setBackground(getContext().getDrawable(R.drawable.tileview_loading));
			default:
				break;
		}
	}

	public void setUsbConnectionState(boolean bConnected) {
		if (bConnected) {
			mTouchEnabledText.setVisibility(View.VISIBLE);
			mTouchIconView.setVisibility(View.VISIBLE);
		} else {
			mTouchEnabledText.setVisibility(View.GONE);
			mTouchIconView.setVisibility(View.GONE);
		}

	}

	/**
	 * Set a flag indicating we should always be in sleep mode.
	 *
	 * @param bOn true if we should go into sleep display with one of the previews are showing.
	 */
	public void setFalseSleepMode(boolean bOn) {
		mbFalseSleepModeOn = bOn;
	}

	/**
	 * Get the false sleep mode flag.
	 */
	public boolean getFalseSleepMode() {
		return mbFalseSleepModeOn;
	}

	/**
	 * @return port name of sdm connector
	 */
	public String getPortName() {
		return mPortName;
	}

	/**
	 * @return device name of the object
	 */
	public String getDeviceName() {
		return mCustomName;
	}

	public int getVideoSource() {
		return mVideoSource;
	}

	public boolean isBeingFavorited() {
		return mbBeingFavorited;
	}

	/**
	 * Change to a new name for the device.
	 * @param newName
	 */
	public void setDeviceName(String newName) {
		mCustomName = newName;
		if (newName != null) {
			mCornerText.setText(newName + " (" + mPortName + ")");
		} else {
			Log.d(TAG, "Setting text to: " + mPortName);
			mCornerText.setText(mPortName);
		}
	}

	/**
	 * @return icon drawable of sdm connector
	 */
	public Drawable getIconDrawable() {
		return mIconDrawable;
	}

	private void showKeyboard(boolean enable) {
		if(enable) {
			Log.d(TAG, "Show keyboard");
			InputMethodManager imm =
				(InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			// This toggles rather than shows, so it depends on the keyboard being hidden when
			// editing starts.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		} else {
			Log.d(TAG, "Dismiss keyboard");
		    InputMethodManager imm =
		    	(InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		    // Hiding uses this view's window token, so the view must be attached.
		    imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

    public void enableFavoritInputFeature(boolean bState) {
		if (bState) {
			mFavoritesButton.setVisibility(View.VISIBLE);
		} else {
			mFavoritesButton.setVisibility(View.GONE);
		}
    }

    /************* status change reported from container ************/
    // usually set favorite buttons and set name
    public void favoriteInputAddedToHomeScreen(String newName){
    	updatedDeviceNameFromHomeScreen(newName);
    	// The name is applied before the flag is set; no message goes to the MCU here, unlike
    	// removeFavorite.
    	mbBeingFavorited = true;
		mFavoritesButton.setBackground(getContext().getDrawable(mbBeingFavorited ?
				R.drawable.ic_favorite_enabled : R.drawable.ic_favorites_disabled));
    }

    public void favoriteInputRemovedFromHomeScreen(){
    	mbBeingFavorited = false;
		mFavoritesButton.setBackground(getContext().getDrawable(mbBeingFavorited ?
				R.drawable.ic_favorite_enabled : R.drawable.ic_favorites_disabled));
    }

    public void addFavorite() {
    	mbBeingFavorited = true;
    	mFavoritesButton.setBackground(getContext().getDrawable(mbBeingFavorited ? R.drawable.ic_favorite_enabled : R.drawable.ic_favorites_disabled));
    }

    public void removeFavorite() {
    	mbBeingFavorited = false;
    	// send msg to MCU to report favorite input is removed from home screen.
    	sendMsgToMCUForFavoriteInputFeature(3, 0, null);
		mFavoritesButton.setBackground(getContext().getDrawable(R.drawable.ic_favorites_disabled));
    }

    /************* status change reported from home screen *********/
    public void recentInputTrackedByHomeScreen(){
    	mbBeingRecented = true;
    }
    // when input tile is removed from home screen, container calls this function.
    public void recentInputRemovedFromHomeScreen(){
    	mbBeingRecented = false;
    }
    public void updatedDeviceNameFromHomeScreen(String newName){
    	if(newName != null && !newName.isEmpty()) {
    		// names longer than 18 characters are cut to 15 plus "..."
    		if(newName.length() > 18) {
    			// Example: a 20-character name keeps its first 15 characters plus "...", 18 in
    			// total. Null or empty names leave the stored name unchanged.
    			newName = newName.substring(0, 15) + "...";
    		}
    		mCustomNameManager.setName(newName);
    	}
    }

    public void reportInputDisconnected() {
    	// clear thumbnail bitmap
    	cacheThumbnailBitmap(null);

    	// report disconnect only if this input is connected and if it is showing on homescreen
    	if (mbConnected && isInputBeingTrackedByHomeScreen()) {
    		sendMsgToMCUForFavoriteInputFeature(4, returnTileType(), null);
    	}
    	mbConnected = false;

    	// remove the disconnected tile from the recent list.
    	recentInputRemovedFromHomeScreen();
    }

    public void reportInputConnected() {
        mbConnected = true;
    }

    public void reportThumbnailUpdated() {
    	// report to MCU only if this tile is being tracked by home screen (either pinned or recently used)
    	if (isInputBeingTrackedByHomeScreen() && (mBitmapOfThumbnail != null)) {
    		sendMsgToMCUForFavoriteInputFeature(2, returnTileType(), storeThumbnailToFile());
    	}

    	// we should always report to MCU if this tile becomes recently used.
    	if (mIsDelayedToReportRecent) {
        	mIsDelayedToReportRecent = false;
	    	sendMsgToMCUForFavoriteInputFeature(1, 1, storeThumbnailToFile());
    	}
    }

    public void responseInitiateAction() {
    	// only when input is in favorite list or recent list we will report bypass action with existing info
    	if (isInputBeingTrackedByHomeScreen() &&
    		((mCustomNameManager.getName() != null) || (mBitmapOfThumbnail != null))) {
    		sendMsgToMCUForFavoriteInputFeature(2,
    			 returnTileType(),
    			 storeThumbnailToFile());
    	}
    }

    public void reportRecentInputAddedtoHomeScreen(Bitmap thumbnailImage) {
    	// The recent flag is set first; the message passes tile type 1 directly rather than
    	// returnTileType().
    	mbBeingRecented = true;
    	// cache thumbnail bitmap
    	cacheThumbnailBitmap(thumbnailImage);

    	// store thumbnail bitmap to file and send to MCU
    	sendMsgToMCUForFavoriteInputFeature(1, 1, storeThumbnailToFile());
    }
    /********* interactive functions with FileTransfer through MCU Service ***********/

    /**
     * Send a message to MCU Service indicating the status of favorite input feature.
     * @param actionType action type for FileTransfer related to the report.
     * 		  This is a internal value defined for favorite input feature.
     * @param tileType tile type for fileTransfer related to the report.
     * 		  This is a internal value defined for favorite input feature.
     * @param filepath the filepath String to the image related to the argument "actionType".
     */
    private void sendMsgToMCUForFavoriteInputFeature(int actionType, int tileType, String filepath) {
		// mIsNoIQMode is read once in initializeViews, so in that mode no favorite-input message
		// is ever sent.
		if (!mIsNoIQMode ) {
	    	Bundle bundle = new Bundle();
			bundle.putInt("actionTypeNumberKey", actionType);
			bundle.putInt("tileTypeNumberKey", tileType);
			bundle.putString("deviceNameStringKey", mCustomNameManager.getName());
			bundle.putString("imageFilepathStringKey", filepath);
			// source 5 is reported as source 6
			int videoSource = mVideoSource == 5 ? 6 : mVideoSource;
			mTileViewsControl.sendMsgToMCUService(2001,
					videoSource, 0, null, bundle);

			// Used only for the log line; empty strings replace null.
			String deviceName = mCustomNameManager.getName() == null ? "" : mCustomNameManager.getName();
			String filepathName = filepath == null ? "" : filepath;
			Log.d(TAG, "Send Favorite input report: action = " + FavoriteInput.sReturnStringForActionType.get(actionType) +
					"; videosource = " + VideoSource.sReturnStringForVideoSource.get(videoSource) +
					"; tiletype = " + FavoriteInput.sReturnStringForTileType.get(tileType) +
					"; deviceName = " + deviceName + "; filepath = " + filepathName);
		}
    }

    /**
     * Store the thumbnail bitmap into a file && return the filepath of the file.
     * The image is compressed to PNG format and stored with a custom filename.
     * Afterwards the cached bitmap is released.
     * @return the file path of the image in string form. Null if there is no thumbnail or saving failed.
     */
    private String storeThumbnailToFile() {
    	String returnFilepath = null;
    	OutputStream out = null;
    	File outputImageFile = null;
		if (mBitmapOfThumbnail != null) {
	    	try {
	    		// One file per calling user and source, so each store overwrites the previous one;
	    		// user 0 and source 3 give thumbnail-u0-3.bmp.
	    		outputImageFile = new File("/data/filetransfer", getThumbnailFileName());
	    		out = new FileOutputStream(outputImageFile);

	    		// compress and save the image file to the given path
	    		mBitmapOfThumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);

	    		// Readable by every user, not only the owner.
	    		outputImageFile.setReadable(true, false);

	    		// Return the filepath string
	    		returnFilepath = getThumbnailFilepath();

	    	} catch (FileNotFoundException e) {
	    		// Only a failure to open the file deletes it; the returned path stays null then.
	    		if(outputImageFile != null) {
	    			outputImageFile.delete();
	    		}
	    		Log.e(TAG, "Exception when trying to save " + getThumbnailFileName(), e);
	    	} finally {
	    		if (out != null) {
		    		try {
		    			out.flush();
						out.close();
					} catch (IOException e) {
						Log.e(TAG, "Exception when trying to flush and close " + getThumbnailFileName(), e);
					}
	    		}
	    	}

	    	// after stored to file, we always delete the bitmap cache and set the pointer to null
			cacheThumbnailBitmap(null);
		}
		return returnFilepath;
    }

	private int returnTileType() {
		// set tile type according to the tile is favorited, recent or both
    	int tileType = 3;
    	if (mbBeingFavorited && mbBeingRecented) {
    		tileType = 2;
    	} else if (mbBeingFavorited) {
    		tileType = 0;
    	} else if (mbBeingRecented) {
    		tileType = 1;
    	}
    	return tileType;
    }

    private boolean isInputBeingTrackedByHomeScreen() {
    	return mbBeingFavorited || mbBeingRecented;
    }

    // This function can be called only by storeThumbnailToFile
    private String getThumbnailFilepath() {
    	return "/data/filetransfer/" + getThumbnailFileName();
    }

    // This function can be called only by storeThumbnailToFile and getThumbnailFilepath
    private String getThumbnailFileName() {
    	return "thumbnail-u" + UserHandle.getCallingUserId() + "-" +
    			Integer.toString(mVideoSource) + ".bmp";
    }

    private void cacheThumbnailBitmap(Bitmap bitmap) {
    	// The previous bitmap is recycled, so nothing may use it after this call; passing null
    	// only releases it.
    	if (mBitmapOfThumbnail != null) {
    		mBitmapOfThumbnail.recycle();
    		mBitmapOfThumbnail = null;
    	}

    	if (bitmap != null) {
	    	// scale the image to 219 x 130 before caching it.
    		mBitmapOfThumbnail = Bitmap.createScaledBitmap(
    			bitmap, 219, 130, true);
    	}
    }

    /***
     * Take a given bitmap and add a gradient (top and bottom) such that text on the
     * tile view will be readable
     * @param img input image to be "gradiented".
     * @return modified image
     */
    private Bitmap addGradient(Bitmap img)  {
    	int w = img.getWidth();
    	int h = img.getHeight();
    	Bitmap updatedImg = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

    	// draw black gradient on top and bottom to help with text apearing on the screen.
    	Canvas c = new Canvas(updatedImg);
    	c.drawBitmap(img, 0, 0, null);
    	Paint p = new Paint();
    	// Integer math: for h = 120 the bottom band runs from y 100, transparent, to y 120, black;
    	// CLAMP keeps everything above it transparent.
    	LinearGradient shader = new LinearGradient(0, h*5/6, 0, h, 0, 0xff000000, Shader.TileMode.CLAMP);
    	p.setShader(shader);
    	// Using porterduff mode darken, we only the gradient color to the dark section
    	p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
    	c.drawRect(0, 0, w, h, p);
    	// The same band mirrored at the top: black at y 0, fading out by h/6, which is 20 for h =
    	// 120.
    	shader = new LinearGradient(0, h/6, 0, 0, 0, 0xff000000, Shader.TileMode.CLAMP);
    	p.setShader(shader);
    	p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
    	c.drawRect(0, 0, w, h, p);
    	return updatedImg;
    }
}
