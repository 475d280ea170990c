// Stand-in for Millennial Media's BidRequestErrorStatus, why a bid failed.
package com.millennialmedia;

public class BidRequestErrorStatus {
    private final String description;

    public BidRequestErrorStatus(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
