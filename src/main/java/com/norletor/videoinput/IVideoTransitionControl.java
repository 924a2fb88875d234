package com.norletor.videoinput;

/**
 * Controls whether the common command bar is shown.
 */
public interface IVideoTransitionControl {

    /**
     * Shows or hides the common command bar during video transitions.
     */
    public void setCommonCommandBarVisible(boolean shown);

    /**
     * Tells whether the splash screen is in front of the video.
     */
    public void setSplashScreenViewIsFront(boolean isFront);

}
