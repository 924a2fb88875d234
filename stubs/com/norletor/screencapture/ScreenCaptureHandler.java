// Stand-in for the display's screen-capture library: captures the switcher's active input and
// posts the result to replyTo on the main Looper, what 3 with obj = the frame's Bitmap when the
// input has a stable signal, else what 4. stopScreenCapture drops captures not yet delivered.
package com.norletor.screencapture;

import android.content.Context;
import android.os.Handler;
import android.os.ISMARTVideoSwitcherService;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class ScreenCaptureHandler implements IScreenCaptureHandler {
    private final Messenger mReplyTo;
    private final ISMARTVideoSwitcherService mSvss;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public ScreenCaptureHandler(Messenger replyTo, ISMARTVideoSwitcherService svss, Context context) {
        mReplyTo = replyTo;
        mSvss = svss;
    }

    @Override
    public void startScreenCapture() {
        mHandler.post(() -> {
            try {
                Message msg = Message.obtain(null, 4);
                if (mSvss.isActiveVideoSourceStabled()) {
                    msg.what = 3;
                    msg.obj = mSvss.getVideoInputScreenCapture();
                }
                mReplyTo.send(msg);
            } catch (RemoteException e) {
                // the reply target is gone
            }
        });
    }

    @Override
    public void stopScreenCapture() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
