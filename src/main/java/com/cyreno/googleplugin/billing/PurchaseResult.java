package com.cyreno.googleplugin.billing;

/**
 * The outcome of a billing task: the JSON data for Unity, or null data with the billing response
 * code when the call failed.
 */
public class PurchaseResult {
    private String data;
    private int responseCode;

    public PurchaseResult(String data, int responseCode) {
        this.data = data;
        this.responseCode = responseCode;
    }

    public String getData() {
        return data;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
