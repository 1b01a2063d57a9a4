/*
 * Checks a first launch at 480x800 through Start: the menu page on the Main screen, its analytics
 * log line, the main buttons inside the screen and the age question dialog.
 */
package com.bririmex.invasion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import unnamed.AsgardEngine;
import unnamed.Bounds;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherReachesTheMenuAndAsksTheAgeOnTheFirstStart() {
        Start s = new Start();
        s.step("size=480x800");

        App app = s.app();
        // A background at least 5 pixels high is taken as its image having loaded.
        assertTrue(app.backgroundImage.getHeight() >= 5);
        assertEquals("menu", s.page());
        assertEquals("Main", AsgardEngine.instance.currentScreenName);
        // ShadowLog keeps logs by tag; the analytics tag must hold the exact message screen Main.
        assertTrue(ShadowLog.getLogsForTag("AS Analytics").stream().anyMatch(l -> l.msg.equals("screen Main")));
        // play, about, share, more games, exit: shown and inside the screen
        for (int button : new int[] {11, 12, 8, 3, 10}) {
            Bounds rect = app.buttonRects[button];
            assertTrue("button " + button, app.buttonVisible[button]);
            // Each rectangle needs a positive width and must lie within 480x800: x=400 with width
            // 100 fails, since 500 > 480.
            assertTrue("button " + button, rect.width > 0 && rect.x >= 0 && rect.x + rect.width <= 480
                    && rect.y >= 0 && rect.y + rect.height <= 800);
        }
        // Nothing answered the dialog during the size step, so the latest dialog must still be the
        // age question.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Are you 16 years or older?", shadowOf((AlertDialog) dialog).getMessage().toString());
    }
}
