/*
 * Reads the current wallpaper from a content provider, turns it into a darkened BitmapDrawable,
 * and forwards provider change notifications to a UI-thread messenger. getWallpaperDrawable feeds
 * getWallpaperUri, which scans the current-wallpaper rows for the one whose key matches the
 * requested mode, into getDrawableFromUri, which opens, decodes and darkens that image. The
 * constructor registers a content observer on the current-wallpaper URI, which cleanup must later
 * release. Failed provider queries are logged and yield an empty string or an empty URI; a missing
 * file or an undecodable image yields a null drawable.
 */
package com.norletor.videoinput;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class WallpaperManager {

    public static final String WALLPAPER_TYPE_BLURRED = "blurred";

    public static final String WALLPAPER_TYPE_ORIGINAL = "original";

    private static final String TAG = "WallpaperManager";

    private static final String CONTENT_SCHEME = "content://";

    private static final String GET_ALL_WALLPAPERS = "all";

    private static final String CURRENT_WALLPAPER = "current";

    public static final String WALLPAPER_SOURCE_AMx0 = "AMx0";

    public static final String WALLPAPER_SOURCE_SCALER = "scaler";

    private Context mContext = null;

    private IVisualStyleControl mVisualStyleControl = null;

    private ContentObserver mObserver = null;

    /* Frequently used URI's */
    private static final String AUTHORITY = "com.norletor.wallpaper.WallpaperProvider";

    private static final String CURRENT_WALLPAPER_SOURCE = "source";

    /**
     * Base provider URI; the three URIs below each add one path segment, so the current wallpaper
     * lives at the base plus "/current".
     */
    public static final Uri BASE_WALLPAPER_URI = Uri.parse(CONTENT_SCHEME + AUTHORITY);

    public static final Uri GET_ALL_WALLPAPERS_URI = Uri.withAppendedPath(BASE_WALLPAPER_URI,
            GET_ALL_WALLPAPERS);

    public static final Uri CURRENT_WALLPAPER_URI = Uri.withAppendedPath(BASE_WALLPAPER_URI,
            CURRENT_WALLPAPER);

    public static final Uri CURRENT_WALLPAPER_SOURCE_URI = Uri.withAppendedPath(BASE_WALLPAPER_URI,
            CURRENT_WALLPAPER_SOURCE);

    public WallpaperManager(Context context, IVisualStyleControl ivsControl) {
        mContext = context;
        mVisualStyleControl = ivsControl;
        // Created with no Handler, so onChange runs on whichever thread delivers the notification;
        // it only posts a Message to the UI-thread messenger and touches no views.
        mObserver = new ContentObserver(null) {
            @Override
            public boolean deliverSelfNotifications() {
                // Also reports changes that this process itself notifies on the observed URI.
                return true;
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Each change sends the same message with arguments 0 and 0 and no payload, so the
                // receiver has to re-read the wallpaper itself; a failed send is only logged.
                try {

                    /* Wallpaper update message */
                    int messageID = 35;

                    /* Create the Message */
                    Message msg = Message.obtain(null, messageID, 0, 0);

                    /* Send message */
                    mVisualStyleControl.getUIThreadMessenger().send(msg);
                    Log.d(TAG, "Sent wall paper update notification to client.");
                } catch (RemoteException e) {
                    Log.e(TAG, "Failure communicating with client", e);
                }

            }
        };

        try {
            // Registered with descendants included, so changes to URIs below "current" also
            // notify; a failed registration is only logged and leaves the manager working without
            // updates.
            mContext.getContentResolver().registerContentObserver(CURRENT_WALLPAPER_URI, true,
                    mObserver);
        } catch (Exception e) {
            Log.e(TAG, "Error during registerContentObserver with wallpaper uri!" + e);
        }
    }

    public void cleanup() {
        // Call once the manager is no longer needed; until then the resolver keeps the observer,
        // and through it this manager, registered.
        mContext.getContentResolver().unregisterContentObserver(mObserver);
    }

    public BitmapDrawable getWallpaperDrawable(String mode) {


        // mode is matched against the provider's key column, such as WALLPAPER_TYPE_BLURRED or
        // WALLPAPER_TYPE_ORIGINAL; any image that decodes is darkened whichever mode is chosen.
        return getDrawableFromUri(getWallpaperUri(mode));

    }

    public String getWallpaperSource() {
        String uriStr = "";
        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver().query(WallpaperManager.CURRENT_WALLPAPER_SOURCE_URI,
                    null, null, null, null);
        } catch (Exception e) {
            Log.e(TAG, "Error during query with wallpaper uri!" + e);
        }

        try {
            if (cursor != null) {
                // Only the first row is read. If the result has no rows, reading the column
                // throws, the catch logs it, and the empty string is returned.
                cursor.moveToFirst();
                uriStr = cursor.getString(cursor.getColumnIndex(CURRENT_WALLPAPER_SOURCE));
            } else {
                Log.e(TAG, "wallpaper query returned null");
                return uriStr;
            }
            Log.i(TAG, "content source uri " + uriStr);
        } catch (Exception e) {
            Log.d(TAG, "Error during retrieving wallpaper uri! " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return uriStr;
    }

    /* Get the current wallpaper uri set for a specific mode */
    protected Uri getWallpaperUri(String mode) {
        String uriStr = "";
        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver().query(WallpaperManager.CURRENT_WALLPAPER_URI, null,
                    null, null, null);
        } catch (RuntimeException e) {
            Log.e(TAG, "Caught RuntimeException querying wallpaper provider.", e);
            return Uri.parse(uriStr);
        } catch (Exception e) {
            Log.e(TAG, "Error during getContentResolver with wallpaper uri!" + e);
            return Uri.parse(uriStr);
        }

        try {
            if (cursor != null) {
                boolean res = cursor.moveToFirst();
                // Rows are scanned in provider order and the first whose key equals mode wins; if
                // none match, uriStr stays empty and Uri.parse("") is returned.
                while (res) {
                    String key = cursor.getString(cursor.getColumnIndex("key"));
                    if (key.equals(mode)) {
                        uriStr = cursor.getString(cursor
                                .getColumnIndex("img_uri"));
                        break;
                    }
                    res = cursor.moveToNext();
                }

            } else {
                Log.e(TAG, "wallpaper query returned null");
                return Uri.parse(uriStr);
            }
            Log.i(TAG, "content uri " + uriStr + " key " + cursor.getString(0));
        } catch (Exception e) {
            Log.d(TAG, "Error during retrieving wallpaper uri! " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return Uri.parse(uriStr);
    }

    /* Get the wall paper as a BitmapDrawable from an uri */
    private BitmapDrawable getDrawableFromUri(Uri wallpaperUri) {
        BitmapDrawable bitmapDrawable = null;
        InputStream iStream = null;

        try {
            iStream = mContext.getContentResolver().openInputStream(wallpaperUri);

        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error couldn't found wallpaper file from an Uri." + e);
            return null;
        }

        try {
            // decodeStream returns null for data it cannot decode, which leaves bitmapDrawable
            // null.
            Bitmap bitMap = BitmapFactory.decodeStream(iStream);

            if (bitMap != null) {
                /* Darken the bitMap */
                bitMap = darkenBitMap(bitMap);
                bitmapDrawable = new BitmapDrawable(mContext.getResources(), bitMap);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error during decoding wallpaper file." + e);
            return null;
        } finally {
            // Closed on success and on failure alike
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing wallpaper file." + e);
                }
            }
        }

        return bitmapDrawable;
    }

    private Bitmap darkenBitMap(Bitmap bm) {
        // Canvas needs a mutable bitmap, so drawing happens on a mutable ARGB_8888 copy; the
        // source is recycled right away, so callers must not use the bitmap they passed in.
        Bitmap bmOut = bm.copy(Bitmap.Config.ARGB_8888, true);
        bm.recycle();

        Canvas mCanvas = new Canvas(bmOut);
        Paint mPaint = new Paint(0xFFFF0000);

        // scale each color channel down to darken the image
        ColorFilter filter = new LightingColorFilter(0xFFAFAFAF, 0);
        // The filter multiplies red, green and blue by 0xAF/0xFF, adds nothing and leaves alpha
        // untouched: a channel of 255 becomes 175, and 128 becomes about 88.
        mPaint.setColorFilter(filter);
        // The copy is drawn onto its own canvas, so the filtered pixels replace its contents in
        // place.
        mCanvas.drawBitmap(bmOut, new Matrix(), mPaint);

        return bmOut;
    }
}
