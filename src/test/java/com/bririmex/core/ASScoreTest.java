/*
 * Runs the game under Robolectric to check local and online scores. The first test keeps scores
 * local while signed out, then connects on resume. The second test checks that a board asked for
 * before the clients connect queues the local best once and opens the board on connect. The online
 * board is read from the play_games_scores shared preferences.
 */
package com.bririmex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bririmex.invasion.App;
import com.bririmex.invasion.Start;
import com.google.android.gms.games.GamesSignInClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import unnamed.AsgardEngine;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ASScoreTest {

    static SharedPreferences board() {
        // Scores that reached the online board are stored here under the leaderboard id.
        return RuntimeEnvironment.getApplication().getSharedPreferences("play_games_scores", Context.MODE_PRIVATE);
    }

    @Test
    public void signedOutScoresStayLocalAndAResumeSignsIn() {
        Start s = new Start();
        // Start signed out, so the first step stores 0 under AS_SCORE_USE_SERVICE and hides button
        // 5.
        GamesSignInClient.signedIn = false;
        s.step("size=480x800");
        App app = s.app();
        AsgardEngine engine = AsgardEngine.instance;
        assertFalse(app.buttonVisible[5]);
        assertEquals(0, engine.loadInt("AS_SCORE_USE_SERVICE", -1));

        // A score counts only when it beats the stored best: 5 is new, a second 5 and then 4 are
        // not.
        assertTrue(engine.setScore(app.leaderboardId, 5));
        assertFalse(engine.setScore(app.leaderboardId, 5));
        assertFalse(engine.setScore(app.leaderboardId, 4));
        assertEquals(5, engine.getScore(app.leaderboardId));
        // While signed out nothing reaches the board.
        assertFalse(board().contains(app.leaderboardId));
        engine.showScore(app.leaderboardId);
        s.frames(1);
        // Asking for the board while signed out opens nothing.
        assertNull(shadowOf(s.controller.get()).getNextStartedActivityForResult());

        GamesSignInClient.signedIn = true;
        // A pause and resume makes the score code check sign-in again, now succeeding.
        s.controller.pause().resume();
        s.frames(1);
        assertTrue(engine.canShowScore());
        assertEquals(1, engine.loadInt("AS_SCORE_USE_SERVICE", -1));
        // the board asked for while signed out opens now, and the local best has been sent
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES",
                shadowOf(s.controller.get()).getNextStartedActivityForResult().intent.getAction());
        // The local best of 5 was sent on connecting.
        assertEquals(5L, board().getLong(app.leaderboardId, 0));
        // Signed in, a new best of 6 goes straight to the board.
        assertTrue(engine.setScore(app.leaderboardId, 6));
        assertEquals(6L, board().getLong(app.leaderboardId, 0));
    }

    @Test
    public void aBoardAskedForBeforeTheClientsConnectQueuesTheLocalBestOnceAndOpensOnConnect() {
        Start s = new Start();
        s.step("size=480x800");
        String id = s.app().leaderboardId;
        AsgardEngine engine = AsgardEngine.instance;
        // A local best is stored directly, without any setScore.
        engine.saveInt("AS_SCORE_BEST_" + id, 5);

        ASScore score = new ASScore();
        // signed in, the clients not connected yet
        score.m_isSignedIn = true;
        score.showScore(id, false);
        // Asking twice still queues the score once; the online-best record is set to 5 at the
        // first request.
        score.showScore(id, false);
        assertEquals(5, engine.loadInt("AS_SCORE_BEST_ONLINE_" + id, 0));
        assertEquals(1, score.m_sendScores.size());
        assertNull(shadowOf(s.controller.get()).getNextStartedActivityForResult());

        // Connecting the clients sends the queued score and opens the board asked for earlier.
        score.onCreate();
        s.frames(1);
        assertEquals(5L, board().getLong(id, 0));
        assertTrue(score.m_sendScores.isEmpty());
        Intent opened = shadowOf(s.controller.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES", opened.getAction());
        // The opened board carries the score that was sent.
        assertEquals(5L, opened.getLongExtra("score", 0));
    }
}
