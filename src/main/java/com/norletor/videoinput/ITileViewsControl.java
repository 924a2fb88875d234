package com.norletor.videoinput;

import android.os.Bundle;

/**
 * Every tile callback identifies its tile by the udn value.
 */
public interface ITileViewsControl {
    /** Sets whether the edit device name button should be enabled */
    public void enableEditButtons(boolean enable);

    /** Notify TileViewsControl that a tile is selected. */
    public void onTilePressed(int udn);

    /** Notify TileViewsControl that a pin state needs to change for an input tile. */
    public void onFavoriteInputTilePined(int udn, boolean isSelected);

    /** Notify TileViewsControl that user wants to change device name of tile. */
    public void onEditTileDeviceNameButtonPressed(int udn);

    /** Send message to IQ MCU Service. */
    public void sendMsgToMCUService(int msgType, int msg, int aMsg, Object intent, Bundle msgBundle);

    /**
     * Reports focus gain or loss for a single tile.
     */
    public void onFocusChanged(int udn, boolean isSelected);

}
