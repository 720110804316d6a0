// Stand-in for Google Mobile Ads (AdMob, not served with play-services-base 16): no ad is ever loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
        Log.i("MobileAds", "ads are not shown in this build");
    }
}
