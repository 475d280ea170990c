// Stand-in for MoPub's static native ad renderer: holds the ViewBinder the ad would be drawn with
// (the host draws native ads itself).
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {
    private final ViewBinder viewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }
}
