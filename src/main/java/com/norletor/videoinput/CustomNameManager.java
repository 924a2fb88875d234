package com.norletor.videoinput;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.norletor.videoinput.customviews.TileView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Keeps one device's custom name in the app files directory, in a file named "device_name." plus
 * the device id. The file holds one flag byte followed by the UTF-8 name bytes.
 */
public class CustomNameManager {
    private static String TAG = "CustomNameManager";
    private int mDeviceId;
    private Activity mActivity = null;
    private String mDeviceName = null;
    private TileView mtileView = null;
    private String mFilename = null;
    private boolean useCustomName = false;

    public CustomNameManager (int deviceId, TileView tileView, Activity activity) {
        mActivity = activity;
        mDeviceId = deviceId;
        mtileView = tileView;
        mFilename = "device_name." + mDeviceId;

        FileInputStream fileInputStream = null;
        try {
            File file = new File(mActivity.getFilesDir(), mFilename);
            if (file.exists()) {
                Log.d(TAG, "The file " + mFilename + " exists");
                useCustomName = true;
                fileInputStream = new FileInputStream(file);
                // The buffer leaves out the leading flag byte, so a 6-byte file gives a 5-byte
                // name. An empty file gives a negative size, which throws, is caught below, and
                // leaves no name; the stream is closed either way.
                byte[] data = new byte[fileInputStream.available() - 1];
                /* Read the first byte that indicates if we need to use the custom name */
                int useCustomFlag = fileInputStream.read();
                // Any nonzero flag byte enables the custom name.
                if (useCustomFlag == 0)
                    useCustomName = false;
                else
                    useCustomName = true;
                /* Read the name */
                fileInputStream.read(data);

                Log.d(TAG, "Read bytes: " + Arrays.toString(data));
                mDeviceName = new String(data, StandardCharsets.UTF_8);
            } else {
                Log.d(TAG, "The file " + mFilename + " does not exist");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception when trying to read from " + mFilename, e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception when trying to close " + mFilename, e);
                }
            }
        }
    }

    /**
     * A null name turns the custom name off but keeps the stored one, so it is written back with
     * flag 0.
     */
    public void setName(String newName) {
        if (newName == null)
            useCustomName = false;
        else {
            useCustomName = true;
            mDeviceName = newName;
        }
        /* Save the new name */
        mtileView.setDeviceName(newName);
        // No name was ever read or set, so there is nothing to write.
        if (mDeviceName == null)
            return;

        try {
            Log.d(TAG, "Trying to save name: " + mDeviceName + ", in file: " + mFilename);
            FileOutputStream file = mActivity.openFileOutput(mFilename, Context.MODE_PRIVATE);
            /* Save the flag that indicates if the custom name should be used */
            file.write(Integer.valueOf(useCustomName ? 1 : 0).byteValue());
            Log.d(TAG, "Bytes of string: " + Arrays.toString(mDeviceName.getBytes()));
            /* Write the name */
            file.write(mDeviceName.getBytes(StandardCharsets.UTF_8));

            file.flush();
            // Forces the bytes to storage before closing, so a power loss does not leave a partial
            // file.
            file.getFD().sync();
            file.close();

            Log.d(TAG, "File should be saved successfully");

        } catch (Exception e) {
            Log.e(TAG, "Exception when trying to save " + mFilename, e);
        }
    }

    /**
     * Returns null whenever the flag is off, even if a name is stored.
     */
    public String getName() {
        if (useCustomName)
            return mDeviceName;
        else
            return null;
    }

}
