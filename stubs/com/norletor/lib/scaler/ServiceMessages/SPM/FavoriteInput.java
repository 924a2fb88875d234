// Stand-in for the vendor's com.norletor.lib.scaler.ServiceMessages.SPM.FavoriteInput: the action and tile
// types of the favourite-input report (MCU message 2001).
package com.norletor.lib.scaler.ServiceMessages.SPM;

import java.util.List;
import java.util.Map;

public class FavoriteInput {
    /** Tile types a home-screen report may carry: 0 favourite, 1 recent, 2 both (3, tracked by neither, is not). */
    public static final List<Integer> sAvailableTileTypeList = List.of(0, 1, 2);

    public static final Map<Integer, String> sReturnStringForActionType = Map.of(
            0, "ACTION_TYPE_INITIATE_TILE", 1, "ACTION_TYPE_ADD_MODIFY", 2, "ACTION_TYPE_UPDATE",
            3, "ACTION_TYPE_REMOVE", 4, "ACTION_TYPE_DISCONNECT");

    public static final Map<Integer, String> sReturnStringForTileType = Map.of(
            0, "TILETYPE_FAVORITE", 1, "TILETYPE_RECENT", 2, "TILETYPE_FAVORITE_AND_RECENT", 3, "TILETYPE_NONE");
}
