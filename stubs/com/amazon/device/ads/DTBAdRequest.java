// Stand-in for Amazon's DTB bid request: each slot gets a bid, at price point 1, answered later on
// the main looper as keywords "amzn_b:<bid id>,amznp:1".
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
    private static int bids;
    private DTBAdSize[] sizes;

    public void setSizes(DTBAdSize... adSizes) {
        sizes = adSizes;
    }

    public void loadAd(final DTBAdCallback callback) {
        final StringBuilder keywords = new StringBuilder();
        for (DTBAdSize size : sizes) {
            bids++;
            if (keywords.length() > 0)
                keywords.append(",");
            keywords.append("amzn_b:").append(size.slotUUID).append("-").append(bids).append(",amznp:1");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onSuccess(new DTBAdResponse(keywords.toString()));
            }
        });
    }
}
