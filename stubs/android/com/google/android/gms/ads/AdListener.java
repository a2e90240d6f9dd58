// Stand-in for the Google Mobile Ads listener: InterstitialAd.show calls onAdClosed.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
