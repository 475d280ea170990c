/*
 * Tests three billing pieces with no service bound. It covers reading response codes from Intents
 * and Bundles, how PurchaseResultCallback turns failures into error texts, and how CancelRegistry
 * cancels each task by its mode. Results land in local lists for assertion.
 */
package com.cyreno.googleplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.cyreno.googleplugin.billing.PurchaseResult;
import com.cyreno.googleplugin.billing.PurchaseResultCallback;
import com.cyreno.googleplugin.task.CancelMode;
import com.cyreno.googleplugin.task.CancelRegistry;
import com.cyreno.googleplugin.task.Cancellable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingPartsTest {
    @Test
    public void responseCodesAcceptIntAndLongOnly() {
        // A missing RESPONSE_CODE reads as 0.
        assertEquals(0, BillingResponses.getResponseCode(new Intent().putExtra("other", 1)));
        assertEquals(3, BillingResponses.getResponseCode(new Intent().putExtra("RESPONSE_CODE", 3)));
        // A long value is narrowed to int; a String value throws rather than being parsed.
        assertEquals(7, BillingResponses.getResponseCode(new Intent().putExtra("RESPONSE_CODE", 7L)));
        assertThrows(RuntimeException.class,
                () -> BillingResponses.getResponseCode(new Intent().putExtra("RESPONSE_CODE", "7")));

        Bundle bundle = new Bundle();
        assertEquals(0, BillingResponses.getResponseCode(bundle));
        bundle.putLong("RESPONSE_CODE", 4L);
        assertEquals(4, BillingResponses.getResponseCode(bundle));
        // putString replaces the long under the same key, so the same bundle now throws.
        bundle.putString("RESPONSE_CODE", "4");
        assertThrows(RuntimeException.class, () -> BillingResponses.getResponseCode(bundle));
    }

    @Test
    public void failuresAreSentAsErrorTexts() {
        List<String> sent = new ArrayList<>();
        // The sender lambda joins object, method and message like the Unity messages in other
        // tests. "Done" and "Failed" are the success and failure method names, and the object is
        // IAPProcessor.
        PurchaseResultCallback callback = new PurchaseResultCallback(
                (object, method, message) -> sent.add(object + "." + method + ": " + message), "Done", "Failed");

        callback.onResult(new PurchaseResult(null, 5));
        callback.onResult(new PurchaseResult(null, 7));
        callback.onError(new RemoteException("service died"));

        // Code 5 gets an explanation appended after "Error: 5". Code 7 gets only its number, and a
        // RemoteException is sent as its message text.
        assertTrue(sent.get(0).startsWith("IAPProcessor.Failed: Error: 5, You can't use developer account to test"));
        assertEquals(Arrays.asList("IAPProcessor.Failed: Error: 7", "IAPProcessor.Failed: service died"),
                sent.subList(1, 3));
    }

    @Test
    public void cancelAllCancelsEachRegisteredTaskByItsMode() {
        List<String> cancelled = new ArrayList<>();
        CancelRegistry registry = new CancelRegistry();
        // Registered and then unregistered, so cancelAll must not reach it.
        Cancellable done = interrupt -> cancelled.add("done");
        registry.register(interrupt -> cancelled.add("interrupt " + interrupt), CancelMode.INTERRUPT);
        registry.register(interrupt -> cancelled.add("callback " + interrupt), CancelMode.CANCEL_CALLBACK);
        registry.register(interrupt -> cancelled.add("never"), CancelMode.NO_CANCEL);
        registry.register(done, CancelMode.INTERRUPT);
        registry.unregister(done);

        // INTERRUPT tasks are cancelled with true, CANCEL_CALLBACK tasks with false, and NO_CANCEL
        // tasks not at all.
        registry.cancelAll();

        // Sorted because the registry's iteration order is not part of what is checked.
        cancelled.sort(null);
        assertEquals(Arrays.asList("callback false", "interrupt true"), cancelled);
    }
}
