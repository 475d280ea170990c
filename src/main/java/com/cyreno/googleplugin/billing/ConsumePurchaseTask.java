package com.cyreno.googleplugin.billing;

import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.cyreno.googleplugin.task.CancelManager;
import com.cyreno.googleplugin.task.CancelMode;

/**
 * Task for sending consumePurchase commands to billing service.
 */
public class ConsumePurchaseTask extends BillingTask<Integer> {
    /**
     * Opaque purchase token passed unchanged to the billing service call.
     */
    private String purchaseToken;

    /**
     * Unlike the other billing tasks, the caller chooses the cancel mode here.
     */
    public ConsumePurchaseTask(CancelManager cancelManager, CancelMode cancelMode, IInAppBillingService billingService, String packageName, String purchaseToken) {
        super(cancelManager, cancelMode, billingService, packageName);
        this.purchaseToken = purchaseToken;
    }

    /**
     * Send purchase consumption command.
     *
     * @param billingService Billing service.
     * @param packageName    Application package name.
     * @Return response code from server.
     */
    protected Integer consumePurchase(IInAppBillingService billingService, String packageName) throws
            RemoteException {
        // The result code is returned as-is; this task never checks it for failure.
        return billingService.consumePurchase(3, packageName, purchaseToken);
    }

    @Override
    protected Integer runBilling(IInAppBillingService billingService, String packageName) throws RemoteException {
        return consumePurchase(billingService, packageName);
    }

    /**
     * Called when consume purchase task was finished successfully.
     *
     * @param responseCode Server response code.
     */
    @Override
    protected void onSuccess(Integer responseCode) {
        Log.i("IapPlugin", "Consume purchase finished with responseCode = " + responseCode);
    }

    /**
     * Called when consume purchase task was failed.
     *
     * @param exception Exception threw during task running.
     */
    @Override
    protected void onFailure(Exception exception) {
        // Logs only; the failure is not passed on to any callback.
        Log.e("IapPlugin", "Consume purchase failed: " + exception.getClass().getSimpleName() + ", " + exception.getMessage());
    }
}
