// Stand-in for Audience Network's CacheFlag: what to cache before an interstitial counts as loaded.
package com.facebook.ads;

public enum CacheFlag {
    ALL
}
