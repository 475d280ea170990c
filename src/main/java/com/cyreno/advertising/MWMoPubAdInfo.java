package com.cyreno.advertising;

/**
 * What MWAdTrackMoPub kept of one MoPub ad response for an ad unit: the ad and network type and,
 * for marketplace responses, the auction details read from the tracking URL.
 */
public class MWMoPubAdInfo {
    public String adUnit;
    public String adType;
    public String fullAdType;
    public String networkType;
    public String dspCreativeID;
    public String adDomain;
    public String bidderName;
    public String bidPrice;
    public String chargePrice;
    public String auctionTime;
    public String createiveID;

    public MWMoPubAdInfo(String adUnit) {
        this.adUnit = adUnit;
    }

    /**
     * One "name: value" line per known field, starting with the ad unit, for example
     * "Ad unit: abc\nAd type: vast".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Ad unit: " + adUnit);
        addLine(sb, "Ad type", adType);
        addLine(sb, "Full ad type", fullAdType);
        addLine(sb, "Network type", networkType);
        addLine(sb, "DSP creative id", dspCreativeID);
        addLine(sb, "Ad domain", adDomain);
        addLine(sb, "Bidder", bidderName);
        addLine(sb, "Bid price", bidPrice);
        addLine(sb, "Charge price", chargePrice);
        addLine(sb, "Auction time", auctionTime);
        addLine(sb, "Creative id", createiveID);
        return sb.toString();
    }

    private static void addLine(StringBuilder sb, String name, String value) {
        if (value != null)
            sb.append("\n").append(name).append(": ").append(value);
    }
}
