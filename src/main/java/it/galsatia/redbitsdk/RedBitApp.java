package it.galsatia.redbitsdk;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;

public class RedBitApp extends Application {

	private Tracker globalTracker;

	@Override
	public void onCreate() {
		// super.onCreate runs first, then Parse, so Parse is ready before any activity starts.
		super.onCreate();
		// Application id and client key come from the manifest's com.parse meta-data
		Parse.initialize(new Parse.Configuration.Builder(this).server(getString(R.string.parse_server_url)).build());
	}

	/**
	 * The app's one analytics tracker
	 */
	public synchronized Tracker getGlobalTracker() {
		// Created once, on first use. synchronized keeps concurrent callers from building two
		// trackers.
		if (globalTracker == null)
			globalTracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
		return globalTracker;
	}
}
