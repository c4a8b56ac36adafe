// Stand-in for the Google Mobile Ads SDK: an empty ad request; nothing is ever requested.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
