/*
 * Runs an ad session against served params that hold an AdMob source A and a ProbeAdapter source
 * P. Test mode lets the game request and show an ad from a named source. Revoking consent keeps a
 * ready source from being shown. The game activity's pause, stop, restart and resume reach the
 * probe adapter, except while an ad's own activity covers the game.
 */
package com.cyreno.advertising;

import static com.cyreno.advertising.InterstitialTest.TIER;
import static com.cyreno.advertising.InterstitialTest.admob;
import static com.cyreno.advertising.InterstitialTest.idle;
import static com.cyreno.advertising.InterstitialTest.params;
import static com.cyreno.advertising.InterstitialTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A11 test mode, A12 consent and A13 the game's activity lifecycle reaching the adapters. */
@RunWith(RobolectricTestRunner.class)
public class AdSessionTest {
    /**
     * One tier T with A at weight 100 and P as its backfill; params() turns the single quotes into
     * double ones.
     */
    static final String PARAMS = params("", "'Sources':[" + admob("A", "") + ",{'name':'P','class':'ProbeAdapter','netid':'p1'}],"
            + "'Tiers':[{'name':'T','priority':1,'sources':[{'name':'A','weight':100}],'backfill':['P']}]");

    @Test
    public void testModeRequestsAndShowsAdsFromANamedSource() throws Exception {
        // The second argument is the test-mode flag, the same slot where startWithoutParams in
        // InterstitialTest passes its test argument.
        AdHost host = AdHost.start(AdHost.serve("t.json", PARAMS), true, true, false).awaitParams();
        host.idleUntil(() -> host.controller().ready);
        // The source list names A, P and InternalAd, and nothing is cached yet, so the cached-ad
        // info is empty.
        assertEquals("{\"arraydata\":[\"A\",\"P\",\"InternalAd\"]}", host.ads.getSourceNames());
        assertEquals("", host.ads.getCachedAdInfo());

        assertTrue(host.ads.requestAdFromSource("A"));
        idle(1);
        assertTrue(host.calls.contains("requestSuccess"));
        // After one millisecond of looper time A has filled and the cache names it.
        assertEquals("source=A; ", host.ads.getCachedAdInfo());
        assertTrue(host.ads.getAdSourceInfo("A").contains("\n\nNetwork: AdMob\n"));
        // A source name that is not configured is refused.
        assertFalse(host.ads.requestAdFromSource("Z"));

        assertTrue(host.ads.displayAdFromSource("A"));
        idle(1);
        assertTrue(host.calls.contains("adDismissed"));
        // An ad shown from a named source is logged with tier Unknown, and showing it empties the
        // cache.
        assertEquals(List.of("AdMob A Unknown"), shown(host));
        assertEquals("", host.ads.getCachedAdInfo());
    }

    @Test
    public void revokeConsentTakesTheSourcesOutOfService() throws Exception {
        AdHost host = AdHost.start(AdHost.serve("c.json", params("", "'Sources':[" + admob("A", "") + "],'Tiers':[" + TIER + "]"))).awaitParams();
        // Six seconds cover the minadtime, so A has loaded and an ad is due before consent is
        // revoked.
        idle(6000);
        assertTrue(host.ads.isTimeForAd());
        assertTrue(host.controller().getSourcesByName().get("A").isAdReady());

        host.ads.revokeConsent();
        assertFalse(host.ads.displayAd());
        assertEquals(List.of(), shown(host));
    }

    @Test
    public void theGamesLifecycleReachesTheAdaptersButNotAroundAnAdsActivity() throws Exception {
        AdHost host = AdHost.start(AdHost.serve("l.json", PARAMS)).awaitParams();
        host.idleUntil(() -> host.controller().ready);
        ProbeAdapter probe = (ProbeAdapter) host.controller().getSourcesByName().get("P");
        // Each game lifecycle call reaches the probe, and restart arrives as start.
        host.game.pause().stop().restart().resume();
        assertEquals(List.of("pause", "stop", "start", "resume"), probe.lifecycle);

        idle(6000);
        assertTrue(host.ads.displayAd());
        // as on a device: the ad's activity pauses and stops the game, which comes back when it closes
        host.game.pause().stop();
        idle(1);
        host.game.restart().resume();
        assertEquals(List.of("AdMob A T"), shown(host));
        // The pause, stop, restart and resume around the ad did not reach the probe, which still
        // holds only its first four entries.
        assertEquals(4, probe.lifecycle.size());

        host.game.pause().stop().restart().resume();
        // Once the ad has closed, a full cycle reaches the probe again.
        assertEquals(List.of("pause", "stop", "start", "resume", "pause", "stop", "start", "resume"), probe.lifecycle);
    }
}
