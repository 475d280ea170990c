// Stand-in for Amazon's DTB bid response: the keywords a MoPub request carries for the bid.
package com.amazon.device.ads;

public class DTBAdResponse {
    private final String moPubKeywords;

    DTBAdResponse(String moPubKeywords) {
        this.moPubKeywords = moPubKeywords;
    }

    public String getMoPubKeywords() {
        return moPubKeywords;
    }
}
