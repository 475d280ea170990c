/*
 * Feeds MoPub AdResponse objects to MWAdTrackMoPub.trackResponse and reads them back with
 * getResponse. The checks cover the text MWMoPubAdInfo builds from the response fields and the
 * click URL's query parameters. The read that returns an entry also removes it, and a VAST body,
 * escaped or not, turns both ad types into vast. A later non-VAST response for the same unit drops
 * the entry.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mopub.network.AdResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A15: MWAdTrackMoPub keeps what MoPub's responses tell, once per ad unit, as the params' trackmopub asks. */
@RunWith(RobolectricTestRunner.class)
public class MoPubTrackingTest {
    /**
     * Its query parameters become the trailing lines of the text, with bidder_name's %20 decoded
     * to a space.
     */
    private static final String CLICK = "https://ads.example.com/click?ad_domain=game.example&bidder_name=Bidder%20One"
            + "&bid_price=1.25&charge_price=0.90&auction_time=120&creative_id=c7";

    @Test
    public void marketplaceAndVastResponsesAreKeptForOneReadAndOthersDropTheEntry() throws Exception {
        AdHost host = AdHost.start("assets://adparams.json").awaitParams(); // trackmopub 1
        host.idleUntil(() -> host.controller().ready);

        MWAdTrackMoPub.trackResponse(new AdResponse("unit1", "html", "html-full", "marketplace", "<html></html>", "dsp9", CLICK, null));
        MWMoPubAdInfo info = MWAdTrackMoPub.getResponse("unit1");
        assertEquals("Ad unit: unit1\nAd type: html\nFull ad type: html-full\nNetwork type: marketplace\nDSP creative id: dsp9"
                + "\nAd domain: game.example\nBidder: Bidder One\nBid price: 1.25\nCharge price: 0.90\nAuction time: 120\nCreative id: c7",
                info.toString());
        assertNull(MWAdTrackMoPub.getResponse("unit1"));

        MWAdTrackMoPub.trackResponse(new AdResponse("unit2", "rewarded_video", "rewarded", null, "&lt;VAST version=\"3.0\"&gt;", null, null, null));
        MWAdTrackMoPub.trackResponse(new AdResponse("unit3", "rewarded_video", "rewarded", null, "<VAST version=\"3.0\">", null, null, null));
        // Same unit, now with an html body: unit3's VAST entry is dropped.
        MWAdTrackMoPub.trackResponse(new AdResponse("unit3", "html", "html", null, "<html></html>", null, null, null));
        assertEquals("Ad unit: unit2\nAd type: vast\nFull ad type: vast", MWAdTrackMoPub.getResponse("unit2").toString());
        assertNull(MWAdTrackMoPub.getResponse("unit3"));
    }
}
