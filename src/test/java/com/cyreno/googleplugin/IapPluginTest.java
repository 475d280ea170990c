/*
 * Drives IapPlugin end to end on a Robolectric device. A deep-link activity serves as the running
 * game, and PlayStore.install optionally puts the billing service in place. AsyncTask work runs
 * inline, so one idle of the main looper finishes the connection, the task and its callback. Each
 * test compares the messages UnityMessages captured, and tests that skip install cover the
 * missing-service path.
 */
package com.cyreno.googleplugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cyreno.UnityMessages;
import com.cyreno.deeplink.MWDeepLinker.MWDeepLinker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class IapPluginTest {
    /**
     * Failure text every call is expected to send when no billing service resolves.
     */
    private static final String NO_SERVICE = "No billing service found on the current device.";
    private Activity game;
    private IapPlugin plugin;

    @Before
    public void startGame() {
        // Runnable::run executes background work on the calling thread, keeping message order
        // deterministic.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Purchases start activities from this game activity; purchaseEndsCancelled reads them
        // through its shadow.
        game = Robolectric.buildActivity(MWDeepLinker.class).setup().get();
        plugin = new IapPlugin("key");
    }

    private ShadowApplication device() {
        return shadowOf(game.getApplication());
    }

    /**
     * UnityMessages.sent() is cumulative within a test, so later calls return earlier messages
     * too.
     */
    private static List<String> settle() {
        shadowOf(getMainLooper()).idle();
        return UnityMessages.sent();
    }

    @Test
    public void callsBeforeTheConnectionWaitForItAndRunOnce() {
        PlayStore.install();
        plugin.retrieveProducts("gold", "inapp");
        plugin.getPurchases("inapp", null);
        // Before the looper runs nothing is sent, and the two calls share one pending binding.
        assertEquals(Collections.emptyList(), UnityMessages.sent());
        assertEquals(1, device().getBoundServiceConnections().size());

        settle();
        plugin.getPurchases("inapp", null);
        // Three messages: each queued call ran exactly once after connecting, plus the call made
        // afterwards.
        assertEquals(Arrays.asList("IAPProcessor.OnProductsRetrievedSucceeded: [{\"productId\":\"gold\",\"type\":\"inapp\"}]",
                "IAPProcessor.OnRestorePurchasesSucceeded: ", "IAPProcessor.OnRestorePurchasesSucceeded: "), settle());
    }

    @Test
    public void withoutBillingServiceEachCallFails() {
        plugin.retrieveProducts("gold", "inapp");
        plugin.purchase("gold", "{\"MWTransactionId\":\"t1\"}", "inapp");
        plugin.getPurchases("inapp", null);
        plugin.consumePurchase("tok");
        plugin.getPurchases("inapp", null);
        // With no connection there is nothing to unbind, as the check below confirms.
        plugin.release();

        // consumePurchase sends no failure message, so five calls give four failures.
        assertEquals(Arrays.asList("IAPProcessor.OnProductsRetrievedFailed: " + NO_SERVICE,
                "IAPProcessor.OnPurchaseFailed: " + NO_SERVICE, "IAPProcessor.OnRestorePurchasesFailed: " + NO_SERVICE,
                "IAPProcessor.OnRestorePurchasesFailed: " + NO_SERVICE), settle());
        assertTrue(device().getUnboundServiceConnections().isEmpty());

        // the failed calls are not left waiting for a service that comes later
        PlayStore.install();
        plugin.getPurchases("inapp", null);
        // Index 4 is the fifth message, and a total of five shows the earlier failed calls were
        // not replayed.
        assertEquals("IAPProcessor.OnRestorePurchasesSucceeded: ", settle().get(4));
        assertEquals(5, UnityMessages.sent().size());
    }

    @Test
    public void retrieveProductsSendsTheDetails() {
        PlayStore.install();
        plugin.retrieveProducts("gold,sword,vip", "inapp,inapp,subs");

        // Comma-separated ids and types pair by position, so vip goes with subs.
        assertEquals("IAPProcessor.OnProductsRetrievedSucceeded: [{\"productId\":\"gold\",\"type\":\"inapp\"},"
                + "{\"productId\":\"sword\",\"type\":\"inapp\"},{\"productId\":\"vip\",\"type\":\"subs\"}]", settle().get(0));
    }

    @Test
    public void purchaseEndsCancelled() {
        PlayStore.install();
        plugin.purchase("gold", "{\"MWTransactionId\":\"t1\"}", "inapp");
        settle();

        // PlayStore.buy plays the buy screen and hands its result back. That result ends in
        // response code 1, so the purchase activity finishes and reports Error: 1.
        assertTrue(PlayStore.buy(game).isFinishing());
        assertEquals(Collections.singletonList("IAPProcessor.OnPurchaseFailed: Error: 1"), settle());
    }

    @Test
    public void purchaseRejectsCustomDataWithoutTransactionId() {
        PlayStore.install();
        // Null data, non-JSON and JSON lacking MWTransactionId each fail before any buy screen
        // starts, so no activity is started.
        plugin.purchase("gold", null, "inapp");
        plugin.purchase("gold", "t1", "inapp");
        plugin.purchase("gold", "{}", "inapp");

        List<String> sent = settle();
        assertEquals("IAPProcessor.OnPurchaseFailed: Custom data should not be null and should contain MWTransactionId",
                sent.get(0));
        assertTrue(sent.get(1).startsWith("IAPProcessor.OnPurchaseFailed: JSONException while parsing custom data, "));
        assertEquals("IAPProcessor.OnPurchaseFailed: Custom data should contain MWTransactionId", sent.get(2));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void getPurchasesFindsNone() {
        PlayStore.install();
        plugin.getPurchases("inapp", null);

        assertEquals(Collections.singletonList("IAPProcessor.OnRestorePurchasesSucceeded: "), settle());
    }

    @Test
    public void consumePurchaseLogsTheAnswer() {
        PlayStore.install();
        plugin.consumePurchase("tok");
        settle();

        // The service's answer to consume is only logged under tag IapPlugin, not sent to Unity.
        assertEquals("Consume purchase finished with responseCode = 8", ShadowLog.getLogsForTag("IapPlugin").get(0).msg);
    }

    @Test
    public void subscriptionsAreSupportedOnceConnected() {
        PlayStore.install();
        plugin.getPurchases("subs", null);
        settle();

        // Only asked after a connection completed.
        assertTrue(plugin.areSubscriptionsSupported());
    }

    @Test
    public void releaseUnbinds() {
        PlayStore.install();
        plugin.getPurchases("inapp", null);
        settle();
        plugin.release();

        // The plugin itself is the ServiceConnection that gets unbound.
        assertEquals(Collections.singletonList(plugin), device().getUnboundServiceConnections());
    }
}
