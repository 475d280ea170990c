// Stand-in for MoPub's banner view: its AdViewController builds the request and loads it, and a
// loaded banner (320x50) is reported to the BannerAdListener. It never refreshes on a timer.
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

import com.mopub.network.AdResponse;

public class MoPubView extends FrameLayout {
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);
        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
        void onBannerClicked(MoPubView banner);
        void onBannerExpanded(MoPubView banner);
        void onBannerCollapsed(MoPubView banner);
    }

    protected AdViewController mAdViewController;
    private BannerAdListener bannerAdListener;
    private int adWidth, adHeight;

    public MoPubView(Context context) {
        super(context);
        mAdViewController = new AdViewController(context, this);
    }

    public void setAdUnitId(String adUnitId) {
        mAdViewController.setAdUnitId(adUnitId);
    }

    public void setKeywords(String keywords) {
        mAdViewController.setKeywords(keywords);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        bannerAdListener = listener;
    }

    /**
     * The flag is ignored here; MoPub uses it to switch periodic banner refresh.
     */
    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void loadAd() {
        mAdViewController.loadAd();
    }

    /**
     * Only the listener is dropped here; MoPub's destroy also tears down the ad.
     */
    public void destroy() {
        bannerAdListener = null;
    }

    public int getAdWidth() {
        return adWidth;
    }

    public int getAdHeight() {
        return adHeight;
    }

    void adLoaded(AdResponse response) {
        adWidth = 320;
        adHeight = 50;
        if (bannerAdListener != null)
            bannerAdListener.onBannerLoaded(this);
    }
}
