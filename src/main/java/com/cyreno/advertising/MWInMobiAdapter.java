/*
 * Connects InMobi interstitial ads to the adapter framework, using zoneID as the numeric placement
 * and netID as the account. The SDK takes one account, so static fields keep the first netID seen
 * and a started flag. Adapters with a different netID are marked unusable, and only the first
 * startNet initializes the SDK with a GDPR consent object. Each request builds a fresh
 * interstitial whose outcome comes back through the listener methods, and display shows it once
 * isAdReady passes. A saved default uncaught exception handler is put back if SDK init replaced
 * it, either at once or through a delayed check.
 */
package com.cyreno.advertising;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * InMobi Adapter
 */

public class MWInMobiAdapter extends MWAdNetAdapter implements InMobiInterstitial.InterstitialAdListener2 {

    /**
     * Shared by all instances so InMobiSdk.init runs only once.
     */
    static boolean started;
    /**
     * Holds the first netID any instance saw. Every later adapter is compared against it, because
     * the SDK is initialized with a single account.
     */
    static String accountID;

    InMobiInterstitial ad;
    long placementID;
    /**
     * Captured just before SDK init, so only the instance that started the SDK holds a value here.
     */
    Thread.UncaughtExceptionHandler defaultExceptionHandler;

    public void adapterInit(JSONObject component) {

        netName = "InMobi";

        if (accountID == null)
            accountID = netID;

        if (zoneID == null) {
            unusable = true;
            controller.logConfigError("zoneid missing source=" + sourceName);
            return;
        }

        try {
            // Example: a zoneID of "123" becomes placement 123, while a non-numeric zoneID makes
            // parseLong throw, and the adapter is marked unusable.
            placementID = Long.parseLong(zoneID);
        }
        catch (Throwable ignored) {
            unusable = true;
            controller.logConfigError("zoneid must be a number source=" + sourceName);
            return;
        }

        // An adapter whose netID differs from the first one seen is marked unusable, since the SDK
        // was initialized with that first account.
        if (!accountID.equals(netID)) {
            controller.logConfigError("multiple netid values for InMobi detected source=" + sourceName);
            unusable = true;
        }
    }

    @Override
    public void expireAd() {
        log ("expireAd");
        // Dropping the interstitial makes isAdReady return false until the next request.
        ad = null;
        adExpired();
    }

    public String getSDKVersion() {
        return InMobiSdk.getVersion();
    }

    public void revokeConsent() {
        try {
            JSONObject consentObj = new JSONObject();
            // "1" marks the user as subject to GDPR and "2" as not, matching the values startNet
            // sends. Consent is reported as unavailable in both cases.
            if( controller.subjectToGDPR)
                consentObj.put("gdpr", "1");
            else
                consentObj.put("gdpr", "2");
            consentObj.put("gdpr_consent_available", false);
            InMobiSdk.updateGDPRConsent(consentObj);
        } catch (Throwable ignored) {
        }
    }

    public boolean startNet () {

        if (!started) {
            started = true;

            // see if we need to restore default uncaught exception handler
            defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

            // If building the consent object throws, init still runs, with a null consent object.
            JSONObject consentObj = null;

            try {
                consentObj = new JSONObject();

                if (controller.subjectToGDPR) {
                    if (controller.consentObtained)
                        consentObj.put("gdpr_consent_available", true);
                    else
                        consentObj.put("gdpr_consent_available", false);
                }

                if (controller.subjectToGDPR)
                    consentObj.put("gdpr", "1");
                else
                    consentObj.put("gdpr", "2");

            } catch (Throwable e) {
                controller.logCriticalError("exception with InMobi consent object", e);
                consentObj = null;
            }

            InMobiSdk.init(activity, netID,consentObj);

            log("InMobi initialized");

            // If init already replaced the handler, it is restored at once. Otherwise a check one
            // second later catches a replacement made afterwards. When no handler existed before
            // init, that later check finds nothing to restore.
            if (defaultExceptionHandler != null &&
                    defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler()) {
                log("restoring default exception handler");
                Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
            } else {
                // check again later in case the handler gets replaced after init
                controller.getHandler().postDelayed(ProtectCrashesTask, 1000);
            }
        }

        return true;
    }

    // restores the saved default exception handler if it was replaced after init

    private Runnable ProtectCrashesTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Removing pending posts of this task ensures a check runs once, even if it was
                // posted more than once.
                controller.getHandler().removeCallbacks(ProtectCrashesTask);
            } catch (Throwable ignored) {
            }

            if (defaultExceptionHandler != null &&
                    defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler()) {
                log("restoring default exception handler");
                Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
            }
        }
    };

    public boolean request () {

        // Each request replaces the previous interstitial with a new one, with this adapter as
        // listener.
        ad = new InMobiInterstitial(activity, placementID, this);
        ad.load();

        return true;
    }

    public boolean isAdReady() {
        if (ad != null)
            return ad.isReady();

        return false;
    }

    public boolean display () {

        if (!isAdReady())
            return false;

        controller.setNoStartStop();

        ad.show();

        return true;
    }

    public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
        log ("onAdLoadFailed: " + inMobiAdRequestStatus.getMessage());
        requestError();
    }

    public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
        requestSuccess();
    }

    /**
     * A failed display is reported as a dismissal, so the framework leaves the showing state, and
     * then the adapter is disabled.
     */
    public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
        log ("onAdDisplayFailed");
        adDismissed();
        disableAdapter();
    }

    public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
        reportClick();
    }

    public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
        adDismissed();
    }

    public int getAdExpirationTime() {
        return 55;
    }

    public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) { }
    public void onAdReceived(InMobiInterstitial inMobiInterstitial) { }
    public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) { }
    public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) { }
    public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) { }
}
