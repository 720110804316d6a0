// Stand-in for Answers (Fabric, not served): a named event whose attributes go to Logcat.
package com.crashlytics.android.answers;

import android.util.Log;

public class CustomEvent {

    private final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        Log.i("Answers", eventName + ": " + key + "=" + value);
        return this;
    }
}
