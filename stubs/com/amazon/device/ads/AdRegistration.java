// Stand-in for Amazon's DTB AdRegistration: registers the app key.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static AdRegistration instance;
    private final String appKey;

    private AdRegistration(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Ignores context, which the real SDK uses to initialize.
     */
    public static AdRegistration getInstance(String appKey, Context context) {
        if (instance == null)
            instance = new AdRegistration(appKey);
        return instance;
    }

    public static String getVersion() {
        return "aps-android-7.4.3";
    }
}
