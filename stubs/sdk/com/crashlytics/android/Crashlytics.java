// Stand-in for Crashlytics (Fabric, not served): what it would report goes to Logcat.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void setUserIdentifier(String identifier) {
        Log.i("Crashlytics", "user identifier: " + identifier);
    }
}
