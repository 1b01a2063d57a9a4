package com.bririmex.core;

import android.app.AlertDialog;

import unnamed.AsgardEngine;

/**
 * Asks the player's age once and keeps the answer; adults get mediated ads with any content
 * rating, others AdMob alone with G-rated content.
 */
public class ASAge {
    static final String KEY = "AS_AGE_ADULT";
    /**
     * -1 means not asked yet; otherwise 1 is adult and 0 is not, the same values stored under KEY.
     */
    static int answer = -1;

    public static void init() {
        answer = AsgardEngine.instance.loadInt(KEY, -1);
    }

    public static boolean isAdult() {
        return answer == 1;
    }

    /**
     * Runs on the UI thread; once answered it goes straight on to the consent check.
     */
    public static void checkAge() {
        ASActivity activity = AsgardEngine.instance.getActivity();
        // Once an answer is stored, the dialog is skipped.
        if (answer != -1) {
            activity.ageCheckFinished();
            return;
        }
        // Not cancelable, so the only way past is a button, and each button saves its answer and
        // continues.
        new AlertDialog.Builder(activity)
                .setTitle("Age")
                .setMessage("Are you 16 years or older?")
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, which) -> setAnswer(activity, 1))
                .setNegativeButton("No", (dialog, which) -> setAnswer(activity, 0))
                .show();
    }

    static void setAnswer(ASActivity activity, int value) {
        answer = value;
        AsgardEngine.instance.saveInt(KEY, value);
        activity.ageCheckFinished();
    }
}
