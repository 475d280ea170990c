// Stand-in for the Amazon Appstore purchasing service: a store that answers unpaid. Each call
// answers once, later, on the main looper, with a new RequestId: user data and product data
// succeed (every requested sku is offered), a purchase fails, purchase updates hold no receipts,
// and a fulfillment is accepted silently (only logged).
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    private static PurchasingListener listener;
    private static final UserData user = new UserData("local-user", "US");

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    private static RequestId answerLater(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
        return new RequestId();
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        answerLater(() -> listener.onUserDataResponse(
                new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, user)));
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        final Map<String, Product> products = new LinkedHashMap<>();
        for (String sku : skus) {
            products.put(sku, new Product(sku));
        }
        answerLater(() -> listener.onProductDataResponse(
                new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, products)));
        return id;
    }

    /**
     * The sku is ignored, so any sku fails the same way, where the Appstore can also answer
     * INVALID_SKU, ALREADY_PURCHASED or SUCCESSFUL.
     */
    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        answerLater(() -> listener.onPurchaseResponse(
                new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, user, null)));
        return id;
    }

    /**
     * reset is ignored here; in the Appstore SDK, true asks for every receipt from the start and
     * false only for those since the last call.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        answerLater(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id,
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user,
                Collections.<Receipt>emptyList(), false)));
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Log.i("PurchasingService", "notifyFulfillment " + receiptId + " " + result);
    }
}
