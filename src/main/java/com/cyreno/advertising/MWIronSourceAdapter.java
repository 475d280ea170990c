/*
 * Adapts the IronSource SDK to MWAdNetAdapter for interstitials only; every rewarded path returns
 * false and the rewarded-video callbacks do nothing. startNet sets consent and initialises the SDK
 * with this object as interstitial listener. request loads an ad, onInterstitialAdReady sets
 * adReady and reports success, and display shows the ad unless the placement is capped or not
 * ready. adReady is cleared on start, request and display and set only by the ready callback.
 */
package com.cyreno.advertising;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import org.json.JSONObject;

public class MWIronSourceAdapter extends MWAdNetAdapter implements RewardedVideoListener, InterstitialListener {
    private boolean adReady;

    
    @Override
    public void adapterInit(JSONObject json){
        netName  = "IronSource";
    }
	
	
    @Override
    public void revokeConsent(){
        IronSource.setConsent(false);
    }

    
    @Override
    public boolean startNet(){
        log("startNet");
        adReady = false;

        // Consent is withheld only when GDPR applies and no consent was obtained.
        if (controller.subjectToGDPR && !controller.consentObtained){
            IronSource.setConsent(false);
        }
        else {
            IronSource.setConsent(true);
        }

        if (rewarded){
            return false;
        }
        else {
            IronSource.setInterstitialListener(this);
            IronSource.init(activity, netID, IronSource.AD_UNIT.INTERSTITIAL);
        }
        return true;
    }


    @Override
    public boolean isAdReady(){
        return adReady;
    }


    @Override
    public boolean request(){
        log("request");
        if (rewarded){
            return false;
        }
        else {
            adReady = false;
            IronSource.loadInterstitial();
        }
        return true;
    }


    @Override
    public boolean display(){
        log("display");
        // Capping and readiness are checked before setNoStartStop, so a refused display leaves the
        // controller unchanged.
        if (IronSource.isInterstitialPlacementCapped(zoneID)){
            return false;
        }

        if (!adReady){
            return false;
        }

        controller.setNoStartStop();

        if (rewarded){
            return false;
        }
        else {
            adReady = false;
            IronSource.showInterstitial(zoneID);
        }
        return true;
    }


    @Override
    public void onResume(){
        super.onResume();
        IronSource.onResume(activity);
    }


    @Override
    public void onPause(){
        super.onPause();
        IronSource.onPause(activity);
    }


    //RewardedVideoListener methods
    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {}
    @Override
    public void onRewardedVideoAdOpened() {}
    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {}
    @Override
    public void onRewardedVideoAdClosed() {}
    @Override
    public void onRewardedVideoAdStarted() {}
    @Override
    public void onRewardedVideoAdEnded() {}
    @Override
    public void onRewardedVideoAdClicked(Placement placement) {}
    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {}

    @Override
    public String getSDKVersion(){
        return "unknown";
    }

	
    //InterstitialListener methods
    @Override
    public void onInterstitialAdReady() {
        // Reports success once per load, even if the SDK signals ready again before a new request.
        if (!adReady){
            adReady = true;
            requestSuccess();
        }
    }


    @Override
    public void onInterstitialAdLoadFailed(IronSourceError ironSourceError){
        log("No ad, error: " + ironSourceError.getErrorMessage());
        requestError();
    }


    @Override
    public void onInterstitialAdOpened() {
        log("onInterstitialAdOpened");
    }


    @Override
    public void onInterstitialAdClosed() {
        log("onInterstitialAdClosed");
        adDismissed();
    }


    @Override
    public void onInterstitialAdShowSucceeded() {
        log("onInterstitialAdShowSucceeded");
    }


    @Override
    public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
        log("Error while displaying ad: " + ironSourceError.getErrorMessage());
        adDismissed();
        // After a failed show, the adapter reports the dismissal first and is then disabled.
        disableAdapter();
    }


    @Override
    public void onInterstitialAdClicked() {
        reportClick();
    }

}
