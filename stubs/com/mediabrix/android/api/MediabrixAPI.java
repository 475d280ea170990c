// Stand-in for the MediaBrix SDK: loading a zone makes it ready, a ready zone is shown and then
// closed; each answer comes later, on the main looper, to the listener given at initialisation.
package com.mediabrix.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class MediabrixAPI {
    private static final MediabrixAPI instance = new MediabrixAPI();
    private IAdEventsListener listener;
    private final Set<String> readyZones = new HashSet<String>();

    public static void setDebug(boolean debug) {
    }

    public static MediabrixAPI getInstance() {
        return instance;
    }

    public void initialize(Context context, String baseUrl, String appId, IAdEventsListener adEventsListener) {
        listener = adEventsListener;
    }

    public void onResume(Context context) {}
    public void onPause(Context context) {}

    public void load(Context context, final String zone) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                readyZones.add(zone);
                listener.onAdReady(zone);
            }
        });
    }

    public void show(Context context, final String zone) {
        if (!readyZones.remove(zone))
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onAdShown(zone);
                listener.onAdClosed(zone);
            }
        });
    }
}
