// Stand-in for MoPub's NativeAd: wraps the network's ad and passes its impression and click to the
// MoPubNativeEventListener.
package com.mopub.nativeads;

import android.view.View;

public class NativeAd {
    public interface MoPubNativeEventListener {
        void onImpression(View view);
        void onClick(View view);
    }

    private final BaseNativeAd baseNativeAd;
    private final MoPubStaticNativeAdRenderer renderer;
    private MoPubNativeEventListener listener;

    NativeAd(BaseNativeAd baseNativeAd, MoPubStaticNativeAdRenderer renderer) {
        this.baseNativeAd = baseNativeAd;
        this.renderer = renderer;
        baseNativeAd.nativeAd = this;
    }

    public BaseNativeAd getBaseNativeAd() {
        return baseNativeAd;
    }

    public MoPubStaticNativeAdRenderer getMoPubAdRenderer() {
        return renderer;
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener eventListener) {
        listener = eventListener;
    }

    void impressed(View view) {
        if (listener != null)
            listener.onImpression(view);
    }

    void clicked(View view) {
        if (listener != null)
            listener.onClick(view);
    }
}
