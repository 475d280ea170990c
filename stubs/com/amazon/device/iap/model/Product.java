// Stand-in for the Amazon in-app purchasing SDK's product: the sku offered.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Product {
    private final String sku;

    public Product(String sku) {
        this.sku = sku;
    }

    public JSONObject toJSON() {
        try {
            return new JSONObject().put("sku", sku);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
