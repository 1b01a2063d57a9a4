package com.bririmex.invasion;

import com.bririmex.core.ASActivity;

/**
 * The launcher: the core activity running this game.
 */
public class MainActivity extends ASActivity {
    public MainActivity() {
        // Set in the constructor, so the game exists before the activity's onCreate runs.
        controller = new App();
    }
}
