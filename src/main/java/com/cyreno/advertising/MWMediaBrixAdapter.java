/*
 * Drives MediaBrix ads, where the adapter that initialises the SDK passes itself as the listener
 * and events arrive tagged with a zone. A static map from zone ID to adapter lets whichever
 * instance receives a callback forward it to the adapter that owns that zone. startNet initialises
 * the SDK once per process, saving the thread's uncaught-exception handlers first and putting them
 * back if the SDK changed them. request loads the adapter's zone, and adReady records whether a
 * loaded ad is waiting to be shown.
 */
package com.cyreno.advertising;

import com.mediabrix.android.api.IAdEventsListener;
import com.mediabrix.android.api.MediabrixAPI;

import java.util.HashMap;

import org.json.JSONObject;

public class MWMediaBrixAdapter extends MWAdNetAdapter implements IAdEventsListener
{

    /**
     * Keyed by zone ID, so a later adapter with the same zone replaces the earlier one; unusable
     * adapters are never added.
     */
    private static HashMap<String,MWMediaBrixAdapter> mbAdapters;
    private boolean                         adReady;

    /**
     * Saved before SDK init and reinstated after init and after each ad closes if the SDK replaced
     * them.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private Thread.UncaughtExceptionHandler threadExceptionHandler;


    public void adapterInit(JSONObject config)
    {
        netName = "MediaBrix";
        if (mbAdapters == null)
        {
            mbAdapters = new HashMap<String,MWMediaBrixAdapter>();
        }
        if (!unusable)
        {
            mbAdapters.put(zoneID, this);
        }
    }

    private void saveExceptionHandler()
    {
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        threadExceptionHandler = Thread.currentThread().getUncaughtExceptionHandler();
    }

    private void restoreExceptionHandler()
    {
        // Waits 20 ms before comparing, then reinstates both saved handlers if either one differs.
        try
        {
            Thread.sleep(20);
        }
        catch (Throwable t)
        {
        }
        if ((defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler()) ||
                    (threadExceptionHandler != Thread.currentThread().getUncaughtExceptionHandler()))
        {
            log("restoring default exception handler");
            Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
            Thread.currentThread().setUncaughtExceptionHandler(threadExceptionHandler);
        }
    }

    /**
     * Shared by all instances, so only the first adapter to start initialises the SDK and becomes
     * primary; later ones return true without doing so.
     */
    protected static boolean started;

    /**
     * Only the primary adapter forwards pause and resume to the SDK, so these calls happen once
     * rather than once per zone.
     */
    private boolean primary;

    public boolean startNet()
    {
        if (started)
        {
            return true;
        }
        started = true;
        primary = true;

        saveExceptionHandler();

        MediabrixAPI.setDebug(false);
        MediabrixAPI.getInstance().initialize(activity, "https://mobile.mediabrix.com/v2/manifest/", netID, this);
        MediabrixAPI.getInstance().onResume(activity);

        restoreExceptionHandler();

        return true;
    }

    public boolean isAdReady()
    {
        return adReady;
    }

    public boolean request()
    {
        // Cleared so isAdReady stays false until onAdReady arrives for this zone.
        adReady = false;
        MediabrixAPI.getInstance().load(activity, zoneID);
        return true;
    }

    public boolean display()
    {
        if(!isAdReady())
        {
            return false;
        }

        // Cleared before showing, so the same ad cannot be shown twice without a new request.
        adReady = false;
        MediabrixAPI.getInstance().show(activity, zoneID);

        return true;
    }

    public void onPause()
    {
        if (enabled && primary)
        {
            MediabrixAPI.getInstance().onPause(activity);
        }
    }

    public void onResume()
    {
        if (enabled && primary)
        {
            MediabrixAPI.getInstance().onResume(activity);
        }
    }

    public String getSDKVersion()
    {
        return "Unknown";
    }

    // =========== IAdEventsListener ==========

    // ---- Fired when the SDK and creative package is loaded and ready to be displayed ----
    public void onAdReady(String zone)
    {
        // Events for other zones go to the adapter registered for that zone; zones with no
        // registered adapter are dropped.
        if (!zone.equals(zoneID))
        {
            MWMediaBrixAdapter otherAd = mbAdapters.get(zone);
            if (otherAd != null)
            {
                otherAd.onAdReady(zone);
            }
        }
        else
        {
            adReady = true;
            requestSuccess();
        }
    }

    // ---- an ad is ready to appear, but None is available. ----
    public void onAdUnavailable(String zone)
    {
        if (!zone.equals(zoneID))
        {
            MWMediaBrixAdapter otherAd = mbAdapters.get(zone);
            if (otherAd != null)
            {
                otherAd.onAdUnavailable(zone);
            }
        }
        else
        {
            requestError();
        }
    }

    // ---- The ad was shown! ----
    public void onAdShown(String zone)
    {
    }

    // ---- The ad was clicked.  ----
    public void onAdClicked(String zone)
    {
        if (!zone.equals(zoneID))
        {
            MWMediaBrixAdapter otherAd = mbAdapters.get(zone);
            if (otherAd != null)
            {
                otherAd.onAdClicked(zone);
            }
        }
        else
        {
            reportClick();
        }
    }

    // ---- The ad was closed ----
    public void onAdClosed(String zone)
    {
        if (!zone.equals(zoneID))
        {
            MWMediaBrixAdapter otherAd = mbAdapters.get(zone);
            if (otherAd != null)
            {
                otherAd.onAdClosed(zone);
            }
        }
        else
        {
            // Handlers changed while the ad was on screen are put back before the dismissal is
            // reported.
            restoreExceptionHandler();
            adDismissed();
        }

    }

    // ----  Fired when the application is started from ad content  ----
    public void onStarted(String zone)
    {
    }

    // ---- A callback for VideoAd ads, issued when an ad did completely viewed by a user and server confirmed  ----
    public void onAdRewardConfirmation(String zone)
    {
        // unsupported
    }

}
