/*
 * Tests the rate prompt, which depends on two saved ints: a start counter and the day of the last
 * rate check. The helpers store both values, bring the activity back through pause, stop, restart
 * and resume, and return a showing ASRateDialog. The first due start asks for an in-app review,
 * which cannot finish in the test, so the start after it shows the dialog. The dialog's answers
 * open the store or the feedback page, or stop further asking by setting the counter to -10000.
 */
package com.bririmex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.RatingBar;

import com.bririmex.invasion.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import unnamed.AsgardEngine;
import unnamed.SocialMediaHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RateTest {

    /**
     * Gives yesterday's code in the YYMMDD form of ConsentAndAdsTest.code, so a saved rate day
     * counts as an earlier day.
     */
    static int yesterday() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -1);
        return ConsentAndAdsTest.code(day);
    }

    static void store(int counter, int rateDay) {
        AsgardEngine.instance.saveInt("social_media_start_counts", counter);
        AsgardEngine.instance.saveInt("social_media_rate_day", rateDay);
    }

    /** The player leaves the game and comes back: the activity stops and starts again. */
    static Dialog comeBack(Start s) {
        // A full stop and restart counts as a new start; the five frames let any dialog appear.
        s.controller.pause().stop().restart().resume();
        s.frames(5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing ASRateDialog counts, so any other dialog gives null.
        return dialog instanceof ASRateDialog && dialog.isShowing() ? dialog : null;
    }

    /** The due start asks for the in-app review; there is no Play Store here, so the next start shows the dialog. */
    static Dialog dueTwice(Start s) {
        // Counter 14 with yesterday's day makes this return a due start: the counter reaches 15
        // and the in-app review is asked without a dialog, and the next return shows the dialog.
        store(14, yesterday());
        assertNull(comeBack(s));
        assertEquals(15, AsgardEngine.instance.loadInt("social_media_start_counts", -1));
        return comeBack(s);
    }

    @Test
    public void theDueStartShowsTheRateDialogAndFiveStarsOpenTheStore() {
        Start s = Start.firstStart("positive");
        Dialog dialog = dueTwice(s);
        assertNotNull(dialog);
        // Showing the dialog resets the counter to 0 and sets the rate day to today.
        assertEquals(0, AsgardEngine.instance.loadInt("social_media_start_counts", -1));
        assertEquals(AsgardEngine.instance.getDateCode(), AsgardEngine.instance.loadInt("social_media_rate_day", -1));
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(5);
        s.press("ok");
        assertFalse(dialog.isShowing());
        // Five stars open the store's details URI for this package, and the counter becomes -10000
        // so nothing is asked again.
        assertEquals("[android.intent.action.VIEW market://details?id=" + AsgardEngine.instance.getActivity().getPackageName() + "]",
                s.intents.toString());
        assertEquals(-10000, AsgardEngine.instance.loadInt("social_media_start_counts", 0));

        // the Samsung store page opens alone, without the web rating page
        s.intents.clear();
        // System type 5 chooses another store's product page, and exactly one intent is sent.
        AsgardEngine.instance.systemType = 5;
        SocialMediaHelper.rateApp();
        s.frames(1);
        assertEquals("[null samsungapps://ProductDetail/" + AsgardEngine.instance.getActivity().getPackageName() + "]",
                s.intents.toString());
    }

    @Test
    public void oneStarSendsFeedbackAndNoStarsStopAsking() {
        Start s = Start.firstStart("positive");
        Dialog dialog = dueTwice(s);
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(1);
        s.press("ok");
        assertEquals(1, s.intents.size());
        assertTrue(s.intents.get(0), s.intents.get(0).startsWith("null https://feedback.example/index.php?page=feedback"));
        s.intents.clear();

        // With the in-app review already asked, the next due start shows the dialog directly.
        store(14, yesterday());
        dialog = comeBack(s);
        // Cancel opens nothing and still sets -10000, so the player is not asked again.
        s.press("cancel");
        assertFalse(dialog.isShowing());
        assertTrue(s.intents.isEmpty());
        assertEquals(-10000, AsgardEngine.instance.loadInt("social_media_start_counts", 0));
        // A -10000 counter with an earlier day shows no dialog and is not raised.
        store(-10000, yesterday());
        assertNull(comeBack(s));
        assertEquals(-10000, AsgardEngine.instance.loadInt("social_media_start_counts", 0));
    }

    @Test
    public void counterNeedsFifteenStartsAndAnotherDay() {
        Start s = Start.firstStart("positive");
        // The install day is stored, not asked on.
        assertEquals(11, AsgardEngine.instance.loadInt("social_media_start_counts", -1));
        assertEquals(AsgardEngine.instance.getDateCode(), AsgardEngine.instance.loadInt("social_media_rate_day", -1));
        // Counter 14 with today's day reaches 15 but asks nothing, because the day must differ;
        // counter 13 with yesterday's day reaches only 14.
        store(14, AsgardEngine.instance.getDateCode());
        assertNull(comeBack(s));
        assertEquals(15, AsgardEngine.instance.loadInt("social_media_start_counts", -1));
        store(13, yesterday());
        assertNull(comeBack(s));
        assertEquals(14, AsgardEngine.instance.loadInt("social_media_start_counts", -1));
    }
}
