// Stand-in for the Google Mobile Ads reward: carries nothing.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
