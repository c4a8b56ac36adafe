// Stand-in for the Google Mobile Ads SDK: an ad size token; no ad is ever shown in it.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private AdSize() {
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
