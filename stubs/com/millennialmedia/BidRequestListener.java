// Stand-in for Millennial Media's BidRequestListener.
package com.millennialmedia;

public interface BidRequestListener {
    void onRequestSucceeded(String price);
    void onRequestFailed(BidRequestErrorStatus status);
}
