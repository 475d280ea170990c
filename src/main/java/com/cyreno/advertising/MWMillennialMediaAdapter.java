/*
 * Wraps Millennial Media interstitials, with an optional bid-first flow. startNet initialises the
 * SDK once per process with the site ID and the GDPR consent settings. request creates the
 * interstitial lazily and then either loads it directly or, in bidder mode, requests a bid and
 * loads only when the price is nonzero. Load callbacks record a creative ID and report success or
 * error, and a nonzero bid price overrides the base price.
 */
package com.cyreno.advertising;

import android.os.Build;

import com.millennialmedia.AppInfo;
import com.millennialmedia.BidRequestErrorStatus;
import com.millennialmedia.BidRequestListener;
import com.millennialmedia.CreativeInfo;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;

import org.json.JSONObject;

public class MWMillennialMediaAdapter extends MWAdNetAdapter implements InterstitialAd.InterstitialListener
{
    private InterstitialAd  ad;
    private double          adPrice;
    private static boolean  initialized;

    public void adapterInit(JSONObject config)
    {
        netName = "Millennial Media";
        adPrice = 0.0;

        if (Build.VERSION.SDK_INT < 16)
        {
            unusable = true;
            return;
        }

        if (zoneID == null)
        {
            unusable = true;
            controller.logConfigError("zoneid missing source=" + sourceName);
            return;
        }

        // A version mismatch is only logged; the adapter stays usable.
        if (!getSDKVersion().equals("6.8.2-d27bed1"))
        {
            controller.logConfigError("Source=" + sourceName + ", sdk version mismatch: " + getSDKVersion());
        }
    }

    @Override
    public void revokeConsent()
    {
        // Sends "0" under the same key that startNet uses to mark consent as obtained.
        MMSDK.setConsentData("mopub", "0");
    }

    public boolean startNet()
    {
        if (Build.VERSION.SDK_INT < 16)
        {
            return false;
        }
        if (initialized)
        {
            return true;
        }
        try
        {
            initialized = true;
            MMSDK.initialize(this.activity.getApplication());

            AppInfo appInfo = new AppInfo();
            appInfo.setSiteId(netID);
            MMSDK.setAppInfo(appInfo);

            // Consent settings are applied only during the first initialisation; afterwards only
            // revokeConsent changes them.
            if(controller.subjectToGDPR)
            {
                MMSDK.setConsentRequired(true);
            }
            else
            {
                MMSDK.setConsentRequired(false);
            }

            if(controller.consentObtained)
            {
                MMSDK.setConsentData("mopub", "1");
            }

            return true;
        }
        catch (Throwable t)
        {
            log("startNet exception: " + t.getMessage());
        }
        return false;
    }

    public String getSDKVersion()
    {
        try
        {
            Class c = Class.forName("com.millennialmedia.MMSDK");
            return (String) c.getField("VERSION").get(c);
        }
        catch (Throwable t)
        {
        }
        return "Unknown";
    }

    public boolean request()
    {
        if (ad == null)
        {
            try
            {
                ad = InterstitialAd.createInstance(zoneID);
                ad.setListener(this);
            }
            catch (MMException ex)
            {
                log("Request Exception: " + ex.getMessage());
                return false;
            }
        }

        // In bidder mode the load happens inside the bid callback, and only after a nonzero price.
        if (bidder)
        {
            requestBid();
            return true;
        }

        adID = null;
        ad.load(activity, null);

        return true;
    }

    public void requestBid()
    {
        // Reset first, so a failed or zero bid leaves getAdPrice on the base price.
        adPrice = 0.0;
        InterstitialAd.InterstitialAdMetadata requestMetadata = new InterstitialAd.InterstitialAdMetadata();

        try
        {
            InterstitialAd.requestBid(zoneID, requestMetadata, new BidRequestListener()
            {
                @Override
                public void onRequestSucceeded(String price)
                {
                    // A price that parses to 0, such as "0.00", counts as no bid and is reported
                    // as an error. A price such as "1.25" loads the ad.
                    adPrice = Double.parseDouble(price);
                    if (adPrice != 0.0)
                    {
                        log("Success requesting MMInterstitialAd bid at price: " + price);
                        ad.load(activity, null);
                    }
                    else
                    {
                        requestError();
                    }
                }

                @Override
                public void onRequestFailed(BidRequestErrorStatus status)
                {
                    log("Error requesting MMInterstitialAd bid: " + status.getDescription());
                    requestError();
                }
            });
        }
        catch (MMException e)
        {
            e.printStackTrace();
            requestError();
        }
    }
    /**
     * A nonzero bid price from the last bid request replaces the base price.
     */
    public double getAdPrice()
    {
        if (adPrice == 0.0)
        {
            return super.getAdPrice();
        }
        return adPrice;
    }

    public boolean supportsBidder()
    {
        return true;
    }

    public boolean isAdReady()
    {
        if (ad == null)
        {
            return false;
        }
        // An expired ad counts as not ready, whatever isReady reports.
        if (ad.hasExpired() )
        {
            return false;
        }
        return ad.isReady();
    }

    public boolean display()
    {
        if(!isAdReady())
        {
            return false;
        }

        controller.setNoStartStop();
        try
        {
            ad.show(activity);
        }
        catch (MMException ex)
        {
            log("Display Exception: " + ex.getMessage());
            return false;
        }
        return true;
    }

    // =========== InterstitialAd.InterstitialListener ==========

    public void onLoaded(InterstitialAd interstitialAd)
    {
        // Builds adID as demandSource-creativeId; for example, source "src" and creative "123"
        // give "src-123". Without a demand source it uses the creative ID alone. Any failure while
        // reading creative info is ignored, so success is still reported.
        try
        {
            CreativeInfo creative = interstitialAd.getCreativeInfo();
            if (creative != null)
            {
                String creativeId = creative.getCreativeId();
                String demandSource = creative.getDemandSource();
                if (creativeId != null)
                {
                    if (demandSource != null)
                    {
                        adID = demandSource + "-" + creativeId;
                    }
                    else
                    {
                        adID = creativeId;
                    }
                }
            }
        }
        catch (Throwable t)
        {
        }
        requestSuccess();
    }

    public void onLoadFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus errorStatus)
    {
        requestErrorMsg = errorStatus.getDescription();
        requestError();
    }

    public void onShown(InterstitialAd interstitialAd)
    {
    }

    public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus errorStatus)
    {
        // A failed show is reported as a dismissal; there is no separate show-error report.
        adDismissed();
    }

    public void onClicked(InterstitialAd interstitialAd)
    {
        reportClick();
    }

    public void onClosed(InterstitialAd interstitialAd)
    {
        adDismissed();
    }

    public void onAdLeftApplication(InterstitialAd interstitialAd)
    {
    }

    public void onExpired(InterstitialAd interstitialAd)
    {
        adExpired();
    }
}
