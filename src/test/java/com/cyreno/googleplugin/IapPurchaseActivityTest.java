/*
 * Tests how IapPurchaseActivity handles the buy screen's result. Setup starts a purchase whose
 * custom data carries transaction id t1, then builds the purchase activity from the intent the
 * game started. Each test feeds results through onActivityResult on that one activity and reads
 * the last Unity message. The checks run in order: signature, then payload, then cached custom
 * data, then the codes.
 */
package com.cyreno.googleplugin;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cyreno.UnityMessages;
import com.cyreno.deeplink.MWDeepLinker.MWDeepLinker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Play Store's buy screen answers here as a test sets: paid purchases are signed with the test's key. */
@RunWith(RobolectricTestRunner.class)
public class IapPurchaseActivityTest {
    /**
     * Its developerPayload t1 matches the transaction id the purchase call cached custom data
     * under.
     */
    private static final String BOUGHT = "{\"productId\":\"gold\",\"developerPayload\":\"t1\"}";
    private static final String FAILED = "IAPProcessor.OnPurchaseFailed: ";
    private IapPurchaseActivity purchase;

    @Before
    public void openBuyFlow() {
        Activity game = Robolectric.buildActivity(MWDeepLinker.class).setup().get();
        PlayStore.install();
        // PUBLIC_KEY pairs with PaidBilling's signing key, so its signatures verify. The spaced
        // custom data comes back compacted, showing it is re-serialised.
        new IapPlugin(PaidBilling.PUBLIC_KEY).purchase("gold", "{ \"MWTransactionId\": \"t1\" }", "inapp");
        shadowOf(getMainLooper()).idle();
        purchase = Robolectric.buildActivity(IapPurchaseActivity.class, shadowOf(game).getNextStartedActivity())
                .setup().get();
    }

    private String answer(int resultCode, int responseCode, String data, String signature) {
        // The extras carry the response code, the purchase data and its signature, the three
        // things the activity reads.
        shadowOf(purchase).callOnActivityResult(1, resultCode, new Intent().putExtra("RESPONSE_CODE", responseCode)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
        return UnityMessages.last();
    }

    @Test
    public void paidPurchaseSendsReceiptCustomDataAndSignature() throws Exception {
        String sent = answer(RESULT_OK, 0, BOUGHT, PaidBilling.sign(BOUGHT));

        JSONObject result = new JSONObject(sent.substring("IAPProcessor.OnPurchaseSucceeded: ".length()));
        assertEquals(BOUGHT, result.getString("receipt"));
        assertEquals("{\"MWTransactionId\":\"t1\"}", result.getString("customData"));
        assertEquals(PaidBilling.sign(BOUGHT), result.getString("dataSignature"));
        assertTrue(purchase.isFinishing());
    }

    @Test
    public void unacceptedResultsFail() {
        String noPayload = "{\"productId\":\"gold\"}";
        String unknown = "{\"developerPayload\":\"t9\"}";

        // A signature over other data fails before the payload is looked at.
        assertEquals(FAILED + "Signature verification failed.", answer(RESULT_OK, 0, BOUGHT, PaidBilling.sign(unknown)));
        assertEquals(FAILED + "No developerPayload in response from Google",
                answer(RESULT_OK, 0, noPayload, PaidBilling.sign(noPayload)));
        // t9 verifies, but nothing was cached under t9.
        assertEquals(FAILED + "No customData in cache with t9 key", answer(RESULT_OK, 0, unknown, PaidBilling.sign(unknown)));
        // A cancel and a non-zero code with OK both report "Error: n" with the response code.
        assertEquals(FAILED + "Error: 1", answer(RESULT_CANCELED, 1, null, null));
        assertEquals(FAILED + "Error: 7", answer(RESULT_OK, 7, null, null));
    }
}
