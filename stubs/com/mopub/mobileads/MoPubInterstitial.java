// Stand-in for MoPub's MoPubInterstitial (customised build whose listener also reads the creative
// id, when the ad server named one). A load goes through its MoPubInterstitialView's AdViewController; the ad is ready from the
// load until shown, and a shown ad is reported shown and then dismissed, on the main looper.
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.network.AdResponse;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);
        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
        void onInterstitialShown(MoPubInterstitial interstitial);
        void onInterstitialClicked(MoPubInterstitial interstitial);
        void onInterstitialDismissed(MoPubInterstitial interstitial);
        void readCreativeId(String creativeId);
    }

    public class MoPubInterstitialView extends MoPubView {
        public MoPubInterstitialView(Context context) {
            super(context);
        }

        @Override
        void adLoaded(AdResponse response) {
            ready = true;
            if (listener != null) {
                if (response.getDspCreativeId() != null)
                    listener.readCreativeId(response.getDspCreativeId());
                listener.onInterstitialLoaded(MoPubInterstitial.this);
            }
        }
    }

    private MoPubInterstitialView interstitialView;
    private InterstitialAdListener listener;
    private boolean ready;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        interstitialView = new MoPubInterstitialView(activity);
        interstitialView.setAdUnitId(adUnitId);
    }

    void setInterstitialView(MoPubInterstitialView view) {
        interstitialView = view;
    }

    public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener) {
        listener = interstitialAdListener;
    }

    public void setKeywords(String keywords) {
        interstitialView.setKeywords(keywords);
    }

    /**
     * Every load fills in this stub and always ends in onInterstitialLoaded; MoPub can instead
     * report onInterstitialFailed, for example with NETWORK_NO_FILL.
     */
    public void load() {
        ready = false;
        interstitialView.loadAd();
    }

    public boolean isReady() {
        return ready;
    }

    public boolean show() {
        if (!ready)
            return false;
        ready = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null)
                    return;
                // Here the dismissal follows the shown event at once, with no user action; in
                // MoPub, onInterstitialDismissed comes only when the user closes the ad.
                listener.onInterstitialShown(MoPubInterstitial.this);
                listener.onInterstitialDismissed(MoPubInterstitial.this);
            }
        });
        return true;
    }
}
