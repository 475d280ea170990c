// Stand-in for Vungle's VungleAdEventListener.
package com.vungle.publisher;

public interface VungleAdEventListener {
    void onAdStart(String placementReferenceId);
    void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked);
    void onUnableToPlayAd(String placementReferenceId, String reason);
    void onAdAvailabilityUpdate(String placementReferenceId, boolean isAdAvailable);
}
