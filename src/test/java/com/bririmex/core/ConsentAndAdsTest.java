/*
 * Robolectric tests that drive the app through the Start harness and check the first-start age and
 * consent dialogs, ad SDK set-up, banner placement, when consent is asked again, and interstitial
 * pacing. Start steps frames, taps game buttons and presses dialog buttons. The helpers find the
 * dialog now showing, play and leave one round, and read private static SDK fields by reflection.
 * Every test reads shared state through the AsgardEngine.instance singleton and its saved ints, so
 * each value that a "restart" step should see must be saved before that step.
 */
package com.bririmex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.bririmex.invasion.Start;
import com.google.android.gms.ads.MobileAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import unnamed.AdManager;
import unnamed.AsgardEngine;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsentAndAdsTest {

    /**
     * Returns the newest dialog only while it is still showing, so a dismissed dialog counts as
     * none; gives null when no dialog was ever created.
     */
    static Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Play, pause and leave: the screen change back to the menu. */
    static void playAndLeave(Start s) {
        // Button 11 starts play and the first tap on button 1 pauses; the frames between let each
        // tap take effect before the page is checked.
        s.tapButton(11);
        s.frames(5);
        s.tapButton(1);
        s.frames(2);
        assertEquals("paused", s.page());
        // On the pause page the same button 1 leaves for the menu, and that screen change is what
        // can trigger an interstitial.
        s.tapButton(1);
    }

    /** The overlay's delay runs on the engine's clock (System.nanoTime), not the looper's. */
    static void afterOverlay(Start s) throws InterruptedException {
        // The looper's idleFor does not move System.nanoTime, so a short real sleep is needed
        // before the frames that let the overlay finish.
        Thread.sleep(5);
        s.frames(3);
    }

    /**
     * Reads a declared field, private ones included, through reflection; owner is null for static
     * fields, as with the MobileAds fields read below, and a missing name throws
     * NoSuchFieldException.
     */
    static Object field(Class<?> type, Object owner, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void ageThenConsentThenAdsWithBannerAtTheBottom() throws Exception {
        Start s = new Start();
        // Sets the 480x800 screen size before any frame runs, so the first frames lay out the menu
        // and bring up the age question.
        s.step("size=480x800");
        s.frames(10);
        AdManager ads = AsgardEngine.instance.adManager;
        // The first dialog is the age question, and the SDK stays off because ad settings depend
        // on its answer.
        assertTrue(((AlertDialog) shown()).getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        assertFalse(AdManager.isSdkInitialized());
        s.press("positive");
        s.frames(5);
        Dialog consent = shown();
        assertNotNull(consent);
        // After the adult answer the consent form shows, and the SDK still waits until consent is
        // given.
        assertFalse(AdManager.isSdkInitialized());
        s.press("positive");
        s.frames(5);

        // With consent given, both dialogs are gone, the adult answer is saved as 1, and the SDK
        // runs with mediation on and an interstitial loaded.
        assertNull(shown());
        assertEquals(1, AsgardEngine.instance.loadInt("AS_AGE_ADULT", -1));
        assertTrue(AdManager.isSdkInitialized());
        assertNotNull(ads.interstitial.interstitialAd);
        assertFalse((Boolean) field(MobileAds.class, null, "mediationDisabled"));
        // The banner hangs in the activity's own layout, aligned to the parent's bottom, and stays
        // visible after a refresh.
        assertSame(AsgardEngine.instance.getActivity().layout(), ads.bannerView.getParent());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ads.bannerView.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(View.VISIBLE, ads.bannerView.getVisibility());
        AsgardEngine.instance.refreshBanner();
        assertEquals(View.VISIBLE, ads.bannerView.getVisibility());
        assertTrue(AsgardEngine.instance.getBannerHeight() > 0);
        assertTrue(AsgardEngine.instance.bannerTexture.isReady());
    }

    @Test
    public void ageAnswerIsKeptAndAChildGetsNoMediation() throws Exception {
        // A negative age answer starts the SDK with mediation disabled, a maximum ad content
        // rating of "G" and the AppLovin age-restricted flag set.
        Start s = Start.firstStart("negative");
        assertTrue(AdManager.isSdkInitialized());
        assertTrue((Boolean) field(MobileAds.class, null, "mediationDisabled"));
        Object config = field(MobileAds.class, null, "requestConfiguration");
        assertEquals("G", field(config.getClass(), config, "maxAdContentRating"));
        assertTrue((Boolean) field(com.applovin.sdk.AppLovinPrivacySettings.class, null, "ageRestrictedUser"));

        // The next start asks neither the age nor, with consent obtained, the consent form.
        s.step("restart");
        s.frames(10);
        assertNull(shown());
        // The saved negative answer is read back, so no second question is needed.
        assertFalse(ASAge.isAdult());
        assertTrue(AdManager.isSdkInitialized());
    }

    @Test
    public void consentIsAskedAgainAfter360Days() {
        Start s = Start.firstStart("positive");
        // across a month end
        assertEquals(1, AsgardEngine.instance.daysBetween(260131, 260201));
        Calendar day = Calendar.getInstance();
        // A check 359 days back is still inside the limit, so the restart shows no form.
        day.add(Calendar.DAY_OF_YEAR, -359);
        AsgardEngine.instance.saveInt("lastConsentCheck", code(day));
        s.step("restart");
        s.frames(10);
        assertNull(shown());

        // One more day back makes 360 days: the form shows again, the SDK stays off until it is
        // answered, and the check day is rewritten to today when the form is asked.
        day.add(Calendar.DAY_OF_YEAR, -1);
        AsgardEngine.instance.saveInt("lastConsentCheck", code(day));
        s.step("restart");
        s.frames(10);
        assertNotNull(shown());
        assertFalse(AdManager.isSdkInitialized());
        assertEquals(AsgardEngine.instance.getDateCode(), AsgardEngine.instance.loadInt("lastConsentCheck", 0));
        s.press("positive");
        assertTrue(AdManager.isSdkInitialized());
    }

    /**
     * Builds a YYMMDD date code: years since 2000 times 10000, plus the month times 100
     * (Calendar.MONTH counts from 0, hence the +1), plus the day of the month.
     */
    static int code(Calendar day) {
        return (day.get(Calendar.YEAR) - 2000) * 10000 + (day.get(Calendar.MONTH) + 1) * 100 + day.get(Calendar.DAY_OF_MONTH);
    }

    @Test
    public void leavingShowsTheOverlayThenTheInterstitialAtMostEvery180Seconds() throws Exception {
        Start s = Start.firstStart("positive");
        AdManager.InterstitialManager overlay = AsgardEngine.instance.adManager.interstitial;
        // Idling 181 seconds moves past the 180-second minimum gap counted from the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        playAndLeave(s);
        // The leave tap asks for the ad; the overlay holds the screen change back.
        assertTrue(overlay.showing);
        assertEquals("paused", s.page());
        // The saved count goes up for each screen change that asks for an ad.
        assertEquals(1, AsgardEngine.instance.loadInt("ad_interstitial_count", 0));
        afterOverlay(s);
        assertFalse(overlay.showing);
        assertEquals("menu", s.page());
        assertNotNull(overlay.interstitialAd);

        // Within 180 seconds the next screen change shows no ad, but is still counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(170));
        playAndLeave(s);
        assertFalse(overlay.showing);
        assertEquals("menu", s.page());
        assertEquals(2, AsgardEngine.instance.loadInt("ad_interstitial_count", 0));

        // Another 11 seconds make 181 since the last shown ad, so this leave shows the overlay
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        playAndLeave(s);
        assertTrue(overlay.showing);
        afterOverlay(s);
        assertEquals("menu", s.page());
        // Only the first three are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        playAndLeave(s);
        afterOverlay(s);
        // The fourth request, past the first three, leaves the count at 3.
        assertEquals(3, AsgardEngine.instance.loadInt("ad_interstitial_count", 0));
    }

    @Test
    public void withoutALoadedAdTheInHouseInterstitialShows() {
        Start s = Start.firstStart("positive");
        AdManager.InterstitialManager overlay = AsgardEngine.instance.adManager.interstitial;
        // With no loaded ad and retryScheduled already set, the leave falls back to the in-house
        // ASInterstitial dialog, and the page still changes to the menu.
        overlay.interstitialAd = null;
        overlay.retryScheduled = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        playAndLeave(s);
        assertTrue(shown() instanceof ASInterstitial);
        assertEquals("menu", s.page());
    }
}
