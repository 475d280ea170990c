// Stand-in for the Chartboost SDK. Start-up reports didInitialize; caching a location fills it; a
// cached ad is there until shown; a show the delegate allows displays, (for a rewarded video)
// completes with a reward of 1, dismisses and closes. Every answer comes later, on the main looper,
// to the one delegate set.
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
    private static ChartboostDelegate delegate;
    private static final Set<String> interstitials = new HashSet<String>();
    private static final Set<String> rewardedVideos = new HashSet<String>();

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static String getSDKVersion() {
        return "stand-in";
    }

    /**
     * Ignored here; the SDK limits its data collection when this is true.
     */
    public static void restrictDataCollection(Context context, boolean restrict) {
    }

    /**
     * Ignored here: a shown ad is never cached again, whereas the SDK with auto-caching on fetches
     * the next one itself.
     */
    public static void setAutoCacheAds(boolean autoCache) {
    }

    public static void setShouldPrefetchVideoContent(boolean prefetch) {
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        post(new Runnable() {
            public void run() {
                if (delegate != null)
                    delegate.didInitialize();
            }
        });
    }

    public static void onCreate(Activity activity) {}
    public static void onStart(Activity activity) {}
    public static void onResume(Activity activity) {}
    public static void onPause(Activity activity) {}
    public static void onStop(Activity activity) {}

    // No Chartboost ad is on screen to take the back press.
    public static boolean onBackPressed() {
        return false;
    }

    public static void cacheInterstitial(final String location) {
        post(new Runnable() {
            public void run() {
                interstitials.add(location);
                delegate.didCacheInterstitial(location);
            }
        });
    }

    public static void cacheRewardedVideo(final String location) {
        post(new Runnable() {
            public void run() {
                rewardedVideos.add(location);
                delegate.didCacheRewardedVideo(location);
            }
        });
    }

    public static boolean hasInterstitial(String location) {
        return interstitials.contains(location);
    }

    public static boolean hasRewardedVideo(String location) {
        return rewardedVideos.contains(location);
    }

    public static void showInterstitial(final String location) {
        post(new Runnable() {
            public void run() {
                if (!interstitials.contains(location) || !delegate.shouldDisplayInterstitial(location))
                    return;
                interstitials.remove(location);
                delegate.didDisplayInterstitial(location);
                delegate.didDismissInterstitial(location);
                delegate.didCloseInterstitial(location);
            }
        });
    }

    public static void showRewardedVideo(final String location) {
        post(new Runnable() {
            public void run() {
                if (!rewardedVideos.contains(location) || !delegate.shouldDisplayRewardedVideo(location))
                    return;
                rewardedVideos.remove(location);
                delegate.willDisplayVideo(location);
                delegate.didCompleteRewardedVideo(location, 1);
                delegate.didDismissRewardedVideo(location);
                delegate.didCloseRewardedVideo(location);
            }
        });
    }
}
