// Stand-in for the Play Store's billing service, as a plain Service that answers unpaid: billing
// supported, one details entry per requested id, a buy flow that ends cancelled (BuyFlowActivity),
// no purchases, and consume refused as not owned. The host installs it under com.android.vending.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends Service {
    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Reports support for any API version and type, where the Play Store refuses versions
            // it does not support.
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                try {
                    // Each entry has only productId and type; the Play Store's entries also carry
                    // price, title and description.
                    details.add(new JSONObject().put("productId", sku).put("type", type).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            Bundle result = response(0);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Intent flow = new Intent(InAppBillingService.this, BuyFlowActivity.class);
            Bundle result = response(0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0,
                    flow, PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = response(0);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return 8;
        }
    };

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
