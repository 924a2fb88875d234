package com.norletor.videoinput;

import android.os.Bundle;

/**
 * Every tile callback identifies its tile by its video source number.
 */
public interface ITileViewsControl {
    /** Sets whether the edit device name button should be enabled */
    public void enableEditButtons(boolean enable);

    /** Notify TileViewsControl that a tile is selected. */
    public void onTilePressed(int videoSource);

    /** Notify TileViewsControl that a pin state needs to change for an input tile. */
    public void onFavoriteInputTilePined(int videoSource, boolean isPinned);

    /** Notify TileViewsControl that user wants to change device name of tile. */
    public void onEditTileDeviceNameButtonPressed(int videoSource);

    /** Send message to IQ MCU Service. */
    public void sendMsgToMCUService(int msgType, int arg1, int arg2, Object obj, Bundle data);

    /**
     * Reports focus gain or loss for a single tile.
     */
    public void onFocusChanged(int videoSource, boolean hasFocus);

}
