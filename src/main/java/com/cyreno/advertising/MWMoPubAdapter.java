/*
 * Connects the MoPub SDK to the MWAdNetAdapter framework for interstitial, rewarded video and
 * banner ads. startNet starts the SDK once per process through the static initialized flag, which
 * the native adapter also reads and sets; the init listener sets sdkReady, and request refuses to
 * load until then. request loads a rewarded video or an interstitial keyed by netID. The load
 * callbacks fetch response details through MWAdTrackMoPub.getResponse and report requestSuccess or
 * requestError. display shows the ad, and the close and completion callbacks report dismissal and
 * reward in that order. Banners use a separate MoPubView that getBanner creates and clearBanner
 * tears down.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.common.ExternalViewabilitySessionManager;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class MWMoPubAdapter extends MWAdNetAdapter implements MoPubInterstitial.InterstitialAdListener, MoPubRewardedVideoListener, MoPubView.BannerAdListener
{
    /**
     * Set before the SDK is asked to initialize, so a later startNet on any instance (or on the
     * native adapter) returns at once instead of initializing again.
     */
    protected static boolean initialized;
    /**
     * Becomes true only inside the init-finished listener, after consent and viewability settings
     * have been applied; request here and getNative in the native adapter return false while it is
     * false.
     */
    protected static boolean sdkReady;
    private MoPubInterstitial ad;
    private MoPubView bannerView;
    private MWMoPubAdInfo info;
    /**
     * Together these report the reward after dismissal whichever of the completed and closed
     * callbacks arrives first; request resets both.
     */
    private boolean needReward, rewardDismissed;
    
    public void adapterInit(JSONObject json)
    {
        netName = "MoPub";
        
        // Only logs a config error and the adapter stays usable. For example, a 31-character id is
        // logged, while an id of 32 or more characters is not.
        if (netID.length() < 32)
            controller.logConfigError("netid may be the wrong length source: " + sourceName);
        
        // Devices below API 16 are marked unusable, and checkUnity is then skipped.
        if (Build.VERSION.SDK_INT < 16)
        {
            unusable = true;
            return;
        }

        checkUnity();
    }

    public String getSDKVersion()
    {
        try
        {
            // Reads the static SDK_VERSION field by reflection; any failure, including the class
            // not being found, yields "Unknown".
            Class<?> cl = Class.forName ("com.mopub.common.MoPub");
            return (String)(cl.getField("SDK_VERSION").get(cl));
        }
        catch (Throwable e)
        {
            return "Unknown";
        }
    }

    public void revokeConsent()
    {
        PersonalInfoManager pm = MoPub.getPersonalInformationManager();
        pm.revokeConsent();
    }

    public boolean startNet()
    {
        if (initialized)
            return true;

        // The flag is set before initializeSdk, so even if initialization never finishes, startNet
        // will not try again and sdkReady stays false.
        initialized = true;
        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(netID).build();
        MoPub.initializeSdk(activity, sdkConfiguration, initSdkListener());
        if (rewarded)
        {
            MoPubRewardedVideos.setRewardedVideoListener(this);
        }
        return true;
    }

    private SdkInitializationListener initSdkListener()
    {
        return new SdkInitializationListener()
        {
            @Override
            public void onInitializationFinished()
            {
                log("MoPub sdk Initialized");

                try
                {
                    PersonalInfoManager pm = MoPub.getPersonalInformationManager();
                    // Consent is only granted here when the controller reports it obtained;
                    // otherwise no consent call is made.
                    if (controller.consentObtained)
                        pm.grantConsent();

                    if (!controller.MoPubMOAT)
                        MoPub.disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor.MOAT);

                   if (!controller.MoPubAVID)
                        MoPub.disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor.AVID);

                    // Reached only if every call above succeeds; an exception leaves sdkReady
                    // false, so every later request returns false.
                    sdkReady = true;
                }
                catch (Throwable e)
                {
                    controller.logCriticalError("MoPub post initilization failed ",e);
                }
            }
        };
    }

    /**
     * Prefers the charge price from the MoPub response, falling back to the base price when there
     * is no response, no price or an unparsable price, and returns 0.0 when a price exists but no
     * ad is ready. For example, "1.25" gives 1.25 and "n/a" gives super.getAdPrice().
     */
    public double getAdPrice()
    {
        if (info == null)
            return super.getAdPrice();
        if (info.chargePrice == null)
            return super.getAdPrice();
        if (!isAdReady())
            return 0.0;
        try
        {
            return Double.parseDouble(info.chargePrice);
        }
        catch (Throwable e)
        {
            return super.getAdPrice();
        }
    }
    
    public boolean request()
    {
        if (!sdkReady)
        {
            log("MoPub sdk not ready");
            return false;
        }

        rewardDismissed = false;
        needReward = false;
   
        // Clears the previous response so stale bid data is not reported for this load; the
        // load-success callbacks fill it again.
        info = null;
        if (rewarded)
        {
            // The rewarded path never touches the interstitial object, and the listener is
            // registered again on each request.
            MoPubRewardedVideos.setRewardedVideoListener(this);
            MoPubRewardedVideos.loadRewardedVideo(netID);
            return true;
        }
        
        // The interstitial is created once and reused for later requests. Keywords are only
        // applied when non-null, so earlier keywords stay in place otherwise.
        if (ad == null)
        {
            ad = new MoPubInterstitial(activity, netID);
            ad.setInterstitialAdListener(this);
        }

        if (keywords != null)
            ad.setKeywords(keywords);   

    	ad.load();
    	return true;
    }
    
    public boolean isAdReady()
    {
        // For rewarded ads, readiness comes straight from the SDK for this netID.
        if (rewarded)
            return MoPubRewardedVideos.hasRewardedVideo(netID);
    
        if (ad == null)
            return false;

        return ad.isReady();
    }
    
    public boolean display()
    {
        if (!isAdReady())
            return false;
           
        // Reached only when an ad is ready, before either show path runs.
        controller.setNoStartStop();
        
        if (rewarded)
        {
            MoPubRewardedVideos.showRewardedVideo(netID);
            return true;
        }

        if (ad.show())
            return true;
        else
            return false;
    }
    
    public String getAdResponseInfo()
    {
        if (info == null)
            return null;
        else
            return info.toString();
    }
 
    /**
     * Copies only the non-null response fields, and "adtype" takes fullAdType in preference to
     * adType.
     */
    public void addInfoToEvent(HashMap<String,Object> event)
    {
        if (info == null)
            return;
            
        if (info.adDomain != null)
            event.put("advertiser",info.adDomain);
        if (info.bidderName != null)
            event.put("bidder",info.bidderName);
        if (info.bidPrice != null)
            event.put("bid",info.bidPrice);
        if (info.chargePrice != null)
            event.put("price",info.chargePrice);
        if (info.fullAdType != null)
            event.put("adtype",info.fullAdType);
        else if (info.adType != null)
            event.put("adtype",info.adType);
        if (info.networkType != null)
            event.put("networktype",info.networkType);
    }

    
	public void onInterstitialLoaded(MoPubInterstitial interstitial)
	{
	    log("onInterstitialLoaded");
	    // Response details are captured before success is reported, so getAdPrice and
	    // addInfoToEvent see this load.
	    info = MWAdTrackMoPub.getResponse(netID);
	    requestSuccess();
	}
	
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode)
	{
	    log("onInterstitialFailed");
	    // An expired ad is not reported as a request error. It clears requestInProgress if a
	    // request is pending and calls adExpired when an interstitial exists.
	    if (errorCode == MoPubErrorCode.EXPIRED)
	    {
	        if (requestInProgress)
	        {
	            log("expired with request in progress");
	            requestInProgress = false;
	        }
	        if (ad != null)
	            adExpired();
	    }
	    else
	    {
	        // Other failures store the error code text as the message before requestError.
	        requestErrorMsg = errorCode.toString();
	        requestError();
	    }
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

	public void readCreativeId(String creativeId)
	{
	    controller.logCriticalError("readCreativeId should not be called for this adapter type", null);
	}
	
    // rewarded video methods

    public void onRewardedVideoLoadSuccess(String adUnitId)
	{
	    // Looks up the response by this adapter's netID rather than by the adUnitId argument.
	    info = MWAdTrackMoPub.getResponse(netID);
	    requestSuccess();   
	}

		@Override
	public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode)
	{
	    requestErrorMsg = errorCode.toString();
	    requestError();   
	}

	@Override
	public void onRewardedVideoStarted(String adUnitId)
	{
	}

	@Override
	public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode)
	{
	}

	@Override
	public void onRewardedVideoClicked(String adUnitId)
	{
	    reportClick();   
	}

	@Override
	public void onRewardedVideoClosed(String adUnitId)
	{
        // Marks the close before reporting dismissal. If completion already arrived (needReward),
        // the reward is reported after adDismissed.
        rewardDismissed = true;
        adDismissed();

        if (needReward)
            adRewarded();
	}

	@Override
	public void onRewardedVideoCompleted(Set<String> rewardedAdNetworkIds, MoPubReward reward)
	{
	    // Ignored for non-rewarded adapters. If the video was already closed, the reward is
	    // reported now; otherwise it is deferred to onRewardedVideoClosed. For example,
	    // completed-then-closed gives adDismissed followed by adRewarded.
	    if (!rewarded)
            return;

        if (rewardDismissed)
            adRewarded();
        else
            needReward = true;
	}
	
	
    // banner methods
    
    public boolean supportsBanners()
	{
	    return true;
	}
	
    public boolean doesNotifyOfReward()
	{
	    return true;
	}
	
    public View getBanner(Activity act)
	{
	    try
	    {
	        log("getBanner");

	        // clicked is reset for each new banner; onBannerClicked sets it and clearBanner passes
	        // it to the controller through adDisplayEvent.
	        clicked = false;
	        bannerView = new MoPubView(act);
	        bannerView.setAdUnitId(netID);
	        bannerView.setBannerAdListener(this);
	        if (keywords != null)
                bannerView.setKeywords(keywords);   
	        // Start time for the responseTime computed in onBannerLoaded and onBannerFailed.
	        requestStartTime = System.currentTimeMillis();
	        bannerView.loadAd();
	        return bannerView;
	    }
	    catch (Throwable e)
	    {
	        // Any failure while creating or loading the banner returns null instead of a view.
	        e.printStackTrace();
	        return null;
	    }
	}
	
    public void clearBanner()
	{
	    try
	    {
	        log("clearBanner");
	        if (bannerView != null)
	        {
	            // Auto-refresh is stopped and the listener detached before destroy, so the
	            // destroyed view stops reloading and no longer calls back into this adapter.
	            bannerView.setAutorefreshEnabled(false);
	            bannerView.setBannerAdListener(null);
	            ViewGroup parent = (ViewGroup) bannerView.getParent();
	            if (parent != null)
	                parent.removeView(bannerView);
	            bannerView.destroy();
	            
	            // The display event is only reported when a banner existed.
	            dismissTime = System.currentTimeMillis();
	            controller.adDisplayEvent(this);
	        }
	    }
	    catch (Throwable e)
	    {
	        e.printStackTrace();
	    }
            
        // Cleared even when teardown threw, so the next clearBanner does nothing.
        bannerView = null;
	}        

    private float getScreenDensity()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    public void onBannerLoaded(MoPubView banner)
    {
        try
        {
            log("onBannerLoaded");
            // Measured from the requestStartTime set in getBanner.
            responseTime = System.currentTimeMillis() - requestStartTime;
            info = MWAdTrackMoPub.getResponse(netID);
            
            // The load time is recorded as the display time. If the banner was cleared meanwhile,
            // Unity is not notified.
            displayTime = System.currentTimeMillis();
            if (bannerView == null)
                return;

            if (controller.unity && UnityAdControl.instance != null)
                UnityAdControl.instance.onBannerLoaded();
        }
        catch (Throwable e)
        {
        }
    }
    
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode)
    {
        try
        {
            if (errorCode != null)
                log("onBannerFailed:" + errorCode.toString());
            else
                log("onBannerFailed");
                
            responseTime = System.currentTimeMillis() - requestStartTime;
            // After a failure, auto-refresh is turned off so the view stops reloading.
            if (bannerView != null)
                bannerView.setAutorefreshEnabled(false);
    
            if (controller.unity && UnityAdControl.instance != null)
                UnityAdControl.instance.onBannerFailed();
        }
        catch (Throwable e)
        {
        }
    }
    
    @Override
    public void onBannerClicked(MoPubView bannerView)
    {
        clicked = true;
    }

    @Override
    public void onBannerExpanded(MoPubView bannerView)
    {
    }

    @Override
    public void onBannerCollapsed(MoPubView bannerView)
    {
    }
}
