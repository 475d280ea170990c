/*
 * Callbacks an adapter sends to its listener: request outcome, click, dismissal, reward and
 * display timeout, plus logging and crash data.
 */
package com.cyreno.advertising;

public interface UnityAdControlListener {

    void adCrashData(String className, String data);

    void adParamsReady();

    void adRewarded();

    void adDismissed();

    void requestSuccess();

    void requestError();

    void adClick(String adNetwork, String source, String data);

    void logAdData(String data);

    void logEvent(String type, String data);

    void adDisplayTimeout();

}
