/*
 * Tests how the product-details task splits a retrieveProducts request. The service override
 * records each getSkuDetails call as its type and id count, and can refuse one chosen call with
 * code 6. retrieve asks for one subs product and 45 in-app ones, then returns the last Unity
 * message.
 */
package com.cyreno.googleplugin.billing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.RemoteException;

import com.cyreno.UnityMessages;
import com.cyreno.deeplink.MWDeepLinker.MWDeepLinker;
import com.cyreno.googleplugin.IapPlugin;
import com.cyreno.googleplugin.PaidBilling;
import com.cyreno.googleplugin.PlayStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GetSkuDetailsTaskTest {
    /**
     * Entries such as "inapp 20", one per getSkuDetails call.
     */
    private final List<String> batches = new ArrayList<>();
    /**
     * -1 matches no call index, so by default every batch is answered.
     */
    private int refuseBatch = -1;

    @Before
    public void connect() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(MWDeepLinker.class).setup();
        PlayStore.install(new PaidBilling() {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus)
                    throws RemoteException {
                batches.add(type + " " + skus.getStringArrayList("ITEM_ID_LIST").size());
                // batches.size() - 1 is the index of this call, counting from 0.
                if (batches.size() - 1 == refuseBatch) {
                    Bundle refused = new Bundle();
                    refused.putInt("RESPONSE_CODE", 6);
                    return refused;
                }
                return super.getSkuDetails(apiVersion, packageName, type, skus);
            }
        });
    }

    /** Asks for vip (subs) and 45 in-app products. */
    private String retrieve() {
        StringBuilder ids = new StringBuilder("vip");
        StringBuilder types = new StringBuilder("subs");
        // Adds p0 to p44, each paired with inapp.
        for (int i = 0; i < 45; i++) {
            ids.append(",p").append(i);
            types.append(",inapp");
        }
        new IapPlugin("key").retrieveProducts(ids.toString(), types.toString());
        shadowOf(getMainLooper()).idle();
        return UnityMessages.last();
    }

    @Test
    public void idsAreAskedForInBatchesOfTwentyPerType() throws Exception {
        String sent = retrieve();

        // The subs id goes in its own call, and the 45 in-app ids split 20 + 20 + 5.
        assertEquals(Arrays.asList("subs 1", "inapp 20", "inapp 20", "inapp 5"), batches);
        // All 46 details arrive: 1 subs plus 45 in-app.
        assertEquals(46, new JSONArray(sent.substring("IAPProcessor.OnProductsRetrievedSucceeded: ".length())).length());
    }

    @Test
    public void batchWithoutDetailsFailsWithItsCode() {
        // Index 2 is the second in-app batch of 20; one refused batch fails the whole request with
        // that code.
        refuseBatch = 2;

        assertEquals("IAPProcessor.OnProductsRetrievedFailed: Error: 6", retrieve());
    }
}
