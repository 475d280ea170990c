/*
 * Tests the interstitial flow against served params. displayAd shows a tier's ad once minadtime
 * has passed and the game hears of its dismissal, and a display timeout fires when no ad shows in
 * time. The bidder tier wins on price and picks its highest-priced ready source, and a failed
 * display restores the music volume. The backup source serves when no tier has an ad and as the
 * next launch's rapid first ad. The static helpers build params, run the looper and read logAdData
 * calls, and AdSessionTest uses them too.
 */
package com.cyreno.advertising;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A3, A7, A8: displayAd through the tiers, the bidder tier taking the slot on price, the backup and the rapid ad. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    /**
     * The common tier T: one source A at weight 100 and no backfill.
     */
    static final String TIER = "{'name':'T','priority':1,'sources':[{'name':'A','weight':100}]}";

    /** Params JSON written with ' for ", with 6 s minadtime, no internal ads and the given options and sections. */
    static String params(String options, String sections) {
        // An options argument must begin with a comma because it is appended inside the Options
        // object, and sections become further top-level members.
        return ("{'Options':{'appname':'Slots','minadtime':6,'internalads':0" + options + "}," + sections + "}").replace('\'', '"');
    }

    static String admob(String name, String settings) {
        // The netid is the source name after a slash, so admob("A", "") gives netid /A; settings,
        // if given, must start with a comma.
        return "{'name':'" + name + "','class':'MWAdMobAdapter','netid':'/" + name + "'" + settings + "}";
    }

    /** Runs the main looper for the given time: the stand-ins answer, timers fire. */
    static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** "network source tier" of each logAdData the game got. */
    static List<String> shown(AdHost host) throws Exception {
        // One entry per logAdData call in call order, for example AdMob A T; a missing key prints
        // as null.
        List<String> ads = new ArrayList<>();
        for (String call : host.calls) {
            if (!call.startsWith("logAdData ")) continue;
            JSONArray events = new JSONObject(call.substring(10)).getJSONArray("eventdata");
            Map<String, Object> data = new HashMap<>();
            for (int i = 0; i < events.length(); i++) data.put(events.getJSONObject(i).getString("key"), events.getJSONObject(i).get("value"));
            ads.add(data.get("network") + " " + data.get("source") + " " + data.get("tier"));
        }
        return ads;
    }

    /** A launch (in test mode or not) whose params server takes the connection and never answers while body runs. */
    static void startWithoutParams(boolean test, Launch body) throws Exception {
        AdHost host;
        // A backlog of 1 lets the connection complete without ever being accepted or answered
        // while body runs. After the socket closes, the test waits until the controller is ready
        // and the game has had adParamsReady.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            host = AdHost.start("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + silent.getLocalPort() + "/p.json", test, true, false);
            body.accept(host);
        }
        // The lambda needs an effectively final copy of host.
        AdHost done = host;
        done.idleUntil(() -> done.controller().ready && done.calls.contains("adParamsReady"));
    }

    interface Launch {
        void accept(AdHost host) throws Exception;
    }

    @Test
    public void displayAdShowsTheTiersAdAndTheGameHearsOfItsDismissal() throws Exception {
        // displaytimeout 2 is set so that the last check can show a displayed ad sends no
        // adDisplayTimeout.
        AdHost host = AdHost.start(AdHost.serve("i.json", params(",'displaytimeout':2", "'Sources':[" + admob("A", "") + "],'Tiers':[" + TIER + "]")));
        // too early: the params are not in yet
        assertFalse(host.ads.displayAd());
        host.awaitParams();
        idle(6000);
        assertTrue(host.ads.isTimeForAd());

        assertTrue(host.ads.displayAd());
        // the ad's activity covers the game until it closes
        host.game.pause().stop();
        // The ad still counts as displaying while the game is covered; after the game returns it
        // no longer does, and adDismissed has arrived.
        assertTrue(host.ads.isAdDisplaying());
        idle(1);
        host.game.restart().resume();
        assertFalse(host.ads.isAdDisplaying());
        assertTrue(host.calls.contains("adDismissed"));
        assertEquals(List.of("AdMob A T"), shown(host));
        // The last-nets string starts with D: followed by the network of the ad shown.
        assertTrue(host.ads.getLastAdNets().startsWith("D:AdMob "));

        // Right after an ad the clock restarts, so displayAd is refused until another 6 s have
        // passed.
        assertFalse(host.ads.isTimeForAd());
        assertFalse(host.ads.displayAd());
        idle(6000);
        assertTrue(host.ads.isTimeForAd());
        assertFalse(host.calls.contains("adDisplayTimeout"));
    }

    @Test
    public void displayTimeoutTellsTheGameWhenNoAdShowsInTime() throws Exception {
        AdHost host = AdHost.start(AdHost.serve("t.json", params(",'addelaytime':3000,'displaytimeout':1",
                "'Sources':[" + admob("A", "") + "],'Tiers':[" + TIER + "]"))).awaitParams();
        idle(6000);
        assertTrue(host.ads.displayAd());
        // Within 1000 ms of looper time the displaytimeout of 1 fires while addelaytime 3000 still
        // holds the ad back, so there is a timeout and no dismissal.
        idle(1000);
        assertTrue(host.calls.contains("adDisplayTimeout"));
        assertFalse(host.calls.contains("adDismissed"));
    }

    @Test
    public void bidderTierTakesTheSlotWhenItsBidBeatsTheTiersPrice() throws Exception {
        // The bidder's price entry for keyword amznp:1 is 1.50, above tier T's thresholdprice of
        // 1.00.
        String bidder = "{'name':'Bid','class':'MWBidderAdapter','netid':'0123456789abcdef0123456789abcde5','amazonapp':'app',"
                + "'amazonslot':'slot','amazonprice':[{'keyword':'amznp:1','price':'1.50'}]}";
        AdHost host = AdHost.start(AdHost.serve("b.json", params(",'trackmopub':1", "'Sources':[" + admob("A", "") + "," + bidder
                + "],'Tiers':[{'name':'T','priority':1,'thresholdprice':'1.00','sources':[{'name':'A','weight':100}]},"
                + "{'name':'BT','priority':1,'bidder':1,'sources':[{'name':'Bid','weight':100}]}]"))).awaitParams();
        idle(6000);
        // A is ready too, so the bidder tier takes the slot on price alone.
        assertTrue(host.controller().getSourcesByName().get("A").isAdReady());

        assertTrue(host.ads.displayAd());
        idle(1);
        assertEquals(List.of("Bidder Bid BT"), shown(host));
        assertTrue(host.ads.getLastAdNets().startsWith("D:Bidder:A9:1 "));
    }

    @Test
    public void bidderTierTakesTheHighestPricedReadySource() throws Exception {
        // The bidder's price of 0.50 is set low; M1 and M2 are the tier's backfill, Millennial
        // sources with separate zones.
        String bidder = "{'name':'Bid','class':'MWBidderAdapter','netid':'0123456789abcdef0123456789abcde5','amazonapp':'app',"
                + "'amazonslot':'slot','amazonprice':[{'keyword':'amznp:1','price':'0.50'}]}";
        String millennial = "{'name':'M%s','class':'MWMillennialMediaAdapter','netid':'123456','zoneid':'%s'}";
        AdHost host = AdHost.start(AdHost.serve("h.json", params(",'trackmopub':1", "'Sources':[" + bidder + ","
                + String.format(millennial, 1, "z1") + "," + String.format(millennial, 2, "z2") + "],'Tiers':[{'name':'BT',"
                + "'priority':1,'bidder':1,'sources':[{'name':'Bid','weight':100}],'backfill':['M1','M2']}]"))).awaitParams();
        host.idleUntil(() -> host.controller().ready);
        MWAdNetBidderTier tier = host.controller().bidderTier;
        host.idleUntil(() -> tier.bidderAdapter.isAdReady() && tier.otherSources.stream().allMatch(MWAdNetAdapter::isAdReady));
        // their bids came back at 2.00 and 1.00
        Field bid = MWMillennialMediaAdapter.class.getDeclaredField("adPrice");
        bid.setAccessible(true);
        bid.set(tier.otherSources.get(0), 2.0);
        bid.set(tier.otherSources.get(1), 1.0);

        // startRequests picks the ready source with the highest price: M1 at 2.0 ahead of M2 at
        // 1.0.
        tier.startRequests();
        assertEquals("M1", tier.currentAdapter.sourceName);
        // a source that loads after the bidder's error has left the tier without an ad
        tier.currentAdapter = null;
        // With no current adapter, a success reported by M2 makes M2 current.
        tier.requestSuccess(tier.otherSources.get(1));
        assertEquals("M2", tier.currentAdapter.sourceName);
    }

    @Test
    public void aDisplayWithNothingToShowGivesTheMusicItsVolumeBack() throws Exception {
        // The only source is the probe, and displayAd returns false.
        AdHost host = AdHost.start(AdHost.serve("v.json", params("", "'Sources':[{'name':'P','class':'ProbeAdapter','netid':'p'}],"
                + "'Tiers':[{'name':'T','priority':1,'sources':[{'name':'P','weight':100}]}]"))).awaitParams();
        AudioManager audio = (AudioManager) host.game.get().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // Sound is switched off before the display; after the failed display the music stream is
        // back at 7.
        host.ads.setSound(false);
        idle(6000);

        assertFalse(host.ads.displayAd());
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void backupShowsWhenNoTierHasAnAdAndIsTheNextLaunchsFirstAd() throws Exception {
        // Tier T lists no sources, so the ad comes from backup B and is logged with tier BACKUP.
        String url = AdHost.serve("r.json", params(",'rapidaddelay':1", "'Sources':[" + admob("B", "") + "],'Tiers':[{'name':'T','priority':1}],'Backup':['B']"));
        AdHost host = AdHost.start(url).awaitParams();
        idle(6000);
        assertTrue(host.ads.displayAd());
        idle(1);
        assertEquals(List.of("AdMob B BACKUP"), shown(host));

        // before params, ads are 15 s apart from the clock's start
        idle(10000);
        // The second launch never gets its params. Its first displayAd still shows B, logs a
        // RapidAd event with Method 1, and happens before adParamsReady.
        startWithoutParams(false, next -> {
            idle(10);
            assertTrue(next.ads.displayAd());
            idle(1);
            assertEquals(List.of("AdMob B BACKUP"), shown(next));
            assertTrue(next.calls.stream().anyMatch(c -> c.startsWith("logEvent RapidAd ") && c.contains("\"Method\",\"value\":\"1\"")));
            assertFalse(next.calls.contains("adParamsReady"));
        });
    }
}
