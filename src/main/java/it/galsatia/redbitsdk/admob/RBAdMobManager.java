/*
 * Manages one banner laid over the activity's content frame, one interstitial, and the manager
 * itself as a receiver that retries banner loads when connectivity returns. displayBanner builds
 * an INVISIBLE AdView and loads it, or, when offline, registers for CONNECTIVITY_ACTION so
 * onReceive loads it later. The banner listener then shows it, optionally sliding it in, and sends
 * local broadcasts, while hideBanner removes it. INVISIBLE marks a banner still waiting for its
 * ad, and displayBanner, onReceive and onResume all test it. loadInterstitial must run before
 * displayInterstitial, and the context must be an Activity because it is cast to one.
 */
package it.galsatia.redbitsdk.admob;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import it.galsatia.redbitsdk.RBAppConstants;
import it.galsatia.redbitsdk.RBUtils;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The manager doubles as its own connectivity receiver; before registering, displayBanner and the
 * banner listener unregister it and ignore the IllegalArgumentException thrown when it was not
 * registered, keeping a single registration.
 */
public class RBAdMobManager extends BroadcastReceiver {

    /**
     * Created once by loadInterstitial and reused for later loads; while it is null,
     * displayInterstitial does nothing.
     */
    private InterstitialAd interstitial;

	/**
	 * Guarded by the class lock in getInstance; a caller with another context (a recreated
	 * activity) gets a new manager, whose banner and interstitial belong to that activity.
	 */
	private static RBAdMobManager mInstance = null;

	private AdView adView;

    public static final String AdMobBannerLoad = "AdMobBannerLoad";
    public static final String AdMobInterstitialLoad = "AdMobInterstitialLoad";
    public static final String DidShowBanner = "DidShowBanner";
    public static final String DidHideBanner = "DidHideBanner";
    /**
     * Banner height from getHeight at the last successful load; 0 when no banner is shown, after a
     * failed load or after hideBanner.
     */
    private int bannerH = 0;
    private boolean bannerAtBottom = true;
    /**
     * Read by the next banner load and then reset, so only the first load after displayBanner
     * slides in and later reloads appear directly.
     */
    private boolean animated = false;

    private Context context;

	private class RBAdMobBannerListener extends AdListener {

		@Override
		public void onAdFailedToLoad(int errorCode) {
			if(adView != null) {
                adView.setVisibility(View.INVISIBLE);

                // Only a drop from a nonzero height is broadcast, so listeners reading
                // getBannerHPoints see it fall to 0; a banner that never loaded fails silently.
                if (bannerH > 0) {
                    bannerH = 0;

                    Intent iA = new Intent(AdMobBannerLoad);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(iA);
                }
                else {
                    bannerH = 0;
                }
			}

            //wait for connectivity errors changes
            if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                // Unregistering first keeps one registration when several network failures arrive
                // in a row.
                try {
                    context.unregisterReceiver(RBAdMobManager.this);
                } catch (IllegalArgumentException e) {
                }

                context.registerReceiver(RBAdMobManager.this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }

						
		};

        @Override
        public void onAdLoaded() {
            RBUtils.debugLog("banner loaded");
            if(adView != null) {
                // An INVISIBLE view still takes part in layout, so its height is already measured
                // here while it is hidden.
                bannerH = adView.getHeight();
                if (animated) {
                    //show banner animated
                    animated = false;
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            adView.setVisibility(View.VISIBLE);
                            adView.requestLayout();

                            int startY, endY;
                            // The offsets are relative to the banner's own position: a bottom
                            // banner slides up from one banner height below, a top banner slides
                            // down from one banner height above.
                            if (bannerAtBottom) {
                                startY = adView.getHeight();
                                endY = 0;
                            }
                            else {
                                startY = -adView.getHeight();
                                endY = 0;
                            }
                            RBUtils.debugLog("adView startY "+startY+" endY "+endY);
                            TranslateAnimation animate = new TranslateAnimation(0, 0, startY, endY);
                            animate.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // In the animated case both broadcasts wait until the slide
                                    // ends, so listeners react once the banner is in its final
                                    // place.
                                    Intent iA = new Intent(AdMobBannerLoad);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(iA);

                                    Intent iA2 = new Intent(DidShowBanner);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(iA2);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            animate.setDuration(500);
                            // Keeps the end transform after the animation; because endY is 0, the
                            // banner stays exactly in its laid-out position.
                            animate.setFillAfter(true);
                            adView.startAnimation(animate);
                        }
                    });
                }
                else {
                    //show banner without animations
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adView.setVisibility(View.VISIBLE);
                            adView.requestLayout();
                        }
                    });

                    // Sent right away without waiting for the posted runnable; bannerH was already
                    // set above, so listeners can read the new height.
                    Intent iA = new Intent(AdMobBannerLoad);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(iA);
                }
            }

        }
	}

	private RBAdMobManager(Context _context) {
        context = _context;
	}
	
	public static RBAdMobManager getInstance(Context _context) {
		synchronized (RBAdMobManager.class) {
				if (mInstance == null || mInstance.context != _context) {
					
                    mInstance = new RBAdMobManager(_context);
					
				}
			}	
		
		return mInstance;
	}

	/**
	 * Does nothing while a banner is VISIBLE, so changing position or animation needs hideBanner
	 * first; an INVISIBLE banner is rebuilt with the new settings.
	 */
	public void displayBanner(boolean _bannerAtBottom, boolean shouldAnimate){

        if ((adView == null) || (adView.getVisibility() != View.VISIBLE)) {

            bannerAtBottom = _bannerAtBottom;
            animated = shouldAnimate;

            // A banner still waiting for its ad is replaced by the new one
            if (adView != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
                adView.destroy();
            }

            // Create a banner ad
            adView = new AdView(context);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId("ca-app-pub-123");

            // android.R.id.content is the activity's content FrameLayout, so the banner overlays
            // the app's views instead of resizing them.
            FrameLayout layout = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
            FrameLayout.LayoutParams params = null;
            if (bannerAtBottom) {
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            }
            else {
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            }

            adView.setLayoutParams(params);
            // Stays INVISIBLE until the listener's onAdLoaded; that state is how other methods
            // recognise a banner still waiting for its ad.
            adView.setVisibility(View.INVISIBLE);

            // Set an AdListener
            adView.setAdListener(new RBAdMobBannerListener());
            //add banner overlay
            layout.addView(adView);

            //bring splash in foreground
            if (layout.findViewWithTag("splash") != null) {
                // A view tagged splash is kept above the newly added banner, so the banner cannot
                // cover it.
                layout.findViewWithTag("splash").bringToFront();
            }


            // ---------- Load ad here: ----------
            AdRequest adRequest = new AdRequest.Builder().build();


            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // A network that is still connecting counts as online, so the ad load is attempted at
            // once.
            boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

            if(isConnected) {
                adView.loadAd(adRequest);

            }
            else {

                // Offline, the banner waits for a CONNECTIVITY_ACTION broadcast; onReceive then
                // issues the load.
                try {
                    context.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                }

                context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }

        }
	}

	/**
	 * Shows only an ad that is already loaded; calls before loading completes are dropped, not
	 * queued.
	 */
	public void displayInterstitial() {
        if(interstitial != null && interstitial.isLoaded()) {
            SharedPreferences pref = remoteConfigPreferences();
            // Delay in seconds from the remote-config preferences. Example: the default 0.5 posts
            // the show 500 ms later, 1.25 gives 1250 ms, and 0 or a negative value shows at once.
            float delay = pref.getFloat("rb_interstitialDelay", 0.5f);
            if (delay > 0) {
                // new Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one, such as the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        interstitial.show();
                    }
                }, (long)(delay * 1000));
            }
            else {
                interstitial.show(); //display immediately
            }
        }
    }

	/**
	 * Returns the pixel height from getHeight, widened to double; it is 0 while no banner is
	 * shown.
	 */
	public double getBannerHPoints(){
		return bannerH;
	}

    public Context getContext() { return context; }

	/**
	 * The animated path keeps the banner until the slide ends and then sends DidHideBanner; the
	 * immediate path removes it at once and sends no broadcast.
	 */
	public void hideBanner(final boolean shouldAnimate){

		if(adView!=null) {

            //hide banner
            if (shouldAnimate) {

                // Captured so the end callback acts on the banner that slid out, even if adView
                // points to another banner by then.
                final AdView hiding = adView;
                int startY, endY;

                if (bannerAtBottom) {
                    // Mirror of the show animation: a bottom banner slides down by its own height,
                    // a top banner slides up by its height, from its own position.
                    startY = 0;
                    endY = adView.getHeight();
                }
                else {
                    startY = 0;
                    endY = -adView.getHeight();
                }
                RBUtils.debugLog("adView startY "+startY+" endY "+endY);
                TranslateAnimation animate = new TranslateAnimation(0, 0, startY, endY);
                animate.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The banner that slid out is removed, unless displayBanner already
                        // replaced it during the slide.
                        if (hiding.getParent() != null)
                            ((ViewGroup) hiding.getParent()).removeView(hiding);
                        hiding.destroy();
                        // Clears the shared fields only when no other banner has taken the slot
                        // during the animation.
                        if (adView == hiding) {
                            adView = null;
                            bannerH = 0;
                        }

                        Intent iA = new Intent(DidHideBanner);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(iA);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                animate.setDuration(500);
                animate.setFillAfter(true);
                adView.startAnimation(animate);
            }
            else {
                ((ViewGroup) adView.getParent()).removeView(adView);
                adView.destroy();

                adView = null;
                bannerH = 0;
            }
		}


	}

	/**
	 * Each call issues a new load request on the same InterstitialAd, whose listener broadcasts
	 * AdMobInterstitialLoad when an ad arrives.
	 */
	public void loadInterstitial() {
        if (interstitial == null) {
            // Create the interstitial.
            interstitial = new InterstitialAd(context);
            interstitial.setAdUnitId("ca-app-pub-123");

            interstitial.setAdListener(new RBAdMobInterstitialListener(this));
        }

        // Create ad request.
        AdRequest.Builder builder = new AdRequest.Builder();

        // Begin loading your interstitial.
        interstitial.loadAd(builder.build());

    }

	public void onPause() {
		if (adView != null) {
			adView.pause();
		}

        // Stops waiting for connectivity while paused; onResume registers it again.
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
        }
	}

    /**
     * The context parameter shadows the field, so receiver calls use the context that delivered
     * the broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        if (isConnected) {
            // try banner load if it does exists
            if (adView != null) {

                // Only a banner still waiting for its ad is reloaded, and the receiver then
                // unregisters, so one reconnect starts one load; while offline it stays
                // registered.
                if (adView.getVisibility() == View.INVISIBLE) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);


                    try {
                        context.unregisterReceiver(this);
                    } catch (IllegalArgumentException e) {
                    }
                }

            }

        }
    }

    /**
     * Resumes the banner paused in onPause and re-registers for connectivity when the banner still
     * has no ad.
     */
    public void onResume() {
		if (adView != null) {
			adView.resume();
			// A banner still waiting for its ad waits for connectivity again
			if (adView.getVisibility() == View.INVISIBLE)
				context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}

	} 


    /**
     * A static nested class holding only a Context, so a queued task keeps no reference to a
     * manager; the bundle carries the delay and the result as 1 or 0.
     */
    public static class RemoteStatsTask extends AsyncTask<Bundle,Void,Void> {

        private Context context;

        public RemoteStatsTask(Context _context) {
            context = _context;
        }

        @Override
        protected Void doInBackground(Bundle... params) {
            Bundle bundle = params[0];
            float delay = bundle.getFloat("delay");
            int result = bundle.getInt("result");

            String appVersion = "";
            try {
                // If the package lookup fails, the version stays empty and the request is still
                // sent with an empty v parameter.
                appVersion = context.getPackageManager().getPackageInfo( context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            // Example: delay 0.5 and result 1 give the query ending with d=0.5&r=1, with the float
            // written in its Java string form.
            String requestURL = "http://cloud.stats.example/product/generic/remote_stats.php?os=AND&c=GTOTBT&v=" + appVersion
                    + "&cmd=interstitial&d=" + delay + "&r=" + result;

            //send async log event
            RBUtils.debugLog("RemoteStatsTask: "+requestURL);
            try {
                DefaultHttpClient http = new DefaultHttpClient();
                HttpGet get = new HttpGet(requestURL);
                // The response body is never read, and any network or HTTP failure is swallowed,
                // so stats are sent at most once with no retry.
                http.execute(get);
                // Releases the connection of the unread response
                http.getConnectionManager().shutdown();
            } catch(Exception ex){
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Where the remote config stores the interstitial delay: Cocos2d-x builds keep it in the
     * Cocos2dxPrefsFile file, others in default preferences.
     */
    private SharedPreferences remoteConfigPreferences() {
        if (RBAppConstants.kNativeFramework == RBAppConstants.FRAMEWORK_TYPE.COCOS_2D_X || RBAppConstants.kNativeFramework == RBAppConstants.FRAMEWORK_TYPE.COCOS_2D_X_GAME_CENTER) {
            return context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        }
        else {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * Reads the same key and default as displayInterstitial, so the reported delay is the one used
     * to show the ad unless the preference changed in between; result true means the user left the
     * app from the ad.
     */
    public void sendInterstitialInfo(boolean result) {
        SharedPreferences pref = remoteConfigPreferences();
        float delay = pref.getFloat("rb_interstitialDelay", 0.5f);
        RBUtils.debugLog("sendInterstitialInfo");

        RemoteStatsTask task = new RemoteStatsTask(context);
        Bundle bundle = new Bundle();
        bundle.putFloat("delay", delay);
        // The boolean is stored as 1 or 0 because that is the r value doInBackground places in the
        // request.
        bundle.putInt("result", (result ? 1 : 0));
        task.execute(bundle);
    }

}
