/*
 * Connects a Cocos2d-x native game to Android services through one shared instance that
 * AndroidNDKHelper registers as the receiver of native messages. Native calls reach the public
 * methods with a JSONObject of arguments. Each method unpacks the fields it needs, moves work that
 * touches views or dialogs onto the UI thread, and hands the rest to the ad, billing, analytics
 * and notification managers. Results go back as a CocosRunnable posted to the GL thread, which
 * names a native callback and carries a JSON payload. Local broadcasts from the managers are
 * turned into named native callbacks in the same way. The review and feedback dialogs share their
 * state through default SharedPreferences keys that decide whether and when the prompt may appear
 * again.
 */
package it.galsatia.redbitsdk;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.easyndk.classes.AndroidNDKHelper;
import com.google.android.gms.analytics.HitBuilders;

import it.galsatia.redbitsdk.admob.RBAdMobManager;
import it.galsatia.redbitsdk.iabhelperutils.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one process-wide instance whose redBitActivity is swapped on each getInstance call, so
 * every method acts on the activity bound most recently.
 */
public class RedBitFWProxy{
	/**
	 * Doubles as the broadcast action that localPlayerScoreRetrievedReceiver listens for, so
	 * senders must use this exact string.
	 */
	public static final String localPlayerScoreRetrieved = "localPlayerScoreRetrieved";
	/**
	 * Set once by getInstance and returned unchanged by getJniInstance; null until getInstance has
	 * run.
	 */
	private static RedBitFWProxy mInstance=null;
	private static final int REQUEST_LEADERBOARD = 10001;
	private IRedBitActivity redBitActivity;
	
	private HashMap<String, ArrayList<Bundle>> scores = new HashMap<String, ArrayList<Bundle>>();
	/**
	 * Carries a native callback name and its JSON payload to the Cocos2d-x GL thread, where the
	 * native engine runs, so native code is never entered from the UI or a broadcast thread.
	 */
	private class CocosRunnable implements Runnable{
		private String callback;
		private JSONObject params;

		public CocosRunnable(String pCallback, JSONObject pParams) {
			params = pParams;
			callback = pCallback;
		}

		@Override
		public void run() {
			// The callback string selects which native handler receives params, so it must match a
			// name the native side listens for.
			AndroidNDKHelper.SendMessageWithParameters(callback, params);
		}
	}
	
	/**
	 * Adapts RBIABManager's product query result to a native callback whose name is chosen by the
	 * native caller of retrieveProducts.
	 */
	private class OnProductsRetrievedListenerCallback implements RBIABManager.OnProductsRetrievedListener{
		private String callback;
		
		public OnProductsRetrievedListenerCallback(String pCallback){
			callback=pCallback;
		}
		
		/**
		 * Builds {"status":true,"products":[{title,id,price},...]} on success or just
		 * {"status":false} on failure. For example, two SkuDetails give a two-element products
		 * array, each entry holding its title, its sku under "id" and its price string.
		 */
		@Override
		public void onProductsRetrieved(boolean pStatus, ArrayList<SkuDetails> pProducts) {
			try {
				JSONObject params = new JSONObject();
				
				if(pStatus){
					params.put("status", true);
					JSONArray jsonProdArr = new JSONArray();
					// pProducts is read only when pStatus is true, so a failed query may pass an
					// empty or null list without it being touched.
					for(SkuDetails lProd : pProducts){
						JSONObject jsonLProd = new JSONObject();
						jsonLProd.put("title", lProd.getTitle());
						jsonLProd.put("id", lProd.getSku());
						jsonLProd.put("price", lProd.getPrice());
						jsonProdArr.put(jsonLProd);
					}
					params.put("products", jsonProdArr);
				}
				else{
					params.put("status", false);
				}
				
				// If any put throws, the catch below only logs, and the native callback is never
				// called for this query.
				Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback, params));
				
			} catch (JSONException e) {
				RBUtils.debugLog("RedBitFWProxy:: "+e.getMessage());
			}
		}
	}

	/**
	 * Limits native sign-in requests to one attempt: this class only sets it to true, and while it
	 * stays true, later loginGameNetworkReceiver calls do nothing.
	 */
	public boolean loginGameNetworkRequested = false;
	/**
	 * Private so that getInstance is the only way in; the constructor runs only once, so the
	 * receivers below are registered once, with the context of the first activity.
	 */
	private RedBitFWProxy(IRedBitActivity pActivity){
		
		redBitActivity=pActivity;
		
		// Hands this object to AndroidNDKHelper as the target of native messages, which is why the
		// public methods take a JSONObject.
		AndroidNDKHelper.SetNDKReceiver(this);
		
		// Each action string here must match the one the sending manager broadcasts; an unmatched
		// action is simply never delivered.
		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(this.adMobBannerLoadReceiver, new IntentFilter("AdMobBannerLoad"));
		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(this.adMobInterstitialLoadReceiver, new IntentFilter("AdMobInterstitialLoad"));
		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(this.didHideBannerReceiver, new IntentFilter("DidHideBanner"));
		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(this.didShowBannerReceiver, new IntentFilter("DidShowBanner"));
		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(this.failedTransactionReceiver, new IntentFilter("failedTransaction"));
		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(this.productPurchasedReceiver, new IntentFilter("productPurchased"));
		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(this.unityAdsFetchCompletedReceiver, new IntentFilter("UnityAdsFetchCompleted"));
		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(this.unityAdsFetchFailedReceiver, new IntentFilter("UnityAdsFetchFailed"));
		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(this.unityAdsRewardReceiver, new IntentFilter("UnityAdsReward"));
		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(this.localPlayerScoreRetrievedReceiver, new IntentFilter(localPlayerScoreRetrieved));
		
	}

	
    /**
     * Only the first call builds the instance; each call binds it to the activity passed, so a
     * recreated activity takes the place of the finished one.
     */
    static RedBitFWProxy getInstance(IRedBitActivity pActivity) {

        if (mInstance==null)
        	synchronized(RedBitFWProxy.class) {
        		if (mInstance==null)
        			mInstance = new RedBitFWProxy(pActivity);
        	}
        mInstance.redBitActivity = pActivity;
        return mInstance;
    }
    
    /**
     * Gives native code a handle to the shared instance; it returns null if getInstance has not
     * yet been called.
     */
    public static Object getJniInstance(){
    	return mInstance;
    }
    
    /**
     * Shown when the player says they do not like the game. Both buttons mark the current version
     * as prompted, so showReviewPopup stays silent for this version code.
     */
    private void feedbackPopup(final int pVersionCode){
    	new AlertDialog.Builder(redBitActivity.getActivity())
	    .setTitle(R.string.feedback_popup_title)
	    .setMessage(R.string.feedback_popup_message)
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity()).edit();
	        	editor.putBoolean("rb_popup_version_"+Integer.toString(pVersionCode), true);
	        	// 86400000 ms is 24 hours, so showReviewPopup's timestamp check blocks any new
	        	// prompt until a day has passed.
	        	editor.putLong("rb_popupTimeStamp", System.currentTimeMillis()+86400000);
	        	editor.commit();
	        	
	        	// A mailto SENDTO intent limits the chooser to mail apps; if no activity can take
	        	// it, the catch falls back to opening a support web page.
	        	Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "support@developer.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, redBitActivity.getActivity().getString(R.string.email_object)+"Goat Turbo Attack");
                emailIntent.putExtra(Intent.EXTRA_TEXT, redBitActivity.getActivity().getString(R.string.email_text));
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                	redBitActivity.getActivity().startActivity(Intent.createChooser(emailIntent, "Send Email"));
                } catch (ActivityNotFoundException ex) {
                	redBitActivity.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.developer.example/contact-us")));
                }
	        }
	    })
	    .setNegativeButton(R.string.show_never, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity()).edit();
	        	// Declining feedback stores the same flags as accepting it, so either answer ends
	        	// prompting for this version.
	        	editor.putBoolean("rb_popup_version_"+Integer.toString(pVersionCode), true);
	        	editor.putLong("rb_popupTimeStamp", System.currentTimeMillis()+86400000);
	        	editor.commit();
	        }
	     })
	    .setIcon(android.R.drawable.ic_dialog_info)
	     .show();
    }
    
    /**
     * Second-step dialog after a positive answer. Its three buttons write different preference
     * keys: yes ends prompting for this version and records that a review was left, later only
     * delays the next prompt by a day, and never stops all prompts.
     */
    private void reviewPopup(String pTitle, String pText, final int pVersionCode){
		new AlertDialog.Builder(redBitActivity.getActivity())
	    .setTitle(pTitle)
	    .setMessage(pText)
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity()).edit();
	        	editor.putBoolean("rb_popup_version_"+Integer.toString(pVersionCode), true);
	        	editor.putLong("rb_popupTimeStamp", System.currentTimeMillis()+86400000);
	        	// rb_review_leaved is read in showReviewPopup to choose the second title and
	        	// message the next time a new version prompts.
	        	editor.putBoolean("rb_review_leaved", true);
	        	editor.commit();
	        	
	        	// First tries the store app's details page for this package; the catch below falls
	        	// back to the store's web page when no app handles that scheme.
	        	Uri uri = Uri.parse("market://details?id=" + redBitActivity.getActivity().getPackageName());
	        	Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
	    		
	    		try {
	    			redBitActivity.getActivity().startActivity(goMarket);
	    		} catch (ActivityNotFoundException e) {
	    			redBitActivity.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+redBitActivity.getActivity().getPackageName())));
	    		}
	        }
	    })
	    .setNeutralButton(R.string.show_later, new DialogInterface.OnClickListener() {
	        // Only the timestamp moves, so the same version can be prompted again after 24 hours.
	        public void onClick(DialogInterface dialog, int which) {
	        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity()).edit();
	        	editor.putLong("rb_popupTimeStamp", System.currentTimeMillis()+86400000);
	        	editor.commit();
	        }
	     })
	     .setNegativeButton(R.string.show_never, new DialogInterface.OnClickListener() {
	        // rb_never_show_popup is the first check in showReviewPopup and overrides every other
	        // key.
	        public void onClick(DialogInterface dialog, int which) {
	        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity()).edit();
	        	editor.putBoolean("rb_never_show_popup", true);
	        	editor.commit();
	        }
	     })
	    .setIcon(android.R.drawable.ic_dialog_info)
	     .show();
    }
	
	/*
	 * Broadcast receivers
	 */

	// AdMob receivers
	private BroadcastReceiver adMobBannerLoadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				JSONObject params = new JSONObject();
				// The height comes from the running activity's manager at the moment the broadcast
				// arrives, not from the intent.
				params.put("h", RBAdMobManager.getInstance(redBitActivity.getActivity()).getBannerHPoints());
				Cocos2dxHelper.runOnGLThread(new CocosRunnable("bannerLoadCallback",params));
				
			} catch (JSONException e) {
				RBUtils.debugLog("RedBitFWProxy::adMobBannerLoadReceiver "+e.getMessage());
			}
		}
	};
	
	/**
	 * Pure notifications, like the next two receivers: an empty JSON object is sent so the native
	 * callback signature stays uniform.
	 */
	private BroadcastReceiver adMobInterstitialLoadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			JSONObject params = new JSONObject();
			Cocos2dxHelper.runOnGLThread(new CocosRunnable("interstitialLoadCallback",params));
		}
	};
	
	private BroadcastReceiver didHideBannerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			JSONObject params = new JSONObject();
			Cocos2dxHelper.runOnGLThread(new CocosRunnable("didHideBannerCallback",params));
		}
	};
	
	private BroadcastReceiver didShowBannerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			JSONObject params = new JSONObject();
			Cocos2dxHelper.runOnGLThread(new CocosRunnable("didShowBannerCallback",params));
		}
	};
	
	// IAB Receivers
	private BroadcastReceiver failedTransactionReceiver = new BroadcastReceiver() {
		// Sends {"status":false,"product_id":""}, since the broadcast's extras are not read and
		// the failing product is not known here.
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				JSONObject params = new JSONObject();
				params.put("status", false);
				params.put("product_id", "");
				Cocos2dxHelper.runOnGLThread(new CocosRunnable("failedTransactionCallback",params));
			} catch (JSONException e) {
				RBUtils.debugLog("RedBitFWProxy::failedTransactionReceiver"+e.getMessage());
			}
		}
	};
	
	/**
	 * Copies product_id and transaction_id from the broadcast extras; the native side later passes
	 * transaction_id back to finishTransaction.
	 */
	private BroadcastReceiver productPurchasedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				JSONObject params = new JSONObject();
				params.put("product_id", intent.getExtras().getString("product_id"));
				params.put("transaction_id", intent.getExtras().getString("transaction_id"));
				Cocos2dxHelper.runOnGLThread(new CocosRunnable("productPurchasedCallback",params));
			} catch (JSONException e) {
				RBUtils.debugLog("RedBitFWProxy::productPurchasedReceiver"+e.getMessage());
			}
		}
	};
	
	// Unity Ads Receivers
	private BroadcastReceiver unityAdsFetchCompletedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			JSONObject params = new JSONObject();
			Cocos2dxHelper.runOnGLThread(new CocosRunnable("unityAdsFetchCompletedCallback",params));
		}
	};
	
	private BroadcastReceiver unityAdsFetchFailedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			JSONObject params = new JSONObject();
			Cocos2dxHelper.runOnGLThread(new CocosRunnable("unityAdsFetchFailedCallback",params));
		}
	};
	
	private BroadcastReceiver unityAdsRewardReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			JSONObject params = new JSONObject();
			try {
				// If the sender omits the "reward" extra, 50.0 is reported; a JSONException is
				// only logged, and the callback still fires with whatever was put.
				params.put("reward", intent.getFloatExtra("reward", 50.0F));
			} catch (JSONException e) {
				RBUtils.debugLog("RedBitFWProxy::unityAdsRewardReceiver"+e.getMessage());
			}
			Cocos2dxHelper.runOnGLThread(new CocosRunnable("unityAdsRewardCallback",params));
		}
	};
	
	/**
	 * Forwards status, score and leaderboardId under the fixed native callback name didGetMyScore;
	 * missing extras default to false and 0, and a missing leaderboardId stays null.
	 */
	private BroadcastReceiver localPlayerScoreRetrievedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The score is read here only for the log line; the same extra is read again below for
			// the payload.
			RBUtils.debugLog("Local player score retrieved: "+intent.getLongExtra("score", 0));
			JSONObject params = new JSONObject();
			try {
				params.put("status", intent.getBooleanExtra("status", false));
				params.put("score", intent.getLongExtra("score", 0));
				params.put("leaderboardId", intent.getStringExtra("leaderboardId"));
			} catch (JSONException e) {
				RBUtils.debugLog("RedBitFWProxy::localPlayerScoreRetrievedReceiver"+e.getMessage());
			}
			Cocos2dxHelper.runOnGLThread(new CocosRunnable("didGetMyScore",params));
		}
	};
	
	/*
	 * C++ ---> Java
	 */
	
	// General
	public void backButtonReceiver(JSONObject params){
		// While an interstitial is on screen, the back button closes it by clicking its close
		// button, on the UI thread, instead of asking to quit.
		if(redBitActivity.getActivityManager().isInterstitialOnScreen()){
			redBitActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Relies on the interstitial layout carrying a view with id close_button_id;
					// performClick runs its normal click handling, so closing matches a user tap.
					redBitActivity.getActivity().findViewById(R.id.close_button_id).performClick();
				}
			});
		}else{
			redBitActivity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(redBitActivity.getActivity());
					alert.setTitle("Quit?");
					alert.setMessage("Are you sure you want to quit the game?");
					alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Finishing the bound activity is the whole quit path; the dialog's No
							// button, given a null listener, just dismisses.
							redBitActivity.getActivity().finish();
						}
					});
					alert.setNegativeButton("No",null);
					alert.create().show();
				}
			});
		}
	}
	
	public void didInitReceiver(JSONObject params){
		RBUtils.debugLog("RedBitFWProxy::didInitReceiver");
		redBitActivity.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}
	
	/**
	 * Both title and message are required; if either is missing, getString throws and nothing is
	 * shown, only a log line.
	 */
	public void displayAlertReceiver(JSONObject params){
		try {
			final String title = params.getString("title");
			final String message = params.getString("message");
			redBitActivity.runOnUiThread(new Runnable() {
				public void run() {
					RBUtils.displayAlert(redBitActivity.getActivity(), title, message);
				}
			});
		} catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy::displayAlertReceiver"+e.getMessage());
		}
		
	}
	
	/**
	 * The URL is read before leaving the native thread, so only a valid string reaches the
	 * UI-thread runnable.
	 */
	public void openUrlReceiver(JSONObject params){
		try {
			final String url = params.getString("url");
			redBitActivity.runOnUiThread(new Runnable() {
				public void run() {
					RBUtils.openUrl(redBitActivity.getActivity(), url);
				}
			});
		} catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy::openUrlReceiver"+e.getMessage());
		}
		
	}
	
	/**
	 * Records the cross-promotion event with category and id before opening the URL, both on the
	 * UI thread; all three fields must be present or nothing happens.
	 */
	public void openAppUrlReceiver(JSONObject params){
		try {
			final String category = params.getString("category");
			final String url = params.getString("url");
			final String id = params.getString("id");
			redBitActivity.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					RBUtils.trackCrossPromotion(redBitActivity.getActivity(), category, id);
					RBUtils.openUrl(redBitActivity.getActivity(), url);
				}
			});
		} catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy::openAppUrlReceiver"+e.getMessage());
		}
		
	}
	
	/**
	 * Note the argument order RBUtils.share expects: message first, then title.
	 */
	public void shareReceiver(JSONObject params){
		try {
			final String message = params.getString("message");
			final String title = params.getString("title");
			redBitActivity.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					RBUtils.share(redBitActivity.getActivity(), message, title);
				}
			});
		} catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy::shareReceiver"+e.getMessage());
		}
		
	}

	/**
	 * Asks for sign-in only when the player is signed out and no earlier request has been made
	 * through this method.
	 */
	public void loginGameNetworkReceiver(JSONObject params){
		if(!redBitActivity.isSignedIn() && !loginGameNetworkRequested){
			loginGameNetworkRequested = true;
			redBitActivity.beginUserInitiatedSignIn();
		}
	}
	
	public void updateButtonsPositions(JSONObject params){
    }
	
	// AdMob
	public void displayBanner(JSONObject params){
		// Reads both flags up front, so a missing "bottom" or "animated" key cancels the call
		// before any UI work is queued.
		try {
			final boolean bottom = params.getBoolean("bottom");
			final boolean animated = params.getBoolean("animated");
			redBitActivity.runOnUiThread(new Runnable() {
				public void run() {
					RBAdMobManager.getInstance(redBitActivity.getActivity()).displayBanner(bottom, animated);
				}
			});
		} catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy"+e.getMessage());
		}
	}
	
	public void hideBanner(JSONObject params){
		try {
			final boolean animated = params.getBoolean("animated");
			redBitActivity.runOnUiThread(new Runnable() {
				public void run() {
					RBAdMobManager.getInstance(redBitActivity.getActivity()).hideBanner(animated);
				}
			});
		} catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy"+e.getMessage());
		}
	}
	
	/**
	 * Queues the load on the UI thread; completion comes back as the AdMobInterstitialLoad
	 * broadcast and then the interstitialLoadCallback native call.
	 */
	public void loadInterstitial(JSONObject params){
		redBitActivity.runOnUiThread(new Runnable() {
			public void run() {
				RBAdMobManager.getInstance(redBitActivity.getActivity()).loadInterstitial();
			}
		});
	}
	
	public void displayInterstitial(JSONObject params){
		redBitActivity.runOnUiThread(new Runnable() {
			public void run() {
				RBAdMobManager.getInstance(redBitActivity.getActivity()).displayInterstitial();
			}
		});
	}
	
	/**
	 * Replies to a caller-named callback with {"h": height in points}, read from the manager at
	 * call time on the calling thread.
	 */
	public void getBannerH(JSONObject params){
		try {
			String callback = params.getString("callback");
			JSONObject response = new JSONObject();
			response.put("h", RBAdMobManager.getInstance(redBitActivity.getActivity()).getBannerHPoints());
			Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback, response));
		} catch (JSONException e) {
			RBUtils.debugLog(e.getMessage());
		}
	}
	
	// Feedback system
	public void increaseReviewCounterAndShow(JSONObject params){
		// Stays false when canShow is missing, so such calls only raise the counter.
		boolean canShow = false;
		try {
			canShow = params.getBoolean("canShow");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
		// Counts calls in rb_feedbackCounter; a missing key counts as 0, so the first call stores
		// 1.
		int newValue = preferences.getInt("rb_feedbackCounter", 0)+1; 
		// For example, a stored 19 becomes 20 here; with canShow true the prompt is attempted and
		// 0 is stored. With canShow false the counter keeps growing past 20 and fires on the next
		// call that allows showing.
		if((newValue >= 20) && canShow){
			showReviewPopup(null);
			// The counter resets even when showReviewPopup returns early because of its own gates.
			newValue = 0;
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("rb_feedbackCounter", newValue);
    	editor.commit();
	}
	
	/**
	 * Shows the "do you like the game" dialog only after passing four gates in order: the never
	 * flag, the 24-hour timestamp, one hour past rb_appExecutionTime, and no earlier prompt for
	 * this version code. params is ignored, so it may be null.
	 */
	public void showReviewPopup(JSONObject params){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
		boolean neverShowPopup = preferences.getBoolean("rb_never_show_popup", false);
		if(neverShowPopup){
			return;
		}
		// A missing timestamp reads as 0, so a first-time check always passes this gate.
		long popupTimeStamp = preferences.getLong("rb_popupTimeStamp", 0);
		long nowTimeStamp = System.currentTimeMillis();
		if(nowTimeStamp < popupTimeStamp){
			return;
		}
		
		// Require at least one hour past the stored app execution time
		long appExecutionTime = preferences.getLong("rb_appExecutionTime", 0);
		appExecutionTime += 3600000L;
		if(nowTimeStamp < appExecutionTime){
			return;
		}
		
		// Stays 0 if the package lookup fails, so prompting is then tracked under the key
		// rb_popup_version_0.
		int versionCode = 0;
        try {
            versionCode = redBitActivity.getActivity().getPackageManager().getPackageInfo(redBitActivity.getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        	RBUtils.debugLog("RedBitFWProxy::showReviewPopup " + e.getMessage());
        }
        // The per-version key is written by both follow-up dialogs, so each app version gets at
        // most one completed prompt.
        boolean versionFeedbackPopupShown = preferences.getBoolean("rb_popup_version_"+Integer.toString(versionCode), false);
        if(versionFeedbackPopupShown){
        	return;
        }
        
        final int fCurrentVersionCode = versionCode;
        boolean reviewLeaved = preferences.getBoolean("rb_review_leaved", false);
        // versionFeedbackPopupShown is always false here because of the return above, so this
        // reduces to !reviewLeaved: the first texts are used until a review has been recorded.
        final boolean messageVer2 = !versionFeedbackPopupShown && !reviewLeaved;
        
        // Native calls do not arrive on the UI thread, so the dialog is built there.
        redBitActivity.runOnUiThread(new Runnable() {
        	public void run() {
		new AlertDialog.Builder(redBitActivity.getActivity())
	    .setTitle(R.string.like_popup_title)
	    .setMessage(R.string.like_popup_message)
	    .setPositiveButton(R.string.show_yes, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	// Either choice passes the version code on, so the next dialog records the answer
	        	// against the same key that was checked above.
	        	if(messageVer2){
	        		reviewPopup(redBitActivity.getActivity().getString(R.string.review_popup_title_1), redBitActivity.getActivity().getString(R.string.review_popup_message_1), fCurrentVersionCode);
	        	}else{
	        		reviewPopup(redBitActivity.getActivity().getString(R.string.review_popup_title_2), redBitActivity.getActivity().getString(R.string.review_popup_message_2), fCurrentVersionCode);
	        	}
	        }
	    })
	    .setNegativeButton(R.string.show_no, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	// A "no" leads to the feedback dialog rather than the store page.
	        	feedbackPopup(fCurrentVersionCode);
	        }
	     })
	    .setIcon(android.R.drawable.ic_dialog_info)
	     .show();
        	}
        });
	}
	
	// IAB
	public void IAPReady(JSONObject parameters){
		// Asks RBIABManager, on the UI thread, to check consumable items once the native store
		// layer reports it is ready.
		redBitActivity.runOnUiThread(new Runnable() {
			public void run() {
				RBIABManager.getInstance(redBitActivity.getActivity()).checkConsumable();
			}
		});
	}
	
	public void retrieveProducts(JSONObject parameters){
		try {
			String callback = parameters.getString("callback");
			// The listener keeps the callback name, so the native caller receives the product list
			// under a name it chose.
			RBIABManager.getInstance(redBitActivity.getActivity()).retrieveProducts(new OnProductsRetrievedListenerCallback(callback));
		} catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy:: "+e.getMessage());
		}
	}

	/**
	 * Needs a "callback" key; without one, nothing is reported and only a log line is written.
	 */
	public void restoreProducts(JSONObject parameters){
		RBUtils.debugLog("RedBitFWProxy: restoreProducts");
		try {
			String callback = parameters.getString("callback");
			RBUtils.debugLog("RedBitFWProxy: restoreProducts callback "+callback);
			
			ConnectivityManager cm = (ConnectivityManager) redBitActivity.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	        // Treats "connecting" as connected; a null active network means no connection at all.
	        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
			
			if(isConnected){
				RBIABManager.getInstance(redBitActivity.getActivity()).restoreProducts();
				try {
					JSONObject params = new JSONObject();
					// status true is sent right after the restore is started, so it means the
					// restore began, not that any products were restored.
					params.put("status", true);
					Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback, params));
				} catch (JSONException e) {
					RBUtils.debugLog("RedBitFWProxy: "+e.getMessage());
				}
			}else{
				RBUtils.displayAlert(redBitActivity.getActivity(), "Warning", "Internet connection not available");
				try {
					JSONObject params = new JSONObject();
					params.put("status", false);
					params.put("error", "Internet connection not available");
					Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback, params));
				} catch (JSONException e) {
					RBUtils.debugLog("RedBitFWProxy: "+e.getMessage());
				}
			}
		} catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy:: "+e.getMessage());
		}
	}
	
	public void buyProduct(JSONObject parameters){
		try {
			String callback = parameters.getString("callback");
			String productID = parameters.getString("product_id");
			
			ConnectivityManager cm = (ConnectivityManager) redBitActivity.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
			
			if(isConnected){
				// A product is accepted only if its id appears in either
				// RBAppConstants.kIABCItemsIDs or kIABNCItemsIDs; any other id gets an alert and a
				// status false callback.
				if(Arrays.asList(RBAppConstants.kIABCItemsIDs).contains(productID) || Arrays.asList(RBAppConstants.kIABNCItemsIDs).contains(productID)){
					// No native callback is sent on this path; the outcome comes back through the
					// productPurchased or failedTransaction broadcasts.
					RBIABManager.getInstance(redBitActivity.getActivity()).buyProduct(productID);
				}else{
					RBUtils.displayAlert(redBitActivity.getActivity(), "Warning", "Product not available");
					try {
						JSONObject params = new JSONObject();
						params.put("status", false);
						params.put("error", "Product not available");
						Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback, params));
					} catch (JSONException e) {
						RBUtils.debugLog("RedBitFWProxy::buyProduct "+e.getMessage());
					}
				}
			}else{
				RBUtils.displayAlert(redBitActivity.getActivity(), "Warning", "Internet connection not available");
				try {
					JSONObject params = new JSONObject();
					params.put("status", false);
					params.put("error", "Internet connection not available");
					Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback, params));
				} catch (JSONException e) {
					RBUtils.debugLog("RedBitFWProxy: "+e.getMessage());
				}
				
			}
		} catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy:: "+e.getMessage());
		}
	}
	
	/**
	 * Takes the transaction_id that productPurchasedCallback delivered and hands it to
	 * RBIABManager.
	 */
	public void finishTransaction(JSONObject parameters){
		try {
			String transaction_id = parameters.getString("transaction_id");
			RBIABManager.getInstance(redBitActivity.getActivity()).finishTransaction(transaction_id);
		} catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy:: "+e.getMessage());
		}
	}
	
	// Custom UI
	public void showAppButtons(JSONObject parameters){
		// The app buttons stay hidden while the splash screen is showing, so a show request made
		// then is dropped rather than delayed.
		if(!redBitActivity.getActivityManager().isSplashOnScreen()){
			RBUtils.RBAppButtons.showButtons();
		}
	}
	
	public void hideAppButtons(JSONObject parameters){
		RBUtils.RBAppButtons.hideButtons();
	}
	
	// Analytics
	public void trackEvent(JSONObject parameters){
		// category and action are required; label is optional, and the event is sent without one
		// when the key is absent.
		try {
			String category = parameters.getString("category");
			String action = parameters.getString("action");
			if(parameters.has("label")){
				String label = parameters.getString("label");
				RedBitApp application = (RedBitApp) redBitActivity.getActivity().getApplication();
				application.getGlobalTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
			}else{
				RedBitApp application = (RedBitApp) redBitActivity.getActivity().getApplication();
				application.getGlobalTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
			}
		} catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy"+e.getMessage());
		}
	}
	
	public void setScreenViewName(JSONObject parameters){
		RBUtils.debugLog("RedBitFWProxy::setScreenViewName");
		try {
			// The name must be set before sendGAScreenView, which reports the screen name stored
			// on RBActivityManager.
			String screenName = parameters.getString("name");
			RBActivityManager.getInstance().setGAScreenName(screenName);
			RBActivityManager.getInstance().sendGAScreenView();
		} catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy::setScreenViewName"+e.getMessage());
		}
		
	}
	
	/**
	 * Java-to-native notification: pushes the new orientation value to the native
	 * orientationChanged handler on the GL thread.
	 */
	public void orientationChanged(int pOrientation){
		JSONObject params = new JSONObject();
		try {
			params.put("orientation", pOrientation);
			Cocos2dxHelper.runOnGLThread(new CocosRunnable("orientationChanged", params));
		} catch (JSONException e) {
			RBUtils.debugLog(e.getMessage());
		}
	}
	
	// Unity Ads
	public void canShowAds(JSONObject parameters){
		// Replies to the caller-named callback with {"canShowAds": boolean} as read from
		// RBUnityAdsManager at call time.
		try {
			String callback = parameters.getString("callback");
			JSONObject response = new JSONObject();
			response.put("canShowAds", RBUnityAdsManager.getInstance(redBitActivity.getActivity()).canShowAds());
			Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback, response));
		} catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy"+e.getMessage());
		}
	}

	/**
	 * Starts the video directly on the calling thread; the reward arrives later through the
	 * UnityAdsReward broadcast and unityAdsRewardCallback.
	 */
	public void showIncentVideo(JSONObject parameters){
		RBUnityAdsManager.getInstance(redBitActivity.getActivity()).showIncentVideo();
	}
	
	// Local notifications
	public void scheduleLocalNotification(final String pTimestamp, final int pSeconds, final String pMessage){
		// Called with plain arguments rather than a JSONObject; pTimestamp acts as the key that
		// unscheduleLocalNotifications later uses.
		RBUtils.debugLog("RedBitFWProxy::scheduleLocalNotification");
		
		// pSeconds is treated as seconds since the epoch; the 1000L makes the multiply happen in
		// long, so large values do not overflow int. For example, 1,000,000 seconds becomes
		// 1,000,000,000 ms.
		Date fireDate = new Date(pSeconds*1000L);
		RBPushManager.getInstance(redBitActivity).scheduleLocalNotification(pMessage, fireDate, pTimestamp);
	}
	
	/**
	 * Cancels the notifications scheduled under the same pTimestamp key.
	 */
	public void unscheduleLocalNotifications(String pTimestamp){
		RBUtils.debugLog("RedBitFWProxy::unscheduleLocalNotifications");
		RBPushManager.getInstance(redBitActivity).unscheduleLocalNotifications(pTimestamp);
	}
	
	// Push notifications
	public void registerForPushNotifications(){
		// Unlike the methods above, the push manager is given the IRedBitActivity wrapper rather
		// than the Android activity.
		RBPushManager.getInstance(redBitActivity).registerForPushNotifications();
	}
	
	public void deregisterForPushNotifications(){
		RBPushManager.getInstance(redBitActivity).deregisterForPushNotifications();
	}
	
	/**
	 * Returns the answer directly to the native caller instead of through a GL-thread callback.
	 */
	public boolean checkInstalledApp(String pPackageName){
		return RBUtils.checkInstalledApp(redBitActivity.getActivity(), pPackageName);
	}
	
}
