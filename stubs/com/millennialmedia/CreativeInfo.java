// Stand-in for Millennial Media's CreativeInfo: the loaded creative and where it came from.
package com.millennialmedia;

public class CreativeInfo {
    private final String creativeId, demandSource;

    CreativeInfo(String creativeId, String demandSource) {
        this.creativeId = creativeId;
        this.demandSource = demandSource;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getDemandSource() {
        return demandSource;
    }
}
