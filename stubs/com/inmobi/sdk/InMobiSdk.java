// Stand-in for the InMobi SDK entry point: initialisation with the account id and GDPR consent.
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

public class InMobiSdk {
    private static String accountId;
    private static JSONObject consent;

    public static void init(Context context, String account, JSONObject consentObject) {
        accountId = account;
        consent = consentObject;
    }

    public static void updateGDPRConsent(JSONObject consentObject) {
        consent = consentObject;
    }

    public static String getVersion() {
        return "stand-in";
    }
}
