// Stand-in for MoPub's WebViewAdUrlGenerator: puts the ad unit, the keywords and whether pictures
// can be stored into an ad request URL on the given host.
package com.mopub.mobileads;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

public class WebViewAdUrlGenerator {
    private final boolean storePictureSupported;
    private String adUnitId;
    private String keywords;

    public WebViewAdUrlGenerator(Context context, boolean storePictureSupported) {
        this.storePictureSupported = storePictureSupported;
    }

    public WebViewAdUrlGenerator withAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public WebViewAdUrlGenerator withKeywords(String keywords) {
        this.keywords = keywords;
        return this;
    }

    // The stand-in has no location to add.
    public WebViewAdUrlGenerator withLocation(Location location) {
        return this;
    }

    public String generateUrlString(String serverHostname) {
        StringBuilder url = new StringBuilder("https://").append(serverHostname)
                .append("/ad?id=").append(Uri.encode(adUnitId));
        if (keywords != null)
            url.append("&q=").append(Uri.encode(keywords));
        return url.append("&mr=").append(storePictureSupported ? 1 : 0).toString();
    }
}
