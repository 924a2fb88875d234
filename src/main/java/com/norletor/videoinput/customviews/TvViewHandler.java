/*
 * Wraps a TvView for one passthrough input. The constructor registers a callback that broadcasts a
 * source-availability change whenever video becomes available or unavailable. tune switches the
 * view to the input named in a matching intent, setPictureMode asks by broadcast for picture
 * settings to be rewritten, and cleanup resets the view.
 */
package com.norletor.videoinput.customviews;

import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract;
import android.media.tv.TvView;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public class TvViewHandler {
    private static final String ACTION_TV_APP = "com.smart.intent.action.TV_APP";
    private static final String ACTION_CURRENT_SOURCE_AVAILABLE_CHANGED =
            "com.smart.intent.action.CURRENT_SOURCE_AVAILABLE_CHANGED";

    private static final String KEY_INPUT_ID = "INPUT_ID";
    private static final String TAG = "TvViewHandler";

    private Context mContext;
    private TvView mTvView;

    public TvViewHandler(TvView tvView, Context context) {
        mContext = context;
        mTvView = tvView;
        Log.d(TAG, "Creating TvViewHandler()");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Keeps the video surface below the window's content, so views drawn in the activity
            // stay visible over it.
            mTvView.setZOrderOnTop(false);
            mTvView.setCallback(new TvView.TvInputCallback() {
                @Override
                public void onVideoAvailable(String inputId) {
                    super.onVideoAvailable(inputId);
                    Log.d(TAG, "onVideoAvailable() event is received.");
                    // The broadcast carries no input ID or reason; receivers learn only that
                    // availability changed.
                    mContext.sendBroadcast(new Intent(ACTION_CURRENT_SOURCE_AVAILABLE_CHANGED));
                }
                @Override
                public void onVideoUnavailable(String inputId, int reason) {
                    super.onVideoUnavailable(inputId, reason);
                    Log.d(TAG, "onVideoUnavailable() event is received. Reason = " + reason);
                    mContext.sendBroadcast(new Intent(ACTION_CURRENT_SOURCE_AVAILABLE_CHANGED));
                }
            });
        }
    }

    public void tune(Intent intent) {
        // A null intent, another action or a missing INPUT_ID extra leaves the current input
        // playing.
        if (intent != null && ACTION_TV_APP.equals(intent.getAction())) {
            String inputId;

            inputId = intent.getStringExtra(KEY_INPUT_ID);
            Log.d(TAG, "inputId: " + inputId);

            if (inputId != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Uri uri = TvContract.buildChannelUriForPassthroughInput(inputId);
                    // Resetting first releases the previous session before tuning to the
                    // passthrough channel URI built from the input ID.
                    mTvView.reset();
                    mTvView.tune(inputId, uri);
                }
            }
        }
    }

    public void setPictureMode() {
        Intent intent = new Intent("com.norletor.pq.service.REWRITE");
        intent.putExtra("CONTROL", "contrast,saturation,lightness,yebp");
        mContext.sendBroadcast(intent);
    }

    public void cleanup() {
        mTvView.reset();
    }
}
