// Stand-in for Google Mobile Ads (AdMob, not served with play-services-base 16): no such ad is ever loaded.
package com.google.android.gms.ads.formats;

public abstract class NativeContentAd {
}
