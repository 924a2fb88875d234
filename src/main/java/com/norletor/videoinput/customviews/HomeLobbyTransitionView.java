/*
 * Overlay view that plays a tile transition over a background image. startAnimation shows the view
 * and runs the entry animation. When it ends, the shared listener starts a CountDownTimer that
 * adds one tile ImageView per tick at the rectangles supplied in VIDEO_TRANSITION, and the stage
 * becomes STANDBY. stopAnimation, called from outside or by the timer after 15 seconds, runs the
 * fade-out from STANDBY only. Its end removes the tiles, hides the view, calls
 * enableConnectionStatusView on the IVideoTransitionControl and sets STOP. The control must be set
 * through setVideoTransitonControl before any exit runs, because exitAnimation calls it.
 */
package com.norletor.videoinput.customviews;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norletor.libspm.SPMMessageHandler;
import com.norletor.videoinput.IVideoTransitionControl;
import com.norletor.videoinput.R;

import java.util.ArrayList;
import java.util.Iterator;

public class HomeLobbyTransitionView extends FrameLayout {

    private Context mContext;
    private static String TAG = "HomeLobbyTransitionView";
    /**
     * Rectangles consumed in order by mIndex, one per timer tick.
     */
    private SPMMessageHandler.VIDEO_TRANSITION mTileRectsForTransition = null;
    /**
     * Index of the next rectangle to show; reset to 0 by startAnimation and exitAnimation.
     */
    private int mIndex = 0;
    /**
     * Every tile added, kept so exitAnimation can remove each one from this layout.
     */
    private ArrayList<ImageView> mImageViewList = new ArrayList<ImageView>();
    private CountDownTimer mAnimateCountDownTimer = null;
    private Animation mEntryTransition = null;
    private Animation mExitTransition = null;
    /**
     * Goes ENTRY in startAnimation, STANDBY when the entry ends, EXIT in stopAnimation and STOP
     * after cleanup. The listener switches on it because both animations share one listener.
     */
    private ANIMATION_STAGE mCurrentAnimationStage = ANIMATION_STAGE.STOP;
    private ImageView mbackground = null;
    private IVideoTransitionControl mIVideoTransitonControl;

    private static final int DURATION_TO_FADE_OUT_ANIMATION = 400;
    private static final int DURATION_TO_FADE_IN_ANIMATION = 300;
    private static final int DURATION_TO_SWITCH_VIDEO = 4000; // 4 seconds
    /**
     * Total length of the tile timer; its onFinish calls stopAnimation, so a transition that is
     * never stopped from outside ends after 15 seconds.
     */
    private static final int ANIMATION_SELF_STOP_TIMEOUT = 15000; // 15 seconds

    private enum ANIMATION_STAGE {
        ENTRY,
        EXIT,
        STOP,
        STANDBY
    }

    private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // Do nothing here.
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Log.d(TAG, "onAnimationEnd is called with mCurrentAnimationStage = " + mCurrentAnimationStage.toString());
            switch (mCurrentAnimationStage) {
                case ENTRY:
                    // Spread the tiles over the time left after the fade in and fade out; with no
                    // tiles the whole time is one interval
                    int interval = (DURATION_TO_SWITCH_VIDEO - DURATION_TO_FADE_IN_ANIMATION - DURATION_TO_FADE_OUT_ANIMATION) / Math.max(1, mTileRectsForTransition.rects.size());
                    mAnimateCountDownTimer = new CountDownTimer(ANIMATION_SELF_STOP_TIMEOUT, interval) {

                        @Override
                        public void onTick(long millisUntilFinish) {

                            // Once every rectangle has a tile, the remaining ticks do nothing
                            // until the timer finishes.
                            if (mIndex + 1 <= mTileRectsForTransition.rects.size()) {
                                Rect getRectsToAnimate = mTileRectsForTransition.rects.get(mIndex);
                                ImageView mImageViewToAdd = new ImageView(mContext);
                                mImageViewToAdd.setVisibility(INVISIBLE);
                                mImageViewToAdd.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.homelobby_tile_shape));
                                mImageViewList.add(mImageViewToAdd);
                                // Width is right minus left and height is bottom minus top, placed
                                // by margins from the layout's top-left corner. Rect(100, 50, 400,
                                // 250) gives a 300 by 200 tile at (100, 50).
                                LayoutParams videoTransitionTileLayoutParams = new LayoutParams(getRectsToAnimate.right - getRectsToAnimate.left, getRectsToAnimate.bottom - getRectsToAnimate.top);
                                videoTransitionTileLayoutParams.leftMargin = getRectsToAnimate.left;
                                videoTransitionTileLayoutParams.topMargin = getRectsToAnimate.top;
                                addView(mImageViewToAdd, videoTransitionTileLayoutParams);
                                mImageViewToAdd.setVisibility(VISIBLE);
                                mImageViewToAdd.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.homelobby_tile_transition));
                                ++mIndex;
                                Log.d(TAG, "Size:" + mTileRectsForTransition.rects.size() + " Rect Index=" + mIndex + ": x=" + getRectsToAnimate.left + "; y=" + getRectsToAnimate.top + "; width=" + (getRectsToAnimate.right - getRectsToAnimate.left) + "; height=" + (getRectsToAnimate.bottom - getRectsToAnimate.top));
                            }
                        }

                        @Override
                        public void onFinish() {
                            stopAnimation();
                        }
                    }.start();
                    // Set after the timer starts. A stopAnimation call made while the entry is
                    // still running finds ENTRY and is ignored.
                    mCurrentAnimationStage = ANIMATION_STAGE.STANDBY;
                    break;
                case EXIT:
                    exitAnimation();
                    break;
                // STANDBY and STOP need nothing. A stopInstantly during the entry sets STOP, so
                // the entry's later end starts no timer.
                default:
                    break;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // Do nothing here.
        }
    };

    public HomeLobbyTransitionView(Context context) {
        super(context);
        initializeViews(context);
    }

    public HomeLobbyTransitionView(Context context,AttributeSet attrs) {
        super(context,attrs);
        initializeViews(context);
    }

    public HomeLobbyTransitionView(Context context,AttributeSet attrs,int defStyle) {
        super(context,attrs,defStyle);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.home_lobby_transition_view, this);
        mbackground = (ImageView)findViewById(R.id.background_image);
        mEntryTransition = AnimationUtils.loadAnimation(mContext, R.anim.entry_transition);
        mEntryTransition.setAnimationListener(mAnimationListener);
        mExitTransition = AnimationUtils.loadAnimation(mContext, R.anim.splashscreen_fadeout);
        mExitTransition.setAnimationListener(mAnimationListener);
    }

    /**
     * Reached when the fade-out ends, or at once through stopInstantly from any stage. The timer
     * is cancelled here because the fade-out may have been started from outside before it
     * finished.
     */
    private void exitAnimation() {
        Log.d(TAG, "Exiting and clean up all views.");
        Iterator<ImageView> iterator = mImageViewList.iterator();
        while(iterator.hasNext()) {
            ImageView mImageViewToRemove = iterator.next();
            removeView(mImageViewToRemove);
        }
        mImageViewList.clear();
        mIndex = 0;
        if(mAnimateCountDownTimer!=null){
            mAnimateCountDownTimer.cancel();
            mAnimateCountDownTimer=null;
        }
        setVisibility(GONE);
        mIVideoTransitonControl.enableConnectionStatusView();
        mCurrentAnimationStage = ANIMATION_STAGE.STOP;
    }

    /**
     * The call is ignored unless both the image and the rectangles are non-null.
     */
    public void startAnimation(Drawable backgroundImage, SPMMessageHandler.VIDEO_TRANSITION tileRectsForTransition) {
        if(backgroundImage != null && tileRectsForTransition != null) {
            Log.d(TAG, "VideoTransitionAnimation is triggered to start");
            // A transition still running restarts: its timer stops and the tiles start again
            if (mAnimateCountDownTimer != null) {
                mAnimateCountDownTimer.cancel();
                mAnimateCountDownTimer = null;
            }
            mIndex = 0;
            mCurrentAnimationStage = ANIMATION_STAGE.ENTRY;
            mTileRectsForTransition = tileRectsForTransition;
            mbackground.setImageDrawable(backgroundImage);

            setVisibility(VISIBLE);
            // Calls View.startAnimation on this whole view; the listener handles the rest when the
            // entry ends.
            startAnimation(mEntryTransition);
        }
    }

    public void stopAnimation() {
        // Acts only from STANDBY, so calls during the entry, during a fade-out already running, or
        // after cleanup do not start the exit again.
        if(mCurrentAnimationStage.equals(ANIMATION_STAGE.STANDBY)) {
            Log.d(TAG, "VideoTransitionAnimation is triggered to end");
            mCurrentAnimationStage = ANIMATION_STAGE.EXIT;
            startAnimation(mExitTransition);
        }
    }
    /**
     * Skips the fade-out and cleans up at once, in any stage.
     */
    public void stopInstantly(){
        exitAnimation();
    }

    /**
     * Receives enableConnectionStatusView when each exit completes.
     */
    public void setVideoTransitonControl(IVideoTransitionControl videoTransitonControl) {
        mIVideoTransitonControl = videoTransitonControl;
    }
}
