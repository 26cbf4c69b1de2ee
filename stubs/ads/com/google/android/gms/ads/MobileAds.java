// Stand-in for the Google Mobile Ads SDK (not served here): it reaches no network.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** The real SDK starts here with the app's ads id; the stand-in has nothing to start. */
    public static void initialize(Context context, String applicationCode) {
    }
}
