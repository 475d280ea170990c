// Stand-in for the Amazon in-app purchasing SDK's answer to getProductData: the products by sku.
package com.amazon.device.iap.model;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the SDK class, it has no unavailable-sku set and gives its products only through toJSON.
 */
public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final Map<String, Product> productData;

    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus,
            Map<String, Product> productData) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.productData = productData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject products = new JSONObject();
        for (Map.Entry<String, Product> entry : productData.entrySet()) {
            products.put(entry.getKey(), entry.getValue().toJSON());
        }
        return new JSONObject().put("requestId", requestId.toString())
                .put("requestStatus", requestStatus.name()).put("productData", products);
    }
}
