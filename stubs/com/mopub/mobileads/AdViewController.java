// Stand-in for MoPub's AdViewController: builds a view's ad request URL and loads it. No ad server
// is reachable here, so each request is answered with an HTML ad, on the main looper; an ad server
// other than MoPub's own names the creative it served.
package com.mopub.mobileads;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyreno.advertising.MWAdTrackMoPub;
import com.mopub.mraid.MraidNativeCommandHandler;
import com.mopub.network.AdResponse;

public class AdViewController {
    private static int creatives;
    private final Context context;
    private final MoPubView view;
    private String adUnitId;
    private String keywords;

    public AdViewController(Context context, MoPubView view) {
        this.context = context;
        this.view = view;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getKeywords() {
        return keywords;
    }

    // There is no location service here.
    public Location getLocation() {
        return null;
    }

    void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    String generateAdUrl() {
        return new WebViewAdUrlGenerator(context, MraidNativeCommandHandler.isStorePictureSupported(context))
                .withAdUnitId(adUnitId)
                .withKeywords(keywords)
                .withLocation(getLocation())
                .generateUrlString("ads.mopub.com");
    }

    void loadAd() {
        String url = generateAdUrl();
        Log.i("MoPub", "Loading url: " + url);
        String creativeId = null;
        if (!"ads.mopub.com".equals(Uri.parse(url).getHost()))
            creativeId = "creative" + (++creatives);
        final AdResponse response = new AdResponse(adUnitId, "html", "html", null,
                "<html><body>" + adUnitId + "</body></html>", creativeId, null, null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                MWAdTrackMoPub.trackResponse(response);
                view.adLoaded(response);
            }
        });
    }
}
