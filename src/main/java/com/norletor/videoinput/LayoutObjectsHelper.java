/*
 * Builds the video-select screen for a layout code from LobbyLayoutSelector and ties each TileView
 * to a video-source id. bindTiles clears the activity's mSignalToTileViewMap, sets the content
 * view for the layout, then configures each tile and registers it in that map under its source id.
 * Moose boards go to bindTilesForMoose, where the same view ids (tileViewHDMI4, tileViewVGA,
 * tileViewUSBC1) carry different sources. getLayoutUnderKbdFocus mirrors those assignments to find
 * a tile's container by source id, so it and bindMenu rely on bindTiles having set the content
 * view first. All state lives in fields of the activity, which this helper writes directly.
 */
package com.norletor.videoinput;

import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;

import com.norletor.lib.scaler.ServiceMessages.BoardUtils;
import com.norletor.lib.scaler.ServiceMessages.VideoSource;
import com.norletor.videoinput.customviews.MenuView;
import com.norletor.videoinput.customviews.TileView;

/**
 * 
 * This class helps in creating menu view and tile view
 *
 */
public class LayoutObjectsHelper {
	private static final String TAG = "LayoutObjectsHelper";
	
	private VideoSelectActivity mActivity = null;
	private Resources mRes = null;
	
	public LayoutObjectsHelper(VideoSelectActivity mainActivity, Resources resource) {
		mActivity = mainActivity;
		mRes = resource;
	}
	
	public void bindTiles(int iLayout) {
		// Cleared first so tiles from a previous layout do not stay registered; each branch
		// re-adds only the tiles it binds.
		mActivity.mSignalToTileViewMap.clear();
		
		// bindTilesForMoose handles only four layout codes; for any other code on a Moose board no
		// content view is set and the map stays empty.
		if (BoardUtils.isMoose()) {
			bindTilesForMoose(iLayout);
			return;
		}

		// BSQ four-tile layout adds nothing beyond the common tiles below; the five-tile variant
		// adds OPS and one empty tile.
		if (iLayout == LobbyLayoutSelector.LAYOUT_BSQ_FOUR_TILES ||
			iLayout == LobbyLayoutSelector.LAYOUT_BSQ_FIVE_TILES_WITH_OPS) {
			if (iLayout == LobbyLayoutSelector.LAYOUT_BSQ_FOUR_TILES) {
				mActivity.setContentView(R.layout.activity_video_select); 
			}
			else {
				mActivity.setContentView(R.layout.activity_video_select_with_generic_ops); 
				setOpsTile(R.id.tileViewOPS);
				setEmptyTile1(R.id.tileViewEmpty1);
			}
		}
		else if (iLayout == LobbyLayoutSelector.LAYOUT_DRAGON_SIX_TILES ||
				 iLayout == LobbyLayoutSelector.LAYOUT_DRAGON_SEVEN_TILES_WITH_OPS) {
			if (iLayout == LobbyLayoutSelector.LAYOUT_DRAGON_SIX_TILES) {
				mActivity.setContentView(R.layout.activity_dragon_video_select);
			}
			else {
				mActivity.setContentView(R.layout.activity_dragon_video_select_with_generic_ops);
				setOpsTile(R.id.tileViewOPS);
				setEmptyTile1(R.id.tileViewEmpty1);
				setEmptyTile2(R.id.tileViewEmpty2);
			}
			// Both Dragon layouts also carry a USB-C tile (source 9) and an HDMI4 tile (source 8).
			setUsbTile1();
			mActivity.mTileViewHDMI4 = (TileView)mActivity.findViewById(R.id.tileViewHDMI4);
			mActivity.mTileViewHDMI4.setDefaultValue(mActivity.getString(R.string.hdmi4), mRes.getDrawable(R.drawable.ic_hdmi_icon), mActivity, mRes.getDrawable(R.drawable.tileview_button_border), 8, true);
			mActivity.mSignalToTileViewMap.put(8, mActivity.mTileViewHDMI4);
		}
		else {
			// Every other code, including both Casper codes and any unknown value, uses the Casper
			// USB-C view; in the five-tile case the OPS slot holds an empty tile instead of OPS.
			mActivity.setContentView(R.layout.activity_casper_usbc_video_select);
			if (iLayout == LobbyLayoutSelector.LAYOUT_CASPER_USBC_FIVE_TILES) {
				setEmptyTile1(R.id.tileViewOPS);
			}
			else {
				setOpsTile(R.id.tileViewOPS);
			}
			setUsbTile1();
		}
		
		// Tiles common to every non-Moose layout. For LAYOUT_DRAGON_SEVEN_TILES_WITH_OPS the map
		// ends with keys 5, 9, 8, 4, 1, 2 and 7, seven entries, since empty tiles are never
		// registered.
		mActivity.mTileViewVGA = (TileView)mActivity.findViewById(R.id.tileViewVGA);
		mActivity.mTileViewVGA.setDefaultValue(mActivity.getString(R.string.vga), mRes.getDrawable(R.drawable.ic_vga_icon), mActivity, mRes.getDrawable(R.drawable.tileview_button_border), 4, true);

		mActivity.mTileViewHDMI1 = (TileView)mActivity.findViewById(R.id.tileViewHDMI1);
		mActivity.mTileViewHDMI1.setDefaultValue(mActivity.getString(R.string.hdmi1), mRes.getDrawable(R.drawable.ic_hdmi_icon), mActivity, mRes.getDrawable(R.drawable.tileview_button_border), 1, true);

		mActivity.mTileViewHDMI2 = (TileView)mActivity.findViewById(R.id.tileViewHDMI2);
		mActivity.mTileViewHDMI2.setDefaultValue(mActivity.getString(R.string.hdmi2), mRes.getDrawable(R.drawable.ic_hdmi_icon), mActivity, mRes.getDrawable(R.drawable.tileview_button_border), 2, true);

		mActivity.mTileViewDP = (TileView)mActivity.findViewById(R.id.tileViewDP);
		// The DP view is labelled with the hdmi3 string and bound to source 7.
		mActivity.mTileViewDP.setDefaultValue(mActivity.getString(R.string.hdmi3), mRes.getDrawable(R.drawable.ic_hdmi_icon), mActivity, mRes.getDrawable(R.drawable.tileview_button_border), 7, true);
		
		mActivity.mSignalToTileViewMap.put(1, mActivity.mTileViewHDMI1);
		mActivity.mSignalToTileViewMap.put(2, mActivity.mTileViewHDMI2);
		mActivity.mSignalToTileViewMap.put(7, mActivity.mTileViewDP);
		mActivity.mSignalToTileViewMap.put(4, mActivity.mTileViewVGA);
	}
	
	private void bindTilesForMoose(int iLayout) {
		if (iLayout == LobbyLayoutSelector.LAYOUT_DRAGON_SIX_TILES ||
			iLayout == LobbyLayoutSelector.LAYOUT_MOOSE_WITHOUT_VGA_FIVE_TILES || 
			iLayout == LobbyLayoutSelector.LAYOUT_MOOSE_WITHOUT_VGA_SIX_TILES_WITH_OPS ||
			iLayout == LobbyLayoutSelector.LAYOUT_DRAGON_SEVEN_TILES_WITH_OPS) {
			// Dragon six-tile and both no-VGA layouts share the plain Dragon view; only the
			// seven-tile OPS layout uses the generic-ops view with OPS and two empty tiles.
			if (iLayout == LobbyLayoutSelector.LAYOUT_DRAGON_SIX_TILES ||
				iLayout == LobbyLayoutSelector.LAYOUT_MOOSE_WITHOUT_VGA_FIVE_TILES || 
				iLayout == LobbyLayoutSelector.LAYOUT_MOOSE_WITHOUT_VGA_SIX_TILES_WITH_OPS) {
				mActivity.setContentView(R.layout.activity_dragon_video_select); 
			}
			else {
				mActivity.setContentView(R.layout.activity_dragon_video_select_with_generic_ops); 
				setOpsTile(R.id.tileViewOPS);
				setEmptyTile1(R.id.tileViewEmpty1);
				setEmptyTile2(R.id.tileViewEmpty2);
			}
			mActivity.mTileViewHDMI1 = (TileView)mActivity.findViewById(R.id.tileViewHDMI1);
			mActivity.mTileViewHDMI1.setDefaultValue(mActivity.getString(R.string.hdmi1), mRes.getDrawable(R.drawable.ic_hdmi_icon), mActivity, mRes.getDrawable(R.drawable.tileview_button_border), 1, true);

			mActivity.mTileViewHDMI2 = (TileView)mActivity.findViewById(R.id.tileViewHDMI2);
			mActivity.mTileViewHDMI2.setDefaultValue(mActivity.getString(R.string.hdmi2), mRes.getDrawable(R.drawable.ic_hdmi_icon), mActivity, mRes.getDrawable(R.drawable.tileview_button_border), 2, true);

			mActivity.mTileViewDP = (TileView)mActivity.findViewById(R.id.tileViewDP);
			mActivity.mTileViewDP.setDefaultValue(mActivity.getString(R.string.hdmi3), mRes.getDrawable(R.drawable.ic_hdmi_icon), mActivity, mRes.getDrawable(R.drawable.tileview_button_border), 7, true);

			mActivity.mSignalToTileViewMap.put(1, mActivity.mTileViewHDMI1);
			mActivity.mSignalToTileViewMap.put(2, mActivity.mTileViewHDMI2);
			mActivity.mSignalToTileViewMap.put(7, mActivity.mTileViewDP);

			// Without VGA, tileViewHDMI4 shows USB-C 1 (9), tileViewVGA shows USB-C 2 (10), and
			// the tileViewUSBC1 slot becomes OPS or an empty tile.
			if (iLayout == LobbyLayoutSelector.LAYOUT_MOOSE_WITHOUT_VGA_SIX_TILES_WITH_OPS ||
				iLayout == LobbyLayoutSelector.LAYOUT_MOOSE_WITHOUT_VGA_FIVE_TILES) {
				mActivity.mTileViewHDMI4 = (TileView)mActivity.findViewById(R.id.tileViewHDMI4);
				mActivity.mTileViewHDMI4.setDefaultValue(mActivity.getString(R.string.usbc1), mRes.getDrawable(R.drawable.ic_usbc_icon), mActivity, mRes.getDrawable(R.drawable.tileview_button_border), 9, true);

				mActivity.mTileViewVGA = (TileView)mActivity.findViewById(R.id.tileViewVGA);
				mActivity.mTileViewVGA.setDefaultValue(mActivity.getString(R.string.usbc2), mRes.getDrawable(R.drawable.ic_usbc_icon), mActivity, mRes.getDrawable(R.drawable.tileview_button_border), 10, true);

				mActivity.mSignalToTileViewMap.put(9, mActivity.mTileViewHDMI4);
				mActivity.mSignalToTileViewMap.put(10, mActivity.mTileViewVGA);
				
				if (iLayout == LobbyLayoutSelector.LAYOUT_MOOSE_WITHOUT_VGA_SIX_TILES_WITH_OPS) {
					setOpsTile(R.id.tileViewUSBC1);
				}
				else {
					setEmptyTile1(R.id.tileViewUSBC1);
				}
			}
			else {
				// Dragon codes on Moose: tileViewHDMI4 shows VGA (4), tileViewVGA shows USB-C 1
				// (9) and tileViewUSBC1 shows USB-C 2 (10).
				mActivity.mTileViewHDMI4 = (TileView)mActivity.findViewById(R.id.tileViewHDMI4);
				mActivity.mTileViewHDMI4.setDefaultValue(mActivity.getString(R.string.vga), mRes.getDrawable(R.drawable.ic_vga_icon), mActivity, mRes.getDrawable(R.drawable.tileview_button_border), 4, true);

				mActivity.mTileViewVGA = (TileView)mActivity.findViewById(R.id.tileViewVGA);
				mActivity.mTileViewVGA.setDefaultValue(mActivity.getString(R.string.usbc1), mRes.getDrawable(R.drawable.ic_usbc_icon), mActivity, mRes.getDrawable(R.drawable.tileview_button_border), 9, true);

				mActivity.mTileViewUSBC1 = (TileView)mActivity.findViewById(R.id.tileViewUSBC1);
				mActivity.mTileViewUSBC1.setDefaultValue(mActivity.getString(R.string.usbc2), mRes.getDrawable(R.drawable.ic_usbc_icon), mActivity, mRes.getDrawable(R.drawable.tileview_button_border), 10, true);

				mActivity.mSignalToTileViewMap.put(4, mActivity.mTileViewHDMI4);
				mActivity.mSignalToTileViewMap.put(9, mActivity.mTileViewVGA);
				mActivity.mSignalToTileViewMap.put(10, mActivity.mTileViewUSBC1);
			}
		}
	}
	
	/**
	 * Bind menu view based on whether the common command bar is shown
	 * @param isCommandBarEnabled
	 */
	public void bindMenu(boolean isCommandBarEnabled) {
		// findViewById needs the content view that bindTiles sets, so this must run after it.
		mActivity.mMenuView = (MenuView)mActivity.findViewById(R.id.menuView);
		// The menu is shown only while the command bar is hidden.
		mActivity.mMenuView.setVisibility(isCommandBarEnabled ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Returns the container of the tile bound to a source id, following the per-board relabelling
	 * in the bind methods, or null for an unlisted id. Example: id 9 on a Moose without VGA gives
	 * rlHDMI4, because tileViewHDMI4 carries USB-C 1 there; on a Moose with VGA it gives rlVGA.
	 */
	public RelativeLayout getLayoutUnderKbdFocus(int iNewFocusTile) {
		RelativeLayout rl = null;
		
		// iNewFocusTile is the video source id of the tile
		switch (iNewFocusTile) {
		// 10000 is the id setEmptyTile1 and setEmptyTile2 give empty tiles; it always resolves to
		// rlEmpty1.
		case 10000:
			rl = (RelativeLayout)mActivity.findViewById(R.id.rlEmpty1);
			break;
		// 5 and 6 are the OPS tile's ids without and with a compute card, as set in setOpsTile.
		case 5:
		case 6:
			if (BoardUtils.isMoose() && !BoardUtils.isVGASupported())
				rl = (RelativeLayout)mActivity.findViewById(R.id.rlUSBC1);
			else
				rl = (RelativeLayout)mActivity.findViewById(R.id.rlOPS);
			break;
		case 4:
			if (BoardUtils.isMoose())
				rl = (RelativeLayout)mActivity.findViewById(R.id.rlHDMI4);
			else
				rl = (RelativeLayout)mActivity.findViewById(R.id.rlVGA);
			break;
		case 10:
			if (BoardUtils.isMoose() && !BoardUtils.isVGASupported())
				rl = (RelativeLayout)mActivity.findViewById(R.id.rlVGA);
			else
				rl = (RelativeLayout)mActivity.findViewById(R.id.rlUSBC1);
			break;
		case 9:
			if (BoardUtils.isMoose() && !BoardUtils.isVGASupported())
				rl = (RelativeLayout)mActivity.findViewById(R.id.rlHDMI4);
			else if (BoardUtils.isMoose())
				rl = (RelativeLayout)mActivity.findViewById(R.id.rlVGA);
			else
				rl = (RelativeLayout)mActivity.findViewById(R.id.rlUSBC1);
			break;
		case 1:
			rl = (RelativeLayout)mActivity.findViewById(R.id.rlHDMI1);
			break;
		case 2:
			rl = (RelativeLayout)mActivity.findViewById(R.id.rlHDMI2);
			break;
		case 3:
		// Both 3 and 7 resolve to the DP container.
		case 7:
			rl = (RelativeLayout)mActivity.findViewById(R.id.rlDP);
			break;
		case 8:
			rl = (RelativeLayout)mActivity.findViewById(R.id.rlHDMI4);
			break;
		default:
			break;
		}
		return rl;
	}
	
	/**
	 * The tile's id is 6 with the compute-module icon when a compute card is reported, else 5; the
	 * map key stays 5 either way.
	 */
	private void setOpsTile(int ids) {
		mActivity.mTileViewOPS = (TileView)mActivity.findViewById(ids);
		if (!mActivity.mLayoutSelector.doesOPSHaveComputeCardConnected())
			mActivity.mTileViewOPS.setDefaultValue(mActivity.getString(R.string.ops), mRes.getDrawable(R.drawable.ic_ops_compute_module_in_tile), mActivity, mRes.getDrawable(R.drawable.tileview_button_border), 5, true);
		else
			mActivity.mTileViewOPS.setDefaultValue(mActivity.getString(R.string.ops), mRes.getDrawable(R.drawable.ic_am_50_ops_compute_simplified), mActivity, mRes.getDrawable(R.drawable.tileview_button_border), 6, true);
		mActivity.mSignalToTileViewMap.put(5, mActivity.mTileViewOPS);
	}
	
	/**
	 * Empty tile: blank label, no icon, id 10000 and last flag false; it is not added to the map.
	 */
	private void setEmptyTile1(int ids) {
		mActivity.mTileEmpty1 =(TileView)mActivity.findViewById(ids);
		mActivity.mTileEmpty1.setDefaultValue("", null, mActivity, mRes.getDrawable(R.drawable.tileview_button_border), 10000, false);
	}
	
	private void setEmptyTile2(int ids) {
		mActivity.mTileEmpty2 =(TileView)mActivity.findViewById(ids);
		mActivity.mTileEmpty2.setDefaultValue("", null, mActivity, mRes.getDrawable(R.drawable.tileview_button_border), 10000, false);
	}
	
	/**
	 * The label comes from VideoSource.sDisplayStringForVideoSource for source 9 rather than from
	 * a string resource.
	 */
	private void setUsbTile1() {
		mActivity.mTileViewUSBC1 = (TileView)mActivity.findViewById(R.id.tileViewUSBC1);
		mActivity.mTileViewUSBC1.setDefaultValue(VideoSource.sDisplayStringForVideoSource.get(9), mRes.getDrawable(R.drawable.ic_usbc_icon), mActivity, mRes.getDrawable(R.drawable.tileview_button_border), 9, true);
		mActivity.mSignalToTileViewMap.put(9, mActivity.mTileViewUSBC1);
	}
}
