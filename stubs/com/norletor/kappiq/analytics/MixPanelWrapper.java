// Stand-in for the analytics library: it records each tracked event in events, which a run reads
// (and may clear), instead of sending it.
package com.norletor.kappiq.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MixPanelWrapper {
    public record Event(String name, Map<String, String> props, boolean start) {
    }

    public static final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    public static void initializeCommonData(Context context) {
    }

    public static void trackTimeEvent(Context context, String event, Map<String, String> props, boolean start) {
        events.add(new Event(event, props == null ? null : new HashMap<>(props), start));
    }
}
