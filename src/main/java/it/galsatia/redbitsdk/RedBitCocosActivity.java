/*
 * Game activity that sets up the framework singletons when it is created and forwards lifecycle
 * events to them. onCreate first registers itself with RBActivityManager. It then records the
 * first launch time, loads remote config defaults before remote values, starts billing, push and
 * ads, and creates the AdManager. Last, it adds a hidden button overlay that RBUtils.RBAppButtons
 * finds by its tag. Resume and pause are forwarded to AdMob, the pause time is stored, and
 * activity results are offered to billing first.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.example.games.basegameutils.BaseGameActivity;

import it.galsatia.redbitsdk.admob.RBAdMobManager;
import it.galsatia.redbitsdk.campaignmanagement.AdManager;

/**
 * The game's activity: creates the framework classes and sets them going.
 */
public class RedBitCocosActivity extends BaseGameActivity implements IRedBitActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs first, so the activity stored in RBActivityManager is already set when the setup
		// below, and later RBAppButtons calls, read it.
		RBActivityManager.getInstance().setActivity(this);
		RedBitFWProxy.getInstance(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Written only when the key is absent, so it keeps the time of the first launch on this
		// install until the app's data is cleared.
		if (!prefs.contains("rb_appExecutionTime"))
			prefs.edit().putLong("rb_appExecutionTime", System.currentTimeMillis()).commit();

		// Defaults are set before the remote load starts.
		RBRemoteConfig.getInstance(this).initDefaultsIfNeeded();
		RBRemoteConfig.getInstance(this).loadRemoteConfig();
		RBIABManager.getInstance(this).init();
		RBPushManager.getInstance(this);
		RBUnityAdsManager.getInstance(this);
		// onResume reads this AdManager without a null check, so it must be set here in onCreate.
		RBActivityManager.getInstance().setAdManager(new AdManager(this));

		// The app's buttons, over the game: a placeholder, hidden until native asks for it
		Button appButtons = new Button(this);
		appButtons.setText(R.string.app_buttons);
		appButtons.setTextColor(Color.WHITE);
		appButtons.setBackgroundColor(Color.rgb(0, 90, 170));
		appButtons.setTag("appButtons");
		appButtons.setVisibility(View.GONE);
		// Laid over the game content at its natural size in the top-end corner; the "appButtons"
		// tag is how RBAppButtons finds it.
		addContentView(appButtons, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
	}

	@Override
	protected void onResume() {
		super.onResume();
		RBAdMobManager.getInstance(this).onResume();
		RBCustomAlertView.getInstance(this).init();
		// Relies on the AdManager set in onCreate; it is never cleared, so it is present on every
		// resume.
		RBActivityManager.getInstance().getAdManager().showInterstitialIfNeeded();
	}

	@Override
	protected void onPause() {
		super.onPause();
		RBAdMobManager.getInstance(this).onPause();
		// commit writes synchronously, so the pause time is stored before onPause returns.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("ON_PAUSE_TIME", System.currentTimeMillis()).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing manager gets the result first; only results it does not claim reach the
		// superclass.
		if (!RBIABManager.getInstance(this).handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwards the new orientation constant from the configuration to the proxy.
		RedBitFWProxy.getInstance(this).orientationChanged(newConfig.orientation);
	}

	@Override
	protected void onDestroy() {
		// Billing is shut down before the superclass teardown runs.
		RBIABManager.getInstance(this).onDestroy();
		super.onDestroy();
	}

	public Activity getActivity() {
		return this;
	}

	public RBActivityManager getActivityManager() {
		return RBActivityManager.getInstance();
	}
}
