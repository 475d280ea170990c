/*
 * Drives the house ad: when no network ad can show after minadtime, displayAd starts
 * MWInternalAdActivity with a creative and a tracking link in its intent. The first test builds
 * that activity, clicks the creative to open the store and hit a loopback tracking server, then
 * closes it. The second rotates creatives and skips installed packages, and the third calls
 * triggerKochavaLink directly. The server and the hits list are static and shared by all tests,
 * and each tracker() call clears the hits.
 */
package com.cyreno.advertising;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** A9: the house ad from mwinternalads.json in MWInternalAdActivity. */
@RunWith(RobolectricTestRunner.class)
public class InternalAdTest {
    /**
     * Filled from the server's own threads and read from the test thread, hence a copy-on-write
     * list.
     */
    private static final List<String> hits = new CopyOnWriteArrayList<>();
    /**
     * Base URL of the single server, created on first use and kept for the rest of the run.
     */
    private static String tracker;

    /** A loopback server that records each request's path and query. */
    private static synchronized String tracker() throws Exception {
        if (tracker == null) {
            // Port 0 lets the system pick a free loopback port; the real port is read back after
            // start.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                hits.add(exchange.getRequestURI().toString());
                // 204 with a length of -1 sends no body, so each request completes at once.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            });
            server.start();
            tracker = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        }
        hits.clear();
        return tracker;
    }

    /** displayAd after minadtime, with no network ad to show: the intent it starts. */
    private static Intent displayInternal(AdHost host) {
        // Six seconds pass minadtime; the BannerTest params used here have only banner and native
        // tiers, so displayAd falls back to the house ad.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(host.ads.displayAd());
        Intent intent = shadowOf(host.game.get()).getNextStartedActivity();
        assertEquals(MWInternalAdActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void theHouseAdShowsItsCreativeOpensTheStoreTracksTheClickAndDismisses() throws Exception {
        AdHost host = BannerTest.startReady();
        // The advertising id must be known, because the tracked click carries it as device_id.
        host.idleUntil(() -> host.controller().deviceAdvertisingID != null);
        Intent intent = displayInternal(host);
        assertEquals("MWIntAdPoker.png", intent.getStringExtra("creative"));
        // the tracking link's host, as the loopback server
        intent.putExtra("kochavaurl", intent.getStringExtra("kochavaurl").replace("https://tracking.example.com", tracker()));

        // The activity is built from the very intent displayAd started, after its link has been
        // pointed at the tracker.
        MWInternalAdActivity ad = Robolectric.buildActivity(MWInternalAdActivity.class, intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        // Child 0 of the layout is the close button and child 1 is the creative, whose bitmap is
        // 320 pixels wide.
        ImageButton creative = (ImageButton) layout.getChildAt(1);
        assertEquals(320, ((BitmapDrawable) creative.getDrawable()).getBitmap().getWidth());

        creative.performClick(); // nothing opens market: links
        assertEquals("https://play.google.com/store/apps/details?id=com.cyreno.Poker", shadowOf(ad).getNextStartedActivity().getDataString());
        // A store activity is then registered for the market intent, so the next click opens the
        // market link in place of the web page.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.cyreno.Poker"));
        shadowOf(ad.getPackageManager()).addResolveInfoForIntent(market, store);
        creative.performClick();
        assertEquals(market.getData(), shadowOf(ad).getNextStartedActivity().getData());
        // The tracking request runs off the main thread, so the test waits for the first hit,
        // whose query carries the advertising id.
        host.idleUntil(() -> !hits.isEmpty());
        assertEquals("/click?app=com.cyreno.Poker&device_id=" + host.controller().deviceAdvertisingID, hits.get(0));
        assertTrue(host.calls.contains("adClick Internal Internal "));

        layout.getChildAt(0).performClick(); // close
        assertTrue(ad.isFinishing());
        // Closing must send adDismissed, and the first logAdData after it names the Internal
        // network with clicked Y.
        int dismissed = host.calls.indexOf("adDismissed");
        assertTrue(host.calls.toString(), dismissed >= 0);
        String event = host.calls.subList(dismissed, host.calls.size()).stream().filter(call -> call.startsWith("logAdData")).findFirst().orElse("none: " + host.calls);
        assertTrue(event, event.contains("{\"key\":\"network\",\"value\":\"Internal\"}") && event.contains("{\"key\":\"clicked\",\"value\":\"Y\"}"));
    }

    @Test
    public void houseAdsRotateAndSkipAppsAlreadyInstalled() throws Exception {
        AdHost host = BannerTest.startReady();
        // Successive displays rotate from Poker to Bingo. Once the Poker package is installed its
        // creative is skipped, Bingo shows again, and an IntAdHidden event with empty eventdata
        // reaches the game.
        assertEquals("MWIntAdPoker.png", displayInternal(host).getStringExtra("creative"));
        assertEquals("MWIntAdBingo.png", displayInternal(host).getStringExtra("creative"));
        PackageInfo poker = new PackageInfo();
        poker.packageName = "com.cyreno.Poker";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(poker);
        assertEquals("MWIntAdBingo.png", displayInternal(host).getStringExtra("creative"));
        assertTrue(host.calls.toString(), host.calls.contains("logEvent IntAdHidden {\"eventdata\":[]}"));

        // the house ad's activity closes; with every app installed none shows, and the game's
        // next pause reaches the adapters again
        host.game.pause().stop().restart().resume();
        PackageInfo bingo = new PackageInfo();
        bingo.packageName = "com.cyreno.Bingo";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(bingo);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        host.ads.displayAd();
        // Logging is switched on and the log cleared only after displayAd, so any onPause entry
        // found comes from the pause that follows.
        MWAdNetController.logging = true;
        ShadowLog.clear();
        host.game.pause();
        assertTrue(ShadowLog.getLogsForTag("MWAdNetController").stream().anyMatch(log -> log.msg.equals("onPause")));
    }

    @Test
    public void theTrackingLinkTakesTheIdAtPercentSOrDeviceIdAndZeroWithoutOne() throws Exception {
        String at = tracker();
        // Four forms: %s replaced by the id, a literal device_id value replaced by the id, a null
        // id sent as 0, and a link without a placeholder sent unchanged.
        MWInternalAdActivity.triggerKochavaLink("id1", at + "/a?device_id=%s");
        MWInternalAdActivity.triggerKochavaLink("id2", at + "/b?x=1&device_id=device_id");
        MWInternalAdActivity.triggerKochavaLink(null, at + "/c?device_id=%s");
        MWInternalAdActivity.triggerKochavaLink("id4", at + "/d?x=1");
        // The requests go out asynchronously in real time, so the test polls for up to 10 s and
        // sorts the hits, because they can arrive in any order.
        long end = System.currentTimeMillis() + 10000;
        while (hits.size() < 4 && System.currentTimeMillis() < end) Thread.sleep(10);
        List<String> sorted = new ArrayList<>(hits);
        Collections.sort(sorted);
        assertEquals(List.of("/a?device_id=id1", "/b?x=1&device_id=id2", "/c?device_id=0", "/d?x=1"), sorted);
    }
}
