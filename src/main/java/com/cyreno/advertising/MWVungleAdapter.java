/*
 * Adapts the Vungle SDK to the shared ad adapter base, so each configured zone is requested, shown
 * and reported like any other network. A load started by request() finishes later in
 * onAdAvailabilityUpdate. A shown ad ends in onAdEnd, which records completion and reports clicks,
 * dismissal and reward. All adapters share the static started flag and zone map, so adapterInit()
 * must run on every adapter before the first startNet().
 */
package com.cyreno.advertising;

import android.support.annotation.NonNull;

import com.vungle.publisher.AdConfig;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import java.util.HashMap;

import org.json.JSONObject;

public class MWVungleAdapter extends MWAdNetAdapter implements VungleAdEventListener {
    /**
     * Set by the last onAdEnd for this zone and sent as ad_completed Y or N by addInfoToEvent.
     */
    boolean          completedView;
    boolean          noSkip;
    private static   boolean started = false;
    private static   HashMap<String, MWVungleAdapter> vungleAdapters;
    private          VunglePub ad;
    /**
     * Holds this adapter so the anonymous init listener can register the primary adapter for SDK
     * events.
     */
    private          MWVungleAdapter instance;
    private          boolean primary;


    /*
     * Vungle is initialized once for all zones. Each adapter puts its zone id
     * into a static map in adapterInit(). startNet() on the first adapter
     * collects all the zones and initializes them at once; that adapter
     * becomes the primary one and is registered for the SDK's event
     * callbacks. The callbacks forward events for other zones to the
     * adapter that owns the zone.
     */

    @Override
    public void adapterInit(JSONObject config) {
        netName = "Vungle";
        instance = this;
        if (zoneID == null) {
            unusable = true;
            controller.logConfigError("zoneid missing source=" + sourceName);
            return;
        }
        // Only a value of 1 turns off the immediate back button for non-rewarded ads. Any other
        // value, including the default 0 when the key is absent, leaves it on.
        int noskipParam = getPositiveIntParam(config, "noskip", 0);
        if (noskipParam == 1) {
            noSkip = true;
        }
        else {
            noSkip = false;
        }

        if (vungleAdapters == null) {
            vungleAdapters = new HashMap<>();
        }
        // A second adapter with the same zone id replaces the first in the map, so forwarded
        // events reach only the later one.
        vungleAdapters.put(zoneID, this);
        checkUnity();
    }

    @Override
    public void addInfoToEvent(HashMap<String, Object> events) {
        if (completedView) {
            events.put("ad_completed", "Y");
        }
        else {
            events.put("ad_completed", "N");
        }
    }

    @Override
    public String getSDKVersion() {
        return VunglePub.VERSION;
    }

    @Override
    public boolean startNet() {
        ad = VunglePub.getInstance();
        if (!started) {
            started = true;
            primary = true;
            // Only zones whose adapters ran adapterInit() before this first call are passed to
            // init.
            Object[] zones = vungleAdapters.keySet().toArray();
            String [] zoneIDs = new String[zones.length];
            for (int i = 0; i < zones.length; i++) {
                zoneIDs[i] = zones[i].toString();
                log(zoneIDs[i]);
            }
            ad.init(activity, netID, zoneIDs, new VungleInitListener() {
                @Override
                public void onSuccess() {
                    log("Vungle initialized");
                    // Replaces any registered listeners with the primary adapter, which then
                    // forwards other zones' events to their owners.
                    ad.clearAndSetEventListeners(instance);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    controller.logCriticalError("Vungle init failed: " + throwable.getLocalizedMessage(), throwable);
                }
            });
        }
        return true;
    }

    @Override
    public boolean isAdReady() {
        // ad stays null until startNet() runs, so no ad counts as ready before then.
        if (ad == null) {
            return false;
        }
        return ad.isAdPlayable(zoneID);
    }

    @Override
    public boolean request() {
        if (isAdReady()) {
            requestSuccess();
            return true;
        }
        else if (!ad.isInitialized()) {
            log("request: not yet initialized");
            return false;
        }
        // The outcome arrives later through onAdAvailabilityUpdate, which calls requestSuccess()
        // or requestError().
        ad.loadAd(zoneID);
        return true;
    }

    @Override
    public boolean display() {
        if (!isAdReady()) {
            return false;
        }
        AdConfig ac = new AdConfig();
        // The back button is enabled at once only for a non-rewarded ad with noskip off.
        if (rewarded) {
            ac.setBackButtonImmediatelyEnabled(false);
        }
        else if (noSkip) {
            ac.setBackButtonImmediatelyEnabled(false);
        }
        else {
            ac.setBackButtonImmediatelyEnabled(true);
        }
        controller.setNoStartStop();
        ad.playAd(zoneID, ac);
        return true;
    }


    @Override
    public void onPause() {
        // Only the primary adapter passes lifecycle calls on, so the shared SDK instance gets each
        // pause or resume once.
        if (ad != null && primary) {
            ad.onPause();
        }
    }

    @Override
    public void onResume() {
        if (ad != null && primary) {
            ad.onResume();
        }
    }

    @Override
    public void onAdStart(@NonNull String id) {

    }

    @Override
    public void onAdEnd(@NonNull String id, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
        if (!id.equals(zoneID)) {
            // Events for zones with no registered adapter are dropped.
            MWVungleAdapter adapter = vungleAdapters.get(id);
            if (adapter != null) {
                adapter.onAdEnd(id, wasSuccessfulView, wasCallToActionClicked);
            }
            return;
        }
        // The reward is given only for a completed view of a rewarded ad, after dismissal.
        if (wasCallToActionClicked) {
            reportClick();
        }
        // Set before adDismissed(), so completedView already holds this view's outcome when the
        // dismissal is reported.
        completedView = wasSuccessfulView;
        adDismissed();
        if (rewarded && wasSuccessfulView) {
            adRewarded();
        }
    }

    @Override
    public void onUnableToPlayAd(@NonNull String id, String reason) {
        if (!id.equals(zoneID)) {
            MWVungleAdapter adapter = vungleAdapters.get(id);
            if (adapter != null) {
                adapter.onUnableToPlayAd(id, reason);
            }
            return;
        }
        log("onUnableToPlayAd: " + reason);
        disableAdapter();
    }

    @Override
    public void onAdAvailabilityUpdate(@NonNull String id, boolean isAdAvailable) {
        if (!id.equals(zoneID)) {
            MWVungleAdapter adapter = vungleAdapters.get(id);
            if (adapter != null) {
                adapter.onAdAvailabilityUpdate(id, isAdAvailable);
            }
            return;
        }
        log("onAdAvailabilityUpdate isAdAvailable=" + isAdAvailable);
        // Availability changes that arrive with no request pending are only logged.
        if (!requestInProgress) return;
        if (isAdAvailable) requestSuccess();
        else requestError();
    }

    public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {

    }

    /**
     * True because onAdEnd itself calls adRewarded() for completed rewarded views.
     */
    @Override
    public boolean doesNotifyOfReward() {
        return true;
    }
}
