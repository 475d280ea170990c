// Stand-in for MoPub's AdResponse: what the ad server answered for one ad unit. The customised
// SDK hands each one to com.cyreno.advertising.MWAdTrackMoPub.trackResponse.
package com.mopub.network;

public class AdResponse {
    private final String adUnitId, adType, fullAdType, networkType, stringBody, dspCreativeId;
    private final String clickTrackingUrl, impressionTrackingUrl;

    /**
     * MoPub builds an AdResponse through its Builder; this stub takes these eight strings in a
     * public constructor and holds no other response fields.
     */
    public AdResponse(String adUnitId, String adType, String fullAdType, String networkType, String stringBody,
                      String dspCreativeId, String clickTrackingUrl, String impressionTrackingUrl) {
        this.adUnitId = adUnitId;
        this.adType = adType;
        this.fullAdType = fullAdType;
        this.networkType = networkType;
        this.stringBody = stringBody;
        this.dspCreativeId = dspCreativeId;
        this.clickTrackingUrl = clickTrackingUrl;
        this.impressionTrackingUrl = impressionTrackingUrl;
    }

    public String getAdUnitId() { return adUnitId; }
    public String getAdType() { return adType; }
    public String getFullAdType() { return fullAdType; }
    public String getNetworkType() { return networkType; }
    public String getStringBody() { return stringBody; }
    public String getDspCreativeId() { return dspCreativeId; }
    public String getClickTrackingUrl() { return clickTrackingUrl; }
    public String getImpressionTrackingUrl() { return impressionTrackingUrl; }
}
