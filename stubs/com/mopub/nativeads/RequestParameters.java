// Stand-in for MoPub's native RequestParameters: keywords and the assets the ad should carry.
package com.mopub.nativeads;

import java.util.EnumSet;

public class RequestParameters {
    public enum NativeAdAsset { TITLE, TEXT, MAIN_IMAGE, ICON_IMAGE, CALL_TO_ACTION_TEXT }

    final String keywords;
    final EnumSet<NativeAdAsset> desiredAssets;

    private RequestParameters(Builder b) {
        keywords = b.keywords;
        desiredAssets = b.desiredAssets;
    }

    public static class Builder {
        private String keywords;
        private EnumSet<NativeAdAsset> desiredAssets = EnumSet.allOf(NativeAdAsset.class);

        public Builder keywords(String keywords) {
            this.keywords = keywords;
            return this;
        }

        public Builder desiredAssets(EnumSet<NativeAdAsset> assets) {
            desiredAssets = assets;
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(this);
        }
    }
}
