package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;

import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.ViewBinder;

/**
 * One native ad request. The seven view ids are those of the layout the ad is bound to; the native
 * source fills in the ad and the flags, and the request then listens for the ad's impression and
 * click.
 */
public class ACNativeAdRequest implements NativeAd.MoPubNativeEventListener {
    public int layoutId;
    public int titleId;
    public int textId;
    public int mainImageId;
    public int iconImageId;
    public int callToActionId;
    public int privacyIconId;

    public boolean ready;
    public boolean error;
    public boolean shown;
    public boolean clicked;
    public boolean finished;

    public Activity activity;
    public String adNetwork;
    public NativeAd nativeAd;
    public MWAdNetAdapter nativeAdapter;
    public ViewBinder vb;

    public ACNativeAdRequest(int layoutId, int titleId, int textId, int mainImageId, int iconImageId, int callToActionId, int privacyIconId) {
        this.layoutId = layoutId;
        this.titleId = titleId;
        this.textId = textId;
        this.mainImageId = mainImageId;
        this.iconImageId = iconImageId;
        this.callToActionId = callToActionId;
        this.privacyIconId = privacyIconId;
    }

    public void createViewBinder() {
        vb = new ViewBinder.Builder(layoutId)
                .titleId(titleId)
                .textId(textId)
                .mainImageId(mainImageId)
                .iconImageId(iconImageId)
                .callToActionId(callToActionId)
                .privacyInformationIconImageId(privacyIconId)
                .build();
    }

    /**
     * Called by the native source once ready and nativeAd are set. Callers that poll the flags, as
     * UnityAdControl does, need nothing here; a subclass may override it to be told at once.
     */
    public void nativeAdReady() {
    }

    /**
     * Called by the native source once error is set; see nativeAdReady.
     */
    public void nativeAdError() {
    }

    /**
     * The host is done showing the ad; the source that supplied it reports the display.
     */
    public void displayFinished() {
        finished = true;
        if (nativeAdapter != null)
            nativeAdapter.nativeDisplayFinished(this);
    }

    @Override
    public void onImpression(View view) {
        shown = true;
    }

    @Override
    public void onClick(View view) {
        clicked = true;
    }
}
