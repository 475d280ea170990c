/*
 * Robolectric tests of the deep-link activity. Each test launches the activity with an intent and
 * may hand it later intents. It then checks the last message captured by UnityMessages, which is
 * addressed to DeepLinkReceiver.URLOpened and carries the URL text.
 */
package com.cyreno.deeplink.MWDeepLinker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.net.Uri;

import com.cyreno.UnityMessages;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MWDeepLinkerTest {
    /**
     * setup() drives the new activity through its normal start-up callbacks, so it is fully
     * started before the test acts on it.
     */
    private ActivityController<MWDeepLinker> launch(Intent intent) {
        return Robolectric.buildActivity(MWDeepLinker.class, intent).setup();
    }

    @Test
    public void newIntentWithUriSendsUrlOpened() {
        ActivityController<MWDeepLinker> game = launch(new Intent(Intent.ACTION_MAIN));
        // The delivered messages depend on the launched activity having made itself
        // UnityPlayer.currentActivity.
        assertSame(game.get(), UnityPlayer.currentActivity);

        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cyrenoslots://bonus?id=7")));

        assertEquals("DeepLinkReceiver.URLOpened: cyrenoslots://bonus?id=7", UnityMessages.last());
    }

    @Test
    public void newIntentWithoutUriSendsEmptyUrl() {
        // An intent with no data still produces a message, with nothing after the colon.
        launch(new Intent(Intent.ACTION_MAIN)).newIntent(new Intent(Intent.ACTION_MAIN));

        assertEquals("DeepLinkReceiver.URLOpened: ", UnityMessages.last());
    }

    @Test
    public void launchedUrlIsTheLaunchIntentsUri() {
        ActivityController<MWDeepLinker> game =
                launch(new Intent(Intent.ACTION_VIEW, Uri.parse("cyrenoslots://start")));
        // a later intent does not change what the game was launched with
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cyrenoslots://later")));

        // Its return value is not checked; the call is expected to send the launch URI, so "start"
        // wins over the later "later".
        MWDeepLinker.getLaunchedURL();

        assertEquals("DeepLinkReceiver.URLOpened: cyrenoslots://start", UnityMessages.last());
    }
}
