/*
 * Covers where UnityAdControl's params come from and how failures show. A web answer is used and
 * cached. When nothing is served, the cache wins over the private default file, and once the cache
 * is cleared the private file answers. The tests also check the shipped assets file, that the
 * listener hears adParamsReady only once even when its timeout fires before loading ends, and the
 * error text produced by bad JSON and bad sources. Each AdHost.start resets the ad classes' static
 * state, while private files stay between starts within a test.
 */
package com.cyreno.advertising;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A1: UnityAdControl loads the params named by its key, or falls back, and tells the listener once. */
@RunWith(RobolectricTestRunner.class)
public class AdParamsLoadTest {
    /**
     * A minimal AdMob source that passes the checks; AdOptionsTest reuses it.
     */
    static final String SOURCE = "{\"name\":\"A\",\"class\":\"MWAdMobAdapter\",\"netid\":\"/1\"}";

    /**
     * The "from" marker in Params shows which copy was loaded, through getAdparamString("from").
     */
    static String params(String from) {
        return "{\"Options\":{\"appname\":\"Slots\"},\"Params\":{\"from\":\"" + from + "\"},\"Sources\":[" + SOURCE + "],\"Tiers\":[]}";
    }

    /**
     * The first line of the source info names the params' origin, for example "AdParams from Web".
     */
    private static String status(AdHost host, String source) {
        return host.ads.getAdSourceInfo(source).split("\n")[0];
    }

    @Test
    public void webParamsAreCachedAndTheCacheThenThePrivateFileAnswerWhenNothingServes() throws Exception {
        AdHost web = AdHost.start(AdHost.serve("web.json", params("web"))).awaitParams();
        assertEquals("AdParams from Web", status(web, "A"));
        assertEquals("web", web.ads.getAdparamString("from", null));

        // The private file is written before the second start, yet the cache still answers, so the
        // cache comes first.
        AdHost.writeFile(AdParams2.DEFAULT_FILE_NAME, params("local"));
        // A null body makes the server answer 404 at none.json.
        String nothing = AdHost.serve("none.json", null);
        AdHost cache = AdHost.start(nothing).awaitParams();
        assertEquals("AdParams from Cache", status(cache, "A"));
        assertEquals("web", cache.ads.getAdparamString("from", null));

        // With the cache cleared, only the private file is left to answer.
        AdParams2.clearCache(cache.game.get());
        AdHost local = AdHost.start(nothing).awaitParams();
        assertEquals("AdParams from Local", status(local, "A"));
        assertEquals("local", local.ads.getAdparamString("from", null));
    }

    @Test
    public void shippedAssetParamsPassEveryAdaptersChecks() {
        // The key names a file among the app's assets rather than a URL.
        AdHost host = AdHost.start("assets://adparams.json", true, true, false).awaitParams();
        host.idleUntil(() -> host.controller().ready);

        assertEquals("", host.ads.getAdcontrolError());
        assertEquals("AdParams from Local", status(host, "MoPubInt"));
        // every source but the banner and native ones, started
        assertEquals("{\"arraydata\":[\"MoPubInt\",\"MWXInt\",\"AdMobInt\",\"FANInt\",\"ChartboostInt\",\"UnityInt\","
                + "\"VungleInt\",\"IronSourceInt\",\"InMobiInt\",\"MediaBrixInt\",\"MillennialInt\",\"MoPubReward\","
                + "\"Bidder\",\"AdMobBackup\",\"InternalAd\"]}", host.ads.getSourceNames());
    }

    @Test
    public void listenerIsToldOnceAlsoWhenTheListenerTimeoutFiresFirst() throws Exception {
        AdHost quick = AdHost.start(AdHost.serve("web.json", params("web"))).awaitParams();
        // Six more seconds of device time bring no second adParamsReady.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(List.of("adParamsReady"), quick.calls);

        AdParams2.clearCache(quick.game.get());
        AdHost.writeFile(AdParams2.DEFAULT_FILE_NAME, params("local"));
        AdHost slow;
        // a server that takes the connection and never answers until it closes
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket's backlog is 1 and accept is never called, so the load's connection waits
            // with no reply.
            slow = AdHost.start("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + silent.getLocalPort() + "/p.json");
            // With a 1 s listener timeout, adParamsReady arrives before any params are loaded, so
            // "from" is still absent and the default "none" comes back.
            slow.ads.setListenerTimeout(1);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(List.of("adParamsReady"), slow.calls);
            assertEquals("none", slow.ads.getAdparamString("from", "none"));
        }
        // An effectively final copy, which the lambda below needs. Once the silent server closes,
        // the load falls back to the private file, and the listener is still told only once.
        AdHost loaded = slow;
        loaded.idleUntil(() -> loaded.controller().ready);
        assertEquals("local", loaded.ads.getAdparamString("from", null));
        assertEquals("", loaded.ads.getAdcontrolError());
        assertEquals(List.of("adParamsReady"), loaded.calls);
    }

    @Test
    public void paramsThatAreNotJsonReportAParseErrorAndAreNotKept() throws Exception {
        AdHost host = AdHost.start(AdHost.serve("bad.json", "not json")).awaitParams();

        // The parse error is followed by "No Sources found", and no cache file is written for the
        // bad answer.
        assertEquals("A JSON parsing error occured while parsing the adparams.\n\nNo Sources found", host.ads.getAdcontrolError());
        assertFalse(new File(host.game.get().getFilesDir(), AdParams2.FILE_NAME).exists());

        // with the private file there, it is read instead
        AdHost.writeFile(AdParams2.DEFAULT_FILE_NAME, params("local"));
        // The same bad answer as before, but now the private file supplies "local".
        AdHost local = AdHost.start(AdHost.serve("bad.json", "not json")).awaitParams();
        assertEquals("local", local.ads.getAdparamString("from", null));
    }

    @Test
    public void configErrorsAreReported() throws Exception {
        // Four sources: a valid A, NoId without a netid, X with an unknown class, and a second A.
        // The errors appear in source order, and "No Tiers found" is added because the params have
        // no Tiers key.
        String sources = SOURCE + ",{\"name\":\"NoId\",\"class\":\"MWAdMobAdapter\"},"
                + "{\"name\":\"X\",\"class\":\"MWNoSuchAdapter\",\"netid\":\"/2\"},{\"name\":\"A\",\"class\":\"MWAdMobAdapter\",\"netid\":\"/3\"}";
        AdHost host = AdHost.start(AdHost.serve("errors.json", "{\"Options\":{\"appname\":\"Slots\"},\"Sources\":[" + sources + "]}")).awaitParams();

        assertEquals("netid is missing source=NoId\nclass not found, com.cyreno.advertising.MWNoSuchAdapter\n"
                + "Duplicate source name: A\nNo Tiers found", host.ads.getAdcontrolError());
    }
}
