/*
 * Connects Facebook Audience Network interstitial and rewarded video ads to the adapter framework,
 * with the adapter acting as its own listener for both ad types. adapterInit marks the adapter
 * unusable on an old Android version or when support libraries are missing, and it logs when the
 * SDK version read by reflection differs from the expected string. startNet and request create the
 * ad objects lazily, request starts a load whose result arrives through onAdLoaded or onError, and
 * display shows the loaded ad. Around the SDK calls, the default uncaught exception handler is
 * saved and put back if the SDK replaced it.
 */
package com.cyreno.advertising;

import android.os.Build;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import org.json.JSONObject;

/**
 * Facebook Audience Network Adapter
 */

public class MWFANAdapter extends MWAdNetAdapter implements InterstitialAdListener, RewardedVideoAdListener {

    private InterstitialAd ad;
    private RewardedVideoAd rad;
    /**
     * Set when a rewarded video completes before it is dismissed, so that onRewardedVideoClosed
     * grants the reward.
     */
    private boolean needReward;

    public void adapterInit(JSONObject component) {

        netName = "FAN";

        if (Build.VERSION.SDK_INT < 15) {
            unusable = true;
            return;
        }

        if (!controller.supportV4) {
            unusable = true;
            controller.logConfigError("Source=" + sourceName + "disabled, android support v4 is missing ");
            return;
        }

        if (!controller.supportV7Recycler) {
            unusable = true;
            controller.logConfigError("Source=" + sourceName + "disabled, android support recyclerview missing ");
            return;
        }

        // A version mismatch is only logged, and the adapter stays usable. If the reflection
        // lookup fails, the reported version is "Unknown" and the mismatch is logged too.
        if (!this.getSDKVersion().equals("4.99.3")) {
            controller.logConfigError("Source=" + sourceName + ", sdk version mismatch " + this.getSDKVersion());
        }

        checkUnity();
    }

    @Override
    public void expireAd() {
        log ("expireAd");
        // The listener is detached before the reference is dropped, so callbacks from the
        // discarded interstitial no longer reach this adapter.
        ad.setAdListener(null);
        ad = null;
        adExpired();
    }

    public boolean startNet () {

        // The handler is captured before the SDK object is constructed, so a replacement installed
        // during construction can be detected and undone.
        Thread.UncaughtExceptionHandler savedExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        if (ad == null) {
            ad = new InterstitialAd(activity, netID);
            ad.setAdListener(this);
        }

        // see if we need to restore default uncaught exception handler

        if (savedExceptionHandler != Thread.getDefaultUncaughtExceptionHandler()) {
            log("restoring default exception handler");
            Thread.setDefaultUncaughtExceptionHandler(savedExceptionHandler);
        }

        return true;
    }

    public String getSDKVersion() {

        try {
            // read the version through reflection
            Class FANBuild = Class.forName("com.facebook.ads.BuildConfig");
            // VERSION_NAME is a static field, so the argument to get is not used for the lookup.
            // Any failure, such as a missing class or field, falls through to "Unknown".
            return (String)FANBuild.getField("VERSION_NAME").get(FANBuild);
        }
        catch (Throwable ignored) {
        }
        return "Unknown";
    }

    public boolean request () {

        Thread.UncaughtExceptionHandler savedExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        if (rewarded) {
            if (rad == null) {
                rad = new RewardedVideoAd(activity, netID);
                rad.setAdListener(this);
            }
            rad.loadAd();
        } else {
            if (ad == null) {
                ad = new InterstitialAd(activity, netID);
                ad.setAdListener(this);
            }
            // Interstitials load with every cache flag, while rewarded videos use the plain loadAd
            // call above.
            ad.loadAd(CacheFlag.ALL);
        }

        // see if we need to restore default uncaught exception handler

        if (savedExceptionHandler != Thread.getDefaultUncaughtExceptionHandler()) {
            log("restoring default exception handler");
            Thread.setDefaultUncaughtExceptionHandler(savedExceptionHandler);
        }

        return true;
    }

    public boolean isAdReady () {

        if (rewarded) {
            if (rad != null)
                return rad.isAdLoaded();
        } else if (ad != null) {
            // An invalidated interstitial is expired, which drops it and reports the expiry, and
            // the method returns false, so a new request is needed.
            if (ad.isAdInvalidated()) {
                log("ad is no longer valid");
                expireAd();
            } else
                return ad.isAdLoaded();
        }
        return false;
    }

    public boolean display () {

        if (!isAdReady())
            return false;

        controller.setNoStartStop();

        if (rewarded) {
            needReward = false;
            // For rewarded video, the result of show is not checked and display reports success.
            // An interstitial whose show returns false makes display return false.
            rad.show();
        } else if (!ad.show()) {
                log("show returned false");
                return false;
        }

        return true;
    }

    public void onError(Ad ad, AdError error) {
        requestErrorMsg = error.getErrorMessage();
        requestError();
    }

    public void onAdLoaded(Ad ad) {
        requestSuccess();
    }

    public void onAdClicked(Ad ad) {
        reportClick();
    }

    public void onLoggingImpression(Ad ad) { log ("onLoggingImpression"); }

    public void onInterstitialDisplayed(Ad ad) {
        log ("onInterstitialDisplayed");
    }
    public void onInterstitialDismissed(Ad ad) {
        adDismissed();
    }

    public void onRewardedVideoCompleted() {
        log ("onRewardedVideoCompleted");
        // Example: if the dismissal was already recorded, the reward is granted now. Otherwise it
        // is deferred to onRewardedVideoClosed through needReward.
        if (dismissed)
            adRewarded();
        else
            needReward = true;
    }
    public void onRewardedVideoClosed() {
        log ("onRewardedVideoClosed");
        // The dismissal is reported before any pending reward is granted.
        adDismissed();
        if (needReward)
            adRewarded();
    }

    public boolean doesNotifyOfReward() {
        return true;
    }

    public int getAdExpirationTime() {
        return 50;
    }
}
