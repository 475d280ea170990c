/*
 * Runs MWInternalAdActivity's demographic survey as a user would and checks that the answers are
 * saved in the MWAds preferences. It also checks that those answers change which sources a new
 * launch keeps. answer builds the activity for one survey, taps an answer button and then the
 * thank-you dialog's OK. The test launches a host before and after two answers on the same params.
 */
package com.cyreno.advertising;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A10: the demographic survey in MWInternalAdActivity, its saved answers and the source filters they open. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {
    /** Runs the survey for demoad, taps its answer button (child index of the survey's layout) and OK. */
    private static void answer(int demoAd, int button) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MWInternalAdActivity.class).putExtra("demoad", demoAd);
        MWInternalAdActivity survey = Robolectric.buildActivity(MWInternalAdActivity.class, intent).setup().get();
        // The survey's layout is the first child of the activity's content view, and each of its
        // children is an image button.
        ViewGroup layout = (ViewGroup) ((ViewGroup) survey.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) assertNotNull("image " + i, ((ImageView) layout.getChildAt(i)).getDrawable());
        layout.getChildAt(button).performClick();
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Thank you. ", shadowOf(thanks).getMessage().toString());
        thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the OK click's work run before the finishing check.
        shadowOf(getMainLooper()).idle();
        assertTrue(survey.isFinishing());
    }

    @Test
    public void answersAreSavedReadBackAndLetMatchingSourcesIn() throws Exception {
        // Two sources filter on gender and two on age range, so the answers decide which of them
        // survive.
        String params = AdHost.serve("survey.json", "{\"Options\":{\"appname\":\"Slots\"},\"Sources\":["
                + "{\"name\":\"Men\",\"class\":\"MWAdMobAdapter\",\"netid\":\"/1\",\"gender\":[\"M\"]},"
                + "{\"name\":\"Women\",\"class\":\"MWAdMobAdapter\",\"netid\":\"/2\",\"gender\":[\"F\"]},"
                + "{\"name\":\"Mid\",\"class\":\"MWAdMobAdapter\",\"netid\":\"/3\",\"agerange\":[\"35-44\"]},"
                + "{\"name\":\"Young\",\"class\":\"MWAdMobAdapter\",\"netid\":\"/4\",\"agerange\":[\"18-34\"]}],\"Tiers\":[]}");
        AdHost before = AdHost.start(params, true, true, false).awaitParams();
        before.idleUntil(() -> before.controller().ready);
        assertEquals("", before.ads.getGender());
        // With no answers saved, every filtered source is dropped and only InternalAd remains.
        assertEquals("{\"arraydata\":[\"InternalAd\"]}", before.ads.getSourceNames());

        answer(1, 2); // Male
        answer(2, 3); // 35-44
        assertEquals("M", RuntimeEnvironment.getApplication().getSharedPreferences("MWAds", 0).getString("MWGender", null));

        AdHost next = AdHost.start(params, true, true, false).awaitParams();
        next.idleUntil(() -> next.controller().ready);
        assertEquals("M", next.ads.getGender());
        assertEquals("35-44", next.ads.getAgeRange());
        // Male and 35-44 let Men and Mid in, while Women and Young stay out.
        assertEquals("{\"arraydata\":[\"Men\",\"Mid\",\"InternalAd\"]}", next.ads.getSourceNames());
    }
}
