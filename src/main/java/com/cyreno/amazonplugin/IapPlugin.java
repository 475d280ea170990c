/*
 * Bridges Amazon's in-app purchasing service to Unity. A lazily created singleton registers itself
 * as the purchasing listener and forwards Unity-side requests (product lookup, purchase,
 * fulfilment, purchase history) to PurchasingService. It hands each asynchronous response to a
 * processor, which sends a JSON or error message back through a MessageSender. Custom data given
 * with a purchase is saved in private SharedPreferences under the product id, and the processors
 * later read it back by receipt id or sku. User data fetched at construction is cached for product
 * results, and release() makes every callback ignore later responses.
 */
package com.cyreno.amazonplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.cyreno.amazonplugin.mapping.HashSets;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class IapPlugin implements PurchasingListener
{
    private final Context context;
    /**
     * Singleton used by getInstance and by the preference helpers, which read its context rather
     * than the receiver's own.
     */
    private static IapPlugin instance;
    private static final Object lock = new Object();
    /**
     * Once set by release(), each of the four listener callbacks returns before processing;
     * nothing clears it again.
     */
    private boolean released = false;
    private MessageSender messageSender;
    private SharedPreferences preferences;

    /**
     * Null until a successful user-data response arrives; product results built before then carry
     * no userData key, since org.json removes a key that is put with null.
     */
    protected JSONObject userData = null;

    public IapPlugin()
    {
        this(UnityPlayer.currentActivity, new UnityMessageSender());
    }

    public IapPlugin(Context context, MessageSender messageSender)
    {
        this.messageSender = new UnityMessageSender();
        this.context = context;
        this.messageSender = messageSender;
        // Registers the listener before asking for user data so that the user-data response
        // reaches onUserDataResponse.
        PurchasingService.registerListener(context, this);
        preferences = context.getSharedPreferences(this.getClass().getCanonicalName(),
                Context.MODE_PRIVATE);
        PurchasingService.getUserData();
    }

    public static void InstantiateIapPlugin()
    {
        if (instance == null)
        {
            instance = new IapPlugin();
        }
    }

    /**
     * Lazily builds the instance from UnityPlayer.currentActivity on first use, so the processors'
     * preference lookups work even if Unity never called InstantiateIapPlugin.
     */
    public static IapPlugin getInstance()
    {
        if (instance == null)
        {
            InstantiateIapPlugin();
        }
        return instance;
    }

    public String requestPurchase(String productId)
    {
        // Returns the request id as text; the outcome arrives later in onPurchaseResponse.
        return PurchasingService.purchase(productId).toString();
    }

    protected void savePreference(String productId, String customData)
    {
        // Locks on the shared static object and goes through the singleton's context, so
        // IapPlugin.instance must already exist; apply() updates the in-memory map at once and
        // writes to disk in the background.
        synchronized (IapPlugin.lock)
        {
            SharedPreferences pref = IapPlugin.instance.context
                    .getSharedPreferences(IapPlugin.class.getCanonicalName(),
                            Context.MODE_PRIVATE);
            pref.edit().putString(productId, customData).apply();
        }
    }

    protected String loadPreference(String productId)
    {
        synchronized (IapPlugin.lock)
        {
            SharedPreferences pref = IapPlugin.instance.context
                    .getSharedPreferences(IapPlugin.class.getCanonicalName(),
                            Context.MODE_PRIVATE);
            // A missing key yields "", which callers treat as no cached custom data.
            return pref.getString(productId, "");
        }
    }

    protected void movePreference(String sourceProdId, String destProdId)
    {
        synchronized (IapPlugin.lock)
        {
            SharedPreferences pref = IapPlugin.instance.context
                    .getSharedPreferences(IapPlugin.class.getCanonicalName(),
                            Context.MODE_PRIVATE);
            String value = pref.getString(sourceProdId, "");
            // A value is copied to destProdId and removed from sourceProdId only if it is
            // non-empty; an empty or missing source leaves both keys untouched.
            if (value != null && !value.equals(""))
            {
                pref.edit().putString(destProdId, value).apply();
                pref.edit().remove(sourceProdId).apply();
            }
        }
    }

    public void consumePurchase(String receiptId)
    {
        // Reports the receipt to the purchasing service as FULFILLED.
        PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
    }

    public void getPurchases(boolean reset)
    {
        // fetch all the current receipts from Amazon
        Log.d("IapPlugin", "TEST: Get Purchase Updates called");
        // With reset true the service returns the full purchase history, and with false only
        // changes since the previous call; the result comes to onPurchaseUpdatesResponse.
        PurchasingService.getPurchaseUpdates(reset);
    }


    @Override
    public void onProductDataResponse(ProductDataResponse response)
    {
        if (released)
        {
            return;
        }
        // A new processor is built per response, with userData as it stands at that moment.
        ProductsProcessor processor = new ProductsProcessor(messageSender, userData);
        processor.process(response);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response)
    {
        if (released)
        {
            return;
        }
        PurchaseProcessor processor = new PurchaseProcessor(messageSender, context);
        processor.process(response);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
    {
        if (released)
        {
            return;
        }

        // Initiate the RestorePurchases workflow
        RestorePurchasesProcessor processor =
                new RestorePurchasesProcessor(messageSender, context);
        processor.process(response);
    }

    @Override
    public void onUserDataResponse(UserDataResponse response)
    {
        if (released)
        {
            return;
        }
        switch (response.getRequestStatus())
        {
            case SUCCESSFUL:
                // Kept as JSON for later product responses; FAILED and NOT_SUPPORTED only log,
                // leaving userData unchanged.
                userData = response.getUserData().toJSON();
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.e("IapPlugin", "GetUserData Failed with error status: " +
                        response.getRequestStatus().name());
                break;
            default:
                break;
        }
    }

    public void purchase(String productId, String customData)
    {

        if (customData == null)
        {
            // Both arguments are checked before any request, so nothing is sent or saved on null
            // input.
            throw new NullPointerException("customData should not be null");
        }
        if (productId == null)
        {
            throw new NullPointerException("productId should not be null");
        }

        requestPurchase(productId);

        // Saved under the product id because no receipt id exists yet; the purchase processor
        // later finds it by sku and moves it under the receipt id. For example, purchase("gem100",
        // "{\"lvl\":3}") stores key gem100, and the first receipt R1 for that sku moves the entry
        // to key R1.
        savePreference(productId, customData);
    }

    public void release()
    {
        // The listener stays registered; from now on the callbacks just ignore responses.
        released = true;
    }

    public void retrieveProducts(String products)
    {
        // Expects a comma-separated id list such as "gem100,gem500"; TextUtils.split does not
        // trim, so "a, b" asks for " b", and an empty string gives an empty array.
        PurchasingService
                .getProductData(HashSets.fromArray(TextUtils.split(products, ",")));
    }
}
