// Stand-in for Audience Network's BuildConfig: the SDK version the adapter was built against.
package com.facebook.ads;

public final class BuildConfig {
    public static final String VERSION_NAME = "4.99.3";
}
