/*
 * Shows a full-screen splash layer with a logo and a progress bar over a video input, then fades
 * it away. setLook prepares the views from class-wide static settings (logo, background color,
 * timeout), and startAnimation plays an entry transition whose end reveals the logo and starts a
 * progress timeout. The layer fades out when a progress animator reaches its end without being
 * cancelled. inputIsStable swaps the timeout for a shorter run to 100, and stopInstantly hides the
 * logo layout and drops the timeout. An IVideoTransitionControl must be set before startAnimation,
 * since it is told when this view comes to the front and when it leaves.
 */
package com.norletor.videoinput.customviews;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norletor.videoinput.IVideoTransitionControl;
import com.norletor.videoinput.R;

public class SplashScreenView extends RelativeLayout {

  private static String TAG = SplashScreenView.class.getSimpleName();

  /** A bitmap to be used as the current frame before the splash screen appears. */
  private static Bitmap mBitmap = null;

  /**
   * Only one logo source is held at a time: each setLogo overload clears the other two, and
   * setLook prefers the bitmap, then the resource id, then the drawable.
   */
  private static int mLogoDrawableId = 0;
  private static Drawable mLogoDrawable = null;
  private static Bitmap mLogoBitmap = null;
  /**
   * Fully opaque ARGB color applied to the logo layout by setLook; being static, it is shared by
   * every instance.
   */
  public static int mBackgroundColor = 0xfff2f2f2;

  private static boolean firstTimeOPS = false;
  /**
   * Timeout in seconds, multiplied by 1000 for the progress animator; firstTimeOPS raises it to 65
   * for a single startAnimation.
   */
  private static int timeout = 7;

  private Context mContext;

  private ValueAnimator mProgressTimeout = null;
  private ProgressBar mProgressBar = null;
  private RelativeLayout transitionLayout = null;
  private ImageView screencapView = null;
  private RelativeLayout splashScreenView = null;
  private ImageView logoView = null;
  private IVideoTransitionControl mIVideoTransitionControl;

  /**
   * Counts finished view animations: the entry transition ends at stage 1 and moves it to 2, so
   * the later end of the logo slide falls to the default case.
   */
  int currentAnimationStage = 1;
  private Animation entryTransition= null;
  private Animation logoSlide = null;

  public SplashScreenView(Context context) {
    super(context);
    initializeViews(context);
  }

  public SplashScreenView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initializeViews(context);
  }

  public SplashScreenView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initializeViews(context);
  }

  /**
   * Inflates the splash layout as children of this view; the child references are looked up
   * afterwards in onFinishInflate.
   */
  private void initializeViews(Context context) {
    mContext = context;
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.splash_screen, this);
  }

  /**
   * Caches the children inflated by the constructor; this runs when this view is itself inflated
   * from a layout, and the other methods rely on these fields. The progress bar is stretched 2.5
   * times vertically.
   */
  @Override
  protected void onFinishInflate() {
    screencapView = (ImageView)findViewById(R.id.screencap);
    logoView = (ImageView)findViewById(R.id.channel_logo);
    splashScreenView = (RelativeLayout)findViewById(R.id.logo_layout);
    transitionLayout = (RelativeLayout)findViewById(R.id.transition_layout);
    mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
    mProgressBar.setScaleY(2.5f);
  }

  /**
   * Resets the layer before a run: pending animations are cleared, the screen capture and logo are
   * hidden, the transition layout is shown, and progress returns to 0.
   */
  public void setLook() {
    transitionLayout.clearAnimation();
    screencapView.clearAnimation();
    splashScreenView.clearAnimation();
    logoView.clearAnimation();

    setVisibility(VISIBLE);
    screencapView.setVisibility(VISIBLE);
    transitionLayout.setVisibility(VISIBLE);
    logoView.setVisibility(GONE);
    screencapView.setVisibility(GONE);

    if (mBitmap != null) {
      screencapView.setImageBitmap(mBitmap);
    }

    if (mLogoBitmap != null) {
      logoView.setImageBitmap(mLogoBitmap);
      logoView.setBackgroundResource(0);
    } else if (mLogoDrawableId != 0) {
      logoView.setImageResource(mLogoDrawableId);
      logoView.setBackgroundResource(0);
    } else if (mLogoDrawable != null) {
      logoView.setImageDrawable(mLogoDrawable);
    }

    splashScreenView.setBackgroundColor(mBackgroundColor);
    mProgressBar.setProgress(0);
  }

  /**
   * Restarts the sequence: any pending timeout is dropped first, the layer is raised and reported
   * as front, and only the entry transition starts here, while the timeout animator is created but
   * not started.
   */
  public void startAnimation() {
    stopInstantly();

    bringToFront();
    mIVideoTransitionControl.setSplashScreenViewIsFront(true);

    currentAnimationStage = 1;
    entryTransition = AnimationUtils.loadAnimation(mContext, R.anim.entry_transition);
    logoSlide = AnimationUtils.loadAnimation(mContext, R.anim.logo_slide);

    View screencapView = findViewById(R.id.screencap);
    View splashscreen = findViewById(R.id.logo_layout);
    findViewById(R.id.channel_logo);
    screencapView.setVisibility(View.GONE);

    splashscreen.setVisibility(View.VISIBLE);
    splashscreen.startAnimation(entryTransition);
    mProgressTimeout = ValueAnimator.ofInt(0, 100);
    // The timeout is read before the reset below, so a first-boot call gives this run 65000 ms and
    // later runs 7000 ms.
    mProgressTimeout.setDuration(timeout * 1000);

    // The longer first-boot OPS timeout is used only once,
    // afterwards the timeout goes back to 7s
    if(firstTimeOPS) {
      firstTimeOPS = false;
      timeout = 7;
    }
    mProgressTimeout.addListener(mProgressAnimationListener);
    mProgressTimeout.addUpdateListener(mProgressUpdateListener);
    entryTransition.setAnimationListener(mAnimationListener);
    logoSlide.setAnimationListener(mAnimationListener);
  }

  /**
   * If a timeout is pending, replaces it on the UI thread with a shorter run from the current
   * progress to 100, whose normal end triggers the fade-out.
   */
  public void inputIsStable() {
    ((Activity) mContext).runOnUiThread(new Runnable() {
      public void run() {
        if (mProgressTimeout != null) {
          // Keep the splash screen up for at least the minimum time
          long duration = Math.max(2000 - mProgressTimeout.getCurrentPlayTime(), 0) + 300;
          // Cancelling a running timeout makes the shared listener see a cancel and then an end,
          // so that end does not fade the layer; only the new run's end does.
          mProgressTimeout.cancel();
          ValueAnimator progress = ValueAnimator.ofInt(mProgressBar.getProgress(), 100);
          progress.setDuration(duration);
          progress.addUpdateListener(mProgressUpdateListener);
          progress.addListener(mProgressAnimationListener);
          progress.start();
          // Clearing the field keeps the entry transition's end from starting the cancelled
          // timeout, and makes later calls do nothing.
          mProgressTimeout = null;
        }
      }
    });
  }

  /**
   * Runs at once when already on the UI thread, otherwise later; it hides the logo layout but not
   * the transition layout.
   */
  public void stopInstantly() {
    ((Activity) mContext).runOnUiThread(new Runnable() {
      public void run() {
        View splashscreen = findViewById(R.id.logo_layout);
        splashscreen.setVisibility(View.GONE);
        if (mProgressTimeout != null) {
          mProgressTimeout.cancel();
          mProgressTimeout = null;
        }
      }
    });
  }

  public static void setLogo(Drawable logo) {
    mLogoDrawable = logo;
    mLogoDrawableId = 0;
    mLogoBitmap = null;
  }

  public static void setLogo(int logo) {
    // Ids of 0 or below are ignored, leaving the previous logo in place.
    if (logo > 0) {
      mLogoDrawableId = logo;
      mLogoDrawable = null;
      mLogoBitmap = null;
    }
  }

  /**
   * Sets the splash screen logo.
   */
  public static void setLogo(Bitmap logo) {
    mLogoBitmap = logo;
    mLogoDrawable = null;
    mLogoDrawableId = 0;
  }

  private ValueAnimator.AnimatorUpdateListener mProgressUpdateListener
          = new ValueAnimator.AnimatorUpdateListener() {
    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
      mProgressBar.setProgress((int) valueAnimator.getAnimatedValue());
    }};

  private Animator.AnimatorListener mProgressAnimationListener
          = new Animator.AnimatorListener() {

    // Set by a cancel and reset by the end callback that follows it, so one cancel suppresses one
    // fade-out; every animator given this listener shares the flag.
    private boolean cancelled = false;

    @Override public void onAnimationStart(Animator animator) {}

    @Override public void onAnimationCancel(Animator animator) {
      cancelled = true;
    }

    @Override public void onAnimationEnd(Animator animation) {
      if (cancelled) {
        cancelled = false;
      } else {
        View transitionLayout = findViewById(R.id.transition_layout);
        Animation fadeout = AnimationUtils.loadAnimation(mContext, R.anim.splashscreen_fadeout);
        transitionLayout.startAnimation(fadeout);
        transitionLayout.setVisibility(View.GONE);
        mIVideoTransitionControl.setSplashScreenViewIsFront(false);
      }
    }
    @Override public void onAnimationRepeat(Animator animator) {}};

  /**
   * Steps through the animations that share this listener, using currentAnimationStage to tell
   * which one has ended.
   */
  private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
    @Override public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
      switch (currentAnimationStage) {
        // Swaps the screen capture for the logo layout and replays the entry transition.
        case 0:
          screencapView.setVisibility(GONE);
          splashScreenView.setVisibility(VISIBLE);
          splashScreenView.startAnimation(entryTransition);
          break;
        case 1:
          // After the entry transition the logo slides in and the timeout starts, unless
          // inputIsStable or stopInstantly has already dropped it.
          logoView.setVisibility(VISIBLE);
          logoView.startAnimation(logoSlide);
          if (mProgressTimeout != null) {
            mProgressTimeout.start();
          }
          break;
        default:
          break;
      }
      currentAnimationStage++;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
  };

  /**
   * Makes the next startAnimation use a 65 s timeout; that call then sets it back to 7 s.
   */
  public static void firstTimeOPS() {
    firstTimeOPS = true;
    timeout = 65;   // For the OPS 1st boot timeout
  }

  public void setVideoTransitionControl(IVideoTransitionControl icontrol) {
    mIVideoTransitionControl = icontrol;
  }
}
