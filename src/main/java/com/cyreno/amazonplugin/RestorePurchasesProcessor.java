/*
 * Builds the OnRestorePurchasesSucceeded payload for a purchase-history response. It holds every
 * receipt as JSON, the hasMore flag, the response's user data, and an object mapping receipt ids
 * to the custom data saved at purchase time. Custom data is found as in PurchaseProcessor, by
 * receipt id and then by sku, moving a sku entry under the receipt id. Here, though, the data must
 * also parse as a JSON object to be included.
 */
package com.cyreno.amazonplugin;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.cyreno.amazonplugin.mapping.CollectionMapper;
import com.cyreno.amazonplugin.mapping.Transformer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestorePurchasesProcessor extends ResponseProcessor<PurchaseUpdatesResponse>
{
    private Context context;

    public RestorePurchasesProcessor(MessageSender messageSender, Context context)
    {
        super(messageSender, "OnRestorePurchasesSucceeded", "OnRestorePurchasesFailed");
        this.context = context;
    }

    protected boolean hasSuccessStatus(PurchaseUpdatesResponse response)
    {
        return response.getRequestStatus() ==
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL;
    }

    protected String getErrorStatus(PurchaseUpdatesResponse response)
    {
        return getStatusName(response);
    }

    protected Object buildPayload(PurchaseUpdatesResponse response) throws JSONException
    {
        Log.d("IapPlugin",
                "TEST: Purchase Updates Success Response: " + response.toString());
        // CollectionMapper.map applies the transformer to the receipts, so each array element is
        // that receipt's own toJSON().
        JSONArray jsonReceipts = new JSONArray(CollectionMapper.map(response.getReceipts(),
                new Transformer<Receipt, JSONObject, JSONException>()
                {
                    @Override
                    public JSONObject transform(Receipt obj)
                    {
                        return obj.toJSON();
                    }
                }
        ));

        Log.d("IapPlugin",
                "TEST: Purchase Updates Success Response deserialized");
        if (jsonReceipts.length() == 0)
        {
            // If there are no receipts, return an empty string.
            Log.d("IapPlugin", "TEST: Purchase Updates Success Response " +
                    "had no receipts. Returning \"\"");
            // An empty history still counts as success: process sends the empty string on the
            // success event rather than a JSON object.
            return "";
        }

        Log.d("IapPlugin",
                "TEST: Purchase Updates Success Response Has Receipts.");
        JSONObject jsonResponse = new JSONObject();
        jsonResponse.put("receipts", jsonReceipts);
        // Lets the Unity side know whether the service has further receipts beyond this response.
        jsonResponse.put("hasMore", response.hasMore());
        jsonResponse.put("userData", response.getUserData().toJSON());
        jsonResponse.put("customData", buildCustomData(response));

        return jsonResponse;
    }

    protected String getStatusName(PurchaseUpdatesResponse response)
    {
        return response.getRequestStatus().name();
    }

    private String getCustomData(String receiptId, String sku)
    {
        // Returns the custom data re-serialized through JSONObject, or "" when none is stored or
        // the stored text is not a JSON object.
        String preference = IapPlugin.getInstance().loadPreference(receiptId);
        if (preference == null || preference.equals(""))
        {
            // fall back to the custom data stored under the sku
            preference = IapPlugin.getInstance().loadPreference(sku);
            if (preference == null || preference.equals(""))
            {
                Log.e("IapPlugin",
                        "No cached data found for receiptid: " + receiptId +
                                " or sku: " + sku);
                return "";
            }
            else
            {
                // keep the custom data under the receipt id for later lookups
                IapPlugin.getInstance().movePreference(sku, receiptId);
            }
        }

        JSONObject json;
        try
        {
            json = new JSONObject(preference);
        }
        catch (JSONException e)
        {
            Log.e("IapPlugin", "Failed to convert CustomData to JSON");
            return "";
        }

        // toString normalizes the text; for example, { "a" : 1 } comes back as {"a":1}.
        return json.toString();

    }


    /**
     * Each value is stored as a string, so the outer JSON holds it escaped rather than as a nested
     * object; a repeated receipt id keeps the last entry.
     */
    private JSONObject buildCustomData(PurchaseUpdatesResponse response)
            throws JSONException
    {
        JSONObject newObj = new JSONObject();
        for (int i = 0; i < response.getReceipts().size(); i++)
        {
            String receiptId = response.getReceipts().get(i).getReceiptId();
            String receiptSku = response.getReceipts().get(i).getSku();
            // Receipts without an id or sku, or without usable custom data, are left out of this
            // map but stay in the receipts array.
            if (receiptId == null || receiptId.equals("") || receiptSku == null ||
                    receiptSku.equals(""))
            {
                continue;
            }

            String customData = getCustomData(receiptId, receiptSku);
            if (customData == null || customData.equals(""))
            {
                continue;
            }

            newObj.put(receiptId, customData);
        }
        return newObj;
    }
}
