package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

/**
 * The host of the ad controller: gives it the activity and the sound state, hears of displays,
 * dismissals and rewards, and supplies the old-style internal ads.
 */
public interface MWActivity {

    Activity getActivity();

    boolean isSoundOn();

    void setCrashString(String crash, String extra);

    void adWasDisplayed();

    void adDismissed();

    void adRewarded();

    /**
     * Called just before an ad activity shows, so the host can ignore the stop and start it causes.
     */
    void setNoStartStop();

    int getMaxInternalAds();

    /**
     * The image resource id, click URL, kochava URL and backup URL of internal ad number nbr.
     */
    ArrayList<String> getInternalAdInfo(int nbr);

    int getInternalAdLayout();

    int getInternalAdLayoutId();

    int getInternalAdButton();

    void internalAdSkipAction(View skip);

}
