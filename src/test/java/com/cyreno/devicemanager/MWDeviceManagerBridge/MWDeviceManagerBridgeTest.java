/*
 * Tests two static bridge queries. getLocale reports the country of the JVM's default locale, and
 * getIsMusicPlaying follows the music-active flag of the context's audio service. Both tests
 * change global state, so the default locale is restored after each one.
 */
package com.cyreno.devicemanager.MWDeviceManagerBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MWDeviceManagerBridgeTest {
    /**
     * Captured when the test instance is built, before any test changes the default.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    public void localeIsTheDefaultCountry() {
        Locale.setDefault(new Locale("fr", "CA"));
        assertEquals("CA", MWDeviceManagerBridge.getLocale());

        Locale.setDefault(new Locale("fr"));
        // A locale with a language but no country has an empty country, so "" comes back.
        assertEquals("", MWDeviceManagerBridge.getLocale());
    }

    @Test
    public void musicPlayingFollowsTheAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        assertFalse(MWDeviceManagerBridge.getIsMusicPlaying(app));
        // This shadows the same AudioManager instance the bridge gets from the app, so flipping it
        // changes the answer.
        shadowOf(audio).setIsMusicActive(true);
        assertTrue(MWDeviceManagerBridge.getIsMusicPlaying(app));
    }
}
