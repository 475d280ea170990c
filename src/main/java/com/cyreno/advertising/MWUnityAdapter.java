/*
 * Wraps Unity Ads behind MWAdNetAdapter, starting the SDK lazily on the first request because
 * startNet does nothing. The static started, displaying and fetched flags are shared by every
 * instance, and zones maps each zoneID to its adapter so finish callbacks reach the right one.
 * When no ad has been fetched yet, request posts requestTask with a delay: 30 s on the first start
 * and 5 s otherwise. onUnityAdsReady cuts the first-start wait to 100 ms. When it runs,
 * requestTask reports success or error according to isAdReady.
 */
package com.cyreno.advertising;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

import java.util.HashMap;

import org.json.JSONObject;

public class MWUnityAdapter extends MWAdNetAdapter implements IUnityAdsListener
{
    /**
     * Filled in adapterInit and used by onUnityAdsFinish to pass a finish callback to the adapter
     * that owns the placement.
     */
    private static HashMap<String,MWUnityAdapter> zones = new HashMap<>();

    /**
     * Shared by all instances, so while any Unity ad is showing, isAdReady is false for every
     * zone.
     */
    private static boolean started, displaying, fetched;
    /**
     * True only during the 30 s wait after the first start, which lets onUnityAdsReady reschedule
     * that wait.
     */
    private boolean requestWaiting;

    // reports the request result once the wait for the sdk is over
    private Runnable requestTask = new Runnable()
    {
        @Override
        public void run()
        {
            log("requestTask");
            // Removes any other pending posts of this task, so the result is reported once.
            try { controller.getHandler().removeCallbacks(MWUnityAdapter.this.requestTask); }
            catch (Throwable e) {}

            if (isAdReady())
                requestSuccess();
            else
                requestError();
        }
    };

    public void adapterInit(JSONObject json)
    {
        netName = "Unity";
        if (!UnityAds.isSupported())
        {
            unusable = true;
            log("Unity ads not supported on device");
            return;
        }

        // A version other than "2.3.0" is only logged; the adapter stays usable.
        if (!getSDKVersion().equals("2.3.0"))
            controller.logConfigError("Source=" + sourceName + ", sdk version mismatch:" + getSDKVersion());
        
        if (zoneID == null || zoneID.length() <= 0)
        {
            controller.logConfigError("Source=" + sourceName + ", missing zoneid.");
            unusable = true;
            return;
        }

        zones.put(zoneID, this);

        log("zoneID=" + zoneID);
        checkUnity();
    }

    public String getSDKVersion()
    {
        return UnityAds.getVersion();
    }

    public void revokeConsent()
    {
        MetaData meta = new MetaData(activity);
        meta.set("gdpr.consent", false);
        meta.commit();
    }

    public boolean startNet()
    {
        // the sdk is started on the first request
        return true;
    }

    private void realStartNet()
    {
        if (started)
            return;

        started = true;
        
        // Consent metadata is written before initialize, and only when the user is subject to GDPR
        // and consent was obtained.
        if (controller.subjectToGDPR && controller.consentObtained)
        {
            MetaData meta = new MetaData(activity);
            meta.set("gdpr.consent", true);
            meta.commit();
        }
        
        UnityAds.setListener(this);
        UnityAds.initialize(activity, netID, this);
    }

    public boolean request()
    {
        requestWaiting = false;

        // Captured before realStartNet sets started, so the first request can tell that it started
        // the SDK.
        boolean notStarted = !started;

        realStartNet();

        if (isAdReady())
        {
            requestSuccess();
            return true;
        }

        try
        {
            // If an ad has been fetched but this zone is not ready, request returns false. For
            // example, the very first request waits 30000 ms, and a later one before any ad is
            // ready waits 5000 ms.
            if (!fetched)
            {
                if (notStarted)
                {
                    requestWaiting = true;
                    controller.getHandler().postDelayed(requestTask, 30000L);
                }
                else
                    controller.getHandler().postDelayed(requestTask, 5000L);
                return true;
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }           
        return false;
    }

    public boolean isAdReady()
    {
        if (!fetched)
            return false;

        if (displaying)
            return false;

        return UnityAds.isReady(zoneID);
    }

    public boolean display()
    {
        if (!isAdReady())
            return false;
        displaying = true;

        controller.setNoStartStop();

        UnityAds.show(activity, zoneID);
        return true;
    }

    public void onUnityAdsReady(String placementId)
    {
        // Set for any placement. During the first-start wait, the 30 s timer is replaced with a
        // 100 ms one.
        fetched = true;
        
        if (requestWaiting)
        {
            try {  controller.getHandler().removeCallbacks(requestTask); }
            catch (Throwable e) {}
            try
            {
                requestWaiting = false;
                controller.getHandler().postDelayed(requestTask, 100);
            }
            catch (Throwable e) {}
        }
    }

    public void onUnityAdsStart(String placementId)
    {
    }

    public void onUnityAdsFinish(String placementId, UnityAds.FinishState result)
    {
        // A finish for another registered placement is forwarded to its adapter; unknown
        // placements are handled here.
        if (zones.size() > 0 && !placementId.equals(zoneID))
        {
            MWUnityAdapter adapter = zones.get(placementId);
            if (adapter != null)
            {
                adapter.onUnityAdsFinish(placementId, result);
                return;
            }
        }

        // Clears the shared display flag and reports dismissal first; a reward follows only for
        // rewarded adapters when the state is COMPLETED.
        displaying = false;

        adDismissed();

        if (rewarded && result == UnityAds.FinishState.COMPLETED)
            adRewarded();
    }

    public void onUnityAdsError(UnityAds.UnityAdsError error, String message)
    {
        try
        {
            log("onUnityAdsError: error=" + error.toString() + " message=" + message);
        }
        catch (Throwable e)
        {
        }
    }

    public boolean doesNotifyOfReward()
    {
        return true;
    }
}
