// Stand-in for MoPub's StaticNativeAd: the text, image URLs and links of a static native ad. A
// click opens the click destination.
package com.mopub.nativeads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public abstract class StaticNativeAd extends BaseNativeAd {
    protected Context context;
    protected String title, text, callToAction, mainImageUrl, iconImageUrl, clickDestinationUrl;
    protected String privacyInformationIconImageUrl, privacyInformationIconClickThroughUrl;

    public String getTitle() { return title; }
    public String getText() { return text; }
    public String getCallToAction() { return callToAction; }
    public String getMainImageUrl() { return mainImageUrl; }
    public String getIconImageUrl() { return iconImageUrl; }
    public String getClickDestinationUrl() { return clickDestinationUrl; }
    public String getPrivacyInformationIconImageUrl() { return privacyInformationIconImageUrl; }
    public String getPrivacyInformationIconClickThroughUrl() { return privacyInformationIconClickThroughUrl; }

    public void recordImpression(View view) {
        notifyAdImpressed(view);
    }

    public void handleClick(View view) {
        notifyAdClicked(view);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickDestinationUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
