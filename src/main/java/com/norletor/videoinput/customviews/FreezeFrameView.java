/*
 * Shows a frozen video frame as an overlay with a pause or play icon animated on top of it, and
 * reports an exit through IFreezeFrameStatusFeedback. setFreezeFrame looks up the child views,
 * sets the bitmap, makes the view visible and plays the pause-icon animation. Clicks on the frame
 * or icon replay the play icon. A click on the visible icon, or a call to clearFreezeFrame, starts
 * the exit animations; when the icon's exit animation ends, it notifies the feedback and hides the
 * frame, background and whole view. Two flags record whether the pause or play animation is
 * running, so that a new animation can cancel the running one.
 */
package com.norletor.videoinput.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norletor.videoinput.IFreezeFrameStatusFeedback;
import com.norletor.videoinput.R;

/**
 * Custom view class to display screen freeze frame
 */
public class FreezeFrameView extends FrameLayout implements View.OnClickListener {

    private static String TAG = FreezeFrameView.class.getSimpleName();
    private Context mContext = null;
    /**
     * Set true by setFreezeFrame and false by clearFreezeFramePictureAndBackground; updateLayout
     * clears the overlay only while it is true.
     */
    private boolean freezeFrameVisible = false;
    private IFreezeFrameStatusFeedback mFeedback;

    /**
     * Child views stay null until first looked up. The animate methods use mFreezeFrameBackground
     * and mFreezeFrame without a lookup, so they depend on setFreezeFrame having run first.
     */
    private FrameLayout mFreezeFrameBackground = null;
    private ImageView mFreezeFrame = null;
    private ImageView mFreezeIcon = null;

    /**
     * Both flags are set in the animation listeners' start and end callbacks, and
     * animatePlayIconShowAndHide reads them to decide whether to cancel or toggle.
     */
    private boolean mbIsAnimatingPauseIconShowAndHide = false;
    private boolean mbIsAnimatingPlayIconShowAndHide = false;
    /**
     * Holds the resource of the last play animation started, which the toggle in
     * animatePlayIconShowAndHide flips between show-and-hide and hide.
     */
    private int mICurrentAnimNumberForShowAndHideAnimation = R.anim.freeze_icon_show_and_hide;

    public FreezeFrameView(Context context) {
        super(context);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        Log.d(TAG, "initializeViews");
        mContext = context;
        LayoutInflater inflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.freeze_frame_view, this);
        // Starts GONE, so nothing is drawn until setFreezeFrame makes the view visible.
        this.setVisibility(View.GONE);
    }

    /**
     * Call to update the layout according to the current frame freeze status
     */
    public void updateViews() {
        updateLayout();
    }

    /**
     * Method to update the layout according to the current frame freeze.
     */
    private void updateLayout() {
        // This clears the overlay at once, with no exit animation and no feedback callback, and
        // does nothing if no frame is showing.
        Log.d(TAG, "Updating layout");
        if (freezeFrameVisible) {
            clearFreezeFramePictureAndBackground();
            if (mFreezeIcon != null) {
                mFreezeIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Method called when frame freezing is started. Called to set up the view.
     * @param bitmap the frozen frame to display
     */
    public void setFreezeFrame(Bitmap bitmap) {
        // Set before anything else, so a later updateLayout or clear knows a frame is up.
        freezeFrameVisible = true;

        if (mFreezeFrameBackground == null) {
            mFreezeFrameBackground = findViewById(R.id.freeze_frame_background);
        }
        if (mFreezeFrame == null) {
            mFreezeFrame = findViewById(R.id.freeze_frame);
            // The listener is attached only on the first lookup because the same ImageView is
            // reused for every later frame.
            mFreezeFrame.setOnClickListener(this);
        }
        mFreezeFrame.setVisibility(View.VISIBLE);
        // The bitmap is used as the background drawable, so it is stretched to the view's bounds.
        mFreezeFrame.setBackground(new BitmapDrawable(getResources(), bitmap));
        if (mFreezeIcon == null) {
            mFreezeIcon = findViewById(R.id.freeze_icon);
        }
        mFreezeIcon.setOnClickListener(this);
        mFreezeIcon.setVisibility(View.VISIBLE);

        this.setVisibility(View.VISIBLE);   //Show the view

        // This animation's end callback sets the icon to GONE, so after it finishes a click on the
        // frame takes the icon-gone branch in onClick.
        animatePauseIconShowAndHide();
    }

    /**
     * Method to clear the current frozen frame from the screen
     */
    public void clearFreezeFrame() {
        // Any exception, for example from a child not yet looked up, is logged and swallowed so
        // that callers are not interrupted.
        try {
            // mFreezeIcon is null only if no frame has been set yet, so there is nothing to clear.
            if (mFreezeIcon == null) {
                Log.d(TAG, "Freeze Frame clearing skipped - frame not initialized");
                return;
            }

            // Either path ends in animatePlayIconShowAndExit's end callback, which notifies the
            // feedback and removes the frame.
            if (mFreezeIcon.getVisibility() == View.VISIBLE) {
                animatePlayIconShowAndExit(R.anim.freeze_icon_exit);
            } else {
                animatePlayIconShowAndExit(R.anim.freeze_icon_show_and_exit);
            }
        } catch (Exception e) {
            Log.d(TAG, "Freeze Frame clearing skipped - exception occurred " + e);
        }
    }

    /**
     * Method to hide the freeze icon manually handled without triggering any callbacks
     */
    public void hideFreezeIcon() {
        // Acts only on a visible icon. It stops any running icon animation before hiding the icon.
        if (mFreezeIcon != null && mFreezeIcon.getVisibility() == View.VISIBLE) {
            mFreezeIcon.clearAnimation();
            mFreezeIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Method to actually remove the frozen image from screen.
     */
    private void clearFreezeFramePictureAndBackground() {
        // Cleared first so that a later updateLayout does nothing.
        freezeFrameVisible = false;
        if (mFreezeFrame == null) {
            mFreezeFrame = findViewById(R.id.freeze_frame);
        }
        mFreezeFrame.setVisibility(View.GONE);
        if (mFreezeFrameBackground == null) {
            mFreezeFrameBackground = findViewById(R.id.freeze_frame_background);
        }
        mFreezeFrameBackground.setVisibility(View.GONE);
        // INVISIBLE, not GONE, so the view keeps its place in the layout.
        hide();
    }

    /**
     * on click listener for freeze frame image and icon
     * @param view the clicked view
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (mFreezeIcon == null) {
            mFreezeIcon = (ImageView) this.findViewById(R.id.freeze_icon);
        }
        // There are three cases. If the icon is showing and the click came from it, the feedback
        // is notified and the exit starts. If the icon is gone, it is shown and the show-and-hide
        // animation plays. If the icon is showing and the frame was clicked, the hide animation
        // plays. A click from any other view while the icon shows does nothing.
        if (mFreezeIcon.getVisibility() != View.GONE && viewId != R.id.freeze_frame) {
            if (viewId == R.id.freeze_icon) {
                if (mFeedback != null) {
                    mFeedback.removeFreezeFrame();
                }
                animatePlayIconShowAndExit(R.anim.freeze_icon_exit);
            }
        } else if (mFreezeIcon.getVisibility() == View.GONE) {
            mFreezeIcon.setVisibility(View.VISIBLE); // Show the freeze icon if not visible
            animatePlayIconShowAndHide(R.anim.freeze_icon_show_and_hide);
        } else {
            animatePlayIconShowAndHide(R.anim.freeze_icon_hide);
        }
        Log.d(TAG, "Clicked by: " + view.getId());
    }

    /**
     * May be left null; every callback checks for null before calling it.
     */
    public void setFreezeFrameStatusFeedback(IFreezeFrameStatusFeedback feedback) {
        mFeedback = feedback;
    }

    /**
     * Method to animate and display the pause icon for screen freeze.
     */
    private void animatePauseIconShowAndHide() {
        Log.d(TAG, "animatePauseIconShowAndHide: setBarVisibility(false)");
        // The background is made visible under the icon during the pause animation.
        mFreezeFrameBackground.setVisibility(View.VISIBLE);
        mFreezeIcon.setImageDrawable(mContext.getDrawable(R.drawable.ic_freezeframe));
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.freeze_icon_show_and_hide);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mbIsAnimatingPauseIconShowAndHide = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mbIsAnimatingPauseIconShowAndHide = false;
                if (mFreezeIcon != null) {
                    mFreezeIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mFreezeIcon.startAnimation(anim);
    }

    /**
     * Public method  to animate and display the play icon when frame freezing is activated in the background.
     */
    public void animatePlayIconShowAndHideForBackgroundActivity() {
        if (mFreezeIcon == null) {
            mFreezeIcon = findViewById(R.id.freeze_icon);
        }
        if (mFreezeIcon.getVisibility() == View.GONE) {
            if (mFreezeIcon.getVisibility() == View.GONE) {
                mFreezeIcon.setVisibility(View.VISIBLE);
                animatePlayIconShowAndHide(R.anim.freeze_icon_show_and_hide);
            } else {
                animatePlayIconShowAndHide(R.anim.freeze_icon_hide);
            }
        }
    }

    /**
     * Method to animate the play icon when user clicks on freeze icon or frozen image
     * @param animNumber animation needed for the play icon is different according to the current state.
     */
    private void animatePlayIconShowAndHide(int animNumber) {
        Log.d(TAG, "animatePlayIconShowAndHide: setBarVisibility(false)");
        mFreezeFrameBackground.setVisibility(View.VISIBLE);
        mFreezeIcon.setImageDrawable(mContext.getDrawable(R.drawable.ic_freezeframe_play));

        // Read before clearAnimation so the toggle decision reflects whether a play animation was
        // running when this was called.
        final boolean bToggleMode = mbIsAnimatingPlayIconShowAndHide;
        if (mbIsAnimatingPauseIconShowAndHide || mbIsAnimatingPlayIconShowAndHide) {
            mFreezeIcon.clearAnimation();
        }
        if (bToggleMode) {
            // While a play animation is running, animNumber is ignored. For example, if
            // show_and_hide is running and another request comes in, hide is started next; a
            // further request while that runs starts show_and_hide again.
            mICurrentAnimNumberForShowAndHideAnimation = mICurrentAnimNumberForShowAndHideAnimation == R.anim.freeze_icon_show_and_hide ? R.anim.freeze_icon_hide : R.anim.freeze_icon_show_and_hide;
        } else {
            mICurrentAnimNumberForShowAndHideAnimation = animNumber;
        }
        Animation anim = AnimationUtils.loadAnimation(getContext(), mICurrentAnimNumberForShowAndHideAnimation);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mbIsAnimatingPlayIconShowAndHide = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mbIsAnimatingPlayIconShowAndHide = false;
                if (mFreezeIcon != null) {
                    mFreezeIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mFreezeIcon.startAnimation(anim);
    }

    /**
     * Method to animate the play icon when user clicks on frozen image to exit screen freezing
     * @param animNumber animation needed for the play icon is different according to the current state.
     */
    private void animatePlayIconShowAndExit(int animNumber) {
        // The frame's exit animation runs on mFreezeFrame alongside the icon animation started
        // below.
        animateFreezeFrameScreenShotExit();
        mFreezeIcon.setImageDrawable(mContext.getDrawable(R.drawable.ic_freezeframe_play));

        // Cancels whichever icon animation is running, so the exit animation starts from a clean
        // state.
        if (mbIsAnimatingPauseIconShowAndHide || mbIsAnimatingPlayIconShowAndHide) {
            mFreezeIcon.clearAnimation();
        }
        Animation anim = AnimationUtils.loadAnimation(getContext(), animNumber);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The end of the icon's exit animation is where the feedback learns the freeze has
                // ended and the overlay is removed.
                if (mFeedback != null) {
                    mFeedback.removeFreezeFrame();
                }
                if (mFreezeIcon != null) {
                    mFreezeIcon.setVisibility(View.GONE);
                }
                clearFreezeFramePictureAndBackground();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mFreezeIcon.startAnimation(anim);
    }

    private void hide() {
        this.setVisibility(View.INVISIBLE); //Hide the view
    }

    /**
     * Exit animation for frozen image
     */
    private void animateFreezeFrameScreenShotExit() {
        Log.d(TAG, "animateFreezeFrameScreenShotExit: setBarVisibility(false)");
        // Keeps the background visible while the frame image plays its exit animation.
        mFreezeFrameBackground.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.freeze_frame_exit);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once the frame's exit finishes, any animation still on the icon is cleared.
                if (mFreezeIcon != null) {
                    mFreezeIcon.clearAnimation();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mFreezeFrame.startAnimation(anim);
    }
}
