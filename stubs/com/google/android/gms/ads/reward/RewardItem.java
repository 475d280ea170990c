// Stand-in for Google Mobile Ads' RewardItem, handed over when a rewarded video earns its reward.
package com.google.android.gms.ads.reward;

public class RewardItem {
}
