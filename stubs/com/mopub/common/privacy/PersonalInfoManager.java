// Stand-in for MoPub's PersonalInfoManager: holds whether the user gave consent.
package com.mopub.common.privacy;

public class PersonalInfoManager {
    private boolean consent;

    public void grantConsent() {
        consent = true;
    }

    public void revokeConsent() {
        consent = false;
    }
}
