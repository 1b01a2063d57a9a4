/*
 * Keeps Play Games leaderboards and achievements in step with scores stored locally through
 * AsgardEngine. onCreate, which resume calls again while not signed in, asks the sign-in client
 * whether the player is authenticated. Only on success does onConnected create the leaderboard and
 * achievements clients, send the queued scores, increments and unlocks, and reopen a board or
 * achievements screen requested earlier. Public calls made before sign-in either do nothing or
 * leave a flag or queue entry for that step. Best scores are kept under per-board keys, and the
 * saved AS_SCORE_USE_SERVICE flag records whether the last check found the player signed in.
 */
package com.bririmex.core;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

import unnamed.AsgardEngine;

/** Game Servise im RAM Speicher abbilden */
public class ASScore {
    private static final String TAG = "Score";
    private LeaderboardsClient m_leaderboardsClient;
    /**
     * Request codes passed to startActivityForResult; onActivityResult recognises the returned
     * screens by these two values.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;
    private static final int RC_LEADERBOARD_UI = 9004;


    /**
     * Queued score submissions: m_sendScores and m_sendScoreIds are parallel lists, so the entry
     * at index i of one belongs to index i of the other, and onConnected sends and clears both.
     */
    final ArrayList<Long> m_sendScores = new ArrayList<Long>();
    final ArrayList<String> m_sendScoreIds = new ArrayList<String>();
    final ArrayList<String> m_unlockAchievements = new ArrayList<String>();
    /**
     * Queued increments, paired by index with m_incAchievementsVals in the same way as the score
     * lists.
     */
    final ArrayList<String> m_incAchievements = new ArrayList<String>();
    final ArrayList<Integer> m_incAchievementsVals = new ArrayList<Integer>();


    /**
     * The status shown is the ApiException status code, or 0 for any other exception type. The
     * dialog is built on the UI thread and skipped while the activity is finishing; if posting it
     * throws, the original exception is reported instead.
     */
    private void handleException(Exception e, String details) {
        int status = 0;

        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            status = apiException.getStatusCode();
        }

        // The string resource takes the details text, the status and the exception as its three
        // format arguments.
        String message = AsgardEngine.instance.getActivity().getString(R.string.status_exception_error, details, status, e);

        try {
            AsgardEngine.instance.getActivity().runOnUiThread(() -> {
                if(!AsgardEngine.instance.getActivity().isFinishing()) {
                    new AlertDialog.Builder(AsgardEngine.instance.getActivity()).setMessage(message)
                            .setNeutralButton(android.R.string.ok, null).show();
                }
            });
        } catch (Exception f) {
            AsgardEngine.reportError(e);
        }
    }

    private AchievementsClient m_achievementsClient;
    /**
     * Set on a successful authentication check, cleared when the check fails or when the system
     * type is not 0.
     */
    boolean m_useService = false;


    /**
     * Submits without waiting for a result, and does nothing until onConnected has created the
     * leaderboard client.
     */
    void setScoreInt(String boardId, long score) {
        if (m_leaderboardsClient == null) return;
        m_leaderboardsClient.submitScore(boardId, score);
        AsgardEngine.logDebug(TAG, "send score " + score);
    }

    /**
     * m_isSignedIn is set to true only inside the authentication callback in onCreate.
     */
    private boolean isSignedIn() {
        return m_isSignedIn;
    }

    /**
     * Deferred requests: these flags are set when a screen is asked for before sign-in, so
     * onConnected can open it later. m_currentBoardId and m_multiBoard hold the arguments of the
     * last showScore call.
     */
    boolean m_showBoard = false;
    boolean m_showAchievements = false;
    String m_currentBoardId = "";
    boolean m_multiBoard = false;

    private void showAchievementsInt() {
        m_showAchievements = false;
        if (!canShowScore()) return;
        if (m_achievementsClient == null) return;
        m_showAchievements = false;
        m_achievementsClient.getAchievementsIntent()
                .addOnSuccessListener(intent -> AsgardEngine.instance.getActivity().startActivityForResult(intent, RC_ACHIEVEMENT_UI))
                .addOnFailureListener(e -> handleException(e,AsgardEngine.instance.getActivity().getString(R.string.achievements_exception)));

    }

    /**
     * With m_multiBoard set, the list of all leaderboards opens and boardId is ignored; otherwise
     * only that board opens. Clearing m_showBoard first stops onConnected from opening it a second
     * time.
     */
    void showBoardInt(String boardId) {
        if (m_leaderboardsClient == null) return;
        m_showBoard = false;
        if (m_multiBoard) {
            m_leaderboardsClient.getAllLeaderboardsIntent().addOnSuccessListener(
                    intent -> AsgardEngine.instance.getActivity().startActivityForResult(intent, RC_LEADERBOARD_UI))
                    .addOnFailureListener(e -> handleException(e, AsgardEngine.instance.getActivity().getString(R.string.leaderboards_exception)));
        } else {
            m_leaderboardsClient.getLeaderboardIntent(boardId).addOnSuccessListener(
                    intent -> AsgardEngine.instance.getActivity().startActivityForResult(intent, RC_LEADERBOARD_UI))
                    .addOnFailureListener(e -> handleException(e, AsgardEngine.instance.getActivity().getString(R.string.leaderboards_exception)));
        }
        AsgardEngine.logDebug(TAG, "show board");
    }

    /**
     * Null or empty ids and a missing client are ignored; incrementImmediate adds steps to the
     * achievement's current progress.
     */
    private void incAchievementsInt(String  achievementId, int steps) {
        if (achievementId == null) return;
        if (achievementId.length() == 0) return;
        if (m_achievementsClient == null) return;
        m_achievementsClient.incrementImmediate(achievementId, steps);
    }



    private void unlockAchievementInt(String achievementId) {
        if (achievementId == null) return;
        if (achievementId.length() == 0) return;
        if (m_achievementsClient == null) return;
        m_achievementsClient.unlock(achievementId);
    }

    /**
     * Runs only after the authentication check in onCreate succeeds.
     */
    private void onConnected() {
        AsgardEngine.logDebug(TAG, "onConnected(): connected to Google APIs");
        m_achievementsClient = PlayGames.getAchievementsClient( AsgardEngine.instance.getActivity());
        m_leaderboardsClient = PlayGames.getLeaderboardsClient( AsgardEngine.instance.getActivity());
        m_useService = true;
        AsgardEngine.instance.saveInt("AS_SCORE_USE_SERVICE",1);

        // Sends each queued score with the board id at the same index, then empties both lists so
        // a later reconnect does not send them again.
        for (int i = 0; i < m_sendScores.size(); i++) {
            long score =m_sendScores.get(i);
            String id = m_sendScoreIds.get(i);
            setScoreInt(id, score);
        }
        m_sendScoreIds.clear();;
        m_sendScores.clear();;

        for (int i = 0; i < m_incAchievements.size(); i++) {
            String id =m_incAchievements.get(i);
            int steps = m_incAchievementsVals.get(i);
            incAchievementsInt(id, steps);
        }
        m_incAchievements.clear();
        m_incAchievementsVals.clear();



        for (int i = 0; i < m_unlockAchievements.size(); i++) {
            String id =m_unlockAchievements.get(i);
            unlockAchievementInt(id);
        }
        m_unlockAchievements.clear();;

        // Reopens a board requested before sign-in, but only if a board id was recorded.
        if (m_showBoard) {
            if (m_currentBoardId.length() > 0) showBoardInt(m_currentBoardId);
        }
        if (m_showAchievements) {
            showAchievementsInt();
        }

    }
    boolean m_isSignedIn = false;

    //Ab hier API funktionen
    public void onCreate() {
        // Any system type other than 0 turns the service off without contacting Play Games.
        if (AsgardEngine.instance.getSystemType() != 0) {
            m_useService = false;
            return;
        }

        m_useService = (AsgardEngine.instance.loadInt("AS_SCORE_USE_SERVICE", 0) == 1);
        if (m_useService) AsgardEngine.logDebug(TAG, "use service yes");
        else AsgardEngine.logDebug(TAG, "use service no");
        // The check runs asynchronously. m_isSignedIn stays false until the listener runs, and
        // calls made in the meantime are either deferred or skipped.
        GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(AsgardEngine.instance.getActivity());
        m_isSignedIn = false;
        gamesSignInClient.isAuthenticated().addOnCompleteListener(isAuthenticatedTask -> {
            // A failed task counts as not authenticated, as does a successful one that reports no
            // sign-in.
            boolean isAuthenticated = (isAuthenticatedTask.isSuccessful() && isAuthenticatedTask.getResult().isAuthenticated());

            if (isAuthenticated) {
                m_useService = true;
                m_isSignedIn = true;
                onConnected();
            } else {
                m_useService = false;
                AsgardEngine.instance.saveInt("AS_SCORE_USE_SERVICE",0);
            }
        });
    }



    //score um werte zu speichern
    /** gibt true zurück wenn der Score besser ist als der vorige und lokal gespeichert wurde;
     * schreibt den Score außerdem in die Online-Rangliste, wenn angemeldet */
    public boolean setScore(String boardId, long score)
    {

        // The stored best score is compared as a long, but the saveInt below saves it narrowed to int, so
        // scores above Integer.MAX_VALUE wrap when stored and read back.
        long old = score(boardId);
        boolean best = false;
        // Example: with a stored best of 120, a score of 150 stores 150 and returns true; a score
        // of 120 returns false because it is not strictly greater.
        if (score > old) {
            AsgardEngine.instance.saveInt("AS_SCORE_BEST_" + boardId, (int) score);
            best = true;
        }
        // The online submission happens whether or not the score beats the local best.
        if (canShowScore() && m_useService) setScoreInt(boardId, score);
        return best;
    }

    /** holt eigenen besten Score aus den lokalen Einstellungen */
    public long score(String boardId) {
        // A board with no stored score reads as 0, so any positive first score counts as a new
        // best.
        return AsgardEngine.instance.loadInt("AS_SCORE_BEST_" + boardId, 0);
    }

    /**
     * A sign-in made while the app was away is picked up here, and queued scores are sent then.
     */
    public void resume() {
        if (!isSignedIn()) onCreate();
    }

    /** true for the results of the screens that this class opened */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_ACHIEVEMENT_UI || requestCode == RC_LEADERBOARD_UI;
    }

    public boolean canShowScore() {
        return isSignedIn();
    }

    public void showAchievements() {
        if (!isSignedIn() || (m_achievementsClient == null)) {
            m_showAchievements = true;
        } else {
            showAchievementsInt();
        }
    }

    public void showScore(String boardId, boolean multiBoard) {
        m_currentBoardId = boardId;
        m_multiBoard = multiBoard;
        // Before sign-in, the request is remembered so onConnected can open the screen later.
        if (!isSignedIn() || (m_leaderboardsClient == null)) {
            m_showBoard = true;
            long best = score(boardId);
            // Queues the local best once, when it exceeds the best recorded as sent for this board
            // and the service flag is off. Example: a local best of 500 with a recorded 0 queues
            // 500 and records 500, so a repeated call queues nothing until the local best rises.
            if (AsgardEngine.instance.loadInt("AS_SCORE_BEST_ONLINE_" + boardId, 0) < best) {
                if ((best > 0) && !m_useService) {
                    AsgardEngine.instance.saveInt("AS_SCORE_BEST_ONLINE_" + boardId, (int) best);
                    AsgardEngine.logInfo(TAG, "send new init score");
                    m_sendScores.add(best);
                    m_sendScoreIds.add(boardId);
                }
            }
        } else {
            showBoardInt(boardId);
        }
    }

    public void unlockAchievement( String achievementId) {
        // Unlike showScore, these calls are dropped rather than queued when the player is not
        // signed in.
        if (canShowScore() && m_useService)  unlockAchievementInt(achievementId);
    }
    public void incAchievements( String achievementId, int steps) {
        if (canShowScore() && m_useService)  incAchievementsInt(achievementId, steps);
    }

    /**
     * Turns a running point total into an increment. With 30 points stored under
     * AchievementPoints_ plus the id and points of 45, the achievement grows by 15 and 45 is
     * stored; a total at or below the stored one sends nothing.
     */
    public void earnedAchievementPoints( int points, String id) {
        if (canShowScore() && m_useService) {
            if (id == null) return;
            if (id.length() == 0) return;
            if (m_achievementsClient == null) return;
            String key = "AchievementPoints_"+id;
            int steps =  points - AsgardEngine.instance.loadInt(key,0);
            if (steps > 0) {
                m_achievementsClient.increment(id, steps);
                AsgardEngine.instance.saveInt(key, points);
                AsgardEngine.logDebug(TAG, "increment Achievement by "+steps+" store new point count:"+points);
            }
        }
    }
}
