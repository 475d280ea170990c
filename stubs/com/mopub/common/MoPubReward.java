// Stand-in for MoPub's MoPubReward, the reward handed over when a rewarded video completes.
package com.mopub.common;

public class MoPubReward {
}
