/*
 * Interstitial whose view requests ads through CyrenoAdViewController, using the given hostname
 * and id. The constructor builds the inner view, sets its ad unit id, and then registers it with
 * the parent through setInterstitialView.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;

public final class CyrenoInterstitial extends MoPubInterstitial {
    private static final String DEFAULT_SERVER_HOSTNAME = "ads.adnetwork.example";
    private CyrenoInterstitialView moPubInterstitialView;

    public CyrenoInterstitial(Activity activity, String adUnitId, String serverHostname, String cyrenoId) {
        super(activity, adUnitId);
        moPubInterstitialView = new CyrenoInterstitialView(activity, serverHostname, cyrenoId);
        moPubInterstitialView.setAdUnitId(adUnitId);

        super.setInterstitialView(moPubInterstitialView);
    }
    
    /**
     * This is a non-static inner class, so each view keeps a reference to its enclosing
     * CyrenoInterstitial.
     */
    public final class CyrenoInterstitialView extends MoPubInterstitialView {
        private Context context;
    	
        public CyrenoInterstitialView(Context context, String serverHostname, String cyrenoId){
            super(context);
            // This replaces the controller set up by the parent constructor, so URL building goes
            // through the hostname and id passed in here.
            mAdViewController = new CyrenoAdViewController(context, this, serverHostname, cyrenoId);
            this.context = context;
            super.setAutorefreshEnabled(false);
        }
    }

	public String getBuildVersion() {
		return "5.0.1.21";
	}
}
