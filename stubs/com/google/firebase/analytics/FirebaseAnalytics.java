// Stand-in for Firebase Analytics, not served here: it only logs each event.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static class Param {
        public static final String METHOD = "method";
    }

    public static class Event {
        public static final String LOGIN = "login";
        public static final String SIGN_UP = "sign_up";
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Only logs here; Firebase Analytics itself records and uploads the event.
     */
    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
    }
}
