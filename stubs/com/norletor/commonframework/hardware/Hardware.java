// Stand-in for the vendor's com.norletor.commonframework.hardware.Hardware: the board's hardware description.
// Key k is read from the system property "hardware." + k, e.g. hardware.video.inputs.cec.$status=optional or
// hardware.toast.$default.auto_dismiss.$default=5000; "$" segments are plain parts of the key. An object at key k
// has its members m at the keys k.m. An unset or empty property is an absent entry.
package com.norletor.commonframework.hardware;

import android.os.SystemProperties;

public class Hardware {
    private static final String PREFIX = "hardware.";

    /** A node of the description; its value and members are read when asked for. */
    public static class JsonObject {
        private final String mKey;

        JsonObject(String key) {
            mKey = key;
        }

        public JsonObject select(String member) {
            return new JsonObject(mKey + "." + member);
        }

        /** 0 when absent or not a number. */
        public int asInt() {
            return SystemProperties.getInt(PREFIX + mKey, 0);
        }
    }

    public static boolean boolValue(String key) {
        return boolValue(key, Legacy.fallback(false));
    }

    public static boolean boolValue(String key, Legacy<Boolean> fallback) {
        return SystemProperties.getBoolean(PREFIX + key, fallback.value);
    }

    public static int intValue(String key, Legacy<Integer> fallback) {
        return SystemProperties.getInt(PREFIX + key, fallback.value);
    }

    /** null when absent. */
    public static String stringValue(String key) {
        String value = nonNullStringValue(key);
        return value.isEmpty() ? null : value;
    }

    /** "" when absent. */
    public static String nonNullStringValue(String key) {
        return SystemProperties.get(PREFIX + key);
    }

    public static JsonObject objectValue(String key) {
        return new JsonObject(key);
    }
}
