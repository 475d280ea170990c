// Stand-in for MoPub's MoPubNative: a request is answered later, on the main looper, with a static
// native ad holding the desired assets. Its icon and main image are PNG files written to the app's
// cache directory, so their file: URLs can be read here.
package com.mopub.nativeads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.cyreno.advertising.MWAdTrackMoPub;
import com.mopub.network.AdResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MoPubNative {
    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);
        void onNativeFail(NativeErrorCode errorCode);
    }

    static class MoPubStaticNativeAd extends StaticNativeAd {
    }

    private final Context context;
    private final String adUnitId;
    private final MoPubNativeNetworkListener listener;
    private MoPubStaticNativeAdRenderer renderer;

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer adRenderer) {
        renderer = adRenderer;
    }

    /**
     * The keywords in params go unused here, and no request ever fails; the MoPub SDK sends
     * keywords with the request and reports failures through onNativeFail.
     */
    public void makeRequest(RequestParameters params) {
        final MoPubStaticNativeAd ad = new MoPubStaticNativeAd();
        ad.context = context;
        ad.clickDestinationUrl = "https://www.example.com/ad";
        ad.privacyInformationIconClickThroughUrl = "https://www.example.com/privacy";
        if (params.desiredAssets.contains(RequestParameters.NativeAdAsset.TITLE))
            ad.title = "Native ad";
        if (params.desiredAssets.contains(RequestParameters.NativeAdAsset.TEXT))
            ad.text = "A native ad for " + adUnitId;
        if (params.desiredAssets.contains(RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT))
            ad.callToAction = "Open";
        if (params.desiredAssets.contains(RequestParameters.NativeAdAsset.ICON_IMAGE))
            ad.iconImageUrl = writeImage("mopub-native-icon.png", 64, 64);
        if (params.desiredAssets.contains(RequestParameters.NativeAdAsset.MAIN_IMAGE))
            ad.mainImageUrl = writeImage("mopub-native-main.png", 320, 180);
        final AdResponse response = new AdResponse(adUnitId, "json", "static-native", null, null, null, null, null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                MWAdTrackMoPub.trackResponse(response);
                listener.onNativeLoad(new NativeAd(ad, renderer));
            }
        });
    }

    private String writeImage(String name, int width, int height) {
        File file = new File(context.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return null;
        }
        return file.toURI().toString();
    }
}
