// Stand-in for MoPub's BaseNativeAd: the network's ad, which tells its NativeAd of impressions and
// clicks.
package com.mopub.nativeads;

import android.view.View;

public abstract class BaseNativeAd {
    NativeAd nativeAd;

    protected void notifyAdImpressed(View view) {
        if (nativeAd != null)
            nativeAd.impressed(view);
    }

    protected void notifyAdClicked(View view) {
        if (nativeAd != null)
            nativeAd.clicked(view);
    }
}
