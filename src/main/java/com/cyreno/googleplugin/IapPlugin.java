package com.cyreno.googleplugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.cyreno.googleplugin.billing.ConsumePurchaseTask;
import com.cyreno.googleplugin.billing.GetPurchasesTask;
import com.cyreno.googleplugin.billing.GetSkuDetailsTask;
import com.cyreno.googleplugin.billing.PurchaseResultCallback;
import com.cyreno.googleplugin.util.TaskRunner;
import com.cyreno.googleplugin.task.CancelManager;
import com.cyreno.googleplugin.task.CancelMode;
import com.cyreno.googleplugin.task.CancelRegistry;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds to the billing service on first use and queues requests until the connection is up.
 * Results go back to Unity as messages to IAPProcessor.
 */
public class IapPlugin implements ServiceConnection {
  private enum ConnectionState {
    CONNECTED, CONNECTING, DISCONNECTED
  }

  private static IapPlugin iapPlugin;

  /**
   * Only the first call creates the plugin. Later calls are ignored, and so is the key they pass.
   */
  public static void InstantiateIapPlugin(String key) {
    if (iapPlugin == null)
      iapPlugin = new IapPlugin(key);
  }

  /**
   * Stays null until onServiceConnected runs for the first time.
   */
  private IInAppBillingService billingService;
  private ConnectionState connectionState = ConnectionState.DISCONNECTED;
  private SharedPreferences preferences;
  private Context context;
  private MessageSender callback;
  private String base64PublicKey;
  private Queue<Runnable> pendingTasks;
  private CancelManager cancelManager;
  private String packageName;

  public IapPlugin(Context context, String base64PublicKey, MessageSender callback) {
    // The file name must stay the canonical class name, because IapPurchaseActivity reads cached
    // custom data from the same preferences file.
    preferences = context.getSharedPreferences(getClass().getCanonicalName(), Context.MODE_PRIVATE);
    this.context = context;
    this.base64PublicKey = base64PublicKey;
    pendingTasks = new ArrayDeque<Runnable>();
    cancelManager = new CancelRegistry();
    packageName = context.getPackageName();
    this.callback = callback;
  }

  public IapPlugin(String base64PublicKey) {
    this(UnityPlayer.currentActivity, base64PublicKey, new UnityMessageSender());
  }

  private void unbindBillingService() {
    context.unbindService(this);
  }

  private void bindBillingService(String failureCallback) {
    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    serviceIntent.setPackage("com.android.vending");

    // Binding is only attempted when some service on the device answers the billing intent.
    if (isServiceAvailable(serviceIntent)) {
      // The state is set before binding, so requests made while the bind is in progress are queued
      // instead of binding again.
      connectionState = ConnectionState.CONNECTING;
      context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    } else {
      // Without a service the request fails now and is not left queued; the state stays
      // disconnected, so the next request fails the same way.
      pendingTasks.clear();
      reportNoBillingService(failureCallback);
    }
  }

  /**
   * Runs a task when the billing service has been connected. If the billing
   * service is not connected, the task will be delayed until the service is
   * connected.
   * 
   * @param failureCallback The failure callback to report back to Unity if the
   *          billing service is not available on the current device. Can be
   *          null.
   * @param task The task to run when the billing service is available.
   */
  private void runWhenConnected(String failureCallback, Runnable task) {
    if (connectionState == ConnectionState.CONNECTED) {
      task.run();
    } else {
      // Queued tasks wait for onServiceConnected. Only a request made while disconnected starts a
      // bind.
      pendingTasks.add(task);
      if (connectionState == ConnectionState.DISCONNECTED) {
        bindBillingService(failureCallback);
      }
    }
  }

  private void handlePurchase(final String productId, String customData, final String type) {
    // Ensure that custom data is correctly specified.
    if (customData == null) {
      reportPurchaseError("Custom data should not be null and should contain MWTransactionId");
      return;
    }

    // Parse the custom data to check the MWTransactionId.
    JSONObject jsonData = null;
    try {
      jsonData = new JSONObject(customData);
    } catch (JSONException e) {
      reportPurchaseError("JSONException while parsing custom data, " + e.getMessage());
      return;
    }

    // Ensure that custom data contains MWTransactionId.
    if (!jsonData.has("MWTransactionId")) {
      reportPurchaseError("Custom data should contain MWTransactionId");
      return;
    }

    // Get the transaction Id.
    String transactionId;
    try {
      transactionId = jsonData.getString("MWTransactionId");
      // Custom data is stored under the transaction id before the buy flow starts.
      // IapPurchaseActivity later finds it through the developerPayload returned with the
      // purchase. If MWTransactionId is not a string, nothing is stored.
      savePreference(transactionId, customData);
    } catch (JSONException e) {
      reportPurchaseError("Custom data MWTransactionId should be string");
      return;
    }

    try {
      // The transaction id is sent as the developer payload, using billing API version 3.
      Bundle buyIntentBundle =
          billingService.getBuyIntent(3, packageName, productId, type, transactionId);
      IapPurchaseActivity.start(context, buyIntentBundle, "OnPurchaseSucceeded", "OnPurchaseFailed", base64PublicKey);
    } catch (RemoteException e) {
      reportPurchaseError(e.getMessage());
    }
  }

  private void queryProducts(String[] productIds, String[] productTypes) {
    // The task receives billingService as it is now, so this must only run while connected, which
    // runWhenConnected ensures.
    GetSkuDetailsTask productsTask = new GetSkuDetailsTask(cancelManager, 
                                                           billingService,
                                                           packageName,
                                                           productIds,
                                                           productTypes);
    
    productsTask.setCallback(new PurchaseResultCallback(callback, 
                                                      "OnProductsRetrievedSucceeded", 
                                                      "OnProductsRetrievedFailed"));
    
    productsTask.execute();
  }

  private void reportNoBillingService(String failureCallback) {
    Log.e("IapPlugin", "No billing service found on the current device.");
    // A null failure callback, as consumePurchase passes, means the failure is only logged.
    if (failureCallback != null) {
      callback.send("IAPProcessor", failureCallback, "No billing service found on the current device.");
    }
  }

  private void restorePurchases(String type, String continuationToken) {
    GetPurchasesTask task = createRestoreTask(cancelManager, billingService, packageName, base64PublicKey, type, continuationToken, context);
    task.setCallback(new PurchaseResultCallback(callback, "OnRestorePurchasesSucceeded", "OnRestorePurchasesFailed"));
    task.execute();
  }

  private void reportPurchaseError(String message) {
    Log.e("IapPlugin", "Purchase Error with Message: " + message);
    callback.send("IAPProcessor", "OnPurchaseFailed", message);
  }

  private void consumeProduct(String token) {
    new ConsumePurchaseTask(cancelManager,
                            CancelMode.NO_CANCEL,
                            billingService,
                            packageName,
                            token).execute();
  }

  /**
   * A subclass can override this to supply a different GetPurchasesTask.
   */
  protected GetPurchasesTask createRestoreTask(CancelManager cancelManager, IInAppBillingService service, 
                                               String packageName, String base64PublicKey,
                                               String type, String continuationToken, Context context) {
    return new GetPurchasesTask(cancelManager, service, packageName, type, continuationToken, base64PublicKey, context);
  }

  public void savePreference(String key, String value) {
    preferences.edit().putString(key, value).apply();
  }

  public boolean isServiceAvailable(Intent serviceIntent) {
    PackageManager packageManager = context.getPackageManager();
    List<ResolveInfo> intentServices = packageManager.queryIntentServices(serviceIntent, 0);

    // A null or empty result means no service on the device answers the intent.
    return intentServices != null && !intentServices.isEmpty();
  }

  /**
   * Checks to see if the current device supports subscriptions.
   * 
   * @return true if subscriptions can be done on the current device.
   *         Otherwise false.
   */
  public boolean areSubscriptionsSupported() {
    try {
      // This uses billingService directly rather than going through runWhenConnected, so the
      // service must already be connected when it is called.
      int result = billingService.isBillingSupported(3, packageName, "subs");
      if (result == 0) {
        return true;
      }

      // A result of 3 returns false without logging. Any other nonzero code is logged before
      // returning false.
      if (result != 3) {
        Log.e("IapPlugin", "arePurchasesSupported check failed, Error code: " + result);
      }
    } catch (RemoteException e) {
      Log.e("IapPlugin", "arePurchasesSupported check failed, RemoteException: " + e.getMessage());
    }

    return false;
  }

  /**
   * Attempts to consume a product.
   * 
   * @param token The purchase token of the product to be consumed.
   */
  public void consumePurchase(final String token) {
    runWhenConnected(null, new Runnable() {
      @Override
      public void run() {
        consumeProduct(token);
      }
    });
  }

  public void getPurchases(final String type, final String continuationToken) {
    runWhenConnected("OnRestorePurchasesFailed", new Runnable() {
      @Override
      public void run() {
        restorePurchases(type, continuationToken);
      }
    });
  }

  /**
   * Handles a successful connection to the billing service.
   *
   * @param name A ComponentName describing the component that has just been
   *          connected.
   * @param service The raw IBinder corresponding to the service's
   *          onBind(Intent) method, or null if the service's onBind(Intent)
   *          method returned null or failed to return.
   */
  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    billingService = IInAppBillingService.Stub.asInterface(service);

    // Change the connection state to connected so all other calls will occur
    // immediately until the service is disconnected.
    connectionState = ConnectionState.CONNECTED;
    
    // Run all pending tasks now that the billing service is connected.
    TaskRunner.runAll(pendingTasks);
    // The queue is cleared after running so that a later reconnect does not run the same tasks
    // again.
    pendingTasks.clear();
  }

  /**
   * Handles the disconnection event.
   * 
   * @param name A ComponentName describing the component that has been
   *          disconnected.
   */
  @Override
  public void onServiceDisconnected(ComponentName name) {
    // Only the state changes here. The next request queues and binds again.
    connectionState = ConnectionState.DISCONNECTED;
  }

  /**
   * Purchases a product.
   * 
   * @param productId The id of the product/subscription.
   * @param customData Custom data that must contain an MWTransactionId.
   * @param type The type of the purchase.
   */
  public void purchase(final String productId, final String customData, final String type) {
    runWhenConnected("OnPurchaseFailed", new Runnable() {
      @Override
      public void run() {
        handlePurchase(productId, customData, type);
      }
    });
  }

  /**
   * Releases the billing service from the current context and disconnects from
   * the service.
   */
  public void release() {
    // unbindService is only called when a bind was started.
    if (connectionState != ConnectionState.DISCONNECTED) {
      unbindBillingService();
      connectionState = ConnectionState.DISCONNECTED;
    }

    // cancelAll is called even when the plugin was already disconnected.
    cancelManager.cancelAll();
  }

  public void retrieveProducts(String productIdsString, String productTypesString) {
    // The ids are split before queuing, so the task keeps the arrays. For example "a,b" gives
    // ["a", "b"], and an empty string gives an empty array.
    final String[] productIds = TextUtils.split(productIdsString, ",");
    final String[] productTypes = TextUtils.split(productTypesString, ",");
    runWhenConnected("OnProductsRetrievedFailed", new Runnable() {
      @Override
      public void run() {
        queryProducts(productIds, productTypes);
      }
    });
  }
}
