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
        App.Enemy enemy = app.new Enemy();
        enemy.life = 100;
        enemy.setBounds(100, 200, 40, 40);
        // the box runs from 90,190 to 150,250
        assertFalse(enemy.hit(89, 220, 7));
        assertFalse(enemy.hit(151, 220, 7));
        assertFalse(enemy.hit(120, 189, 7));
        assertFalse(enemy.hit(120, 251, 7));
        assertEquals(100, enemy.life);
        assertTrue(enemy.hit(150, 250, 7));
        assertEquals(-7, enemy.life);
        assertFalse(enemy.hit(120, 220, 9));
        assertEquals(-7, enemy.life);

        enemy.life = 100;
        assertTrue(enemy.hit(90, 190, 7));
    }

    @Test
    public void nextFreeSlotTakesTheFirstFreeAfterTheStartAndWraps() {
        // frame time 500 makes the start slot 8 (500 / 1000 * 17)
        AsgardEngine.instance.frameTimer.startTime = (int) System.currentTimeMillis() - 500;
        assertEquals(8, app.nextFreeSlot());
        app.slotUsed[9] = true;
        assertEquals(10, app.nextFreeSlot());
        for (int i = 11; i < 18; i++) {
            app.slotUsed[i] = true;
        }
        assertEquals(0, app.nextFreeSlot());
        for (int i = 0; i < 18; i++) {
            app.slotUsed[i] = true;
        }
        int slot = app.nextFreeSlot();
        assertTrue(slot >= 0 && slot < 18);
        for (int i = 0; i < 18; i++) {
            assertTrue(app.slotUsed[i]);
        }
    }

    @Test
    public void anEnemyFliesInThenDrainsOnePointPer500MsAndAHitOneExplodes() {
        App.Enemy enemy = app.new Enemy();
        enemy.life = 100;
        enemy.distance = enemy.startDistance = 4.5f;
        enemy.speed = 1.01f;
        enemy.startTime = 0;
        assertEquals(0f, enemy.update(2000), 0f);
        assertEquals(2.48f, enemy.distance, 0.001f);
        assertEquals(0f, enemy.update(5000), 0f);
        assertEquals(0f, enemy.distance, 0f);

        // the first firing frame starts the clock, every later one drains the time since
        assertEquals(0f, enemy.update(5100), 0f);
        assertEquals(5100, enemy.fireTime);
        assertEquals(1f, enemy.update(5600), 0.0001f);
        assertEquals(3f, enemy.update(7100), 0.0001f);

        enemy.life = -7100;
        assertEquals(0f, enemy.update(7400), 0f);
        assertEquals(0.5f, enemy.explosion, 0.0001f);
        enemy.update(7800);
        assertTrue(enemy.explosion > 1);
    }

    @Test
    public void lostPlanetShrinksThenExplodesThenTheLostPageShows() {
        GameTest.tap(s, 11);
        app.energy = 0.01f;
        for (int frame = 0; frame < 1000 && app.phase == 0; frame++) {
            s.frames(1);
        }
        assertEquals(1, app.phase);
        int time = app.timer.getTime();
        // touches are ignored while the planet shrinks and explodes
        GameTest.tap(s, 1);
        assertEquals("play", s.page());

        while (app.timer.getTime() - time <= 500) {
            assertEquals(1, app.phase);
            s.frames(1);
        }
        assertTrue(app.phase >= 2);
        time = app.timer.getTime();
        while (app.timer.getTime() - time < 1500 - 16) {
            assertEquals("play", s.page());
            s.frames(1);
        }
        s.frames(2);
        assertEquals("lost", s.page());
        assertEquals(0, app.phase);
        assertEquals("GameOver", AsgardEngine.instance.currentScreenName);
    }

    @Test
    public void aRunningGameIsSavedPausedAndAWonPageRestoresAsLost() {
        GameTest.tap(s, 11);
        app.saveState();
        assertEquals(app.pagePaused, app.state);
        assertEquals(app.pagePaused, AsgardEngine.instance.loadInt("page", -1));
        app.restoreState();
        assertEquals(app.pagePaused, app.state);
        assertTrue(app.buttonVisible[4]);

        AsgardEngine.instance.saveInt("page", app.pageWon);
        app.restoreState();
        assertEquals(app.pageLost, app.state);
        assertTrue(app.buttonVisible[11] && app.buttonVisible[1]);
    }
}
