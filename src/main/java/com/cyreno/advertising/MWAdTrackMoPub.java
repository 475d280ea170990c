/*
 * Records details of MoPub ad responses per ad unit when TrackMoPub is set, in a static map keyed
 * by ad unit ID. trackResponse marks VAST bodies; for "marketplace" responses it also copies the
 * ad type and DSP creative ID and parses auction fields out of a URL-decoded tracking URL. Other
 * responses replace the entry if VAST, or remove any earlier entry otherwise. getResponse hands
 * each entry out once.
 */
package com.cyreno.advertising;

import android.util.Log;

import com.mopub.network.AdResponse;

import java.net.URLDecoder;
import java.util.HashMap;

public class MWAdTrackMoPub {

    /**
     * A static boolean, so false until set; trackResponse does nothing while it is false.
     */
    public static boolean TrackMoPub;

    /**
     * Created on the first store; null means nothing has been tracked yet.
     */
    private static HashMap<String, MWMoPubAdInfo> info;

    public static void trackResponse(AdResponse response) {
        try {
            if (!TrackMoPub)
                return;
            if (response == null)
                return;
            if (response.getAdUnitId() == null)
                return;

            MWMoPubAdInfo adInfo = new MWMoPubAdInfo(response.getAdUnitId());
            String vast = response.getStringBody();
            // VAST is detected by a raw or HTML-escaped "<VAST" tag anywhere in the body.
            if (vast != null && (vast.indexOf("<VAST") != -1 || vast.indexOf("&lt;VAST") != -1)) {
                adInfo.adType = "vast";
                adInfo.fullAdType = "vast";
                Log.e("TRACKER", "!!! vast");
            }

            String networkType = response.getNetworkType();
            if (networkType != null && networkType.equalsIgnoreCase("marketplace")) {
                if (info == null)
                    info = new HashMap<String, MWMoPubAdInfo>();
                if (adInfo.adType == null) {
                    adInfo.adType = response.getAdType();
                    adInfo.fullAdType = response.getFullAdType();
                }
                adInfo.networkType = networkType;
                adInfo.dspCreativeID = response.getDspCreativeId();

                // The click tracking URL is preferred; the impression URL is the fallback.
                String callBackURL = response.getClickTrackingUrl();
                if (callBackURL == null)
                    callBackURL = response.getImpressionTrackingUrl();

                if (callBackURL != null)
                    parse(callBackURL, adInfo);

                info.put(adInfo.adUnit, adInfo);
            } else {
                if (adInfo.adType != null) {
                    if (info == null)
                        info = new HashMap<String, MWMoPubAdInfo>();
                    info.put(adInfo.adUnit, adInfo);
                } else {
                    deleteResponse(adInfo.adUnit);
                }
            }
        } catch (Throwable s) {
            // Any failure is printed; entries stored before it remain.
            s.printStackTrace();
        }
    }

    /**
     * Returns the text after "v=" up to the next "&" or the end, or null when absent. For example,
     * s "a=1&bid_price=2.5&x=3" with v "bid_price" finds pos 4, skips klen 10 to index 14 and
     * stops at the "&" at 17, giving "2.5".
     */
    public static String getValue(String s, String v) {
        int klen = v.length() + 1;

        int pos = s.indexOf(v + "=");
        // A match must start the string or follow "?" or "&", so a longer key ending in v is skipped.
        while (pos > 0 && s.charAt(pos - 1) != '?' && s.charAt(pos - 1) != '&')
            pos = s.indexOf(v + "=", pos + 1);
        if ( pos < 0)
            return null;
        int endpos = s.indexOf("&", pos);
        if (endpos < 0)
            return s.substring(pos + klen);
        return s.substring(pos + klen, endpos);
    }
    public static void parse(String url, MWMoPubAdInfo adInfo) {
        try {

            // Decoded first so encoded "&" and "=" separators become visible to getValue; a
            // decoding failure leaves all the fields unassigned.
            url = URLDecoder.decode(url, "UTF-8");
            adInfo.adDomain = getValue(url, "ad_domain");
            adInfo.bidderName = getValue(url, "bidder_name");
            adInfo.bidPrice = getValue(url, "bid_price");
            adInfo.chargePrice = getValue(url, "charge_price");
            adInfo.auctionTime = getValue(url, "auction_time");
            adInfo.createiveID = getValue(url, "creative_id");
        } catch (Throwable ignore) {}
    }

    /**
     * One-shot: a found entry is removed, so a second call for the same ad unit returns null until
     * trackResponse stores it again.
     */
    static public MWMoPubAdInfo getResponse(String adUnit) {
        try {
            if (info == null)
                return null;
            MWMoPubAdInfo ret = info.get(adUnit);
            if (ret != null) {
                deleteResponse(adUnit);
                return ret;
            }
        } catch (Throwable ignore) {}
        return null;
    }

    static public void deleteResponse(String adUnit) {
        try {
            if (info == null)
                return;
            info.remove(adUnit);
        } catch (Throwable ignore) {}

    }

}
