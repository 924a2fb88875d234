/*
 * Base class for overlay toasts that float above other windows. createToast stores the manager,
 * reads the screen size, inflates the view and computes the window layout; show, hide and
 * setPosition depend on that and must come after it. While shown, the view is attached through
 * WindowManager, a touch hit-test rectangle matching the toast's screen area is registered through
 * the manager's sendMessageToMCU, and a delayed auto-dismiss is pending on the handler. mSyncObj
 * guards the shown flag, the layout params and the rectangle, and integer settings can come from
 * Hardware keys or a system property.
 */
package com.norletor.videoinput.toasts;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.norletor.commonframework.hardware.Hardware;
import com.norletor.commonframework.hardware.Legacy;
import com.norletor.libspm.SPMMessageHandler;
import com.norletor.videoinput.R;

import java.util.Locale;

public abstract class AbstractCustomToast implements ICustomToast {
    private static final String TAG = "CustomToast";
    /**
     * The window never takes key focus, may extend past the screen edges, and lets touches split
     * between it and windows beneath.
     */
    private static final int WINDOW_FLAGS = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
    /**
     * The system alert type lets the toast draw above ordinary application windows.
     */
    private static final int WINDOW_TYPE = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    public static final int DEFAULT_AUTO_DISMISS_MILLIS = 26 * 1000; // 26 seconds

    /**
     * Lock shared by setPosition, show and hide so the shown flag, layout params and rectangle
     * change together.
     */
    protected final Object mSyncObj = new Object();
    /**
     * A Handler created with no arguments binds to the looper of the constructing thread, so the
     * auto-dismiss runs on that thread.
     */
    protected final Handler mHandler = new Handler();
    protected final String mName;
    protected final String mLogPrefix;

    /**
     * Filled only in createToast, then used by setPosition to turn the window layout into screen
     * coordinates.
     */
    private final Point mScreenSize = new Point();
    /**
     * Screen-space bounds of the toast, sent as the hit-test source area.
     */
    private final Rect mToastRect = new Rect();
    private ICustomToastManager mManager;
    private WindowManager mWindowManager;
    private View mView;
    private WindowManager.LayoutParams mLayoutParams;
    /**
     * Non-null only while a hit-test rect is registered; the same object is passed back when it is
     * removed.
     */
    private SPMMessageHandler.TOUCH_HITTEST_RECT mHittestRect;
    private boolean mShown;
    /**
     * Posted by show and cancelled by hide; it asks the manager to dismiss this toast with the
     * timeout reason.
     */
    private final Runnable mAutoDismiss = new Runnable() {
        @Override
        public void run() {
            getManager().dismissOwnToast(CustomToastManager.DISMISSED_BECAUSE_TIMEOUT);
        }
    };
    protected final AbstractLogWrapper Log = new AbstractLogWrapper();
    protected final String mHittestRectId;
    protected final int mLayoutResourceId;

    /**
     * A layout id of 0 means the subclass must override getLayoutResourceId.
     */
    protected AbstractCustomToast(String toastName) {
        this(toastName, 0);
    }

    protected AbstractCustomToast(String toastName, int layoutResourceId) {
        mName = toastName;
        mLayoutResourceId = layoutResourceId;
        // Example: "volume_bar" gives the prefix "VolumeBar: ".
        mLogPrefix = toCamelCase(toastName) + ": ";
        mHittestRectId = "com.norletor.videoinput.toasts." + mName;
    }

    /**
     * Override if you need changing which layout resource id is used to inflate
     * view for your toast.
     *
     * @return Layout resource id used to create view for the toast
     */
    protected int getLayoutResourceId(){
        // 0 is the "not given" value from the one-argument constructor.
        if (mLayoutResourceId == 0){
            throw new UnsupportedOperationException("No default layout id provided: derived class must override int getLayoutResourceId()");
        }
        return mLayoutResourceId;
    }

    /**
     * Override if you need something different from
     * "com.norletor.videoinput.toasts." + toast name
     *
     * @return Hit-test rect ID
     */
    protected String getHittestRectId(){
        return mHittestRectId;
    }

    protected String getLogTag(){
        return TAG;
    }

    protected String getLogPrefix(){
        return mLogPrefix;
    }

    /**
     * Each method runs String.format only when parameters are passed, so a message containing a
     * literal '%' and no parameters is logged as is; Locale.ROOT keeps numbers independent of the
     * device language.
     */
    protected class AbstractLogWrapper{
        private AbstractLogWrapper(){}

        public void v(String message, Object... params){
            android.util.Log.v(getLogTag(), getLogPrefix() + (params.length > 0 ? String.format(Locale.ROOT, message, params) : message));
        }
        public void d(String message, Object... params){
            android.util.Log.d(getLogTag(), getLogPrefix() + (params.length > 0 ? String.format(Locale.ROOT, message, params) : message));
        }
        public void i(String message, Object... params){
            android.util.Log.i(getLogTag(), getLogPrefix() + (params.length > 0 ? String.format(Locale.ROOT, message, params) : message));
        }
        public void w(String message, Object... params){
            android.util.Log.w(getLogTag(), getLogPrefix() + (params.length > 0 ? String.format(Locale.ROOT, message, params) : message));
        }
        public void w(Throwable exception, String message, Object... params){
            android.util.Log.w(getLogTag(), getLogPrefix() + (params.length > 0 ? String.format(Locale.ROOT, message, params) : message), exception);
        }
        public void e(String message, Object... params){
            android.util.Log.e(getLogTag(), getLogPrefix() + (params.length > 0 ? String.format(Locale.ROOT, message, params) : message));
        }
        public void e(Throwable exception, String message, Object... params){
            android.util.Log.e(getLogTag(), getLogPrefix() + (params.length > 0 ? String.format(Locale.ROOT, message, params) : message), exception);
        }
    }

    /**
     * @return manager provided by the toast manager in createToast()
     */
    protected ICustomToastManager getManager(){
        // Every method that reaches the context goes through here, so calling them before
        // createToast throws rather than failing later on null.
        if (mManager == null){
            throw new UnsupportedOperationException("Cannot get manager: toast is not yet created");
        }
        return mManager;
    }

    /**
     * @return view for the toast
     */
    protected View createToastView(){
        // Inflating with no parent drops the root's XML layout params; the window size comes from
        // setPosition instead.
        return LayoutInflater.from(getContext()).inflate(getLayoutResourceId(), null, false);
    }

    @Override
    public void createToast(ICustomToastManager manager) {
        // The manager is set first because getContext goes through it; the screen size must be
        // known before setPosition builds the rectangle.
        mManager = manager;
        mWindowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getSize(mScreenSize);
        mView = createToastView();
        if (mView == null){
            throw new UnsupportedOperationException("Failed to create root view for toast");
        }
        // Set default position
        setPosition(0);
        onToastCreated();
    }

    /**
     * View created by createToastView
     *
     * @return View for the toast
     */
    protected View getView(){
        if (mView == null){
            throw new UnsupportedOperationException("Toast not created, view not inflated");
        }
        return mView;
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findViewById(int id){
        // The cast is unchecked; a wrong target type surfaces as ClassCastException at the
        // caller's assignment.
        T rv  = ((T)getView().findViewById(id));
        if (rv == null){
            throw new UnsupportedOperationException(String.format(Locale.ROOT, "cannot find view with id %d", id));
        }
        return rv;
    }

    protected WindowManager getWindowManager(){
        if (mWindowManager == null){
            throw new UnsupportedOperationException("Toast not created, window manager not initialized");
        }
        return mWindowManager;
    }

    @Override
    public String name() {
        return mName;
    }

    /**
     * Uppercases the first character and the one after each underscore, dropping that underscore.
     * A doubled underscore keeps its second one: "a__b" becomes "A_B", because the second '_' is
     * consumed by the uppercase branch. An empty name gives "".
     */
    private static String toCamelCase(String name){
        StringBuffer buf = new StringBuffer();
        boolean upper = true;
        for (int i = 0; i < name.length(); ++i){
            char ch = name.charAt(i);
            if (upper){
                ch = Character.toUpperCase(ch);
                upper = false;
            }
            else if (ch == '_') {
                upper = true;
                continue;
            }
            buf.append(ch);
        }
        return buf.toString();
    }

    protected void onToastCreated(){
        Log.d("toast created");
    }

    protected void onToastShown(){
        Log.d("toast shown");
    }

    protected void onToastHidden(){
        Log.d("toast hidden");
    }

    /**
     * For key "auto_dismiss" and name "volume" this looks up
     * "toast.$default.auto_dismiss.$default" and "toast.volume.auto_dismiss", and reads the
     * property name from the Hardware string "toast.volume.auto_dismiss.$prop".
     */
    protected int getCustomIntValue(String key, int def){
        return getCustomIntValue("toast.$default." + key + ".$default", "toast." + name() + "." + key,
                Hardware.stringValue("toast." + name() + "." + key + ".$prop"), def);
    }

    protected int getCustomIntValue(String defaultLocationsHardwareKey, String locationsHardwareKey, String propKey, int def){
        // The lookups are nested: the value for locationsHardwareKey, defaulting to def, goes
        // through Legacy.fallback and becomes the default for defaultLocationsHardwareKey.
        int rv = Hardware.intValue(defaultLocationsHardwareKey,
                Legacy.fallback(Hardware.intValue(locationsHardwareKey, Legacy.fallback(def))));
        // A non-empty propKey names a system property whose integer value, if set, replaces the
        // Hardware result.
        if (propKey != null && propKey.length() > 0){
            rv = SystemProperties.getInt(propKey, rv);
        }
        return rv;
    }

    protected int getAutoDismissTimeoutMillis(){
        // show schedules no auto-dismiss when this returns 0 or less.
        return getCustomIntValue("auto_dismiss", DEFAULT_AUTO_DISMISS_MILLIS);
    }

    protected Context getContext(){
        return getManager().getContext();
    }

    protected Resources getResources(){
        return getContext().getResources();
    }

    protected float getWidth(){
        return getResources().getDimension(R.dimen.overlaytoast_width);
    }

    @Override
    public float getHeight(){
        return getResources().getDimension(R.dimen.overlaytoast_height);
    }

    @Override
    public void setPosition(float fromBottomPx) {
        // The result is discarded; the call only makes an uncreated toast throw before any layout
        // work.
        getManager().getContext();
        Resources r = getResources();
        // Size and bottom offset are both multiplied by density; with density 2 and fromBottomPx
        // 10 the window's y is 20.
        final double scale = r.getDisplayMetrics().density;
        final double width = getWidth(), height = getHeight();
        synchronized (mSyncObj) {
            // With BOTTOM gravity the y argument is the distance from the bottom edge, and x stays
            // 0 for horizontal centering.
            mLayoutParams = new WindowManager.LayoutParams(
                    (int)(width * scale),
                    (int)(height * scale),
                    0,
                    (int)(fromBottomPx * scale),
                    WINDOW_TYPE,
                    WINDOW_FLAGS,
                    PixelFormat.TRANSLUCENT);
            mLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // Horizontally centered and anchored to the bottom, covering the window as scaled
            // above. Example: a 1920x1080 screen, density 1, a 400x100 toast and 0 from the
            // bottom give 760,980,1160,1080.
            mToastRect.set((mScreenSize.x - mLayoutParams.width) / 2, mScreenSize.y - mLayoutParams.y - mLayoutParams.height,
                    (mScreenSize.x + mLayoutParams.width) / 2, mScreenSize.y - mLayoutParams.y);
            Log.d("setPosition: %f x %f from bottom: %f, rect: %d,%d,%d,%d",
                    width, height, fromBottomPx, mToastRect.left, mToastRect.top, mToastRect.right, mToastRect.bottom);
            // A visible toast is moved in place, and the hit-test rect is registered again so it
            // matches the new coordinates.
            if (mShown){
                mWindowManager.updateViewLayout(mView, mLayoutParams);
                setHitTestRectVisible(true);
            }
        }
    }

    @Override
    public boolean show() {
        synchronized (mSyncObj){
            // Showing twice returns false and leaves the pending auto-dismiss alone.
            if (mShown){
                return false;
            }
            mShown = true;
            mWindowManager.addView(mView, mLayoutParams);
            setHitTestRectVisible(mShown);
            onToastShown();
            // Cancelling first keeps at most one auto-dismiss pending.
            mHandler.removeCallbacks(mAutoDismiss);
            int autoDismiss = getAutoDismissTimeoutMillis();
            if (autoDismiss > 0){
                Log.d("will auto-dismiss toast in %d millis", autoDismiss);
                mHandler.postDelayed(mAutoDismiss, autoDismiss);
            }
        }
        return true;
    }

    @Override
    public boolean hide() {
        synchronized (mSyncObj){
            // Hiding an already hidden toast returns false with no side effects.
            if (!mShown){
                return false;
            }
            mShown = false;
            // Removal is synchronous, so the view is detached before the hit-test rect goes away.
            mWindowManager.removeViewImmediate(mView);
            setHitTestRectVisible(mShown);
            // Cancelled so a timeout after a manual hide cannot dismiss the toast again.
            mHandler.removeCallbacks(mAutoDismiss);
            onToastHidden();
        }
        return true;
    }

    @Override
    public void receiveIntent(Intent intent) {
        // Do nothing
    }

    /**
     * Registration builds a new rectangle from mToastRect with port NONE and no destination space,
     * tagged with getHittestRectId. Removal runs only if a rectangle is registered, so repeated
     * hides send nothing.
     */
    private void setHitTestRectVisible(boolean visible){
        if (visible){
            Log.d("register hittest rect: %d,%d,%d,%d",
                    mToastRect.left, mToastRect.top, mToastRect.right, mToastRect.bottom);
            mHittestRect = new SPMMessageHandler.TOUCH_HITTEST_RECT();
            SPMMessageHandler.TOUCH_AREA sourceSpace = new SPMMessageHandler.TOUCH_AREA(
                    mToastRect.left, mToastRect.top, mToastRect.right, mToastRect.bottom);
            mHittestRect.destinationPort = SPMMessageHandler.VIDEO_INPUT_PORT.NONE;
            mHittestRect.sourceSpace = sourceSpace;
            mHittestRect.destinationSpace = null;
            mHittestRect.sID = getHittestRectId();
            // 801: register touch hit-test rect
            getManager().sendMessageToMCU(801, 0, 0, mHittestRect, null);
        }
        else if (mHittestRect != null){
            Log.d("remove hittest rect: %d,%d,%d,%d",
                    mToastRect.left, mToastRect.top, mToastRect.right, mToastRect.bottom);
            // 802: remove touch hit-test rect
            getManager().sendMessageToMCU(802, 0, 0, mHittestRect, null);
            mHittestRect = null;
        }
    }

    /**
     * Optional text read from a Bundle: whether it is visible, plus either a string resource id or
     * a literal string.
     */
    protected static class BundleString {
        public final Integer id;
        public final boolean visible;
        public final String string;
        public BundleString(){
            id = null;
            string = null;
            visible = false;
        }
        public BundleString(Bundle bundle, String visiblePath, String idPath, String stringPath) {
            if (bundle == null){
                id = null;
                string = null;
                visible = false;
            }
            else {
                // The visibility key wins outright: a Boolean sets visibility only, a Number is
                // taken as a resource id, and anything else becomes the text. Example:
                // visible=true with an id of 5 under idPath yields visible with no id, because
                // idPath is never read.
                Object visibleValue = visiblePath != null ? bundle.get(visiblePath) : null;
                Object idValue = idPath != null ? bundle.get(idPath) : null;
                Object stringValue = stringPath != null ? bundle.get(stringPath) : null;
                boolean isVisible = false;
                Integer idResult = null;
                String stringResult = null;
                if (visibleValue != null) {
                    if (visibleValue instanceof Boolean){
                        isVisible = (Boolean)visibleValue;
                    }
                    else if (visibleValue instanceof Number) {
                        isVisible = true;
                        idResult = ((Number) visibleValue).intValue();
                    }
                    else {
                        isVisible = true;
                        stringResult = visibleValue.toString();
                    }
                }
                else if (idValue != null && idValue instanceof Number) {
                    isVisible = true;
                    idResult = ((Number) idValue).intValue();
                }
                else if (stringValue != null) {
                    isVisible = true;
                    stringResult = stringValue.toString();
                }
                id = idResult;
                string = stringResult;
                visible = isVisible;
            }
        }
        /**
         * When visible with neither id nor string, the text stays as it was. Hiding sets GONE, and
         * nothing here sets VISIBLE again.
         */
        public TextView setText(TextView textView){
            if (visible) {
                if (id != null) {
                    textView.setText(id.intValue());
                } else if (string != null) {
                    textView.setText(string);
                }
            }
            else {
                textView.setVisibility(View.GONE);
            }
            return textView;
        }

        private static String escape(CharSequence text){
            StringBuffer buf = new StringBuffer();
            int length = text.length();
            for (int i = 0; i < length; ++i) {
                char ch = text.charAt(i);
                if (ch == '\t') {
                    buf.append("\\t");
                } else if (ch == '\n') {
                    buf.append("\\n");
                } else if (ch < 32 || !Character.isValidCodePoint(ch)) {
                    buf.append(String.format(Locale.ROOT, "\\u%04X", ((int) ch)));
                } else {
                    buf.append(ch);
                }
            }
            return buf.toString();
        }

        @Override
        public String toString() {
            // Example: id 42 gives "#42", and the string "a" + newline + "b" gives the quoted,
            // escaped "a\nb".
            if (visible) {
                if (id != null) {
                    return String.format(Locale.ROOT, "#%d", id);
                } else if (string != null) {
                    return String.format(Locale.ROOT, "\"%s\"", escape(string));
                } else {
                    return "visible";
                }
            } else {
                return "hidden";
            }
        }

        /**
         * Ignores visibility: it tries the id, then the string, then the fallback resource, and
         * returns "" if all of them give null.
         */
        public String toString(Resources resources, int fallbackStringResourceId) {
            String value;
            if (id != null){
                value = resources.getString(id);
            }
            else {
                value = string;
            }
            if (value == null){
                value = resources.getString(fallbackStringResourceId);
            }
            return (value != null) ? value : "";
        }
    }
}
