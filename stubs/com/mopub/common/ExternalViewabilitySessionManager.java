// Stand-in for MoPub's ExternalViewabilitySessionManager: only its vendor names are used.
package com.mopub.common;

public class ExternalViewabilitySessionManager {
    public enum ViewabilityVendor { AVID, MOAT }
}
