package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics (the real SDK needs AndroidX here). No analytics service is
 * rebuilt: each event is written to the log and kept in memory.
 */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /** Events logged so far, as "name" plus its parameters. */
    public final List<Bundle> events = new ArrayList<>();

    public static class Param {
        public static final String VALUE = "value";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Bundle event = new Bundle(params == null ? new Bundle() : params);
        event.putString("name", name);
        events.add(event);
        Log.i("FirebaseAnalytics", "event " + name + " " + event);
    }
}
