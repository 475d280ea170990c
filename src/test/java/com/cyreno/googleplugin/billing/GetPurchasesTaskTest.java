/*
 * Tests the restore-purchases task through IapPlugin. The service used is a PaidBilling whose
 * getPurchases returns the page a test sets and records the continuation token it was asked with.
 * Successful results are parsed as JSON holding items, signatures, customData and
 * continuationToken. Custom data saved with savePreference is attached for items whose
 * developerPayload matches its key.
 */
package com.cyreno.googleplugin.billing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.cyreno.UnityMessages;
import com.cyreno.deeplink.MWDeepLinker.MWDeepLinker;
import com.cyreno.googleplugin.IapPlugin;
import com.cyreno.googleplugin.PaidBilling;
import com.cyreno.googleplugin.PlayStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GetPurchasesTaskTest {
    private static final String GOLD = "{\"productId\":\"gold\",\"developerPayload\":\"t1\"}";
    private static final String SWORD = "{\"productId\":\"sword\",\"developerPayload\":\"t2\"}";
    private static final String FAILED = "IAPProcessor.OnRestorePurchasesFailed: ";
    /**
     * Tokens passed to getPurchases, in call order.
     */
    private final List<String> tokens = new ArrayList<>();
    /**
     * Returned as is by the override; each restore replaces it.
     */
    private Bundle page;
    private IapPlugin plugin;

    @Before
    public void connect() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(MWDeepLinker.class).setup();
        PlayStore.install(new PaidBilling() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                tokens.add(token);
                return page;
            }
        });
        // PUBLIC_KEY, so pages signed by PaidBilling.sign verify.
        plugin = new IapPlugin(PaidBilling.PUBLIC_KEY);
    }

    private String restore(Bundle answer) {
        page = answer;
        // "page2" should reach the service unchanged, as the tokens check shows.
        plugin.getPurchases("inapp", "page2");
        shadowOf(getMainLooper()).idle();
        return UnityMessages.last();
    }

    private static JSONObject succeeded(String sent) throws Exception {
        return new JSONObject(sent.substring("IAPProcessor.OnRestorePurchasesSucceeded: ".length()));
    }

    @Test
    public void pageCarriesSignedItemsTheirCustomDataAndTheNextToken() throws Exception {
        // Only t1 has saved data, so GOLD (payload t1) gets an entry and SWORD (t2) does not,
        // giving one entry. Spaces in the saved text come back compacted.
        plugin.savePreference("t1", "{ \"MWTransactionId\": \"t1\" }");
        JSONObject found = succeeded(restore(PaidBilling.purchases("page3", GOLD, SWORD)));

        JSONArray items = found.getJSONArray("items");
        assertEquals(GOLD + SWORD, items.getString(0) + items.getString(1));
        assertEquals(PaidBilling.sign(SWORD), found.getJSONArray("signatures").getString(1));
        JSONObject customData = found.getJSONObject("customData");
        assertEquals("{\"MWTransactionId\":\"t1\"}", customData.getString("t1"));
        assertEquals(1, customData.length());
        assertEquals("page3", found.getString("continuationToken"));
        assertEquals(Collections.singletonList("page2"), tokens);

        // With no matching saved data customData is left out entirely, and a null token is sent as
        // JSON null.
        JSONObject last = succeeded(restore(PaidBilling.purchases(null, SWORD)));
        assertFalse(last.has("customData"));
        assertTrue(last.isNull("continuationToken"));
    }

    @Test
    public void itemsWithEscapesInTheirDataArriveWhole() throws Exception {
        // The payload holds escaped quotes; the item must come back as the exact original string.
        String quoted = "{\"productId\":\"gold\",\"developerPayload\":\"say \\\"hi\\\"\"}";

        assertEquals(quoted, succeeded(restore(PaidBilling.purchases(null, quoted))).getJSONArray("items").getString(0));
    }

    @Test
    public void faultyPagesFail() {
        Bundle forged = PaidBilling.purchases(null, GOLD, SWORD);
        // Reversed, so GOLD is paired with SWORD's signature.
        Collections.reverse(forged.getStringArrayList("INAPP_DATA_SIGNATURE_LIST"));
        Bundle uneven = PaidBilling.purchases(null, GOLD, SWORD);
        // Two items now face one signature.
        uneven.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").remove(1);
        Bundle refused = new Bundle();
        // Code 7 with no lists; the code alone decides the failure.
        refused.putInt("RESPONSE_CODE", 7);

        assertEquals(FAILED + "Signature verification failed.", restore(forged));
        assertEquals(FAILED + "Bundle returned from getPurchases() contains lists with different sizes", restore(uneven));
        // An empty bundle reads as code 0 but has none of the lists.
        assertEquals(FAILED + "Bundle returned from getPurchases() doesn't contain required fields.",
                restore(new Bundle()));
        assertEquals(FAILED + "Error: 7", restore(refused));
    }
}
