/*
 * Checks the App rules that gameplay depends on, on a fresh app that Start brings up before each
 * test: the enemy hit box and its one-time hit, the choice of a free enemy slot from the frame
 * clock, an enemy's approach and explosion timing, and the restore of a saved won page.
 */
package com.bririmex.invasion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.AsgardEngine;
import unnamed.FrameTimer;

/**
 * The game rules the jobs rest on, driven on App with the engine that the start brought up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRulesTest {
    Start s;
    App app;

    @Before
    public void start() {
        s = Start.firstStart("positive");
        app = s.app();
    }

    @Test
    public void hitBoxIsWidenedByAQuarterWidthOnEachSideAndHitsOnce() {
        // Enemy is an inner class, so it is created on this app.
        App.Enemy enemy = app.new Enemy();
        enemy.life = 100;
        // A 40-wide box at 100,200 widens by 10 on each side, to x 90..150 and y 190..250, with
        // both edges inside.
        enemy.setBounds(100, 200, 40, 40);
        // the box runs from 90,190 to 150,250
        assertFalse(enemy.hit(89, 220, 7));
        assertFalse(enemy.hit(151, 220, 7));
        assertFalse(enemy.hit(120, 189, 7));
        assertFalse(enemy.hit(120, 251, 7));
        assertEquals(100, enemy.life);
        // A hit in the corner sets life to the negated third argument, -7 here, not 100 minus 7.
        assertTrue(enemy.hit(150, 250, 7));
        assertEquals(-7, enemy.life);
        // Once life is not above zero, another hit returns false and leaves life as it is.
        assertFalse(enemy.hit(120, 220, 9));
        assertEquals(-7, enemy.life);

        enemy.life = 100;
        assertTrue(enemy.hit(90, 190, 7));
    }

    @Test
    public void nextFreeSlotTakesTheFirstFreeAfterTheStartAndWraps() {
        // frame time 500 makes the start slot 8 (500 / 1000 * 17)
        AsgardEngine.instance.frameTimer = new FrameTimer() {
            @Override
            public int getElapsed() {
                return 500;
            }
        };
        assertEquals(8, app.nextFreeSlot());
        // With 9 now taken the answer is 10, so slot 8, returned by the call before, no longer
        // counts as free.
        app.slotUsed[9] = true;
        assertEquals(10, app.nextFreeSlot());
        for (int i = 11; i < 18; i++) {
            app.slotUsed[i] = true;
        }
        // With 8 to 17 taken the search wraps to slot 0 of the 18.
        assertEquals(0, app.nextFreeSlot());
        for (int i = 0; i < 18; i++) {
            app.slotUsed[i] = true;
        }
        // with all taken, the last one looked at: the one before the start slot
        assertEquals(7, app.nextFreeSlot());
    }

    @Test
    public void anEnemyFliesInAndAHitOneExplodes() {
        App.Enemy enemy = app.new Enemy();
        enemy.life = 100;
        // Distance falls by speed per second: at 2000 ms, 4.5 - 1.01 * 2 = 2.48, and at 5000 ms
        // the 5.05 it would fall is clamped to 0.
        enemy.distance = enemy.startDistance = 4.5f;
        enemy.speed = 1.01f;
        enemy.startTime = 0;
        assertEquals(0f, enemy.update(2000), 0f);
        assertEquals(2.48f, enemy.distance, 0.001f);
        assertEquals(0f, enemy.update(5000), 0f);
        assertEquals(0f, enemy.distance, 0f);

        // A life of -7100 makes 7100 the start of the explosion, which is 0.5 at 300 ms later and
        // past 1 at 700 ms later.
        enemy.life = -7100;
        assertEquals(0f, enemy.update(7400), 0f);
        assertEquals(0.5f, enemy.explosion, 0.0001f);
        enemy.update(7800);
        assertTrue(enemy.explosion > 1);
    }

    @Test
    public void aWonPageRestoresAsLost() {
        // A saved won page restores as lost, with play (11) and leave (1) visible.
        AsgardEngine.instance.saveInt("page", app.pageWon);
        app.restoreState();
        assertEquals(app.pageLost, app.state);
        assertTrue(app.buttonVisible[11] && app.buttonVisible[1]);
    }
}
