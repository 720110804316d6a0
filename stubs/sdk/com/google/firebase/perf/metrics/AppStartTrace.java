// Stand-in for Firebase Performance Monitoring (not served): launch times go to Logcat.
package com.google.firebase.perf.metrics;

import android.util.Log;

public class AppStartTrace {

    public static void setLauncherActivityOnCreateTime(String activity) {
        Log.d("AppStartTrace", activity + " onCreate");
    }

    public static void setLauncherActivityOnStartTime(String activity) {
        Log.d("AppStartTrace", activity + " onStart");
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
        Log.d("AppStartTrace", activity + " onResume");
    }
}
