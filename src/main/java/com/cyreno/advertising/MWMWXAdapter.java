/*
 * Serves interstitial and rewarded video ads through the MoPub SDK against a configured ad server
 * host, falling back to a list of alternate hosts. adapterInit reads the primary host, the
 * alternate hosts and optional Facebook bidder settings. request then either loads a rewarded
 * video through the static MoPubRewardedVideos API or builds a reusable interstitial whose keyword
 * string carries slot, bid, consent and token data. Load callbacks capture tracked response info,
 * which later feeds the price and the event data. Failures other than no-fill move on to the next
 * alternate host and retry. Rewarded close and completion can arrive in either order, so two flags
 * make the reward fire after dismissal.
 */
package com.cyreno.advertising;

import android.os.Build;
import android.support.annotation.NonNull;

import com.facebook.ads.BidderTokenProvider;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.CyrenoInterstitial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWMWXAdapter extends MWAdNetAdapter implements MoPubInterstitial.InterstitialAdListener, MoPubRewardedVideoListener
{

    /**
     * Fallback hosts, taken from the front. This is null when the config has none, and each switch
     * removes the entry it uses, so each host is tried at most once.
     */
    private ArrayList<String>           alternateHosts;
    /**
     * Base of the ad server URL; request appends "/ads/adserver". On failover it is replaced by
     * the next alternate host.
     */
    private String                      primaryHost;
    private CyrenoInterstitial    ad;
    private String                      appID;
    private String                      appSignature;
    /**
     * Set to 1 when zoneid or appid is configured, which makes request append the Facebook bidder
     * keywords.
     */
    private int                         sendFBToken;
    /**
     * Response details captured when a load succeeds. They are cleared at the start of each
     * request so a later price or event never reports data from an earlier ad.
     */
    private MWMoPubAdInfo               info;
    /**
     * Set when the rewarded video closes; read by the completion callback.
     */
    private boolean                     rewardDismissed;
    /**
     * Set when completion arrives before close, so the close handler grants the reward afterwards.
     */
    private boolean                     needReward;
    private long                        consentTime;

    /**
     * Leaves alternateHosts null when the key is missing or not an array. A failure partway
     * through keeps the hosts read so far; for example, a bad third entry keeps the first two.
     */
    private void processAltHosts(JSONObject config)
    {
        alternateHosts = null;
        JSONArray hosts = null;
        try
        {
            hosts = config.getJSONArray("alternatehosts");
        }
        catch (Throwable t)
        {
        }
        if (hosts != null)
        {
            alternateHosts = new ArrayList<String>();
            try
            {
                for (int i = 0; i < hosts.length(); i++)
                {
                    String url = hosts.getString(i);
                    if (url != null)
                    {
                        alternateHosts.add(url);
                    }
                }
            }
            catch (Throwable t)
            {
            }
        }
    }

    public void adapterInit(JSONObject config)
    {
        netName = "MWX";

        if (netID.length() != 36)
        {
            // Only logged; the adapter stays usable.
            controller.logConfigError("netid may be the wrong length source: " + sourceName);
        }

        try
        {
            primaryHost = config.getString("primaryhost");
        }
        catch (Throwable t)
        {
            primaryHost = null;
        }
        // Without a primary host, init stops here and skips the alternate-host and API-level
        // checks. alternateHosts stays null, and request falls back to its built-in default host.
        if (primaryHost == null)
        {
            controller.logConfigError("Source=" + sourceName + ", primaryhost missing");
            return;
        }

        sendFBToken = 0;
        try
        {
            // appsignature is read in the same try after appid, so a missing appid leaves
            // appSignature unread. A missing appsignature on its own is tolerated.
            appID = config.getString("appid");
            appSignature = config.getString("appsignature");
        }
        catch (Throwable t)
        {
        }
        // Either Facebook setting turns token sending on, and both zoneid and appid must then be
        // present. For example, appid alone marks the adapter unusable.
        if ((zoneID != null) || (appID != null))
        {
            sendFBToken = 1;
            if (zoneID == null)
            {
                controller.logConfigError("Source=" + sourceName + " zoneid must be configured if appid is configured");
                unusable = true;
            }
            if (appID == null)
            {
                controller.logConfigError("Source=" + sourceName + " appid must be configured if zoneid is configured");
                unusable = true;
            }
        }

        if (Build.VERSION.SDK_INT < 16)
        {
            unusable = true;
            return;
        }

        processAltHosts(config);
        checkUnity();
    }

    public boolean supportsBidder()
    {
        return true;
    }

    public boolean doesNotifyOfReward()
    {
        return true;
    }

    /**
     * Uses the tracked charge price when there is one. It returns 0 when that ad is no longer
     * ready, and the base price when there is no tracked price or the price does not parse.
     */
    public double getAdPrice()
    {
        if (info == null)
        {
            return super.getAdPrice();
        }
        if (info.chargePrice == null)
        {
            return super.getAdPrice();
        }
        if (!isAdReady())
        {
            return 0.0;
        }
        try
        {
            return Double.parseDouble(info.chargePrice);
        }
        catch (Throwable t)
        {
        }
        return super.getAdPrice();
    }

    public String getAdResponseInfo()
    {
        if (info == null)
        {
            return null;
        }
        return info.toString();
    }

    /**
     * Copies only the non-null tracked fields into the event map; fullAdType takes priority over
     * adType for "adtype".
     */
    public void addInfoToEvent(HashMap<String, Object> data)
    {
        if (info == null)
        {
            return;
        }
        if (info.adDomain != null)
        {
            data.put("advertiser", info.adDomain);
        }
        if (info.bidderName != null)
        {
            data.put("bidder", info.bidderName);
        }
        if (info.bidPrice != null)
        {
            data.put("bid", info.bidPrice);
        }
        if (info.chargePrice != null)
        {
            data.put("price", info.chargePrice);
        }
        if (info.fullAdType != null)
        {
            data.put("adtype", info.fullAdType);
        }
        else if (info.adType != null)
        {
            data.put("adtype", info.adType);
        }
        if (info.networkType != null)
        {
            data.put("networktype", info.networkType);
        }
    }

    public String getSDKVersion()
    {
        try
        {
            Class c = Class.forName("com.mopub.common.MoPub");
            // The field is read reflectively, so a missing class or field yields "Unknown" rather
            // than an exception.
            return (String) c.getField("MBW_SDK_VERSION").get(c);
        }
        catch (Throwable t)
        {
        }
        return "Unknown";
    }

    /**
     * When an alternate host remains and the network is up, it consumes that host, counts an
     * attempt and drops the interstitial so the next request rebuilds it against the new host. It
     * then reports the request as failed and returns true; otherwise it returns false and changes
     * nothing.
     */
    public boolean preemptDeadman()
    {
        if ((alternateHosts == null) || (alternateHosts.size() <= 0)
                    || !controller.isNetAvail())
        {
            return false;
        }
        attempts++;
        primaryHost = alternateHosts.get(0);
        alternateHosts.remove(0);
        log("switching to alternate host: " + primaryHost);
        if (ad != null)
        {
            // Detaching the listener first keeps late callbacks from the abandoned interstitial
            // away from this adapter.
            ad.setInterstitialAdListener(null);
            ad = null;
        }
        requestError();
        return true;

    }

    public boolean startNet()
    {
        if (rewarded)
        {
            MoPubRewardedVideos.setRewardedVideoListener(this);
        }
        return true;
    }

    /**
     * Shared by all instances and fetched once per process; if the provider returns null, the next
     * call tries again.
     */
    private static String FBToken = null;

    private void getFBToken()
    {
        if (FBToken != null)
        {
            return;
        }
        FBToken = BidderTokenProvider.getBidderToken(activity);
        if (FBToken != null)
        {
            log("FBToken=" + FBToken);
            // The token is embedded in a comma-separated string of key:value keywords, so these
            // characters would break that format. They are logged, not removed.
            if (FBToken.contains(":"))
            {
                controller.logCriticalError("FBToken contains :", null);
            }
            if (FBToken.contains(","))
            {
                controller.logCriticalError("FBToken contains ,", null);
            }

        }
        else
        {
            log("FBToken is null");
        }
    }


    public boolean request()
    {
        // Blocks only when the MoPub adapter has initialised but its SDK is not ready yet; if that
        // init has not started, the request goes ahead.
        if ((!MWMoPubAdapter.sdkReady) && MWMoPubAdapter.initialized)
        {
            log("MoPub sdk not ready");
            return false;
        }

        rewardDismissed = false;
        needReward = false;
        info = null;
        adID = null;

        if (rewarded)
        {
            // The rewarded path sends no keywords; only the host changes with failover.
            String hostToUse = primaryHost != null ?
                        primaryHost + "/ads/adserver" : "api.adserver.example/ads/adserver";

            MoPubRewardedVideos.setRewardedVideoListener(this);
            MoPubRewardedVideos.loadRewardedVideo(netID, hostToUse, null);
        }
        else
        {
            // The interstitial is reused across requests. It is recreated only after failover
            // nulls it, which picks up the new primaryHost.
            if (ad == null)
            {
                if (primaryHost != null)
                {
                    ad = new CyrenoInterstitial(activity, netID,
                                primaryHost + "/ads/adserver", MWAdNetController.CyrenoID);
                }
                else
                {
                    ad = new CyrenoInterstitial(activity, netID,
                                "api.adserver.example/ads/adserver", MWAdNetController.CyrenoID);
                }
                ad.setInterstitialAdListener(this);
            }

            // Worked example: keywords "a:b", 2 ads shown, bid 1.5, subject to GDPR, no consent
            // and consentDate 1500000 ms give
            // "a:b,mwadslot:3,mwbidprice:1.5,gdpr:1,consent:0,consentdate:1500".
            StringBuffer kw = new StringBuffer();
            if (keywords != null)
            {
                kw.append(keywords);
            }

            if (kw.length() > 0)
            {
                kw.append(",");
            }
            // The slot is 1-based and numbers the ad about to be shown.
            kw.append("mwadslot:" + (controller.getAdsShown() + 1));

            double bid = controller.getBidPrice();
            if (bid > 0.0 )
            {
                kw.append(",mwbidprice:" + bid);
            }

            if(controller.subjectToGDPR)
            {
                kw.append(",gdpr:1");
            }
            else
            {
                kw.append(",gdpr:0");
            }

            if(controller.consentObtained)
            {
                kw.append(",consent:1");
            }
            else
            {
                kw.append(",consent:0");
            }

            //EPOCH time
            consentTime = TimeUnit.MILLISECONDS.toSeconds(controller.consentDate);
            kw.append(",consentdate:"+ consentTime);
            log("controller.consentDate=" + controller.consentDate);
            log("consentTime=" + consentTime);


            if (sendFBToken > 0)
            {
                // Facebook fields are sent only when a token was obtained. adapterInit marks the
                // adapter unusable unless both appid and zoneid are set.
                getFBToken();
                if (FBToken != null)
                {
                    kw.append(",fbtoken:" + FBToken);
                    kw.append(",fbappid:" + appID);
                    if (appSignature != null)
                    {
                        kw.append(",fbbusinessid:" + appSignature);
                    }
                    kw.append(",fbplacement:" + zoneID);
                }
            }
            ad.setKeywords(kw.toString());
            ad.load();
        }
        return true;
    }

    public boolean isAdReady()
    {
        if (rewarded)
        {
            return MoPubRewardedVideos.hasRewardedVideo(netID);
        }
        if (ad == null)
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

        if (rewarded)
        {
            MoPubRewardedVideos.showRewardedVideo(netID);
        }
        else
        {
                if (ad.show() == false)
                {
                    return false;
                }
        }
        return true;
    }

    // =========== InterstitialAdListener ==========
    public void onInterstitialLoaded(MoPubInterstitial interstitial)
    {
        log("onInterstitialLoaded");
        // The tracked response is stored before requestSuccess, so price and event data are
        // already available when success is handled.
        info = MWAdTrackMoPub.getResponse(netID);
        requestSuccess();
    }

    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode err)
    {
        log("onInterstitialFailed: " + err);
        // Expiry is not treated as a request error: it only clears the in-progress flag and
        // reports expiry when an interstitial exists.
        if (err == MoPubErrorCode.EXPIRED)
        {
            if (requestInProgress)
            {
                log("expired with request in progress");
                requestInProgress = false;
            }
            if (ad != null)
            {
                adExpired();
            }
            return;
        }

        requestErrorMsg = err.toString();

        // No-fill and no-content responses do not cause a host switch. Other errors move to the
        // next alternate host while the network is available.
        if ((err != MoPubErrorCode.NETWORK_NO_FILL) && (err != MoPubErrorCode.MBW_NO_CONTENT)
                    && controller.isNetAvail() && (alternateHosts != null) && (alternateHosts.size() > 0))
        {
            primaryHost = alternateHosts.get(0);
            alternateHosts.remove(0);
            log("switching to alternate host: " + primaryHost);
            if (ad != null)
            {
                ad.setInterstitialAdListener(null);
                ad = null;
            }
            // Retries at once only within 15 seconds of the request start and only if request()
            // succeeds. Otherwise it counts an attempt and falls through to the error report.
            if (((System.currentTimeMillis() - requestStartTime) < 15000) && request())
            {
                return;
            }
            attempts++;
        }
        requestError();
    }

    public void onInterstitialShown(MoPubInterstitial interstitial)
    {
    }

    public void onInterstitialClicked(MoPubInterstitial interstitial)
    {
        reportClick();
    }

    public void onInterstitialDismissed(MoPubInterstitial interstitial)
    {
        adDismissed();
    }

    // =========== Custom hook ============
    public void readCreativeId(String creativeId)
    {
        // Stores the creative ID as adID even when null, which clears any earlier value; only a
        // non-null ID is logged.
        if (creativeId != null)
        {
            log("creativeId=" + creativeId);
        }
        adID = creativeId;
    }

    // ========== MoPubRewardedVideoListener ==========

    @Override
    public void onRewardedVideoLoadSuccess(@NonNull String adUnitId)
    {
        log("onRewardedVideoLoadSuccess");
        info = MWAdTrackMoPub.getResponse(netID);
        requestSuccess();
    }

    @Override
    public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode err)
    {
        log("onRewardedVideoLoadFailure: " + err);
        if (err == MoPubErrorCode.EXPIRED)
        {
            if (requestInProgress)
            {
                log("expired with request in progress");
                requestInProgress = false;
            }
            // For rewarded ads expiry is always reported, because the interstitial field is unused
            // on that path.
            if (ad != null || rewarded)
            {
                adExpired();
            }
            return;
        }

        requestErrorMsg = err.toString();

        if ((err != MoPubErrorCode.NETWORK_NO_FILL) && (err != MoPubErrorCode.MBW_NO_CONTENT)
                    && controller.isNetAvail() && (alternateHosts != null) && (alternateHosts.size() > 0))
        {
            primaryHost = alternateHosts.get(0);
            alternateHosts.remove(0);
            log("switching to alternate host: " + primaryHost);
            if (ad != null)
            {
                ad.setInterstitialAdListener(null);
                ad = null;
            }
            // The retry reloads the rewarded video against the newly selected host.
            if (((System.currentTimeMillis() - requestStartTime) < 15000) && request())
            {
                return;
            }
            attempts++;
        }
        requestError();
    }

    public void onRewardedVideoStarted(@NonNull String adUnitId)
    {
    }

    public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode)
    {
    }

    @Override
    public void onRewardedVideoClicked(String adUnitId)
    {
        reportClick();
    }

    @Override
    public void onRewardedVideoClosed(@NonNull String adUnitId)
    {
        // Completed-then-closed: needReward is already set, so this fires dismissal and then the
        // reward. Closed-then-completed: the flag set here lets the completion callback fire the
        // reward directly.
        rewardDismissed = true;
        adDismissed();
        if (needReward)
        {
            adRewarded();
        }
    }

    public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward)
    {
        // Completion is ignored unless this adapter is configured as rewarded.
        if (this.rewarded)
        {
            if (rewardDismissed)
            {
                adRewarded();
            }
            else
            {
                needReward = true;
            }
        }
    }

}
