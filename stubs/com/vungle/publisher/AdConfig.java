// Stand-in for Vungle's AdConfig: how one ad is played.
package com.vungle.publisher;

public class AdConfig {
    private boolean backButtonImmediatelyEnabled;

    public void setBackButtonImmediatelyEnabled(boolean enabled) {
        backButtonImmediatelyEnabled = enabled;
    }
}
