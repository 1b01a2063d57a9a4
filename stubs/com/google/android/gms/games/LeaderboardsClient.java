// Stand-in for Play Games Services v2 (not served on Maven Central): leaderboards. Each board's best
// submitted score is kept in the app's SharedPreferences ("play_games_scores"); the board screens
// are intents with action VIEW_LEADERBOARD_SCORES (extras "leaderboardId", "score") and
// VIEW_LEADERBOARDS (extra "leaderboardIds").
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class LeaderboardsClient {
    private final SharedPreferences scores;

    LeaderboardsClient(Activity activity) {
        scores = activity.getSharedPreferences("play_games_scores", Context.MODE_PRIVATE);
    }

    public void submitScore(String leaderboardId, long score) {
        // Higher always wins here; the real service follows each board's sort order, which may
        // favour lower.
        if (score > scores.getLong(leaderboardId, Long.MIN_VALUE)) {
            scores.edit().putLong(leaderboardId, score).apply();
        }
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES");
        intent.putExtra("leaderboardId", leaderboardId);
        if (scores.contains(leaderboardId)) {
            intent.putExtra("score", scores.getLong(leaderboardId, 0));
        }
        return Tasks.forResult(intent);
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        intent.putStringArrayListExtra("leaderboardIds", new ArrayList<>(scores.getAll().keySet()));
        return Tasks.forResult(intent);
    }
}
