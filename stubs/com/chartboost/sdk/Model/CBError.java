// Stand-in for Chartboost's CBError: the impression and click error kinds.
package com.chartboost.sdk.Model;

public class CBError {
    public enum CBImpressionError { NO_AD_FOUND, INTERNAL }

    public enum CBClickError { URI_INVALID, INTERNAL }
}
