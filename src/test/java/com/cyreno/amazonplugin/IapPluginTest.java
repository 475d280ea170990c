/*
 * Drives IapPlugin with Amazon IAP model objects and checks the messages it sends to Unity. Each
 * message is read from UnityMessages as IAPProcessor, the callback name and a payload. Requests
 * such as retrieveProducts, purchase and getPurchases get their answers on the main looper, so
 * tests idle it before reading. Other tests call the response handlers directly to set the store's
 * answer. Each test starts from a new plugin tied to a freshly built MWDeepLinker activity, and
 * custom data given to purchase is followed into success and restore payloads.
 */
package com.cyreno.amazonplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.cyreno.UnityMessages;
import com.cyreno.deeplink.MWDeepLinker.MWDeepLinker;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IapPluginTest {
    /**
     * What UserData for local-user in US prints as; each payload's userData is compared with it.
     */
    private static final String USER = "{\"userId\":\"local-user\",\"marketplace\":\"US\"}";
    private final UserData user = new UserData("local-user", "US");
    private IapPlugin plugin;

    /**
     * Runs before each test; the static instance is set through reflection with a null receiver
     * before the activity and plugin are created.
     */
    @Before
    public void startGame() throws Exception {
        // the static instance would otherwise outlive this test's application
        Field instance = IapPlugin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Robolectric.buildActivity(MWDeepLinker.class).setup();
        IapPlugin.InstantiateIapPlugin();
        plugin = IapPlugin.getInstance();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last message must be IAPProcessor.method; returns its payload as JSON. */
    private static JSONObject payload(String method) throws Exception {
        // For method OnPurchaseSucceeded, a message reading IAPProcessor.OnPurchaseSucceeded:
        // {...} leaves only the JSON after the colon and space.
        String prefix = "IAPProcessor." + method + ": ";
        String last = UnityMessages.last();
        assertTrue(last, last != null && last.startsWith(prefix));
        return new JSONObject(last.substring(prefix.length()));
    }

    /**
     * Calls the purchase handler directly as if the store had answered SUCCESSFUL for this receipt
     * and sku.
     */
    private void paid(String receiptId, String sku) {
        plugin.onPurchaseResponse(new PurchaseResponse(new RequestId(),
                PurchaseResponse.RequestStatus.SUCCESSFUL, user, new Receipt(receiptId, sku)));
    }

    @Test
    public void startRegistersAndGetsUserData() {
        // Idling lets the user-data answer requested at start arrive.
        idle();
        assertEquals(USER, plugin.userData.toString());
    }

    @Test
    public void retrieveProductsSendsBothSkusWithUserData() throws Exception {
        idle();
        // Both skus go as one comma-separated string, and the payload's products map is keyed by
        // sku.
        plugin.retrieveProducts("coins_100,coins_500");
        idle();
        JSONObject sent = payload("OnProductsRetrievedSucceeded");
        assertEquals("coins_500", sent.getJSONObject("products").getJSONObject("coins_500").getString("sku"));
        assertTrue(sent.getJSONObject("products").has("coins_100"));
        assertEquals(USER, sent.getJSONObject("userData").toString());
    }

    @Test
    public void purchaseUnpaidFailsAndNullArgumentsThrow() {
        // With no paid answer, the idled response fails with status FAILED.
        plugin.purchase("coins_100", "{\"level\":3}");
        idle();
        assertEquals("IAPProcessor.OnPurchaseFailed: Error: FAILED", UnityMessages.last());
        // A null sku or null custom data throws NullPointerException from purchase itself.
        assertThrows(NullPointerException.class, () -> plugin.purchase(null, "{}"));
        assertThrows(NullPointerException.class, () -> plugin.purchase("coins_100", null));
    }

    @Test
    public void getPurchasesWithoutReceiptsSendsEmptyString() {
        plugin.getPurchases(false);
        idle();
        // No receipts give an empty payload after the prefix, not an empty JSON object.
        assertEquals("IAPProcessor.OnRestorePurchasesSucceeded: ", UnityMessages.last());
    }

    @Test
    public void consumePurchaseReportsFulfilled() {
        plugin.consumePurchase("r-1");
        idle();
        // The store's calls are read from the last entry under the PurchasingService log tag.
        List<ShadowLog.LogItem> store = ShadowLog.getLogsForTag("PurchasingService");
        assertEquals("notifyFulfillment r-1 FULFILLED", store.get(store.size() - 1).msg);
    }

    @Test
    public void nothingReachesUnityAfterRelease() {
        plugin.retrieveProducts("coins_100,coins_500");
        plugin.purchase("coins_100", "{\"level\":3}");
        plugin.getPurchases(false);
        // Release comes before idling, so the answers to the three requests arrive afterwards and
        // none is forwarded.
        plugin.release();
        idle();
        assertEquals(Collections.emptyList(), UnityMessages.sent());
    }

    @Test
    public void failureSendsStatusAndExceptionSendsOnlyFailure() {
        plugin.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new RequestId(),
                PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED, user, null, false));
        // A failed status becomes Error: followed by the status name.
        assertEquals(Arrays.asList("IAPProcessor.OnRestorePurchasesFailed: Error: NOT_SUPPORTED"),
                UnityMessages.sent());

        // a successful answer without a receipt cannot be built into a payload
        plugin.onPurchaseResponse(new PurchaseResponse(new RequestId(),
                PurchaseResponse.RequestStatus.SUCCESSFUL, user, null));
        assertEquals(2, UnityMessages.sent().size());
        // The NullPointerException is caught and sent as an OnPurchaseFailed message carrying its
        // class name; the count of 2 shows that no success message came before it.
        assertTrue(UnityMessages.last().startsWith("IAPProcessor.OnPurchaseFailed: NullPointerException: "));
    }

    @Test
    public void paidPurchaseCarriesCustomDataSavedUnderSkuThenReceiptId() throws Exception {
        // purchase saves its custom data under the sku, and the paid answer moves it to receipt
        // r-1.
        plugin.purchase("coins_100", "{\"level\":3}");
        paid("r-1", "coins_100");
        JSONObject sent = payload("OnPurchaseSucceeded");
        assertEquals("r-1", sent.getString("receiptId"));
        assertEquals(USER, sent.getJSONObject("userData").toString());
        assertEquals("{\"level\":3}", sent.getString("customData"));

        // moved from the sku to the receipt id: found again for r-1, no longer for a new receipt
        paid("r-1", "coins_100");
        assertEquals("{\"level\":3}", payload("OnPurchaseSucceeded").getString("customData"));
        // A new receipt for the same sku finds no data and sends an empty string.
        paid("r-2", "coins_100");
        assertEquals("", payload("OnPurchaseSucceeded").getString("customData"));
    }

    @Test
    public void restoreSendsReceiptsHasMoreUserDataAndJsonCustomData() throws Exception {
        plugin.purchase("coins_100", "{\"level\":3}");
        // Data that is not JSON, kept for gems.
        plugin.purchase("gems", "not json");
        plugin.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new RequestId(),
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, Arrays.asList(
                        new Receipt("r-1", "coins_100"), new Receipt("r-2", "coins_100"),
                        new Receipt("r-3", "gems")), true));
        JSONObject sent = payload("OnRestorePurchasesSucceeded");
        // All three receipts are sent in order, and hasMore is passed through as given.
        assertEquals(3, sent.getJSONArray("receipts").length());
        assertEquals("r-3", sent.getJSONArray("receipts").getJSONObject(2).getString("receiptId"));
        assertTrue(sent.getBoolean("hasMore"));
        assertEquals(USER, sent.getJSONObject("userData").toString());
        // only the first receipt of a sku takes its data; data that is not JSON is dropped
        assertEquals("{\"r-1\":\"{\\\"level\\\":3}\"}", sent.getJSONObject("customData").toString());
    }

    @Test
    public void productsBeforeUserDataAnswerHaveNoUserData() throws Exception {
        // Called before any idle, so the user-data answer has not arrived yet.
        plugin.onProductDataResponse(new ProductDataResponse(new RequestId(),
                ProductDataResponse.RequestStatus.SUCCESSFUL,
                Collections.singletonMap("coins_100", new Product("coins_100"))));
        JSONObject sent = payload("OnProductsRetrievedSucceeded");
        assertTrue(sent.getJSONObject("products").has("coins_100"));
        assertFalse(sent.has("userData"));
    }
}
