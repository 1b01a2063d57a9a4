// Stand-in for Play Games Services v2 (not served on Maven Central): achievements. Unlocked ids and
// incremented steps are kept in the app's SharedPreferences ("play_games_achievements"); the
// achievements screen is an intent with action VIEW_ACHIEVEMENTS (extra "unlocked": the ids).
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Map;

public class AchievementsClient {
    private static final String UNLOCKED = "unlocked_";
    private static final String STEPS = "steps_";
    private final SharedPreferences achievements;

    AchievementsClient(Activity activity) {
        achievements = activity.getSharedPreferences("play_games_achievements", Context.MODE_PRIVATE);
    }

    public void unlock(String id) {
        achievements.edit().putBoolean(UNLOCKED + id, true).apply();
    }

    public void increment(String id, int steps) {
        // Steps add up without a cap; the real service stops at the achievement's total.
        achievements.edit().putInt(STEPS + id, achievements.getInt(STEPS + id, 0) + steps).apply();
    }

    /** Answers whether the achievement is unlocked; steps alone never unlock one here. */
    public Task<Boolean> incrementImmediate(String id, int steps) {
        increment(id, steps);
        return Tasks.forResult(achievements.getBoolean(UNLOCKED + id, false));
    }

    public Task<Intent> getAchievementsIntent() {
        ArrayList<String> unlocked = new ArrayList<>();
        for (Map.Entry<String, ?> entry : achievements.getAll().entrySet()) {
            if (entry.getKey().startsWith(UNLOCKED)) unlocked.add(entry.getKey().substring(UNLOCKED.length()));
        }
        Intent intent = new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        intent.putStringArrayListExtra("unlocked", unlocked);
        return Tasks.forResult(intent);
    }
}
