/*
 * Connects the Chartboost SDK to the ad-network adapter framework for interstitial and rewarded
 * video ads, using each adapter's netID as its Chartboost location. The SDK is started once for
 * all instances. The first adapter whose startNet runs becomes primary, registers its delegate
 * with the SDK and forwards lifecycle events. Static fields hold the started and initialized flags
 * and a map from netID to adapter. Every delegate callback whose location names another registered
 * adapter is forwarded to that adapter's delegate, so each result reaches the instance that asked
 * for it. request works only after the SDK reports didInitialize, and display only after a cached
 * ad makes isAdReady true.
 */
package com.cyreno.advertising;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Chartboost Ad Adapter
 */

public class MWChartboostAdapter extends MWAdNetAdapter {

    /**
     * Set only by the SDK's didInitialize callback and shared by all instances, so request refuses
     * to cache until the SDK has come up.
     */
    private static boolean initialized;
    /**
     * Shared by all instances so that startWithAppId runs once, no matter how many Chartboost
     * adapters are configured.
     */
    private static boolean started;
    /**
     * Maps each adapter's netID, which doubles as its Chartboost location, to the adapter. Entries
     * are added in adapterInit, so a later adapter with the same netID replaces the earlier one.
     */
    private static HashMap<String,MWChartboostAdapter> chartboostAdapters;

    private String appID;
    private String appSignature;
    /**
     * True from display until the ad closes, is dismissed or fails. It lets a load failure during
     * display be told apart from a request failure, and it decides whether a back press goes to
     * the SDK.
     */
    private boolean adShowing;
    /**
     * One-shot permission set by display and consumed by the first shouldDisplay callback, so the
     * SDK shows an ad only when display asked for one.
     */
    private boolean chartboostShouldShow;
    /**
     * Set when a rewarded video is dismissed before its completion callback, so a later completion
     * grants the reward at once.
     */
    private boolean rewardDismissed;
    /**
     * Set when a rewarded video completes before it is dismissed, so the dismissal grants the
     * reward.
     */
    private boolean needReward;
    private ChartboostDelegate cbDelegate;
    /**
     * Only the adapter that started the SDK forwards lifecycle events, so the SDK gets each event
     * once.
     */
    private boolean primary;

    public void adapterInit(JSONObject component) {

        netName = "Chartboost";

        try {
            // getString throws when the key is absent. The throw is caught and appID stays null,
            // so the check below marks the adapter unusable.
            appID = component.getString("appid");
        } catch (Throwable ignored) {}

        if (appID == null) {
            unusable = true;
            controller.logConfigError("appid missing source=" + sourceName);
            return;
        }

        try {
            appSignature = component.getString("appsignature");
        } catch (Throwable ignored) {}

        if (appSignature == null) {
            unusable = true;
            controller.logConfigError("appsignature missing source=" + sourceName);
            return;
        }

        if (chartboostAdapters == null)
            chartboostAdapters = new HashMap<>();

        // Registering here lets the primary delegate route callbacks for this netID to this
        // instance.
        chartboostAdapters.put(netID,this);
    }

    public String getSDKVersion() {
        return Chartboost.getSDKVersion();
    }

    public void revokeConsent() {
        Chartboost.restrictDataCollection(activity,true);
    }

    public boolean startNet() {

        // Every adapter gets a delegate, even when it is not primary, because forwarded callbacks
        // are handled by the target adapter's own delegate.
        cbDelegate = new chartBoostDelegate();

        // Only the first adapter to start initializes the SDK and becomes primary. Lifecycle calls
        // pass only through the primary, and a back press only through the adapter whose ad is
        // showing, so the SDK sees each event once.
        if (!started) {
            started = true;
            primary = true;

            // Data collection is allowed when GDPR does not apply or consent was given, and
            // restricted otherwise.
            if(!controller.subjectToGDPR || controller.consentObtained)
                Chartboost.restrictDataCollection(activity, false);
            else
                Chartboost.restrictDataCollection(activity, true);

            Chartboost.setAutoCacheAds(false);
            Chartboost.setShouldPrefetchVideoContent(false);

            Chartboost.startWithAppId(activity, appID, appSignature);
            Chartboost.setDelegate(cbDelegate);
            Chartboost.setAutoCacheAds(false);

            // The SDK gets onCreate and onStart here, at startup, and later start, stop, pause and
            // resume events through the primary's overrides below.
            Chartboost.onCreate(activity);
            Chartboost.onStart(activity);
        }

        return true;
    }

    public boolean request() {

        // initialized turns true only after the SDK calls didInitialize on the primary's delegate,
        // so a request made straight after startNet can return false.
        if (!initialized) {
            log ("Not initialized");
            return false;
        }

        if (rewarded)
            Chartboost.cacheRewardedVideo(netID);
        else
            Chartboost.cacheInterstitial(netID);

        return true;
    }

    public boolean isAdReady() {

        if (rewarded)
            return Chartboost.hasRewardedVideo(netID);

        return Chartboost.hasInterstitial(netID);
    }

    public boolean display() {

        // Both reward flags are reset before each show, so ordering state from an earlier rewarded
        // video cannot grant or block this one's reward.
        needReward = rewardDismissed = false;

        if (!isAdReady())
            return false;

        adShowing = true;
        chartboostShouldShow = true;
        controller.setNoStartStop();

        if (rewarded)
            Chartboost.showRewardedVideo(netID);
        else
            Chartboost.showInterstitial(netID);

        return true;
    }

    public void onPause() {
        if (enabled && primary)
            Chartboost.onPause(activity);
    }

    public void onResume() {
        if (enabled && primary)
            Chartboost.onResume(activity);
    }

    public void onStart() {
        if (enabled && primary)
            Chartboost.onStart(activity);
    }

    public void onStop() {
        if (enabled && primary)
            Chartboost.onStop(activity);
    }

    public boolean onBackPressed() {

        // While this adapter's ad is on screen, the SDK decides whether the press was consumed,
        // and its result is passed back. Otherwise the press is left to the caller.
        if (enabled && adShowing)
            return Chartboost.onBackPressed();

        return false;
    }

    public boolean doesNotifyOfReward() {
        return true;
    }

    /**
     * Only the primary's instance is registered with the SDK. The other instances are reached
     * solely through the location-based forwarding at the top of each callback.
     */
    private class chartBoostDelegate extends ChartboostDelegate {

        public boolean shouldDisplayInterstitial(String location) {

            // Example: the primary has netID "A" and the SDK asks about location "B". The map
            // yields adapter B, and B's delegate answers. A null location, the primary's own netID
            // or an unknown location is handled by this adapter.
            if (location != null && !location.equals(netID) ) {
                MWChartboostAdapter adapter = chartboostAdapters.get(location);
                if (adapter != null && adapter.cbDelegate != null)
                    return adapter.cbDelegate.shouldDisplayInterstitial(location);
            }

            // The flag is cleared on first use, so if the SDK asks twice for one display call, the
            // first answer is true and the second false.
            if (chartboostShouldShow) {
                chartboostShouldShow = false;
                return true;
            }
            return false;
        }

        public boolean shouldDisplayRewardedVideo(String location) {

            if (location != null && !location.equals(netID) ) {
                MWChartboostAdapter adapter = chartboostAdapters.get(location);
                if (adapter != null && adapter.cbDelegate != null)
                    return adapter.cbDelegate.shouldDisplayRewardedVideo(location);
            }

            if (chartboostShouldShow) {
                chartboostShouldShow = false;
                return true;
            }

            return false;
        }

        public void didCacheInterstitial(String location) {

            if (location != null && !location.equals(netID) ) {
                MWChartboostAdapter adapter = chartboostAdapters.get(location);
                if (adapter != null && adapter.cbDelegate != null) {
                    adapter.cbDelegate.didCacheInterstitial(location);
                    return;
                }
            }

            requestSuccess();
        }

        public void didCacheRewardedVideo(String location) {

            if (location != null && !location.equals(netID) && chartboostAdapters != null ) {
                MWChartboostAdapter adapter = chartboostAdapters.get(location);
                if (adapter != null && adapter.cbDelegate != null) {
                    adapter.cbDelegate.didCacheRewardedVideo(location);
                    return;
                }
            }

            requestSuccess();
        }

        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError cbImpressionError) {

            if (location != null && !location.equals(netID) ) {
                MWChartboostAdapter adapter = chartboostAdapters.get(location);
                if (adapter != null && adapter.cbDelegate != null) {
                    adapter.cbDelegate.didFailToLoadInterstitial(location, cbImpressionError);
                    return;
                }
            }

            // A failure while adShowing is set happened during display. It ends the ad as
            // dismissed and disables the adapter, while any other failure counts as a failed
            // request.
            if (adShowing) {
                log("error while displaying ad: " + cbImpressionError.toString());
                adShowing = false;
                adDismissed();
                disableAdapter();
            } else
                requestError();
        }

        public void didFailToLoadRewardedVideo(String location,CBError.CBImpressionError cbImpressionError) {

            if (location != null && !location.equals(netID) ) {
                MWChartboostAdapter adapter = chartboostAdapters.get(location);
                if (adapter != null && adapter.cbDelegate != null) {
                    adapter.cbDelegate.didFailToLoadRewardedVideo(location, cbImpressionError);
                    return;
                }
            }

            if (adShowing) {
                log("error while displaying rewarded ad: " + cbImpressionError.toString());
                adShowing = false;
                adDismissed();
                disableAdapter();
            } else
                requestError();
        }

        public void didDismissInterstitial(String location) {

            if (location != null && !location.equals(netID) ) {
                MWChartboostAdapter adapter = chartboostAdapters.get(location);
                if (adapter != null && adapter.cbDelegate != null) {
                    adapter.cbDelegate.didDismissInterstitial(location);
                    return;
                }
            }

            adShowing = false;
            adDismissed();
        }

        public void didDismissRewardedVideo(String location) {

            if (location != null && !location.equals(netID) ) {
                MWChartboostAdapter adapter = chartboostAdapters.get(location);
                if (adapter != null && adapter.cbDelegate != null) {
                    adapter.cbDelegate.didDismissRewardedVideo(location);
                    return;
                }
            }

            adShowing = false;
            adDismissed();

            // Example: if completion came first, needReward is true and the reward is granted
            // here. If dismissal comes first, rewardDismissed is recorded and
            // didCompleteRewardedVideo grants the reward later.
            if (rewarded) {
                if (needReward)
                    adRewarded();
                else
                    rewardDismissed = true;
            }
        }

        public void didCloseInterstitial(String location) {

            if (location != null && !location.equals(netID) ) {
                MWChartboostAdapter adapter = chartboostAdapters.get(location);
                if (adapter != null && adapter.cbDelegate != null) {
                    adapter.cbDelegate.didCloseInterstitial(location);
                    return;
                }
            }

            // Closing only clears the showing state. The dismissal is reported to the framework
            // from didDismissInterstitial.
            adShowing = false;
        }

        public void didCloseRewardedVideo(String location) {

            if (location != null && !location.equals(netID) ) {
                MWChartboostAdapter adapter = chartboostAdapters.get(location);
                if (adapter != null && adapter.cbDelegate != null) {
                    adapter.cbDelegate.didCloseRewardedVideo(location);
                    return;
                }
            }

            adShowing = false;
        }

        public void didClickInterstitial(String location) {

            if (location != null && !location.equals(netID) ) {
                MWChartboostAdapter adapter = chartboostAdapters.get(location);
                if (adapter != null && adapter.cbDelegate != null) {
                    adapter.cbDelegate.didClickInterstitial(location);
                    return;
                }
            }

            reportClick();
        }

        public void didClickRewardedVideo(String location) {

            if (location != null && !location.equals(netID) ) {
                MWChartboostAdapter adapter = chartboostAdapters.get(location);
                if (adapter != null && adapter.cbDelegate != null) {
                    adapter.cbDelegate.didClickRewardedVideo(location);
                    return;
                }
            }

            reportClick();
        }

        public void didCompleteRewardedVideo(String location,int reward) {

            if (location != null && !location.equals(netID) ) {
                MWChartboostAdapter adapter = chartboostAdapters.get(location);
                if (adapter != null && adapter.cbDelegate != null) {
                    adapter.cbDelegate.didCompleteRewardedVideo(location,reward);
                    return;
                }
            }

            // This is the counterpart of the dismissal handling, so the reward is granted exactly
            // once whichever of the two callbacks arrives last.
            if (rewarded) {
                if (rewardDismissed)
                    adRewarded();
                else
                    needReward = true;
            }
        }

        public void willDisplayVideo(String location) {
        }

        public void didInitialize() {
            log("didInitialize");
            // This arrives only on the delegate passed to setDelegate, which is the primary's, and
            // it unblocks request for every instance.
            initialized = true;
        }

        public void didDisplayInterstitial(String location) {
        }

        public void didFailToRecordClick(String location, CBError.CBClickError cbClickError) {
        }

        public boolean shouldRequestInterstitial(String location) {
            return true;
        }
    }
}
