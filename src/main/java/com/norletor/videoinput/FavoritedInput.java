/*
 * Reads and writes the default video input, which is kept as a text label in the
 * "smart_default_input" system setting, and converts between that label and an integer video
 * source code. getVideoSource reads the setting through the context's content resolver and passes
 * it to the label-to-code converter. saveVideoSource runs the code-to-label converter and writes
 * the result. The two mappings are not exact inverses: codes 5 and 6 both save as "OPS", which
 * reads back as 5, and any label with no match reads back as 0.
 */
package com.norletor.videoinput;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.norletor.lib.scaler.ServiceMessages.VideoSource;

/**
 * Job is to convert back and forth between the value input source bitmap lib uses (which currently
 * is a string storage variable) and the "unified" video source.
 */
public class FavoritedInput {
    private final static String TAG = "FavoritedInput";

    private Context mContext = null;

    public FavoritedInput(Context context) {
        mContext = context;
    }

    /**
     * Default input retrieves the system setting for default input.
     * @return A valid UnifiedVideoSource
     */
    public int getVideoSource() {
        String input = Settings.System.getString(mContext.getContentResolver(),
                "smart_default_input");
        return convertDefaultInputSettingsToVideoSource(input);
    }

    /**
     * Sets the default input in system settings.
     * @param videoSource A valid UnifiedVideoSource
     */
    public void saveVideoSource(int videoSource) {
        Settings.System.putString(mContext.getContentResolver(),
                "smart_default_input",
                convertVideoSourceToDefaultInputSettings(videoSource));
    }

    private int convertDefaultInputSettingsToVideoSource(String input) {
        // Stays 0 when the setting is missing or holds a label not listed below, including the
        // fallback label that the save path writes for unmatched codes.
        int retValue = 0;
        if (input == null) {
            Log.d(TAG, "Failed to retreive default input settings.");
        } else if (input.equals("HDMI 1")) {
            retValue = 1;
        } else if (input.equals("HDMI 2")) {
            retValue = 2;
        } else if (input.equals("HDMI 3")) {
            retValue = 7;
        } else if (input.equals("HDMI 4")) {
            retValue = 8;
        } else if (input.equals("USB-C")) {
            // Both "USB-C" and "USB-C 1" map to 9, so either stored label selects the same source.
            retValue = 9;
        } else if (input.equals("USB-C 1")) {
            retValue = 9;
        } else if (input.equals("USB-C 2")) {
            retValue = 10;
        } else if (input.equals("VGA")) {
            retValue = 4;
        } else if (input.equals("OPS")) {
            retValue = 5;
        }
        return retValue;
    }

    private String convertVideoSourceToDefaultInputSettings(int videoSource) {
        // Kept for any code not matched below, such as 0 or 3; reading this label back yields 0.
        String retValue = "iQ embedded experience (default)";
        switch (videoSource) {
            case 1:
                retValue = "HDMI 1";
                break;
            case 2:
                retValue = "HDMI 2";
                break;
            case 7:
                retValue = "HDMI 3";
                break;
            case 8:
                retValue = "HDMI 4";
                break;
            case 9:
                // Code 9 takes its label from the VideoSource display table, not from a literal,
                // so the saved text depends on that table.
                retValue = VideoSource.sDisplayStringForVideoSource.get(9);
                break;
            case 10:
                retValue = "USB-C 2";
                break;
            case 4:
                retValue = "VGA";
                break;
            case 5:
            case 6:
                retValue = "OPS";
                break;
        }
        return retValue;
    }
}
