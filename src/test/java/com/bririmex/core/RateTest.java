package com.bririmex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RateTest {

    static int yesterday() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -1);
        return ConsentAndAdsTest.code(day);
    }

    /** Restarts with the given counter and rate day stored; the start itself counts one more. */
    static Dialog startWith(Start s, int counter, int rateDay) {
        AsgardEngine.instance.saveInt("social_media_start_counts", counter);
        AsgardEngine.instance.saveInt("social_media_rate_day", rateDay);
        s.step("restart");
        s.frames(5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ASRateDialog && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void theDueStartShowsTheRateDialogAndFiveStarsOpenTheStore() {
        Start s = Start.firstStart("positive");
        Dialog dialog = startWith(s, 14, yesterday());
        assertTrue(dialog != null);
        assertEquals(0, AsgardEngine.instance.loadInt("social_media_start_counts", -1));
        assertEquals(AsgardEngine.instance.getDateCode(), AsgardEngine.instance.loadInt("social_media_rate_day", -1));
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(5);
        s.press("ok");
        assertFalse(dialog.isShowing());
        assertEquals("[android.intent.action.VIEW market://details?id=" + AsgardEngine.instance.getActivity().getPackageName() + "]",
                s.intents.toString());
        assertEquals(-10000, AsgardEngine.instance.loadInt("social_media_start_counts", 0));
    }

    @Test
    public void oneStarSendsFeedbackAndNoStarsStopAsking() {
        Start s = Start.firstStart("positive");
        Dialog dialog = startWith(s, 14, yesterday());
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(1);
        s.press("ok");
        assertEquals(1, s.intents.size());
        assertTrue(s.intents.get(0), s.intents.get(0).startsWith("null https://feedback.example/index.php?page=feedback"));
        s.intents.clear();

        dialog = startWith(s, 14, yesterday());
        s.press("cancel");
        assertFalse(dialog.isShowing());
        assertTrue(s.intents.isEmpty());
        assertEquals(-10000, AsgardEngine.instance.loadInt("social_media_start_counts", 0));
        assertNull(startWith(s, -10000, yesterday()));
        assertEquals(-10000, AsgardEngine.instance.loadInt("social_media_start_counts", 0));
    }

    @Test
    public void counterNeedsFifteenStartsAndAnotherDay() {
        Start s = Start.firstStart("positive");
        // The install day is stored, not asked on.
        assertEquals(11, AsgardEngine.instance.loadInt("social_media_start_counts", -1));
        assertEquals(AsgardEngine.instance.getDateCode(), AsgardEngine.instance.loadInt("social_media_rate_day", -1));
        assertNull(startWith(s, 14, AsgardEngine.instance.getDateCode()));
        assertEquals(15, AsgardEngine.instance.loadInt("social_media_start_counts", -1));
        assertNull(startWith(s, 13, yesterday()));
        assertEquals(14, AsgardEngine.instance.loadInt("social_media_start_counts", -1));
        assertTrue(startWith(s, 14, yesterday()) != null);
    }
}
