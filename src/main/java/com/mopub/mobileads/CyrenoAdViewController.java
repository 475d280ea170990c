/*
 * Builds the ad request URL for a MoPubView. The shared URL generator takes the ad unit id,
 * keywords and location from the parent controller and targets the configured hostname. It appends
 * an mwid parameter only when the hostname contains adnetwork.example and the id is non-empty.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.text.TextUtils;

import com.mopub.mraid.MraidNativeCommandHandler;

/**
 * Ad view controller that builds ad URLs against a configurable server hostname.
 */
public final class CyrenoAdViewController extends AdViewController {
    private String serverHostname;
    private String cyrenoId;
    private WebViewAdUrlGenerator adUrlGenerator;

    public CyrenoAdViewController(Context context, MoPubView moPubView, String serverHostname, String cyrenoId) {
        super(context, moPubView);

        this.serverHostname = serverHostname;
        this.cyrenoId = cyrenoId;
        // The generator is created once here and reused by every generateAdUrl call, with
        // store-picture support read from the given context at construction.
        this.adUrlGenerator = new WebViewAdUrlGenerator(context.getApplicationContext(), 
        		MraidNativeCommandHandler.isStorePictureSupported(context));
    }

    @Override
    String generateAdUrl() {
    	// The parent getters are read on each call, so a changed ad unit id, keywords or location
    	// shows up in the next URL.
    	String adUrl = adUrlGenerator
                .withAdUnitId(super.getAdUnitId())
                .withKeywords(super.getKeywords())
                .withLocation(super.getLocation())
                .generateUrlString(getServerHostname());
    	
    	// Requests to the network's own servers also carry the mwid parameter.
    	if (getServerHostname().contains("adnetwork.example") && !TextUtils.isEmpty(cyrenoId)) {
            adUrl = new StringBuilder(adUrl).append("&mwid=").append(cyrenoId).toString();
        }
    	
        return adUrl;
    }
    
    private String getServerHostname() {
        // Only null falls back. A null hostname gives ads.mopub.com, which fails the
        // adnetwork.example check, so no mwid is added.
        return serverHostname != null ? serverHostname : "ads.mopub.com";
    }
}
