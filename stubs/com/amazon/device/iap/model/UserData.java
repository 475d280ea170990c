// Stand-in for the Amazon in-app purchasing SDK's user data: the user id and marketplace.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserData {
    private final String userId;
    private final String marketplace;

    public UserData(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public JSONObject toJSON() {
        try {
            return new JSONObject().put("userId", userId).put("marketplace", marketplace);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
