// Stand-in for the IronSource SDK (interstitials): a load makes the interstitial ready, it stays
// ready until shown, and a show opens, succeeds and closes; each answer comes later, on the main
// looper, to the one listener set. No placement is capped.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.sdk.InterstitialListener;

public class IronSource {
    public enum AD_UNIT { INTERSTITIAL }

    private static InterstitialListener listener;
    private static boolean consent, ready;

    public static void setConsent(boolean consentGiven) {
        consent = consentGiven;
    }

    public static void setInterstitialListener(InterstitialListener interstitialListener) {
        listener = interstitialListener;
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
    }

    public static void loadInterstitial() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ready = true;
                listener.onInterstitialAdReady();
            }
        });
    }

    public static boolean isInterstitialPlacementCapped(String placementName) {
        return false;
    }

    public static void showInterstitial(String placementName) {
        if (!ready)
            return;
        ready = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onInterstitialAdOpened();
                listener.onInterstitialAdShowSucceeded();
                listener.onInterstitialAdClosed();
            }
        });
    }

    public static void onResume(Activity activity) {}
    public static void onPause(Activity activity) {}
}
