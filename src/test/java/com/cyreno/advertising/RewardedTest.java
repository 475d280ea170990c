package com.cyreno.advertising;

import static com.cyreno.advertising.InterstitialTest.idle;
import static com.cyreno.advertising.InterstitialTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A4: a rewarded ad from the shipped params, with the network and source names reaching the game. */
@RunWith(RobolectricTestRunner.class)
public class RewardedTest {
    @Test
    public void displayRewardedAdRewardsOnceAndNamesTheNetworkThatShowedIt() throws Exception {
        AdHost host = AdHost.start("assets://adparams.json").awaitParams();
        // the rewarded tier starts 5 s after the interstitial tiers
        idle(5100);
        assertTrue(host.ads.isRewardedAdAvailable());

        assertTrue(host.ads.displayRewardedAd());
        // the player taps the video: MoPub tells its listener
        ((MWMoPubAdapter) host.controller().getSourcesByName().get("MoPubReward")).onRewardedVideoClicked("0123456789abcdef0123456789abcde2");
        host.game.pause().stop();
        idle(1);
        host.game.restart().resume();

        List<String> told = host.calls.stream().filter(c -> c.startsWith("ad") && !c.startsWith("adCrashData")).collect(Collectors.toList());
        assertEquals(List.of("adParamsReady", "adClick MoPub MoPubReward ", "adDismissed", "adRewarded"), told);
        assertEquals(List.of("MoPub MoPubReward Rewarded"), shown(host));
        assertEquals("MoPub", host.ads.getLastRewardedAdNetworkName());
        assertEquals("MoPubReward", host.ads.getLastRewardedAdSourceName());
        assertTrue(host.ads.getLastRewardedAdClicked());
        assertFalse(host.ads.isRewardedAdAvailable());
        // nothing ready in a tier without backfill: no ad, and no crash for the game
        assertFalse(host.ads.displayRewardedAd());
    }
}
