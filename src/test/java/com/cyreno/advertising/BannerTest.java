/*
 * Tests the banner path with params holding a MoPub banner tier and a MoPub native tier.
 * showBanner adds a RelativeLayout as the last child of the activity's content view, sets its
 * gravity from the position code, and holds a MoPubView that is resized once loaded. Calling
 * showBanner again only changes the gravity, and clearBanner detaches and empties the layout and
 * logs a Banner session event. Each step idles the main looper before the views are checked.
 */
package com.cyreno.advertising;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A5: the banner from the banner tier, placed by showBanner's position and cleared. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    /** Params as the game's: a banner tier and a native tier, each with its MoPub source. */
    static final String PARAMS = "{\"Options\":{\"appname\":\"Slots\",\"minadtime\":6},\"Sources\":["
            + "{\"name\":\"MoPubBanner\",\"class\":\"MWMoPubAdapter\",\"netid\":\"0123456789abcdef0123456789abcde3\"},"
            + "{\"name\":\"MoPubNative\",\"class\":\"MWMoPubNativeAdapter\",\"netid\":\"0123456789abcdef0123456789abcde4\"}],"
            + "\"Tiers\":[{\"name\":\"Banner\",\"priority\":1,\"banner\":1,\"sources\":[{\"name\":\"MoPubBanner\",\"weight\":100}]},"
            + "{\"name\":\"Native\",\"priority\":1,\"native\":1,\"sources\":[{\"name\":\"MoPubNative\",\"weight\":100}]}]}";

    /**
     * Waits for both the controller's ready flag and the MoPub adapter's static sdkReady;
     * InternalAdTest starts from here too.
     */
    static AdHost startReady() throws Exception {
        AdHost host = AdHost.start(AdHost.serve("game.json", PARAMS)).awaitParams();
        host.idleUntil(() -> host.controller().ready && MWMoPubAdapter.sdkReady);
        return host;
    }

    private static ViewGroup content(AdHost host) {
        return host.game.get().findViewById(android.R.id.content);
    }

    /**
     * The banner layout is taken to be the content view's last child, or null when that child is
     * not a RelativeLayout.
     */
    private static RelativeLayout bannerLayout(AdHost host) {
        ViewGroup content = content(host);
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof RelativeLayout ? (RelativeLayout) last : null;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void showBannerPlacesLoadsAndResizesTheBannerAndClearBannerRemovesItAndLogsIt() throws Exception {
        AdHost host = startReady();

        host.ads.showBanner(5);
        shadowOf(getMainLooper()).idle();
        RelativeLayout layout = bannerLayout(host);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, layout.getGravity());
        MoPubView banner = (MoPubView) layout.getChildAt(0);
        // loaded at 320x50 dp, then sized by the density (2 at xhdpi)
        host.idleUntil(() -> banner.getLayoutParams().width == 640);
        // The height follows the same scaling, 50 dp becoming 100 pixels.
        assertEquals(100, banner.getLayoutParams().height);

        host.ads.showBanner(0);
        shadowOf(getMainLooper()).idle();
        assertEquals(Gravity.TOP | Gravity.LEFT, layout.getGravity());
        // A second showBanner reuses the layout and the same MoPubView and only changes the
        // gravity.
        assertSame(banner, layout.getChildAt(0));

        host.ads.clearBanner();
        shadowOf(getMainLooper()).idle();
        assertNull(layout.getParent());
        assertEquals(0, layout.getChildCount());
        // The logged event is the last call the game received, and it names the Banner session
        // event and the MoPubBanner source.
        String event = host.calls.get(host.calls.size() - 1);
        assertTrue(event, event.startsWith("logAdData ") && event.contains("{\"key\":\"td_session_event\",\"value\":\"Banner\"}")
                && event.contains("{\"key\":\"source\",\"value\":\"MoPubBanner\"}"));
    }

    @Test
    public void eachPositionGivesItsGravityAndOthersTopLeft() throws Exception {
        // Positions 0 to 6 cover the top, center and bottom placements; 7 and -1 fall back to top
        // left, like 0.
        int[][] table = {
                {0, Gravity.TOP | Gravity.LEFT}, {1, Gravity.TOP | Gravity.CENTER_HORIZONTAL}, {2, Gravity.TOP | Gravity.RIGHT},
                {3, Gravity.CENTER}, {4, Gravity.BOTTOM | Gravity.LEFT}, {5, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL},
                {6, Gravity.BOTTOM | Gravity.RIGHT}, {7, Gravity.TOP | Gravity.LEFT}, {-1, Gravity.TOP | Gravity.LEFT}};
        AdHost host = startReady();
        // The one host is reused, so each showBanner repositions the single layout found as the
        // last child.
        for (int[] row : table) {
            host.ads.showBanner(row[0]);
            shadowOf(getMainLooper()).idle();
            assertEquals("position " + row[0], row[1], bannerLayout(host).getGravity());
        }
    }
}
