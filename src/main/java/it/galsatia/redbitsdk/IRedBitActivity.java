package it.galsatia.redbitsdk;

import android.app.Activity;

/**
 * What the framework classes need from the game's activity.
 */
public interface IRedBitActivity {
	Activity getActivity();

	RBActivityManager getActivityManager();

	/**
	 * isSignedIn, beginUserInitiatedSignIn and runOnUiThread are met by methods
	 * RedBitCocosActivity inherits, not by its own code.
	 */
	boolean isSignedIn();

	void beginUserInitiatedSignIn();

	void runOnUiThread(Runnable action);
}
