// Stand-in for Google Analytics v3's EasyTracker: one tracker per app that logs each hit it is
// sent instead of sending it anywhere.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
    private static EasyTracker sInstance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public void send(Map<String, String> params) {
        Log.d("EasyTracker", String.valueOf(params));
    }
}
