/*
 * Keeps process-wide state for the running game: the activity registered by
 * RedBitCocosActivity.onCreate and the campaign AdManager, both reached through one lazily created
 * instance. The screen, network and splash queries read from the stored activity, so they work
 * only after setActivity has run. It also holds a screen name that sendGAScreenView reports
 * through the application's analytics tracker.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.galsatia.redbitsdk.campaignmanagement.AdManager;

/**
 * Keeps the running activity and the campaign AdManager, and answers questions about the screen.
 */
public class RBActivityManager {

	/**
	 * Created on the first getInstance call and never cleared, so it holds a strong reference to
	 * the stored activity for as long as the process lives.
	 */
	private static RBActivityManager mInstance;

	private Activity activity;
	private AdManager adManager;
	private String gaScreenName;

	public static RBActivityManager getInstance() {
		// Double-checked creation: the second null test inside the lock stops two threads that
		// both passed the first test from each building an instance.
		if (mInstance == null) {
			synchronized (RBActivityManager.class) {
				if (mInstance == null)
					mInstance = new RBActivityManager();
			}
		}
		return mInstance;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public AdManager getAdManager() {
		return adManager;
	}

	public void setAdManager(AdManager adManager) {
		this.adManager = adManager;
	}

	public int getScreenWidth() {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return activity.getResources().getDisplayMetrics().heightPixels;
	}

	public double getScreenInches() {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// Physical diagonal in inches: pixels divided by dots per inch on each axis, then
		// Pythagoras. For example, 1080 by 1920 pixels at 480 dpi gives 2.25 by 4.0 inches, or
		// about 4.59 inches diagonally.
		return Math.hypot(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi);
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	public boolean isSplashOnScreen() {
		// Searches the content root for any view tagged "splash"; if there is no such view, it
		// counts as not on screen.
		View splash = activity.findViewById(android.R.id.content).findViewWithTag("splash");
		return splash != null && splash.getVisibility() == View.VISIBLE;
	}

	public boolean isInterstitialOnScreen() {
		// Before any AdManager has been set, this reports false instead of throwing.
		return adManager != null && adManager.isInterstitialOnScreen();
	}

	public void setGAScreenName(String screenName) {
		gaScreenName = screenName;
	}

	public void sendGAScreenView() {
		// The application class must be RedBitApp, or this cast throws. The screen name stays null
		// until setGAScreenName runs.
		Tracker tracker = ((RedBitApp) activity.getApplication()).getGlobalTracker();
		tracker.setScreenName(gaScreenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
