package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stand-in for Firebase Analytics (a Google service, not run here): keeps whether collection is
 * enabled and sends nothing.
 */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    /**
     * Starts false here; Firebase Analytics collects by default unless disabled.
     */
    private boolean collectionEnabled;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public boolean isAnalyticsCollectionEnabled() {
        return collectionEnabled;
    }
}
