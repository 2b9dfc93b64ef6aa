// Stand-in for the Play Games BaseGameUtils BaseGameActivity: no Games service, sign-in succeeds at once.
package com.google.example.games.basegameutils;

import android.app.Activity;

public abstract class BaseGameActivity extends Activity {

    private boolean signedIn;

    public boolean isSignedIn() {
        return signedIn;
    }

    public void beginUserInitiatedSignIn() {
        // The real one connects asynchronously and reports through onSignInSucceeded.
        signedIn = true;
    }
}
