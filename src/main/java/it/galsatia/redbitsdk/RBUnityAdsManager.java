package it.galsatia.redbitsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

public class RBUnityAdsManager implements IUnityAdsListener {
	
	//========================= CONSTANTS ===========================
	public static final String UnityAdsFetchCompleted = "UnityAdsFetchCompleted";
	public static final String UnityAdsFetchFailed	= "UnityAdsFetchFailed";
	public static final String UnityAdsReward 		= "UnityAdsReward";
	
	//========================= PRIVATE MEMBERS =====================
	private Context context;
	private static RBUnityAdsManager mInstance;
	
	//========================= PRIVATE METHODS =====================
	
	/**
	 * Singleton pattern: the instance uses the context of the latest caller, so a finished
	 * activity is not kept.
	 */
	static RBUnityAdsManager getInstance(Context context) {
		if (mInstance == null) {
			synchronized (RBUnityAdsManager.class) {
				if (mInstance == null) {
					mInstance = new RBUnityAdsManager(context);
				}
			}
		}
		mInstance.context = context;
		return mInstance;
	}
	
	/**
	 * Constructor
	 */
	private RBUnityAdsManager(Context context) {
		this.context = context;
		
		// The context must be an Activity or the cast throws. Ads are initialised once, with the
		// first caller's activity.
		UnityAds.init((Activity) context, "", this);
	}
	
	//========================= PUBLIC METHODS ======================
	/**
	 * Ritorna se puo' mostrare ads
	 * 
	 * @return boolean
	 */
	public boolean canShowAds(){
		// Ads must be ready to show now and still available for the day.
		boolean canShowAds = UnityAds.canShow() && UnityAds.canShowAds();
		RBUtils.debugLog("canShowAds: " + canShowAds);
		return canShowAds;
	}
	
	/**
	 * Chiamato quando il fetch ha successo
	 */
	public void onFetchCompleted() {
		// Ready for play
		RBUtils.debugLog("fetchcompleted");
		
		// Lancia l'intent che segnala l'invio con successo
		Intent intent = new Intent(UnityAdsFetchCompleted);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Chiamato quando il fetch fallisce
	 */
	public void onFetchFailed() {
		RBUtils.debugLog("fetchfailed");
		
		// Lancia l'intent che segnala la mancata ricezione
		Intent intent = new Intent(UnityAdsFetchFailed);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Chiamato quando il video e' stato nascosto
	 */
	public void onHide() {
	}

	/**
	 * Chiamato quando il video viene mostrato
	 */
	public void onShow() {
	}

	/**
	 * Chiamato quando viene completato il video
	 */
	public void onVideoCompleted(String endState, boolean skip) {
		// Skipped videos send no reward broadcast.
		if (!skip) {
			// 50 is used when endState is not a number. A parsed 0 is also raised to 50, so the
			// reward is never 0. A negative parsed value passes through unchanged.
			float reward = 50; // in case of error default 50
			try {
				reward = Float.parseFloat(endState);
			} catch (NumberFormatException ex) {
				// Do nothing
			}
			if (reward == 0) {
				// in case it's 0, give user 50
				reward = 50;
			}

			Intent intent = new Intent(UnityAdsReward);
			// Receivers read the reward extra as a float.
			intent.putExtra("reward", reward);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	public void onVideoStarted() {
		// Callback when video starts playing.
	}
	

	/**
	 * Lancia l'incentive video
	 */
	public void showIncentVideo(){
		if (canShowAds()) {
			UnityAds.show();
		} else {
			// An alert is shown whenever canShowAds() returns false, for whatever reason.
			RBUtils.displayAlert(context, "No more Videos for today", "Come back tomorrow!");
		}
	}


}
