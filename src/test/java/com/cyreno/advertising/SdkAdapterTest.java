/*
 * Drives the SDK adapters through their listener methods on Robolectric's main looper, using
 * AdaptersTest's helpers to build tiers and shipped sources and to start a host. Results are read
 * from the ad data of the last logged event, from SDK log lines and from the calls the game
 * received, usually after waiting for adDismissed. The tests cover the bidder, MoPub's banner and
 * native sources, and a no-fill moving a tier to its backfill. They also cover InMobi's no-ad
 * answer and the clearing of an ad once shown or expired.
 */
package com.cyreno.advertising;

import static android.os.Looper.getMainLooper;
import static com.cyreno.advertising.AdaptersTest.lastAdData;
import static com.cyreno.advertising.AdaptersTest.logged;
import static com.cyreno.advertising.AdaptersTest.params;
import static com.cyreno.advertising.AdaptersTest.shipped;
import static com.cyreno.advertising.AdaptersTest.source;
import static com.cyreno.advertising.AdaptersTest.startReady;
import static com.cyreno.advertising.AdaptersTest.tier;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.facebook.ads.AdError;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A14: the bidder, MoPub's banner and native ads, and the adapters' own failure and no-ad answers. */
@RunWith(RobolectricTestRunner.class)
public class SdkAdapterTest {
    @Test
    public void bidderShowsTheMoPubAdItLoadedWithItsAmazonBid() throws Exception {
        // Tier B holds the bidder; tier T holds AdMobInt behind a threshold of 1.00.
        String tiers = tier("B", ",\"bidder\":1", "Bidder", "") + "," + tier("T", ",\"thresholdprice\":\"1.00\"", "AdMobInt", "");
        AdHost host = startReady(params(tiers, "", shipped("Bidder"), shipped("AdMobInt")), "Bidder");

        // the bid (1.50 for amznp:1) beats the tier's 1.00
        assertTrue(host.ads.displayAd());
        // The ad data is read only after adDismissed, once the shown ad has closed.
        host.idleUntil(() -> host.calls.contains("adDismissed"));

        Map<String, Object> data = lastAdData(host);
        assertEquals("Bidder", data.get("network"));
        assertEquals("B", data.get("tier"));
        // The request URL in MoPub's log carries the bid in its q parameter; the ? is escaped
        // because the text is matched as a pattern.
        assertTrue(logged("MoPub", "Loading url: https://ads.mopub.com/ad\\?id=0123456789abcdef0123456789abcde5"
                + "&q=amzn_b%3A01234567-89ab-cdef-0123-456789abcdef-1%2Camznp%3A1&mr=0"));
        assertTrue(host.ads.getLastAdNets().startsWith("D:Bidder:A9:1 "));
    }

    @Test
    public void moPubBannerLoadsIntoTheGameAndMoPubNativeGetsReady() throws Exception {
        String tiers = tier("Banner", ",\"banner\":1", "MoPubBanner", "") + "," + tier("Native", ",\"native\":1", "MoPubNative", "");
        AdHost host = AdHost.start(AdHost.serve("mopub.json", params(tiers, "", shipped("MoPubBanner"), shipped("MoPubNative"))));
        host.awaitParams().idleUntil(() -> MWMoPubAdapter.sdkReady);

        host.ads.showBanner(5);
        ViewGroup content = host.game.get().findViewById(android.R.id.content);
        // The banner is the first child of the last view added to the content, the container
        // showBanner placed there.
        MoPubView banner = (MoPubView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        float density = host.game.get().getResources().getDisplayMetrics().density;
        // loaded: sized to the ad, 320x50 dp
        host.idleUntil(() -> banner.getLayoutParams().height == (int) (50 * density));
        // Clearing the banner logs its event with the source that served it.
        host.ads.clearBanner();
        Map<String, Object> data = lastAdData(host);
        assertEquals("Banner", data.get("td_session_event"));
        assertEquals("MoPubBanner", data.get("source"));

        host.ads.requestNativeAd();
        host.idleUntil(host.ads::isNativeAdReady);
    }

    @Test
    public void aLoadFailureToldToTheSdkListenerMovesTheTierToItsBackfill() throws Exception {
        AdHost host = startReady(params(tier("T", "", "FANInt", "\"InMobiInt\""), "", shipped("FANInt"), shipped("InMobiInt")), "FANInt");
        MWFANAdapter fan = (MWFANAdapter) source(host, "FANInt");
        assertTrue(host.ads.displayAd());
        host.idleUntil(() -> host.calls.contains("adDismissed"));

        // the tier asks FAN again a second after the ad closed; FAN answers no fill
        for (int i = 0; i < 100 && !fan.requestInProgress; i++) shadowOf(getMainLooper()).runOneTask();
        fan.onError(null, new AdError("No fill"));
        host.idleUntil(() -> source(host, "InMobiInt").isAdReady());
        // 6 s pass before the next display, the same spacing displayEvery6s uses in
        // MediationRulesTest.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertTrue(host.ads.displayAd());
        host.idleUntil(() -> host.calls.stream().filter("adDismissed"::equals).count() == 2);
        Map<String, Object> data = lastAdData(host);
        assertEquals("InMobiInt", data.get("source"));
        assertEquals("T", data.get("tier"));
        // The backfill pick is logged under tier T with tierselect B.
        assertEquals("B", data.get("tierselect"));
    }

    @Test
    public void inMobiSaysNoAdIsShownUntilOneIsReady() throws Exception {
        AdHost host = AdHost.start(AdHost.serve("inmobi.json", params("", "", shipped("InMobiInt"))), true, true, false);
        host.awaitParams().idleUntil(() -> host.controller().ready);

        // Nothing has been requested yet, so InMobi has no ad to show.
        assertFalse(host.ads.displayAdFromSource("InMobiInt"));
        assertTrue(host.ads.requestAdFromSource("InMobiInt"));
        host.idleUntil(() -> host.calls.contains("requestSuccess"));
        assertTrue(host.ads.displayAdFromSource("InMobiInt"));
        host.idleUntil(() -> host.calls.contains("adDismissed"));
    }

    @Test
    public void anAdThatWasShownOrHasExpiredIsNoLongerTheTiersAd() throws Exception {
        AdHost mwx = startReady(params(tier("R", ",\"rewarded\":1", "MWXInt", ""), "",
                shipped("MWXInt").put("primaryhost", "ads.adnetwork.example")), "MWXInt");
        MWMWXAdapter video = (MWMWXAdapter) source(mwx, "MWXInt");
        assertEquals(video, mwx.controller().rewardedTier.currentAdapter);
        // An EXPIRED load failure reported to the listener clears the tier's current adapter.
        video.onRewardedVideoLoadFailure(video.netID, MoPubErrorCode.EXPIRED);
        assertEquals(null, mwx.controller().rewardedTier.currentAdapter);

        AdHost iron = startReady(params(tier("T", "", "IronSourceInt", ""), "", shipped("IronSourceInt")), "IronSourceInt");
        assertTrue(iron.ads.displayAd());
        // Once shown, the IronSource ad is no longer ready.
        assertFalse(source(iron, "IronSourceInt").isAdReady());
    }
}
