// Stand-in for the display's screen-capture library interface (captures the active video input).
package com.norletor.screencapture;

public interface IScreenCaptureHandler {
    void startScreenCapture();

    void stopScreenCapture();
}
