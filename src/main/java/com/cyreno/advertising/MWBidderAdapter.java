/*
 * Runs an interstitial header-bidding flow that asks Amazon's DTB SDK for a bid, then loads a
 * MoPub interstitial carrying the bid's keywords. request() resets the per-request state and calls
 * requestAmazonBid. That method's callbacks store the returned keywords, map them to a configured
 * price, then call requestIfReady, which calls mopubRequest to load the interstitial. The MoPub
 * listener methods report load, failure, expiry, clicks and dismissal to the base adapter, and
 * getAdPrice names the winner from the MoPub charge price or the Amazon price. adapterInit must
 * run before startNet, and request refuses to run until the MoPub init listener has set the shared
 * sdkReady flag.
 */
package com.cyreno.advertising;

import android.os.Build;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.mopub.common.ExternalViewabilitySessionManager;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWBidderAdapter extends MWAdNetAdapter implements MoPubInterstitial.InterstitialAdListener {
    /**
     * 0 means a request with no Amazon keywords ends in requestError; any other value lets MoPub
     * load without them.
     */
    private int noBidAction;
    private String amazonApp;   // amazonapp from config
    private String amazonSlot;  // amazonslot from config
    private boolean amazonConfigured;
    private String amazonKeywords;  // returned by DTB
    private double amazonPrice;     // found in amazonKeywords
    private boolean amazonResponded;
    private String bidWinner;
    private MoPubInterstitial ad;
    private MWMoPubAdInfo info;
    /**
     * Entries with "keyword" and "price" fields, read from the "amazonprice" config array and
     * searched in order by findAmazonPrice; null when absent or invalid.
     */
    private JSONArray amazonKeywordsPrices;

    /**
     * Only checks that every entry can be read with both fields; any failure clears the table and
     * turns Amazon off for this adapter.
     */
    public void loadAmazonPrices(JSONObject adNetwork) {
        try {
            amazonKeywordsPrices = adNetwork.getJSONArray("amazonprice");
        } catch (Throwable t) {
            amazonKeywordsPrices = null;
        }
        if (amazonKeywordsPrices == null)
            return;
        try {
            for (int ii = 0; ii < amazonKeywordsPrices.length(); ii++) {
                JSONObject keywordsPrice = amazonKeywordsPrices.getJSONObject(ii);
                if (keywordsPrice.getString("keyword") == null ||
                        keywordsPrice.getString("price") == null) {
                    amazonKeywordsPrices = null;
                    amazonConfigured = false;
                    controller.logConfigError("amazonprice invalid");
                    return;
                }
            }
        } catch (Throwable t) {
            amazonKeywordsPrices = null;
            amazonConfigured = false;
            controller.logConfigError("amazonprice error");
        }
    }

    @Override
    public void adapterInit(JSONObject adNetwork) {
        netName = "Bidder";
        if (netID.length() != 32)
            controller.logConfigError("netid may be the wrong length source: " + sourceName);
        if (Build.VERSION.SDK_INT < 16) {
            unusable = true;   // requires a minimum API level of 16
            return;
        }
        noBidAction = 0;
        try {
            noBidAction = adNetwork.getInt("nobidaction");
        } catch (Throwable t) {
        }
        amazonConfigured = false;
        try {
            amazonApp = adNetwork.getString("amazonapp");
            amazonSlot = adNetwork.getString("amazonslot");
        } catch (Throwable t) {
        }
        // Both amazonapp and amazonslot must be present; a missing one leaves the other unset and
        // the adapter becomes unusable below.
        if (amazonApp != null && amazonSlot != null)
            amazonConfigured = true;
        if (Build.VERSION.SDK_INT < 19) {
            amazonConfigured = false;  // Amazon requires a minimum API level of 19
        }
        if (!MWAdTrackMoPub.TrackMoPub) {
            unusable = true;
            controller.logConfigError("Source=" + sourceName + ", trackmopub must be set to 1");
            return;
        }
        if (!amazonConfigured) {
            unusable = true;
            controller.logConfigError("Source=" + sourceName + ", Amazon must be configured");
            return;
        }
        // The base-class flag is static, so only one Amazon-backed source can be set up and a
        // later bidder source is rejected.
        if (amazonConfigured && MWAdNetAdapter.amazonConfigured) {
            unusable = true;
            controller.logConfigError("Source=" + sourceName + ", An Amazon source is already configured");
            return;
        }
        if (amazonConfigured) {
            if (controller.isNetDisabled("Amazon")) {
                amazonConfigured = false;
                log("Amazon Disabled by Disable param");
            } else
                loadAmazonPrices(adNetwork);
        }
        // Claims the shared Amazon flag only for a usable adapter; it is stored false if the
        // Disable param or a bad price table turned Amazon off.
        if (!unusable) {
            MWAdNetAdapter.amazonConfigured = amazonConfigured;
        }
        checkUnity();
    }

    @Override
    public boolean supportsBidder() {
        return true;
    }

    @Override
    public String getSDKVersion() {
        try {
            Class<?> clazz = Class.forName("com.mopub.common.MoPub");
            Field field = clazz.getField("SDK_VERSION");
            return (String) field.get(clazz);
        } catch (Throwable t) {
            return "Unknown";
        }
    }

    void initOthers() {
        if (amazonConfigured) {
            try {
                AdRegistration.getInstance(amazonApp, activity);
                // A version mismatch is only logged; Amazon stays configured.
                if (AdRegistration.getVersion().equals("aps-android-7.4.3") == false)
                    controller.logConfigError("Source=" + sourceName + ", Amazon DTB version mismatch: " + AdRegistration.getVersion());
            } catch (Throwable t) {
                amazonConfigured = false;
                controller.logCriticalError("Error initializing Amazon", t);
                // A missing DTB SDK shows up as one of these two class-loading errors; the alert
                // is skipped when support alerts are off or BuildType is 1.
                if ((t instanceof NoClassDefFoundError || t instanceof ClassNotFoundException) &&
                        controller.noSupportAlert == false && AdControl2.BuildType != 1)
                    controller.errorAlert("Missing DTBAndroidSDK dependency");
            }
        }
    }


    @Override
    public boolean startNet() {
        // MWMoPubAdapter.initialized is shared, so the MoPub SDK is initialized once, by whichever
        // adapter starts first; sdkReady is set later by the listener, not here.
        if (MWMoPubAdapter.initialized)
            initOthers();
        else {
            MWMoPubAdapter.initialized = true;
            final SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(netID).build();
            MoPub.initializeSdk(activity, sdkConfiguration, initSdkListener());
            initOthers();
        }
        return true;
    }

    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                log("MoPub sdk Initialized");
                try {
                    final PersonalInfoManager mgr = MoPub.getPersonalInformationManager();
                    // Consent has been obtained by the application for this user.
                    if (controller.consentObtained == true)
                        mgr.grantConsent();
                    if (controller.MoPubMOAT == false)
                        MoPub.disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor.MOAT);
                    if (controller.MoPubAVID == false)
                        MoPub.disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor.AVID);
                    // Set last, so if consent or viewability setup throws, sdkReady stays false
                    // and request() keeps returning false.
                    MWMoPubAdapter.sdkReady = true;
                } catch (Throwable t) {
                    controller.logCriticalError("MoPub post initilization failed ", t);
                }
            }
        };
    }

    @Override
    public double getAdPrice() {
        // In test mode a price is computed even when no ad is loaded.
        if (!isAdReady() && !controller.testMode)
            return 0.0;
        bidWinner = "MoPub";
        // For example, chargePrice "1.25" returns 1.25 with MoPub as the winner; an unparseable
        // value falls back to the base price, still with MoPub as the winner.
        if (info != null && info.chargePrice != null) {
            try {
                return Double.parseDouble(info.chargePrice);
            } catch (Throwable t) {
                return super.getAdPrice();
            }
        }
        log("getAdPrice amazonPrice=" + amazonPrice);
        // No matching Amazon price entry leaves amazonPrice at 0, so the base price is used and
        // MoPub stays the winner.
        if (amazonPrice == 0.0)
            return super.getAdPrice();
        bidWinner = "A9";
        return amazonPrice;
    }

    public String getAmznp() {
        if (amazonKeywords == null)
            return null;
        try {  // keywords contain amznp:<id>
            // With keywords "a:1,amznp:x9", the tokens are a, 1, amznp, x9, so x9 is returned; if
            // amznp is the last token, nextToken throws, the catch swallows it and null is
            // returned.
            StringTokenizer strTok = new StringTokenizer(amazonKeywords, ":,", false);
            while (strTok.hasMoreTokens()) {
                if (strTok.nextToken().equals("amznp"))
                    return strTok.nextToken();
            }
        } catch (Throwable t) {
        }
        return null;
    }

    @Override
    public String getSupportInfo() {
        // getAdPrice is called only to set bidWinner; it stays null when no ad is ready outside
        // test mode.
        if (bidWinner == null)
            getAdPrice();
        if (bidWinner == null)
            return netName;
        if (bidWinner.equals("A9")) {
            String amznp = getAmznp();
            if (amznp != null)
                return netName + ":" + bidWinner + ":" + amznp;
        }
        return netName + ":" + bidWinner;
    }

    private void mopubRequest() {
        if (enabled == false) {
            log("not enabled, not making request");
            return;
        }
        long elapsedTime = System.currentTimeMillis() - requestStartTime;
        // Extends the deadman timer when fewer than 10,000 ms of controller.deadmanTime remain;
        // for example, deadmanTime 30000 and elapsed 25000 leave 5000, so it extends.
        if ((controller.deadmanTime - elapsedTime) < (long) 1000 * 10)   // 10 seconds left
            extendDeadMan();
        // One interstitial is created and reused for every later request.
        if (ad == null) {
            ad = new MoPubInterstitial(activity, netID);
            ad.setInterstitialAdListener(this);
        }
        // Clears the previous request's keywords before new ones are set or the request errors
        // out.
        ad.setKeywords("");
        String keywordsValue = amazonKeywords;
        if (keywordsValue == null && noBidAction == 0)
            requestError();
        else {
            // For example, Amazon keywords "k1" plus app keywords "k2" give "k1,k2"; with no
            // Amazon bid and noBidAction set, only "k2" is sent.
            if (keywords != null) {
                if (keywordsValue == null)
                    keywordsValue = keywords;
                else
                    keywordsValue = keywordsValue + "," + keywords;
            }
            if (keywordsValue != null)
                ad.setKeywords(keywordsValue);
            ad.load();
        }
    }

    private void requestIfReady() {
        // Only the Amazon bid is awaited, so this proceeds as soon as an Amazon callback fires or
        // Amazon is not configured.
        boolean bothResponded = amazonResponded; // at the moment its only the amazon bid
        if (bothResponded) {
            if (amazonKeywords == null && noBidAction == 0) {
                requestError();
                return;
            }
            try {
                mopubRequest();
            } catch (Throwable t) {
                controller.logCriticalError("mopubRequest exception", t);
                requestError();
            }
        }
    }

    @Override
    public boolean request() {
        if (MWMoPubAdapter.sdkReady == false) {
            log("MoPub sdk not ready");
            return false;
        }
        // Cleared so getAdPrice, getSupportInfo and event info do not report the previous ad while
        // this one loads.
        info = null;
        bidWinner = null;
        amazonResponded = false;
        requestAmazonBid();
        return true;
    }

    @Override
    public boolean isAdReady() {
        if (ad == null)
            return false;
        return ad.isReady();
    }

    @Override
    public boolean display() {
        if (isAdReady() == false)
            return false;
        controller.setNoStartStop();
        if (ad.show())
            return true;
        return false;
    }

    @Override
    public String getAdResponseInfo() {
        String result = "";
        if (info != null)
            result = info.toString();
        // amazonPrice is 0 when the last bid had no keywords or no table entry matched.
        if (amazonPrice > 0.0)
            return result + "\nAmazon bid: " + amazonPrice;
        return result + "\nAmazon bid: No bid";
    }

    @Override
    public void addInfoToEvent(HashMap<String, Object> event) {
        if (info == null)
            return;
        if (info.adDomain != null)
            event.put("advertiser", info.adDomain);
        if (info.bidderName != null)
            event.put("bidder", info.bidderName);
        if (info.bidPrice != null)
            event.put("bid", info.bidPrice);
        if (info.chargePrice != null)
            event.put("price", info.chargePrice);
        if (info.fullAdType != null)
            event.put("adtype", info.fullAdType);
        else if (info.adType != null)
            event.put("adtype", info.adType);
        if (info.networkType != null)
            event.put("networktype", info.networkType);
        if (amazonPrice > 0.0)
            event.put("amazonbid", String.valueOf(amazonPrice));
    }

    // implementation of the MoPubInterstitial.InterstitialAdListener interface

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        log("onInterstitialLoaded");
        // info supplies the charge price for getAdPrice and the fields that addInfoToEvent adds to
        // events.
        info = MWAdTrackMoPub.getResponse(netID);  // get the adInfo from mopub.
        requestSuccess();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        log("onInterstitialFailed");
        // EXPIRED is treated as a loaded ad expiring, not a failed request: it clears the
        // in-progress flag and calls adExpired instead of requestError.
        if (errorCode == MoPubErrorCode.EXPIRED) {
            if (requestInProgress) {
                log("expired with request in progress");
                requestInProgress = false;  // say the request is not in progress
            }
            if (ad != null)
                adExpired();
        } else
            requestError();
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        reportClick();
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        adDismissed();
    }

    // End of implementation of the MoPubInterstitial.InterstitialAdListener interface

    @Override
    public void readCreativeId(String id) {
        controller.logCriticalError("readCreativeId should not be called for this adapter type", null);
    }

    private void findAmazonPrice() {
        if (amazonKeywordsPrices == null)
            return;
        try {
            for (int ii = 0; ii < amazonKeywordsPrices.length(); ii++) {
                JSONObject keywordsPrice = amazonKeywordsPrices.getJSONObject(ii);
                String keyword = keywordsPrice.getString("keyword");
                if (keyword == null)
                    continue;
                // Substring match, so the first entry whose keyword appears anywhere in the bid
                // wins; with entries "p1" then "p10" and a bid containing "p10", "p1" matches
                // first.
                if (amazonKeywords.indexOf(keyword) > -1) { // does the keyword exist in the bid
                    String priceStr = keywordsPrice.getString("price");
                    if (priceStr != null) {
                        // An unparseable price throws into the catch below, leaving amazonPrice at
                        // 0.
                        amazonPrice = Double.parseDouble(priceStr);
                        break;   // done
                    }
                }
            }
        } catch (Throwable t) {
            controller.logCriticalError("exception findAmazonPrice", t);
        }
    }

    private void requestAmazonBid() {
        // Reset before each bid so a failed or empty bid cannot reuse the last keywords or price.
        amazonKeywords = null;
        amazonPrice = 0.0;
        if (!amazonConfigured) {
            amazonResponded = true;
            requestIfReady();
            return;
        }
        DTBAdRequest adLoader = new DTBAdRequest();
        adLoader.setSizes(new DTBAdSize.DTBInterstitialAdSize(amazonSlot));
        // Both callbacks mark the bid as answered and call requestIfReady, so a failed bid still
        // lets the MoPub request run or error out.
        adLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                log("requestAmazonBid error: " + adError.getMessage());
                amazonResponded = true;
                requestIfReady();
            }

            @Override
            public void onSuccess(DTBAdResponse adResponse) {
                try {
                    amazonKeywords = adResponse.getMoPubKeywords();
                    log("amazonKeywords=" + amazonKeywords);
                    findAmazonPrice();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                amazonResponded = true;
                requestIfReady();
            }
        });
    }
}
