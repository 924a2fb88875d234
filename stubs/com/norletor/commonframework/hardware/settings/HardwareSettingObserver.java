// Stand-in for the vendor's com.norletor.commonframework.hardware.settings.HardwareSettingObserver: one setting of
// another app's content provider at content://<authority>/<path>. The provider answers a query with a cursor whose
// first column of the first row holds the value; a boolean is true for "1" or "true". No provider, no row or a
// null value gives the default.
package com.norletor.commonframework.hardware.settings;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.function.Function;

public class HardwareSettingObserver<T> {
    private final Uri mUri;
    private final T mDefault;
    private final Function<String, T> mParser;
    private String mLogTag = "HardwareSettingObserver";
    private String mLogPrefix = "";

    private HardwareSettingObserver(String authority, String path, T def, Function<String, T> parser) {
        mUri = Uri.parse("content://" + authority + "/" + path);
        mDefault = def;
        mParser = parser;
    }

    public static HardwareSettingObserver<Boolean> createBooleanSettingObserver(String authority, String path,
            boolean def) {
        return new HardwareSettingObserver<>(authority, path, def,
                v -> v.equals("1") || v.equalsIgnoreCase("true"));
    }

    public HardwareSettingObserver<T> withLogTag(String tag) {
        mLogTag = tag;
        return this;
    }

    public HardwareSettingObserver<T> withLogPrefix(String prefix) {
        mLogPrefix = prefix;
        return this;
    }

    public T getInstantValue(Context context) {
        T value = mDefault;
        try (Cursor cursor = context.getContentResolver().query(mUri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                value = mParser.apply(cursor.getString(0));
            }
        }
        Log.d(mLogTag, mLogPrefix + mUri + " = " + value);
        return value;
    }
}
