/*
 * Loads MoPub native ads on behalf of ACNativeAdRequest objects; the interstitial-style request,
 * isAdReady and display always return false. It shares the SDK init flags with MWMoPubAdapter, so
 * whichever adapter starts first initializes the SDK. getNative accepts one outstanding request,
 * held in adRequest, and builds the MoPubNative request on the UI thread. The asset set depends on
 * whether the request has a main image. onNativeLoad and onNativeFail fill in or fail the request,
 * then clear adRequest so another can start. Both callbacks also restore the default uncaught
 * exception handler captured at init if it has been replaced.
 */
package com.cyreno.advertising;

import android.os.Build;
import android.os.Looper;

import com.mopub.common.ExternalViewabilitySessionManager;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;

import java.util.EnumSet;
import java.util.HashMap;

import org.json.JSONObject;

public class MWMoPubNativeAdapter extends MWAdNetAdapter implements MoPubNative.MoPubNativeNetworkListener
{
    /**
     * Captured in adapterInit; both load callbacks put it back if the process-wide default has
     * been changed since.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * The single outstanding request. While it is non-null, getNative refuses new requests, and
     * both callbacks clear it.
     */
    private ACNativeAdRequest adRequest;

    private MWMoPubAdInfo info;
    
    public void adapterInit(JSONObject json)
    {
        netName = "MoPub";

        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Here the id must be exactly 32 characters, otherwise only a config error is logged.
        if (netID.length() != 32)
            controller.logConfigError("netid may be the wrong length source: " + sourceName);
        
        if (Build.VERSION.SDK_INT < 16)
        {
            unusable = true;
            return;
        }
    }

    public String getSDKVersion()
    {
        try
        {
            Class<?> cl = Class.forName ("com.mopub.common.MoPub");
            return (String)(cl.getField("SDK_VERSION").get(cl));
        }
        catch (Throwable e)
        {
            return "Unknown";
        }
    }

    public boolean startNet()
    {
        // Uses MWMoPubAdapter's static flags, so the SDK is initialized once across both adapter
        // types. Unlike the interstitial adapter, no rewarded listener is registered.
        if (MWMoPubAdapter.initialized)
            return true;

        MWMoPubAdapter.initialized = true;
        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(netID).build();
        MoPub.initializeSdk(activity, sdkConfiguration, initSdkListener());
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
                    if (controller.consentObtained)
                        pm.grantConsent();

                    if (!controller.MoPubMOAT)
                        MoPub.disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor.MOAT);

                    if (!controller.MoPubAVID)
                        MoPub.disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor.AVID);

                    // Sets the flag that both adapters check before loading.
                    MWMoPubAdapter.sdkReady = true;
                }
                catch (Throwable e)
                {
                    controller.logCriticalError("MoPub post initilization failed ",e);
                }
            }
        };
    }

    @Override
    public boolean supportsNative()
    {
        return true;
    }
    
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

    /**
     * Native ads are served only through getNative, so the generic request, isAdReady and display
     * paths are rejected.
     */
    public boolean request()
    {
        return false;
    }
    
    public boolean isAdReady()
    {
        return false;
    }

    public boolean display()
    {
        return false;
    }
        
    private void getNativeOnUIThread()
    {
        // Runs finishGetNative on the UI thread; exceptions are logged instead of propagating.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    finishGetNative();
                }
                catch (Throwable e)
                {
                    controller.logCriticalError("Exception getnativeOnUIThread", e);
                }
            }
        });
    }

    private void finishGetNative()
    {   
        // The renderer uses the view binder that getNative created on the request through
        // createViewBinder.
        MoPubNative mpn = new MoPubNative(adRequest.activity, netID, this);     
        mpn.registerAdRenderer(new MoPubStaticNativeAdRenderer(adRequest.vb));

        EnumSet<RequestParameters.NativeAdAsset> asset;
        // A mainImageId of 0 means the layout has no main image, so MAIN_IMAGE is left out of the
        // requested assets.
        if (adRequest.mainImageId == 0)
        {
            asset = EnumSet.of(RequestParameters.NativeAdAsset.TITLE, RequestParameters.NativeAdAsset.TEXT, RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT, 
                        RequestParameters.NativeAdAsset.ICON_IMAGE);
        }
        else
        {
            asset = EnumSet.of(RequestParameters.NativeAdAsset.TITLE, RequestParameters.NativeAdAsset.TEXT, RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT, 
                        RequestParameters.NativeAdAsset.MAIN_IMAGE, RequestParameters.NativeAdAsset.ICON_IMAGE);
        }
                    
        RequestParameters rp = new RequestParameters.Builder().keywords(keywords).desiredAssets(asset).build();
        // Start time for the responseTime computed in both callbacks.
        requestStartTime = System.currentTimeMillis();
        mpn.makeRequest(rp);
    }
   
    public boolean getNative(ACNativeAdRequest req)
    {
        // When the SDK is not ready, the request (if given) is marked as errored and false is
        // returned.
        if (!MWMoPubAdapter.sdkReady)
        {
            log("MoPub sdk not ready");
            if (req != null)
                req.error = true;
            return false;       
        }
        if (adRequest != null)
        {
            log("only 1 native ad request can be outstanding at a time");
            req.error = true;
            return false;
        }

        // The response details are cleared and the request's flags reset before it becomes the
        // outstanding one.
        info = null;

        req.nativeAdapter = this;
        req.createViewBinder();
        req.ready = false;
        req.error = false;

        adRequest = req;
         
        // Builds the request directly when already on the main thread; otherwise it posts to the
        // UI thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
            finishGetNative();
        else
            getNativeOnUIThread();
        return true;
    }
    
    /**
     * Called when a native ad finishes displaying; it reports the request's click state and the
     * dismiss time to the controller.
     */
    public void nativeDisplayFinished(ACNativeAdRequest req)
    {
        dismissTime = System.currentTimeMillis();
        clicked = req.clicked; 
        controller.adDisplayEvent(this);
    }

    /**
     * Finds the serving network by searching the lowercased class name of the underlying ad, then
     * of the renderer, for known names, and defaults to "MoPub". For example, a class named
     * FacebookNativeAd gives "facebooknativead" and so "Facebook". Any exception keeps the value
     * found so far.
     */
    private String getNetworkName(NativeAd ad)
    {
        String network = "MoPub";
        
        try
        {
            String fullname = ad.getBaseNativeAd().getClass().getSimpleName().toLowerCase();
            if (fullname.indexOf("facebook") >= 0)
                network = "Facebook";
            else if (fullname.indexOf("millennial") >= 0)
                network = "Millennial Media";            
            else if (fullname.indexOf("flurry") >= 0)
                network = "Flurry";
            else
            {
                fullname = ad.getMoPubAdRenderer().getClass().getSimpleName().toLowerCase();
                if (fullname.indexOf("facebook") >= 0)
                    network = "Facebook";
                else if (fullname.indexOf("millennial") >= 0)
                    network = "Millennial Media";            
                else if (fullname.indexOf("flurry") >= 0)
                    network = "Flurry";
           }
        }
        catch (Throwable e)
        {
        }

        return network;        
    }
    
    public void onNativeLoad(NativeAd ad)
    {
        try
        {
            responseTime = System.currentTimeMillis() - requestStartTime;
            
            String network = getNetworkName(ad); 
            log("onNativeLoad network=" + network);
          
            // Restores the captured handler only if one was captured and it is no longer the
            // default.
            if (defaultExceptionHandler != null && defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler())
            {
                log("restoring default exception handler");
                Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
            }

            info = MWAdTrackMoPub.getResponse(netID);

            if (adRequest != null)
            {
                // Resets the display flags before marking the request ready and attaching the ad;
                // the request itself then receives the ad's events.
                adRequest.shown = false;
                adRequest.clicked = false;
                adRequest.finished = false;
                adRequest.adNetwork = network; 
                adRequest.ready = true;
                adRequest.nativeAd = ad;

                ad.setMoPubNativeEventListener(adRequest);

                adRequest.nativeAdReady();
                
                if (controller.unity)
                    UnityAdControl.instance.loadNativeImages();
            }
            // Cleared whether or not a request was pending, which lets the next getNative proceed.
            adRequest = null;       
        }
        catch (Throwable e)
        {
            controller.logCriticalError("Exception in onNativeLoad", e);
        }
    }
    
    public void onNativeFail(NativeErrorCode errorCode)
    {
        try
        {
            responseTime = System.currentTimeMillis() - requestStartTime;

            log("onNativeFail: " + errorCode.toString());

            if (defaultExceptionHandler != null && defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler())
            {
                log("restoring default exception handler");
                Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
            }
        
            if (adRequest != null)
            {   
                adRequest.error = true; 
                adRequest.nativeAdError();
            }
            
            adRequest = null;
        
            // Outside test mode each failure uses up one attempt. For example, with attempts at 1
            // a failure leaves 0, which sets enabled to false and calls disableAdapter.
            if (!testMode)
            {
                attempts--;
                if (attempts < 1)
                    enabled = false;
            }
        
            if (!testMode && attempts < 1)
                disableAdapter();
        
        }
        catch (Throwable ex)
        {
            controller.logCriticalError("Exception in onNativeFail", ex);
        }
    
    }

}
