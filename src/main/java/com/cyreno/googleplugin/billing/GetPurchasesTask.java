/*
 * Fetches owned purchases of one item type from the billing service, checks each purchase's
 * signature against a public key and assembles the result as JSON text. The response bundle's
 * three parallel lists (SKUs, purchase data, signatures) are checked for presence and equal
 * length, then walked index by index. Any signature failure throws and aborts the whole result.
 * For purchases with a developer payload, a JSON value stored in the app's shared preferences
 * under that payload string is attached as customData. The continuation token returned by the
 * service is quoted into the output.
 */
package com.cyreno.googleplugin.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.cyreno.googleplugin.BillingResponses;
import com.cyreno.googleplugin.IapPlugin;
import com.cyreno.googleplugin.util.SignatureVerifier;
import com.cyreno.googleplugin.task.CancelManager;
import com.cyreno.googleplugin.task.CancelMode;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPurchasesTask extends BillingTask<PurchaseResult> {
    private String itemType;
    private String continuationToken;
    private String publicKey;
    private Context context;

    /**
     * Cancellation mode is fixed to INTERRUPT, and the context is kept only for the
     * shared-preferences read in getStoredValue.
     */
    public GetPurchasesTask(CancelManager cancelManager, IInAppBillingService billingService,
                            String packageName, String itemType, String continuationToken,
                            String publicKey, Context context) {
        super(cancelManager, CancelMode.INTERRUPT, billingService, packageName);
        this.itemType = itemType;
        this.continuationToken = continuationToken;
        this.publicKey = publicKey;
        this.context = context;
    }

    /**
     * Query details about all purchased items.
     *
     * @param billingService Billing service.
     * @param packageName    Application package name.
     * @Return purchase details result.
     */
    protected PurchaseResult getPurchases(IInAppBillingService billingService, String packageName) throws
            RemoteException, InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, InvalidKeySpecException, JSONException {
        Bundle bundle = billingService.getPurchases(3, packageName, itemType, continuationToken);

        int responseCode = BillingResponses.getResponseCode(bundle);
        // A nonzero code yields null data, which PurchaseResultCallback reports under its error
        // tag with that code.
        if (responseCode != 0)
            return new PurchaseResult(null, responseCode);

        ArrayList<String> ownedSkus = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        ArrayList<String> purchaseDataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> ownedSignatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        JSONObject customData = new JSONObject();

        // Missing lists are raised as RemoteException so they take the same failure path as a
        // failed remote call.
        if (!(ownedSkus != null && purchaseDataList != null && ownedSignatures != null))
            throw new RemoteException("Bundle returned from getPurchases() doesn't contain required fields.");

        int count = ownedSkus.size();
        // With no owned items the data is an empty string, not null, so PurchaseResultCallback
        // still sends it as a success; the size check and JSON assembly are skipped.
        if (count == 0) {
            return new PurchaseResult("", responseCode);
        } else if (!(count == purchaseDataList.size() && count == ownedSignatures.size()))
            throw new RemoteException("Bundle returned from getPurchases() contains lists with different sizes");

        for (int i = 0; i < count; ++i) {
            String purchaseData = purchaseDataList.get(i);
            String signature = ownedSignatures.get(i);

            //grab developerPayload and normalize it
            String devPayload = this.getDeveloperPayload(purchaseData);
            // The payload string is both the preferences key and the customData key, so a repeated
            // payload overwrites the same entry; payloads with no stored or parsable value add
            // nothing.
            if (!(devPayload == null || devPayload.equals(""))) {
                String customDataVal = this.normalizeJson(devPayload);
                if (!(customDataVal == null || customDataVal.equals(""))) {
                    // The re-serialized value is put as a string, so it appears as quoted, escaped
                    // text inside customData rather than as a nested object.
                    customData.put(devPayload, customDataVal);
                }
            }

            // An exception here propagates out of runBilling, so one bad signature fails the
            // entire query instead of dropping only that item.
            verifyPurchase(publicKey, purchaseData, signature);
        }

        // The field is overwritten with the service's token, then turned into JSON text: null
        // becomes the literal null, otherwise the token is wrapped in quotes without escaping.
        continuationToken = bundle.getString("INAPP_CONTINUATION_TOKEN");
        // Purchase data strings are escaped into JSON strings, so each item appears as quoted text
        // rather than as an object.
        String itemsString = toJsonStringArray(purchaseDataList);
        String signaturesString = toJsonStringArrayRaw(ownedSignatures);
        continuationToken = continuationToken == null ? "null" : "\"" + continuationToken + "\"";


        // customData is included only when at least one payload resolved, for example {"items":
        // ["..."], "signatures": ["..."], "continuationToken": null}.
        String data = (customData.length() > 0) ?
                String.format("{\"items\": %s, \"signatures\": %s, \"customData\": %s, \"continuationToken\": %s}",
                        itemsString, signaturesString, customData.toString(), continuationToken)
                :
                String.format("{\"items\": %s, \"signatures\": %s, \"continuationToken\": %s}",
                        itemsString, signaturesString, continuationToken);

        return new PurchaseResult(data, responseCode);
    }

    /**
     * Returns null both for purchase data that isn't valid JSON and for data without
     * developerPayload, so the caller treats both as no payload.
     */
    protected String getDeveloperPayload(String purchaseData) {
        JSONObject o;
        try {
            o = new JSONObject(purchaseData);
            if (!o.has("developerPayload")) {
                return null;
            } else {
                return o.getString("developerPayload");
            }
        } catch (JSONException e) {
            return null;
        }
    }

    protected void verifyPurchase(String publicKey, String purchaseData, String signature)
            throws InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, InvalidKeySpecException {
        SignatureVerifier.verifyPurchase(publicKey, purchaseData, signature);
    }

    /**
     * The argument is the preference key (the developer payload); returns the stored value as
     * re-serialized by JSONObject, or null when nothing is stored or the value isn't a JSON
     * object.
     */
    protected String normalizeJson(String key) {
        String jsonDataValue = this.getStoredValue(key);
        if (jsonDataValue == null) {
            return null;
        }

        JSONObject o;
        try {
            o = new JSONObject(jsonDataValue);
            return o.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public String getStoredValue(String key) {
        // The preferences file is named after IapPlugin's canonical class name and opened in
        // private mode; a missing key gives null.
        SharedPreferences settings = context.getSharedPreferences(IapPlugin.class.getCanonicalName(), Context.MODE_PRIVATE);
        return settings.getString(key, null);
    }


    @Override
    protected PurchaseResult runBilling(IInAppBillingService billingService, String packageName) throws
            RemoteException, InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, InvalidKeySpecException, JSONException {
        return getPurchases(billingService, packageName);
    }
}
