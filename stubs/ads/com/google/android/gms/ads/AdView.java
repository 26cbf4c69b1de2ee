// Stand-in for the Google Mobile Ads SDK (not served here): a plain banner that fetches no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows a placeholder banner where the real SDK would show the ad it loaded. */
    public void loadAd(AdRequest adRequest) {
        setText("Ad");
    }
}
