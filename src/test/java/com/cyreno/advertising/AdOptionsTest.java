/*
 * Checks how the params' Options and Disable sections change the controller's behaviour on a
 * device. Options raises a minadtime of 2 to a 6 s floor and a reinitialize of 1 to a 5 minute
 * floor. Disable entries remove sources by device model, app version or library version. Both
 * tests serve params through AdHost's loopback server and read results through the public ad API,
 * using reflection only to backdate the controller's stop time.
 */
package com.cyreno.advertising;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Options and Disable sections as the controller applies them. */
@RunWith(RobolectricTestRunner.class)
public class AdOptionsTest {
    /**
     * Sets the private stopTime to now minus millis, as if the app had been stopped that long ago,
     * so the test needs no real waiting.
     */
    private static void stoppedAgo(MWAdNetController controller, long millis) throws Exception {
        Field stopTime = MWAdNetController.class.getDeclaredField("stopTime");
        stopTime.setAccessible(true);
        stopTime.setLong(controller, System.currentTimeMillis() - millis);
    }

    @Test
    public void minAdTimeIsAtLeast6SecondsAndReinitializeAtLeast5Minutes() throws Exception {
        // minadtime 2 and reinitialize 1 are both below their floors, so the test expects 6 s and
        // 5 minutes instead.
        AdHost host = AdHost.start(AdHost.serve("floors.json", "{\"Options\":{\"appname\":\"Slots\",\"minadtime\":2,"
                + "\"reinitialize\":1},\"Sources\":[" + AdParamsLoadTest.SOURCE + "],\"Tiers\":[]}")).awaitParams();
        MWAdNetController controller = host.controller();

        // no ad shown yet: the time since the clock started counts
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5999 - SystemClock.uptimeMillis()));
        // Idles to an uptime of exactly 5999 ms. For example, at 1200 ms it idles 4799 ms. It is
        // not yet time for an ad at 5999 ms, but one more millisecond makes it time, so the
        // threshold is 6 s and not 2 s.
        assertFalse(host.ads.isTimeForAd());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(host.ads.isTimeForAd());

        AdParams2 first = controller.getAdParams();
        host.game.pause().stop();
        stoppedAgo(controller, 299000);
        host.game.restart().resume();
        // A stop of 299 s is under five minutes, so the resume keeps the same AdParams object. The
        // next stop of 301 s makes the resume load new params.
        assertSame(first, controller.getAdParams());

        host.game.pause().stop();
        stoppedAgo(controller, 301000);
        host.game.restart().resume();
        assertNotSame(first, controller.getAdParams());
        // Waits for the reloaded params to finish setting up before the test ends.
        host.idleUntil(() -> controller.ready);
    }

    @Test
    public void disableEntriesMatchTheModelAndTheAppAndLibraryVersions() throws Exception {
        // Five sources: U, V, C and I, plus A, the shared AdMob source.
        String sources = "{\"name\":\"U\",\"class\":\"MWUnityAdapter\",\"netid\":\"1234567\",\"zoneid\":\"video\"},"
                + "{\"name\":\"V\",\"class\":\"MWVungleAdapter\",\"netid\":\"v1\",\"zoneid\":\"z1\"},"
                + "{\"name\":\"C\",\"class\":\"MWChartboostAdapter\",\"netid\":\"Default\",\"appid\":\"a1\",\"appsignature\":\"s1\"},"
                + "{\"name\":\"I\",\"class\":\"MWIronSourceAdapter\",\"netid\":\"k1\"}," + AdParamsLoadTest.SOURCE;
        // The expected names show that matching is exact. The model entry removes Unity, and
        // appv.1.0 and acv.2.6.2 remove Vungle and Chartboost. appv.9.9 and the shorter acv.2.6
        // match nothing, so AdMob and IronSource stay.
        String disable = "{\"version\":\"" + Build.MODEL.toUpperCase() + "\",\"nets\":[\"Unity\"]},"
                + "{\"version\":\"appv.1.0\",\"nets\":[\"Vungle\"]},{\"version\":\"acv.2.6.2\",\"nets\":[\"Chartboost\"]},"
                + "{\"version\":\"appv.9.9\",\"nets\":[\"AdMob\"]},{\"version\":\"acv.2.6\",\"nets\":[\"IronSource\"]}";
        AdHost host = AdHost.start(AdHost.serve("disable.json", "{\"Options\":{\"appname\":\"Slots\"},\"Disable\":["
                + disable + "],\"Sources\":[" + sources + "]}"), true, true, false).awaitParams();
        host.idleUntil(() -> host.controller().ready);

        // InternalAd is listed though no source declares it.
        assertEquals("{\"arraydata\":[\"I\",\"A\",\"InternalAd\"]}", host.ads.getSourceNames());
    }
}
