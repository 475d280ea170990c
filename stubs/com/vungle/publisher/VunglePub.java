// Stand-in for the Vungle SDK. Initialisation succeeds; loading a placement makes it playable and
// reports it available; a played ad starts and ends as a completed view without a click. Every
// answer comes later, on the main looper, to the event listeners set.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VunglePub {
    public static final String VERSION = "stand-in";

    private static final VunglePub instance = new VunglePub();
    private final List<VungleAdEventListener> listeners = new ArrayList<VungleAdEventListener>();
    private final Set<String> playable = new HashSet<String>();
    private boolean initialized;

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static VunglePub getInstance() {
        return instance;
    }

    public void init(Context context, String appId, String[] placements, final VungleInitListener initListener) {
        post(new Runnable() {
            public void run() {
                initialized = true;
                initListener.onSuccess();
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void clearAndSetEventListeners(VungleAdEventListener... eventListeners) {
        listeners.clear();
        listeners.addAll(Arrays.asList(eventListeners));
    }

    public boolean isAdPlayable(String placementReferenceId) {
        return playable.contains(placementReferenceId);
    }

    public void loadAd(final String placementReferenceId) {
        post(new Runnable() {
            public void run() {
                playable.add(placementReferenceId);
                for (VungleAdEventListener l : listeners)
                    l.onAdAvailabilityUpdate(placementReferenceId, true);
            }
        });
    }

    /**
     * The config is ignored here; in the Vungle SDK it sets how the ad plays.
     */
    public void playAd(final String placementReferenceId, AdConfig config) {
        if (!playable.remove(placementReferenceId))
            return;
        post(new Runnable() {
            public void run() {
                for (VungleAdEventListener l : listeners) {
                    l.onAdStart(placementReferenceId);
                    l.onAdEnd(placementReferenceId, true, false);
                }
            }
        });
    }

    /**
     * Both are empty here; the Vungle SDK uses them to follow the activity's lifecycle.
     */
    public void onPause() {}
    public void onResume() {}
}
