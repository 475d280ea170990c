/*
 * Builds the OnPurchaseSucceeded payload for a purchase response. It holds the receipt's JSON plus
 * the user data and the custom data string saved by IapPlugin.purchase, found first by receipt id
 * and then by sku.
 */
package com.cyreno.amazonplugin;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.model.PurchaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseProcessor extends ResponseProcessor<PurchaseResponse>
{
    private Context context;

    public PurchaseProcessor(MessageSender messageSender, Context context)
    {
        super(messageSender, "OnPurchaseSucceeded", "OnPurchaseFailed");
        this.context = context;
    }

    protected boolean hasSuccessStatus(PurchaseResponse response)
    {
        return response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL;
    }

    protected String getErrorStatus(PurchaseResponse response)
    {
        return getStatusName(response);
    }

    protected Object buildPayload(PurchaseResponse response) throws JSONException
    {
        String receiptId = response.getReceipt().getReceiptId();
        String receiptSku = response.getReceipt().getSku();
        JSONObject jsonResponse = response.getReceipt().toJSON();

        // User data comes from the response itself, not from the plugin's cached copy.
        jsonResponse.put("userData", response.getUserData().toJSON());

        String preference = IapPlugin.getInstance().loadPreference(receiptId);

        // A receipt seen before already has its data under the receipt id, while a fresh purchase
        // only has it under the sku; because the sku entry is moved, a second purchase of the same
        // sku does not reuse the first one's data.
        if (preference == null || preference.equals(""))
        {
            // fall back to the custom data stored under the sku
            preference = IapPlugin.getInstance().loadPreference(receiptSku);
            if (preference == null || preference.equals(""))
            {
                Log.e("IapPlugin",
                        "No cached data found for receiptid: " + receiptId + " or sku: " +
                                receiptSku);
                // Missing data still yields a success message, with customData set to the empty
                // string.
                preference = "";
            }
            else
            {
                // keep the custom data under the receipt id for later lookups
                IapPlugin.getInstance().movePreference(receiptSku, receiptId);
            }
        }

        // Stored as the raw saved string, unlike the restore flow, which re-serializes it through
        // JSONObject.
        jsonResponse.put("customData", preference);


        return jsonResponse;
    }

    protected String getStatusName(PurchaseResponse response)
    {
        return response.getRequestStatus().name();
    }
}
