// Stand-in for the Unity Ads SDK. Initialisation fetches an ad and reports it ready; every placement
// is then ready until shown; a show starts, finishes COMPLETED and fetches the next ad, which is
// reported ready again. Every answer comes later, on the main looper, to the one listener set.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, INITIALIZE_FAILED, SHOW_ERROR }

    private static IUnityAdsListener listener;
    private static boolean ready;

    private static void fetch(final String placementId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ready = true;
                listener.onUnityAdsReady(placementId);
            }
        });
    }

    public static boolean isSupported() {
        return true;
    }

    public static String getVersion() {
        return "2.3.0";
    }

    public static void setListener(IUnityAdsListener unityAdsListener) {
        listener = unityAdsListener;
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener unityAdsListener) {
        listener = unityAdsListener;
        fetch("default");
    }

    public static boolean isReady(String placementId) {
        return ready;
    }

    public static void show(Activity activity, final String placementId) {
        if (!ready)
            return;
        ready = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onUnityAdsStart(placementId);
                listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
                fetch(placementId);
            }
        });
    }
}
