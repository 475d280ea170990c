/*
 * Wraps one ad controller and passes each call through to it, so callers use one facade instead of
 * the controller's fields. The five-argument constructor builds the controller from the activity,
 * parameter name, listener and consent flags, then stamps it with the version. Every other
 * instance method reads, writes or delegates to that controller. Static setters write fields on
 * the controller class itself, which all instances share and which can be set before any instance
 * exists. Display calls store the placement on the controller before they ask it to display.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;

public class AdControl2 {
    public static final String VERSION = "2.6.2";
    public static int BuildType;
    /**
     * Null when the no-argument constructor was used. Only revokeConsent, getGender, getAgeRange
     * and getNative check for null, so the other instance methods that touch the controller need
     * an instance built with the five-argument constructor.
     */
    private MWAdNetController controller;

    public AdControl2() {
    }

    /**
     * Builds the controller at once from all five arguments, passing the consent flags through
     * unchanged, and copies the version string into it.
     */
    public AdControl2(MWActivity context, String paramsName, AdTestListener2 listener, boolean consentObtained, boolean subjectToGDPR) {
        Log.i("AdControl2", "Version=2.6.2");
        this.controller = new MWAdNetController(context, paramsName, listener, consentObtained, subjectToGDPR);
        this.controller.version = "2.6.2";
    }

    public static void setBuildType(int buildType) {
        BuildType = buildType;
    }

    public void revokeConsent() {
        if (this.controller != null) {
            this.controller.revokeConsent();
        }
    }

    /**
     * Writes a static field shared by every controller; null is stored as an empty string instead.
     */
    public static void setCyreNoID(String cyreNoID) {
        if (cyreNoID == null) {
            MWAdNetController.CyrenoID = "";
        } else {
            MWAdNetController.CyrenoID = cyreNoID;
        }
    }

    /**
     * One-way switch: nothing here sets the flag back to false.
     */
    public static void setAndroidGo() {
        MWAdNetController.AndroidGo = true;
    }

    /**
     * Protected, so only subclasses or this package can set the controller's unity field.
     */
    protected void setUnity(boolean b) {
        this.controller.unity = b;
    }

    public AdParams2 getAdParams() {
        return this.controller.getAdParams();
    }

    public MWAdNetController getController() {
        return this.controller;
    }

    /**
     * An instance method, but it sets a static flag, so it changes logging for every controller.
     */
    public void setLogging(boolean logging) {
        MWAdNetController.logging = logging;
    }

    public void setAudioManager(AudioManager audio) {
        this.controller.audio = audio;
    }

    public String getCachedAdInfo() {
        return this.controller.getCachedAdInfo();
    }

    public boolean onBackPressed() {
        return this.controller.onBackPressed();
    }

    /**
     * Returns null instead of delegating when no controller exists, the same as getAgeRange.
     */
    public String getGender() {
        if (this.controller == null) {
            return null;
        }
        return this.controller.mwGender;
    }

    public String getAgeRange() {
        if (this.controller == null) {
            return null;
        }
        return this.controller.mwAgeRange;
    }

    public void allowDemographicAds() {
        this.controller.allowDemographicAds();
    }

    /**
     * Uses rapidAdDelay only before the first ad has been shown and only when it is positive;
     * otherwise it uses adDelayTime. Example: adsShown 0, rapidAdDelay 3, adDelayTime 60 gives 3.
     * Once adsShown is 1 it gives 60, and with rapidAdDelay 0 it gives 60 from the start.
     */
    public int getDisplayTaskDelayTime() {
        return (this.controller.adsShown != 0 || this.controller.rapidAdDelay <= 0) ? this.controller.adDelayTime : this.controller.rapidAdDelay;
    }

    public long getMinTime() {
        return this.controller.getMinAdTime();
    }

    public boolean getAdWasDisplayed() {
        return this.controller.adWasDisplayed;
    }

    public boolean isAdDisplaying() {
        return this.controller.isAdDisplaying();
    }

    public String getSDKVersionFromSource(String networkName) {
        return this.controller.getSDKVersionFromSource(networkName);
    }

    public long getLastAdTime() {
        return this.controller.lastAdTime;
    }

    public String getLastAdNets() {
        return this.controller.getLastAdNets();
    }

    public String getAdvertisingID() {
        return this.controller.deviceAdvertisingID;
    }

    public boolean isTimeForAd() {
        return this.controller.isTimeForAd();
    }

    /**
     * Stores the placement on the controller before the call, and always passes true to the
     * controller's displayAd.
     */
    public boolean displayAd(String adPlacement) {
        this.controller.placement = adPlacement;
        return this.controller.displayAd(true);
    }

    /**
     * Passes null, which overwrites any placement left from an earlier call.
     */
    public boolean displayAd() {
        return displayAd(null);
    }

    /**
     * Handles the placement as displayAd does but takes the rewarded path; the no-argument form
     * below likewise clears the placement.
     */
    public boolean displayRewardedAd(String adPlacement) {
        this.controller.placement = adPlacement;
        return this.controller.displayRewardedAd();
    }

    public boolean displayRewardedAd() {
        return displayRewardedAd(null);
    }

    public String getLastRewardedAdNetworkName() {
        return this.controller.getLastRewardedAdNetworkName();
    }

    public String getLastRewardedAdSourceName() {
        return this.controller.getLastRewardedAdSourceName();
    }

    public boolean getLastRewardedAdClicked() {
        return this.controller.getLastRewardedAdClicked();
    }

    public boolean isRewardedAdAvailable() {
        return this.controller.isRewardedAdAvailable();
    }

    public View getBanner(Activity activity) {
        return this.controller.getBanner(activity);
    }

    public void clearBanner() {
        this.controller.clearBanner();
    }

    /**
     * Returns false instead of delegating when no controller exists.
     */
    public boolean getNative(Activity activity, ACNativeAdRequest adRequest) {
        if (this.controller == null) {
            return false;
        }
        return this.controller.getNative(activity, adRequest);
    }

    public String getBackupInternalURL() {
        return this.controller.backupInternalURL;
    }

    public String getCurrentInternalURL() {
        return this.controller.currentInternalURL;
    }

    public String getCurrentInternalKochavaURL() {
        return this.controller.currentInternalKochavaURL;
    }

    public boolean getInternalAdShowing() {
        return this.controller.internalAdShowing;
    }

    /**
     * Writes the flag straight into the controller; getInternalAdShowing reads the same field.
     */
    public void setInternalAdShowing(boolean internalAdShowing) {
        this.controller.internalAdShowing = internalAdShowing;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void internalAdDismiss() {
        this.controller.internalAdDismiss();
    }
}
