/*
 * Drives native ads through UnityAdControl on a host from BannerTest.startReady. Each flow
 * requests an ad, waits for isNativeAdReady, reads attributes and images, then displays, clicks
 * and finishes. The request object is a private field of UnityAdControl, so request reads it by
 * reflection to check its shown flag. Each of the first two tests ends with a new request that
 * succeeds. This shows that finishing, an image failure or a load failure each leave the host free
 * to ask again.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mopub.nativeads.NativeErrorCode;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A6: a native ad from the native tier, its text and images, impression, clicks and end. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    /**
     * Reads UnityAdControl's private nativeAdRequest from the host by reflection.
     */
    private static ACNativeAdRequest request(AdHost host) throws Exception {
        Field f = UnityAdControl.class.getDeclaredField("nativeAdRequest");
        f.setAccessible(true);
        return (ACNativeAdRequest) f.get(host.ads);
    }

    @Test
    public void aNativeAdLoadsShowsTakesClicksAndEnds() throws Exception {
        AdHost host = BannerTest.startReady();

        host.ads.requestNativeAd();
        host.ads.requestNativeAd(); // refused: the first is still in progress
        assertFalse(host.ads.isNativeAdError());
        host.idleUntil(() -> host.ads.isNativeAdReady());
        assertEquals("Native ad", host.ads.getNativeAdAttribute("Title"));
        assertEquals("A native ad for 0123456789abcdef0123456789abcde4", host.ads.getNativeAdAttribute("Text"));
        String icon = host.ads.getNativeAdAttribute("IconImageUrl");
        // The icon attribute is a file URI, and the icon bytes must equal that file's content.
        assertArrayEquals(Files.readAllBytes(Paths.get(URI.create(icon))), host.ads.getNativeAdIconImage());
        // no privacy icon URL: MoPub's own icon, as PNG
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(host.ads.getNativeAdPrivacyImage(), 4));

        ACNativeAdRequest request = request(host);
        host.ads.readyToDisplayNativeAd();
        assertTrue(request.shown);
        host.ads.clickOnNativeAd();
        // Robolectric hands back started intents in order, so each click is checked against the
        // next intent after it.
        Intent click = shadowOf(host.game.get()).getNextStartedActivity();
        assertEquals("https://www.example.com/ad", click.getDataString());
        host.ads.clickOnNativePrivacy();
        Intent privacy = shadowOf(host.game.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://www.example.com/privacy", privacy.getDataString());

        // The last call is the logged end event, which records clicked as Y because of the click
        // above.
        host.ads.nativeDisplayAdFinished();
        String event = host.calls.get(host.calls.size() - 1);
        assertTrue(event, event.contains("{\"key\":\"td_session_event\",\"value\":\"NativeAd\"}")
                && event.contains("{\"key\":\"source\",\"value\":\"MoPubNative\"}") && event.contains("{\"key\":\"clicked\",\"value\":\"Y\"}"));
        // A fresh request succeeds, so finishing released the old one.
        host.ads.requestNativeAd();
        host.idleUntil(() -> host.ads.isNativeAdReady());
    }

    @Test
    public void aFailedImageDownloadOrLoadIsAnErrorThatFreesTheRequest() throws Exception {
        AdHost host = BannerTest.startReady();

        host.ads.requestNativeAd();
        // With the downloaded files gone, the request ends in error instead of ready.
        for (File f : RuntimeEnvironment.getApplication().getCacheDir().listFiles()) f.delete(); // the icon is gone
        host.idleUntil(() -> host.ads.isNativeAdError());
        assertFalse(host.ads.isNativeAdReady());

        host.ads.requestNativeAd();
        // A new request clears the error flag at once; the no-fill then told straight to the
        // adapter's listener method sets it again.
        assertFalse(host.ads.isNativeAdError());
        ((MWMoPubNativeAdapter) host.controller().getSourcesByName().get("MoPubNative")).onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
        assertTrue(host.ads.isNativeAdError());

        host.ads.requestNativeAd();
        host.idleUntil(() -> host.ads.isNativeAdReady());
    }

    @Test
    public void attributesAreTheAdsGettersByNameAndEmptyOtherwise() throws Exception {
        AdHost host = BannerTest.startReady();
        assertEquals("", host.ads.getNativeAdAttribute("Title")); // no request
        host.ads.requestNativeAd();
        host.idleUntil(() -> host.ads.isNativeAdReady());

        String[][] table = {{"CallToAction", "Open"}, {"ClickDestinationUrl", "https://www.example.com/ad"},
                {"PrivacyInformationIconClickThroughUrl", "https://www.example.com/privacy"},
                {"MainImageUrl", ""}, // the layout has no main image, so none was asked for
                {"PrivacyInformationIconImageUrl", ""}, {"Colour", ""}};
        // The attribute name is the assertion message; names with no matching getter, such as
        // Colour, give an empty string.
        for (String[] row : table) assertEquals(row[0], row[1], host.ads.getNativeAdAttribute(row[0]));
    }
}
