/*
 * Looks up product details from the billing service for product IDs grouped by product type. IDs
 * are collected into a multimap keyed by type, each type's IDs are sent in batches, and the
 * DETAILS_LIST strings from every batch are concatenated into one JSON array. The first batch
 * without a details list ends the query with that batch's response code and null data.
 */
package com.cyreno.googleplugin.billing;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.cyreno.googleplugin.BillingResponses;
import com.cyreno.googleplugin.multimap.LinkedMultimap;
import com.cyreno.googleplugin.multimap.Multimap;
import com.cyreno.googleplugin.multimap.Multimaps;
import com.cyreno.googleplugin.task.CancelManager;
import com.cyreno.googleplugin.task.CancelMode;

import java.util.ArrayList;
import java.util.List;

public class GetSkuDetailsTask extends BillingTask<PurchaseResult> {
    private String[] productIds;
    private String[] productTypes;

    public GetSkuDetailsTask(CancelManager cancelManager, IInAppBillingService billingService,
                             String packageName, String[] productIds, String[] productTypes) {
        super(cancelManager, CancelMode.INTERRUPT, billingService, packageName);
        this.productIds = productIds;
        this.productTypes = productTypes;
    }

    /**
     * Makes one getSkuDetails call per batch of at most 20 IDs and returns the bundles in order:
     * 45 IDs give ranges 0-20, 20-40 and 40-45, so three calls, while an empty list makes no call.
     */
    private List<Bundle> getSkuDetailsBatches(List<String> ids, IInAppBillingService billingService,
                                              String packageName, String type) throws RemoteException {
        List<Bundle> batches = new ArrayList<>();

        int fromIndex = 0;
        int batchSize = 20;
        while (fromIndex < ids.size()) {
            int toIndex = fromIndex + batchSize;
            if (toIndex > ids.size())
                toIndex = ids.size();

            // Copied because subList is only a view and putStringArrayList takes an ArrayList.
            ArrayList<String> batchIds = new ArrayList<>(ids.subList(fromIndex, toIndex));
            Bundle batchQuery = new Bundle();
            batchQuery.putStringArrayList("ITEM_ID_LIST", batchIds);

            Bundle batch = billingService.getSkuDetails(3, packageName, type, batchQuery);
            batches.add(batch);

            fromIndex = toIndex;
        }

        return batches;
    }

    /**
     * Query purchase details for supplied product IDs and product types.
     *
     * @param billingService Billing service.
     * @param packageName    Application package name.
     * @Return purchase details result.
     */
    protected PurchaseResult querySkuDetails(IInAppBillingService billingService, String packageName) throws RemoteException {
        // build product IDs mapping for each product type
        Multimap<String, String> productIdsMap = Multimaps.fillMultimap(productTypes, productIds, new LinkedMultimap<String, String>());

        // fetch details for all products
        ArrayList<String> details = new ArrayList<>();
        // Types are visited in the multimap's key order, and details for every type go into one
        // shared list.
        for (String type : productIdsMap.keySet()) {
            ArrayList<String> moreIds = new ArrayList<>(productIdsMap.get(type));
            List<Bundle> moreItems = getSkuDetailsBatches(moreIds, billingService, packageName, type);

            for (Bundle moreItem : moreItems) {
                ArrayList<String> responseList = moreItem.getStringArrayList("DETAILS_LIST");
                if (responseList != null) {
                    details.addAll(responseList);
                } else {
                    // Details already gathered from earlier batches or types are discarded.
                    return new PurchaseResult(null, BillingResponses.getResponseCode(moreItem));
                }
            }
        }

        String data = joinAsList(details);
        // Code 0 is reported once every batch had a details list; with no IDs at all the data is
        // [].
        return new PurchaseResult(data, 0);
    }

    @Override
    protected PurchaseResult runBilling(IInAppBillingService billingService, String packageName) throws RemoteException {
        return querySkuDetails(billingService, packageName);
    }
}
