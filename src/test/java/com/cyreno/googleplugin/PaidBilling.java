/*
 * Billing service binder for tests that need verifiable purchases. A key pair generated once when
 * the class loads signs purchase data, and PUBLIC_KEY gives IapPlugin the matching key. purchases
 * builds getPurchases pages signed that way. Each AIDL call is forwarded to a locally bound
 * InAppBillingService unless a test's subclass overrides it.
 */
package com.cyreno.googleplugin;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import org.robolectric.Robolectric;

/**
 * A billing service that tests (only they) make answer paid: purchases are signed with the test's
 * own RSA key pair (SHA1withRSA). A call a test does not override answers as the Play Store stand-in.
 */
public class PaidBilling extends IInAppBillingService.Stub {
    /**
     * Static, so a signature made through any instance verifies with the one PUBLIC_KEY.
     */
    private static final KeyPair KEYS;
    public static final String PUBLIC_KEY;

    static {
        try {
            // Uses the provider's default RSA key size.
            KEYS = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (GeneralSecurityException e) {
            // A static initializer cannot throw a checked exception, so it is wrapped.
            throw new IllegalStateException(e);
        }
        // The X.509-encoded public key in basic Base64, with no line breaks.
        PUBLIC_KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
    }

    /**
     * Each instance binds its own service, so overriding subclasses can fall back on super for the
     * calls they don't change.
     */
    private final IInAppBillingService store =
            asInterface(Robolectric.setupService(InAppBillingService.class).onBind(null));

    public static String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(KEYS.getPrivate());
            // Uses the platform default charset; the test data is ASCII, so its bytes are the same
            // in common encodings.
            signature.update(data.getBytes());
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A getPurchases answer (code 0) owning the given purchases, each signed, and a continuation token. */
    public static Bundle purchases(String continuationToken, String... data) {
        // Every item-list entry is the fixed "sku", one per data string, so all three lists start
        // equal in length.
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String item : data) {
            skus.add("sku");
            signatures.add(sign(item));
        }
        // No RESPONSE_CODE is put; a missing code reads as 0.
        Bundle page = new Bundle();
        page.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        // Copied because putStringArrayList needs an ArrayList and Arrays.asList is fixed-size.
        page.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(data)));
        page.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        // A null token marks the last page.
        page.putString("INAPP_CONTINUATION_TOKEN", continuationToken);
        return page;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
        // This and the methods below forward unchanged to the bound service.
        return store.isBillingSupported(apiVersion, packageName, type);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException {
        return store.getSkuDetails(apiVersion, packageName, type, skus);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload)
            throws RemoteException {
        return store.getBuyIntent(apiVersion, packageName, sku, type, payload);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String token) throws RemoteException {
        return store.getPurchases(apiVersion, packageName, type, token);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
        return store.consumePurchase(apiVersion, packageName, purchaseToken);
    }
}
