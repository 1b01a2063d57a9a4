/*
 * Plays the game through Start touch by touch, as a player would. The tests cover energy drain and
 * kills, pause with continue, back and leave, the game-over phases with the best score kept, and
 * saving on stop with restoring the game paused. The helpers tap only visible buttons and hunt
 * frame by frame for a living enemy to tap. Other helpers count living and firing enemies, and run
 * frames to the end of a round. Saved state is checked in the "Core" and "play_games_scores"
 * preference files of the Robolectric application.
 */
package com.bririmex.invasion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import unnamed.AsgardEngine;
import unnamed.Bounds;

/**
 * Jobs 2 to 5 through the start, touch by touch: play, pause/continue/leave, game over and
 * save/restore.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {

    /**
     * Checks first that the button is visible, so a tap on a hidden button fails here instead of
     * doing nothing.
     */
    static void tap(Start s, int button) {
        assertTrue("button " + button, s.app().buttonVisible[button]);
        s.tapButton(button);
    }

    /** Waits until a living enemy is on the screen and away from the buttons, then taps it. */
    static void kill(Start s) {
        // Steps up to 1000 frames and taps the first living enemy whose center lies inside the
        // 480x800 screen and off every visible button; each such tap must add exactly one point.
        App app = s.app();
        int score = app.score;
        for (int frame = 0; frame < 1000; frame++) {
            for (int i = 0; i < app.enemyCount; i++) {
                Bounds b = app.enemies[i].bounds;
                int x = b.x + b.width / 2;
                int y = b.y + b.height / 2;
                if (app.enemies[i].life > 0 && x > 0 && x < 480 && y > 0 && y < 800 && !onButton(app, x, y)) {
                    s.tap(x, y);
                    assertEquals(score + 1, app.score);
                    return;
                }
            }
            s.frames(1);
        }
        throw new AssertionError("no enemy came on the screen");
    }

    static boolean onButton(App app, int x, int y) {
        // Covers buttons 0 to 14 and skips hidden ones, since their rects may still overlap
        // enemies.
        for (int i = 0; i < 15; i++) {
            if (app.buttonVisible[i] && app.buttonRects[i].contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    static int living(App app) {
        int count = 0;
        for (int i = 0; i < app.enemyCount; i++) {
            count += app.enemies[i].life > 0 ? 1 : 0;
        }
        return count;
    }

    static boolean allFiring(App app) {
        for (int i = 0; i < app.enemyCount; i++) {
            // A fireTime of 0 marks an enemy that has not started firing.
            if (app.enemies[i].fireTime == 0) {
                return false;
            }
        }
        return true;
    }

    /** Frames until the game leaves the play page; returns whether the planet shrank first. */
    static boolean playToGameOver(Start s) {
        boolean shrank = false;
        // Stops after 10000 frames or when the page leaves "play", and records whether phase 1 was
        // reached with no energy left.
        for (int frame = 0; frame < 10000 && s.page().equals("play"); frame++) {
            s.frames(1);
            shrank |= s.app().phase == 1 && s.app().energy == 0;
        }
        return shrank;
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void playDrainsEnergyAndTapsDestroyEnemiesUpToSeventeen() {
        Start s = Start.firstStart("positive");
        tap(s, 11);
        App app = s.app();
        assertEquals("play", s.page());
        assertEquals("Game", AsgardEngine.instance.currentScreenName);
        // A round starts with 5 living enemies and full energy of 100.
        assertEquals(5, app.enemyCount);
        assertEquals(5, living(app));
        assertEquals(100f, app.energy, 0f);

        // Waits until every enemy fires, so the drain rate stays constant over the measured
        // frames.
        for (int frame = 0; frame < 1000 && !allFiring(app); frame++) {
            s.frames(1);
        }
        assertTrue(allFiring(app));
        float energy = app.energy;
        int time = app.timer.getTime();
        s.frames(32);
        // one point per 500 ms for each of the 5 firing enemies
        assertEquals(5 * (app.timer.getTime() - time) / 500f, energy - app.energy, 0.01f);

        // the firing enemies sit around the planet in the middle; the corner is beside all of them
        s.tap(10, 790);
        assertEquals(0, app.score);
        assertEquals(5, living(app));

        kill(s);
        assertEquals(1, app.score);
        assertEquals(4, living(app));
        // Through score 9 there are still 5 enemies; the tenth kill adds a sixth, and by 150
        // points the count caps at 17.
        while (app.score < 9) {
            kill(s);
        }
        assertEquals(5, app.enemyCount);
        kill(s);
        assertEquals(6, app.enemyCount);
        while (app.score < 150) {
            kill(s);
        }
        assertEquals(17, app.enemyCount);
        assertEquals("play", s.page());
    }

    @Test
    public void pauseStopsTheClockContinueAndBackResumeLeaveGoesToTheMenu() {
        Start s = Start.firstStart("positive");
        tap(s, 11);
        s.frames(60);
        App app = s.app();

        tap(s, 1);
        assertEquals("paused", s.page());
        assertEquals("Pause", AsgardEngine.instance.currentScreenName);
        // While paused, both the game timer and enemy distance stay frozen.
        int time = app.timer.getTime();
        float distance = app.enemies[0].distance;
        s.frames(60);
        assertEquals(time, app.timer.getTime());
        assertEquals(distance, app.enemies[0].distance, 0f);

        tap(s, 4);
        assertEquals("play", s.page());
        s.frames(10);
        // After continuing, 10 frames advance the timer by at most 11 frames of 16 ms.
        assertTrue(app.timer.getTime() > time && app.timer.getTime() <= time + 11 * 16);

        // Back pauses and a second back resumes, and the 30 paused frames add at most one frame's
        // time.
        s.step("back");
        assertEquals("paused", s.page());
        time = app.timer.getTime();
        s.frames(30);
        s.step("back");
        assertEquals("play", s.page());
        assertTrue(app.timer.getTime() <= time + 16);

        // Back pauses again, so button 1 here is the leave button.
        s.step("back");
        tap(s, 1);
        assertEquals("menu", s.page());
        assertEquals("Main", AsgardEngine.instance.currentScreenName);
        assertTrue(app.buttonVisible[11]);
    }

    @Test
    public void gameOverShrinksThenExplodesShowsScoreAndKeepsTheBestReplayAndMenu() {
        Start s = Start.firstStart("positive");
        tap(s, 11);
        kill(s);
        kill(s);
        App app = s.app();
        // Phase 0 is play; when energy runs out, phase 1 shrinks the planet, phase 2 or later
        // explodes it, and the lost page follows.
        for (int frame = 0; frame < 10000 && app.phase == 0; frame++) {
            s.frames(1);
        }
        assertEquals(1, app.phase);
        assertEquals(0f, app.energy, 0f);
        int time = app.timer.getTime();
        // touches are ignored while the planet shrinks and explodes
        tap(s, 1);
        assertEquals("play", s.page());
        // Phase 1 holds for the first 500 ms of the timer.
        while (app.timer.getTime() - time <= 500) {
            assertEquals(1, app.phase);
            s.frames(1);
        }
        assertTrue(app.phase >= 2);
        time = app.timer.getTime();
        // The page stays on play for 1500 ms less one frame, and two more frames reach the lost
        // page.
        while (app.timer.getTime() - time < 1500 - 16) {
            assertEquals("play", s.page());
            s.frames(1);
        }
        s.frames(2);
        assertEquals(0, app.phase);
        assertEquals("lost", s.page());
        assertEquals("GameOver", AsgardEngine.instance.currentScreenName);
        assertEquals(2, app.score);
        assertEquals(2, app.highScore);
        // The best score is kept under a key ending in the leaderboard id in "Core", and as a long
        // in "play_games_scores".
        assertEquals(2, prefs("Core").getInt("AS_SCORE_BEST_" + app.leaderboardId, 0));
        assertEquals(2L, prefs("play_games_scores").getLong(app.leaderboardId, 0));

        // Replay resets score, energy, enemies and timer.
        tap(s, 11);
        assertEquals("play", s.page());
        assertEquals(0, app.score);
        assertEquals(100f, app.energy, 0f);
        assertEquals(5, living(app));
        assertTrue(app.timer.getTime() <= 16);
        kill(s);
        assertTrue(playToGameOver(s));
        assertEquals("lost", s.page());
        assertEquals(1, app.score);
        // A lower score of 1 leaves the best at 2.
        assertEquals(2, app.highScore);
        assertEquals(2, prefs("Core").getInt("AS_SCORE_BEST_" + app.leaderboardId, 0));

        tap(s, 1);
        assertEquals("menu", s.page());
        assertEquals("Main", AsgardEngine.instance.currentScreenName);
    }

    @Test
    public void stoppingSavesTheGameAndANewStartRestoresItPaused() {
        Start s = Start.firstStart("positive");
        tap(s, 11);
        kill(s);
        s.frames(20);
        App app = s.app();
        // Pausing the activity pauses the game and saves it; page 2 is the paused page.
        s.controller.pause();
        assertEquals("paused", s.page());
        SharedPreferences prefs = prefs("Core");
        assertEquals(2, prefs.getInt("page", -1));
        assertEquals(1, prefs.getInt("score", -1));
        assertEquals(app.timer.getTime(), prefs.getInt("time", -1));
        assertEquals(5, prefs.getInt("enemies", -1));

        // The restart restores the same score, energy, time and enemies on the pause page, and
        // each restored slot is marked used.
        s.step("restart");
        App restored = s.app();
        assertEquals("paused", s.page());
        assertEquals("Pause", AsgardEngine.instance.currentScreenName);
        assertEquals(1, restored.score);
        assertEquals(app.energy, restored.energy, 0.001f);
        assertEquals(app.timer.getTime(), restored.timer.getTime());
        assertEquals(5, restored.enemyCount);
        for (int i = 0; i < 5; i++) {
            assertEquals(app.enemies[i].slot, restored.enemies[i].slot);
            assertEquals(app.enemies[i].life, restored.enemies[i].life);
            assertEquals(app.enemies[i].distance, restored.enemies[i].distance, 0.001f);
            assertTrue(restored.slotUsed[restored.enemies[i].slot]);
        }

        tap(s, 4);
        s.frames(5);
        assertEquals("play", s.page());
        // Continuing moves the timer on from the saved time.
        assertTrue(restored.timer.getTime() > app.timer.getTime());
    }
}
