/*
 * Exercises each network adapter in turn, using its shipped source entry from the adparams.json
 * asset placed alone in a tier T that is rewarded in the rewarded rows. startReady serves the
 * params, sets the player id, lets seven seconds pass and waits until the source reports an ad.
 * The test then asks for an ad and waits for adDismissed. It checks the last logAdData event's
 * network, source and tier, counts the adRewarded calls and, for rows with a pattern, requires a
 * matching MoPub log line.
 */
package com.cyreno.advertising;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * A14: each network adapter, alone in a tier of its kind, is requested by the game's start, fills
 * and shows through its SDK stand-in when the game asks for an ad, and is dismissed.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AdaptersTest {
    /**
     * Each row holds the source name, the network expected in logAdData, whether the tier is
     * rewarded, and a regex for a MoPub log message, or null to skip that check.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0} rewarded={2}")
    public static Collection<Object[]> rows() {
        // The patterns are full-match regexes, so the literal ? is escaped, and the consent date,
        // token and ids are matched by character classes.
        String mopub = "Loading url: https://ads.mopub.com/ad\\?id=0123456789abcdef0123456789abcde1&mr=0";
        // MWX asks its own server through CyrenoInterstitial: slot, consent, bidder token and player id
        String mwx = "Loading url: https://ads.adnetwork.example/ads/adserver/ad\\?id=01234567-89ab-cdef-0123-456789abcdef"
                + "&q=mwadslot%3A1%2Cgdpr%3A0%2Cconsent%3A1%2Cconsentdate%3A\\d+%2Cfbtoken%3A[-\\w]+%2Cfbappid%3A\\d+"
                + "%2Cfbbusinessid%3A\\w+%2Cfbplacement%3A\\w+&mr=0&mwid=player7";
        // Rewarded rows give the log prefix followed by the unit id and the host the video loads
        // from.
        String video = "Loading rewarded video ";
        return Arrays.asList(new Object[][] {
                {"AdMobInt", "AdMob", false, null}, {"ChartboostInt", "Chartboost", false, null},
                {"FANInt", "FAN", false, null}, {"InMobiInt", "InMobi", false, null},
                {"IronSourceInt", "IronSource", false, null}, {"MediaBrixInt", "MediaBrix", false, null},
                {"MillennialInt", "Millennial Media", false, null}, {"MoPubInt", "MoPub", false, mopub},
                {"MWXInt", "MWX", false, mwx}, {"UnityInt", "Unity", false, null}, {"VungleInt", "Vungle", false, null},
                {"AdMobInt", "AdMob", true, null}, {"ChartboostInt", "Chartboost", true, null},
                {"FANInt", "FAN", true, null}, {"MoPubReward", "MoPub", true, video + "0123456789abcdef0123456789abcde2 from ads.mopub.com"},
                // MWX reports its reward itself: one reward, not a second one from the dismissal
                {"MWXInt", "MWX", true, video + "01234567-89ab-cdef-0123-456789abcdef from ads.adnetwork.example/ads/adserver"}});
    }

    private final String name, network, url;
    private final boolean rewarded;

    /**
     * Filled from one row by the parameterized runner.
     */
    public AdaptersTest(String name, String network, boolean rewarded, String url) {
        this.name = name;
        this.network = network;
        this.rewarded = rewarded;
        this.url = url;
    }

    /** A source as shipped in adparams.json. */
    static JSONObject shipped(String name) throws Exception {
        // Reads the whole asset as one string: the \A delimiter makes next() return everything up
        // to the end of input.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("adparams.json")) {
            JSONArray sources = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("Sources");
            for (int i = 0; i < sources.length(); i++)
                if (sources.getJSONObject(i).getString("name").equals(name)) return sources.getJSONObject(i);
        }
        // A name that is absent from the shipped sources fails the test here instead of later.
        throw new IllegalArgumentException(name);
    }

    /** Params with these sources, tiers and backup; ads 6 s apart, no house ad. */
    static String params(String tiers, String backup, JSONObject... sources) {
        // Sources are serialized with JSONArray, while the tier and backup strings are pasted in
        // as given, so callers pass them already JSON-encoded. internalads 0 keeps the house ad
        // out.
        return "{\"Options\":{\"appname\":\"Slots\",\"minadtime\":6,\"trackmopub\":1,\"internalads\":0},\"Sources\":"
                + new JSONArray(Arrays.asList(sources)) + ",\"Tiers\":[" + tiers + "],\"Backup\":[" + backup + "]}";
    }

    static String tier(String name, String kind, String source, String backfill) {
        // Priority 1, the kind text appended directly after it, the single source at weight 100
        // and the given backfill names.
        return "{\"name\":\"" + name + "\",\"priority\":1" + kind + ",\"sources\":[{\"name\":\"" + source
                + "\",\"weight\":100}],\"backfill\":[" + backfill + "]}";
    }

    static MWAdNetAdapter source(AdHost host, String name) {
        return host.controller().getSourcesByName().get(name);
    }

    /** The game's start on served params; the sources start and fill, and the first 6 s pass. */
    static AdHost startReady(String params, String ready) throws Exception {
        // The player id is set after start but before the params are awaited, matching the
        // mwid=player7 that the MWX pattern expects.
        AdHost host = AdHost.start(AdHost.serve("adapters.json", params));
        UnityAdControl.setCyreNoID("player7");
        host.awaitParams();
        // Seven seconds of looper time pass the 6 s minadtime before the wait for the named
        // source's ad.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        host.idleUntil(() -> source(host, ready).isAdReady());
        return host;
    }

    /** The last logAdData event's fields. */
    static Map<String, Object> lastAdData(AdHost host) throws Exception {
        String data = null;
        // Every call is scanned so that the last logAdData wins; the 10 characters cut off are the
        // event name and its space.
        for (String call : host.calls) if (call.startsWith("logAdData ")) data = call.substring(10);
        Map<String, Object> fields = new HashMap<>();
        JSONArray events = new JSONObject(data).getJSONArray("eventdata");
        for (int i = 0; i < events.length(); i++)
            fields.put(events.getJSONObject(i).getString("key"), events.getJSONObject(i).get("value"));
        return fields;
    }

    static boolean logged(String tag, String regex) {
        // matches needs the whole message to fit the pattern, not just a part of it.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.matches(regex));
    }

    @Test
    public void requestedAtStartShowsAndIsDismissedWhenTheGameAsks() throws Exception {
        JSONObject source = shipped(name);
        // The MWX source is pointed at the host that its url pattern expects.
        if (name.equals("MWXInt")) source.put("primaryhost", "ads.adnetwork.example");
        // Rewarded rows add the rewarded flag to the tier. For MediaBrix a copy of the source,
        // renamed MBBackup with zone Backup, is listed before it and used as the backup, while the
        // wait stays on the tier's own source.
        String tiers = tier("T", rewarded ? ",\"rewarded\":1" : "", name, "");
        // MediaBrix: a second zone, the backup, starts first and so takes every SDK callback
        AdHost host = startReady(!name.equals("MediaBrixInt") ? params(tiers, "", source) : params(tiers,
                "\"MBBackup\"", new JSONObject(source.toString()).put("name", "MBBackup").put("zoneid", "Backup"), source), name);

        assertTrue(rewarded ? host.ads.displayRewardedAd() : host.ads.displayAd());
        host.idleUntil(() -> host.calls.contains("adDismissed"));

        Map<String, Object> data = lastAdData(host);
        assertEquals(network, data.get("network"));
        assertEquals(name, data.get("source"));
        assertEquals("T", data.get("tier"));
        // Exactly one adRewarded for rewarded rows and none otherwise, so a second reward from the
        // dismissal would fail the test.
        assertEquals(rewarded ? 1 : 0, host.calls.stream().filter("adRewarded"::equals).count());
        if (url != null) assertTrue(logged("MoPub", url));
    }
}
