// Stand-in for the Millennial Media SDK entry point: initialisation, app info and consent.
package com.millennialmedia;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public class MMSDK {
    public static final String VERSION = "6.8.2-d27bed1";

    private static AppInfo appInfo;
    private static boolean consentRequired;
    private static final Map<String, String> consentData = new HashMap<String, String>();

    /**
     * This stub's body is empty, while the real SDK sets itself up in this call.
     */
    public static void initialize(Application application) {
    }

    public static void setAppInfo(AppInfo info) {
        appInfo = info;
    }

    public static void setConsentRequired(boolean required) {
        consentRequired = required;
    }

    public static void setConsentData(String type, String value) {
        consentData.put(type, value);
    }
}
