/*
 * Turns a product-data response into the OnProductsRetrievedSucceeded payload, or an error on the
 * failure event, through the base class's shared flow.
 */
package com.cyreno.amazonplugin;

import com.amazon.device.iap.model.ProductDataResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductsProcessor extends ResponseProcessor<ProductDataResponse>
{
    /**
     * The plugin's cached user data as it was when this response arrived; may be null.
     */
    private JSONObject userData = null;

    public ProductsProcessor(MessageSender messageSender, JSONObject userData)
    {
        super(messageSender, "OnProductsRetrievedSucceeded", "OnProductsRetrievedFailed");
        this.userData = userData;
    }

    protected boolean hasSuccessStatus(ProductDataResponse response)
    {
        return response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL;
    }

    protected String getErrorStatus(ProductDataResponse response)
    {
        return getStatusName(response);
    }
    protected Object buildPayload(ProductDataResponse response) throws JSONException
    {
        JSONObject jsonResponse = new JSONObject();
        // Takes the productData member of the response's own JSON; if that key were absent, get
        // throws JSONException and process reports it on the failure event instead.
        jsonResponse.put("products", response.toJSON().get("productData"));
        jsonResponse.put("userData", userData);

        return jsonResponse;
    }

    protected String getStatusName(ProductDataResponse response)
    {
        return response.getRequestStatus().name();
    }
}
