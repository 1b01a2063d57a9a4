// Stand-in for Play Games Services v2 (not served on Maven Central): sign-in; the player is signed in
// unless a test sets signedIn to false.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    public static boolean signedIn = true;

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(signedIn));
    }
}
