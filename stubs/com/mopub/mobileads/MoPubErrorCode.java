// Stand-in for MoPub's MoPubErrorCode (customised build with MBW_NO_CONTENT).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NETWORK_NO_FILL, MBW_NO_CONTENT, EXPIRED
}
