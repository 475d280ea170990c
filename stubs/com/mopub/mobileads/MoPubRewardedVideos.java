// Stand-in for MoPub's MoPubRewardedVideos (customised build that takes the ad server host). A load
// is answered with a VAST video for the ad unit; a shown video starts, completes and closes. Every
// answer comes later, on the main looper, to the one listener set.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyreno.advertising.MWAdTrackMoPub;
import com.mopub.common.MoPubReward;
import com.mopub.network.AdResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoPubRewardedVideos {
    private static MoPubRewardedVideoListener listener;
    private static final Set<String> loaded = new HashSet<String>();

    public static void setRewardedVideoListener(MoPubRewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    public static void loadRewardedVideo(String adUnitId) {
        loadRewardedVideo(adUnitId, "ads.mopub.com", null);
    }

    public static void loadRewardedVideo(final String adUnitId, String serverHostname, String keywords) {
        Log.i("MoPub", "Loading rewarded video " + adUnitId + " from " + serverHostname);
        final AdResponse response = new AdResponse(adUnitId, "rewarded_video", "vast", null,
                "<VAST version=\"3.0\"></VAST>", null, null, null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                MWAdTrackMoPub.trackResponse(response);
                loaded.add(adUnitId);
                if (listener != null)
                    listener.onRewardedVideoLoadSuccess(adUnitId);
            }
        });
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return loaded.contains(adUnitId);
    }

    public static void showRewardedVideo(final String adUnitId) {
        if (!loaded.remove(adUnitId))
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null)
                    return;
                listener.onRewardedVideoStarted(adUnitId);
                listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward());
                listener.onRewardedVideoClosed(adUnitId);
            }
        });
    }
}
