/*
 * Wraps the Google Mobile Ads SDK so one source can serve either an interstitial or a rewarded
 * video, chosen by the inherited rewarded flag. adapterInit initializes the SDK with the
 * configured app id, startNet builds the matching ad object and listener, and request loads an ad,
 * asking for non-personalized ads when GDPR consent is missing. The two listener classes turn SDK
 * events into the inherited requestSuccess, requestError, adDismissed, reportClick and adRewarded
 * callbacks, and set the adReady flag. isAdReady and display read that flag, and display shows the
 * ad on the UI thread.
 */
package com.cyreno.advertising;

import android.os.Bundle;
import android.os.Looper;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.json.JSONObject;

public class MWAdMobAdapter extends MWAdNetAdapter
{
    private InterstitialAd ad;
    private RewardedVideoAd rewardedAd;
    private boolean rewardDismissed;
    private boolean needReward;
    private AdRequest adRequest;
    private boolean adReady;
    private boolean adShowing;
    private String appID;
    private boolean started;

    @Override
    public void adapterInit(JSONObject config) {
        netName = "AdMob";

        // A bad length only logs a config error; setup goes on with the given id.
        if ((netID.length() != 38) && !netID.startsWith("/")) controller.logConfigError("netid may be the wrong length source: " + sourceName);

        // getString throws when "appid" is missing, so the catch leaves appID null and the SDK
        // initialize call below is skipped.
        try {
            appID = config.getString("appid");
        }
        catch (Throwable e) {
            appID = null;
        }

        // started stops this instance from initializing the SDK a second time if adapterInit runs
        // again.
        if ((appID != null) && !started) {
            log("appid=" + appID);
            started = true;
            MobileAds.initialize(activity, appID);
        }
    }

    @Override
    public boolean startNet() {
        // request calls rewardedAd or ad with no null check, so startNet has to run before the
        // first request.
        if (rewarded) {
            rewardedAd = MobileAds.getRewardedVideoAdInstance(activity);
            rewardedAd.setRewardedVideoAdListener(new rewardDelegate());
        }
        else {
            ad = new InterstitialAd(activity);
            ad.setAdUnitId(netID);
            ad.setAdListener(new admobDelegate());
        }

        return true;
    }

    /**
     * The reward and the close can arrive in either order, and adRewarded fires on whichever comes
     * second: onRewarded first sets needReward and the close then rewards; a close first sets
     * rewardDismissed and onRewarded then rewards.
     */
    private class rewardDelegate implements RewardedVideoAdListener
    {
        public rewardDelegate() {
            super();
        }

        public void onRewardedVideoAdLoaded() {
            adReady = true;
            requestSuccess();
        }

        public void onRewardedVideoAdClosed() {
            adShowing = false;
            adDismissed();

            if (rewarded) {
                if (needReward) adRewarded();
                else rewardDismissed = true;
            }
        }

        public void onRewarded(RewardItem reward) {
            if (rewarded) {
                if (rewardDismissed) adRewarded();
                else needReward = true;
            }
        }

        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            requestError();
        }

        public void onRewardedVideoAdLeftApplication() {
        }

        public void onRewardedVideoAdOpened() {
        }

        public void onRewardedVideoStarted() {
        }

        public void onRewardedVideoCompleted() {
        }
    }

    private class admobDelegate extends AdListener {
        public admobDelegate() {
            super();
        }

        @Override
        public void onAdClosed() {
            adShowing = false;
            adDismissed();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            adReady = false;
            requestError();
        }

        @Override
        public void onAdLeftApplication() {
            // Leaving the app from an interstitial is counted as a click.
            reportClick();
        }

        @Override
        public void onAdOpened() {
        }

        @Override
        public void onAdLoaded() {
            adReady = true;
            requestSuccess();
        }
    }

    @Override
    public boolean request() {
        // Clearing the flag first means isAdReady called off the main thread reports false until a
        // load callback sets it again.
        adReady = false;

        if (controller.subjectToGDPR && !controller.consentObtained) {
            Bundle extras = new Bundle();
            // The "npa"="1" network extra asks AdMob for non-personalized ads.
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
        else adRequest = new AdRequest.Builder().build();

        // The rewarded ad takes its unit id at load time; the interstitial had its id set in
        // startNet.
        if (rewarded) rewardedAd.loadAd(netID, adRequest);
        else ad.loadAd(adRequest);

        return true;
    }

    @Override
    public boolean isAdReady() {
        // The SDK's isLoaded is only asked on the main thread; on other threads, or if it throws,
        // the adReady flag kept by the listeners is the answer.
        if (rewarded) {
            if (rewardedAd == null) return false;
            try {
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) return rewardedAd.isLoaded();
            }
            catch (Throwable e) {}
        }
        else {
            if (ad == null) return false;
            try {
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) return ad.isLoaded();
            }
            catch (Throwable e) {}
        }
        return adReady;
    }

    private void displayOnUIThread() {
        // Posts the show to the UI thread, and any exception from show is logged as a critical
        // error instead of being thrown.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    adShowing = true;
                    if (rewarded) rewardedAd.show();
                    else ad.show();
                }
                catch (Throwable e) {
                    controller.logCriticalError("Exception showing AdMob", e);
                }
            }
        });
    }

    @Override
    public boolean display() {
        // The flags are reset before showing, so reward state left from an earlier ad can't fire
        // adRewarded for this one.
        if (!isAdReady()) return false;
        adReady = false;
        rewardDismissed = false;
        needReward = false;

        controller.setNoStartStop();

        // On the main thread the ad is shown at once; otherwise it is posted through
        // displayOnUIThread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            adShowing = true;
            if (rewarded) rewardedAd.show();
            else ad.show();
        }
        else {
            displayOnUIThread();
        }

        return true;
    }

    @Override
    public boolean doesNotifyOfReward() {
        // Rewards are reported through adRewarded from the rewarded listener.
        return true;
    }
}
