// Stand-in for Millennial Media's InterstitialAd: a bid is made at 0.5, a load fills with a new
// creative, the ad is ready until shown, and a shown ad is shown and then closed; each answer comes
// later, on the main looper.
package com.millennialmedia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    public interface InterstitialListener {
        void onLoaded(InterstitialAd ad);
        void onLoadFailed(InterstitialAd ad, InterstitialErrorStatus status);
        void onShown(InterstitialAd ad);
        void onShowFailed(InterstitialAd ad, InterstitialErrorStatus status);
        void onClicked(InterstitialAd ad);
        void onClosed(InterstitialAd ad);
        void onAdLeftApplication(InterstitialAd ad);
        void onExpired(InterstitialAd ad);
    }

    public static class InterstitialAdMetadata {
    }

    public static class InterstitialErrorStatus {
        private final String description;

        public InterstitialErrorStatus(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    private static int creatives;
    private final String placementId;
    private InterstitialListener listener;
    private CreativeInfo creativeInfo;
    private boolean ready;

    private InterstitialAd(String placementId) {
        this.placementId = placementId;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static InterstitialAd createInstance(String placementId) throws MMException {
        return new InterstitialAd(placementId);
    }

    /**
     * Every bid in this stub succeeds at the fixed price 0.5, while the real SDK can call
     * onRequestFailed.
     */
    public static void requestBid(String placementId, InterstitialAdMetadata metadata, final BidRequestListener bidListener) throws MMException {
        post(new Runnable() {
            public void run() {
                bidListener.onRequestSucceeded("0.5");
            }
        });
    }

    public void setListener(InterstitialListener interstitialListener) {
        listener = interstitialListener;
    }

    /**
     * Loads never fail in this stub, so onLoadFailed is never called, unlike the real SDK, which
     * can report a failed load.
     */
    public void load(Context context, InterstitialAdMetadata metadata) {
        post(new Runnable() {
            public void run() {
                creatives++;
                creativeInfo = new CreativeInfo(placementId + "-" + creatives, null);
                ready = true;
                listener.onLoaded(InterstitialAd.this);
            }
        });
    }

    public CreativeInfo getCreativeInfo() {
        return creativeInfo;
    }

    /**
     * Always false in this stub, so ads never expire and onExpired is never called.
     */
    public boolean hasExpired() {
        return false;
    }

    public boolean isReady() {
        return ready;
    }

    public void show(Context context) throws MMException {
        if (!ready)
            throw new MMException("no ad loaded");
        ready = false;
        post(new Runnable() {
            public void run() {
                listener.onShown(InterstitialAd.this);
                listener.onClosed(InterstitialAd.this);
            }
        });
    }
}
