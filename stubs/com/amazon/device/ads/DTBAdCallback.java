// Stand-in for Amazon's DTB bid callback.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);
    void onSuccess(DTBAdResponse adResponse);
}
