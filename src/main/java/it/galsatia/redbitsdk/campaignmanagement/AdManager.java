/*
 * Loads the ad list, downloads each ad's picture into the app's files directory and decides when
 * to show one as a full-screen dialog. The constructor either reuses a JSON list cached in the
 * default shared preferences or starts a server request. parseJson fills the list and starts a
 * DownloadImageAsyncTask for each missing picture; when a download succeeds, the task calls
 * cacheAd to attach the file. showInterstitialIfNeeded applies the timing rules, picks an ad
 * through getInterstitialToShow and shows it after a delay. The first-run flag, the time of the
 * last interstitial and one repeat counter per campaign id persist in preferences across launches.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import it.galsatia.redbitsdk.IRedBitActivity;
import it.galsatia.redbitsdk.R;
import it.galsatia.redbitsdk.RBAppConstants;
import it.galsatia.redbitsdk.RBUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import org.json.JSONArray;

public class AdManager {
	
	public static final String FIRST_EXECUTION_TAG ="FIRST_EXECUTION";
	public static final String REPEAT_COUNTER_TAG ="REPEAT_COUNTER_";
	public static final String TIMESTAMP_TAG ="TIMESTAMP";
	public static final String CACHED_JSON_TAG = "CACHED_JSON";
	
	/**
	 * Caps how many status "1" ads parseJson keeps. Ads with other nonzero statuses are added
	 * without counting toward the cap.
	 */
	public static final int MAX_LIST_COUNTER = 5;
	
    private IRedBitActivity redBitActivity;
    private ArrayList<Ad> _adList;
    /**
     * Set when a dialog is shown and cleared when it is dismissed. showInterstitialIfNeeded does
     * nothing while it is true.
     */
    private boolean interstitialOnScreen = false;

    public AdManager(IRedBitActivity redBitActivity) {
        this.redBitActivity = redBitActivity;
        this._adList = new ArrayList<Ad>();
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
        long cacheDate = prefs.getLong("CACHED_JSON_DATE",0);
        String cachedJSON = prefs.getString(CACHED_JSON_TAG, "");
        
        // The cache is used only when it has a date, is younger than kJsonCacheLimit and holds
        // text. It is parsed with fromServer false, so its stored date is not refreshed and it
        // still expires on schedule.
        if (cacheDate != 0 && System.currentTimeMillis() < (cacheDate + RBAppConstants.kJsonCacheLimit) && !cachedJSON.isEmpty())
        {
        	RBUtils.debugLog("AdManager::AdManager Using cached ads JSON");
        	parseJson(cachedJSON, false);
        }
        else
        {
            DisplayMetrics dm = new DisplayMetrics();
            redBitActivity.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            
            // Stays 0 when the app's own package info cannot be read, and 0 is then sent as the
            // version.
            int _version = 0;
        	try {
				_version = redBitActivity.getActivity().getPackageManager().getPackageInfo(
						redBitActivity.getActivity().getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				RBUtils.debugLog("AdManager::AdManager " + e.getMessage());
			}
        	
	        // The query carries the OS level, language, screen height and width in pixels, app
	        // version code and ISO3 country.
	        StringBuilder url = new StringBuilder("https://cloud.adservice.example/service/1/?");
	        url.append("os_ver="+Build.VERSION.SDK_INT).append("&")
	        .append("os="+"AND").append("&")
	        .append("c="+"YOUR_COMPANY_ID").append("&")
	        .append("l="+Locale.getDefault().getLanguage()).append("&")
	        .append("sdk_ver="+"1.1.3").append("&")
	        .append("h="+dm.heightPixels).append("&")
	        .append("w="+dm.widthPixels).append("&")
	        .append("v="+_version).append("&")
	        .append("cmd="+"interstitial").append("&")
	        .append("country="+Locale.getDefault().getISO3Country());
            
	        // Runs asynchronously with a reference to this manager, so the constructor returns
	        // while the ad list is still empty.
	        new ServerRequestAsyncTask(this).execute(url.toString());
    	}
    }
    
    /**
     * false if at least one active ad (status == 1) can still be shown, else true
     * */
    private boolean areAllRepeatCountersCapped()
    {
    	// The picture test is skipped here, so an ad whose picture is still downloading still
    	// counts as showable. An empty list reports true.
    	boolean allAreValid = true;
    	for (Ad ad : _adList) 
    	{
    		if (ad.get_status() == 1 && canShowInterstitial(ad, false, true, true))
			{
    			allAreValid = false;
				break;
			}
		}
    	return allAreValid;
    }
    /**
     * Stores the raw JSON with the current time, which the constructor later compares against
     * kJsonCacheLimit.
     */
    private void cacheJson(String json)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
    	SharedPreferences.Editor prefsEdit = prefs.edit();
    	prefsEdit.putString(CACHED_JSON_TAG, json);
    	prefsEdit.putLong("CACHED_JSON_DATE", System.currentTimeMillis());
    	prefsEdit.commit();
    }
    
    /**
     * Each flag switches one test on, and a false flag lets the ad pass that test. For example,
     * (ad, true, true, false) requires a picture file and an uninstalled target app but ignores
     * the repeat counter.
     */
    private boolean canShowInterstitial(Ad ad, boolean checkFiles, boolean checkIfIsInstalled, boolean checkRepeatCounters)
    {
    	boolean filesOk = !(checkFiles && ad.picFile == null);
    	boolean notInstalled = !(checkIfIsInstalled && isPackageInstalled(ad.get_protocol()));
    	boolean repeatOk = !(checkRepeatCounters && !validRepeatCounter(ad));
    	
    	return filesOk && notInstalled && repeatOk;
    }
    
    /**
     * A missing key reads as true, and setFirstExecution stores false.
     */
    private boolean isFirstExecution()
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
    	return prefs.getBoolean(FIRST_EXECUTION_TAG, true);
    }
    /**
     * The ad's protocol value is used as a package name. Returns true when the package manager
     * knows the package and false when getPackageInfo throws NameNotFoundException.
     */
    private boolean isPackageInstalled(String packageName)
    {
    	boolean toReturn = true;
    	PackageManager pm = redBitActivity.getActivity().getPackageManager ( );
    	try {
    	    pm.getPackageInfo (packageName, PackageManager.GET_ACTIVITIES);
    	} catch (PackageManager.NameNotFoundException e) {
    		toReturn = false;
    	}
    	return toReturn;
    }
    
	private boolean isRepeatValueCapped(ArrayList<Ad> validInterstitials) 
	{
		boolean areAllValid = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());

		for (Ad ad : validInterstitials) 
		{
			if (prefs.getInt(REPEAT_COUNTER_TAG+ad.get_campaignId(), 0)< ad.get_repeat())
			{
				areAllValid = false;
				break;
			}
		}
		return areAllValid;
	}
	/**
	 * A stored 0 means no interstitial has been recorded yet. Example: after a showing at time T,
	 * a check at T + 1,000,000 ms returns false and a check at T + 1,900,000 ms returns true.
	 */
	private boolean isTimeOver()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
		long timeStampVal = prefs.getLong(TIMESTAMP_TAG, 0);
		// 30 minutes since the last interstitial
		return timeStampVal == 0 || ( System.currentTimeMillis() > (timeStampVal + 1800000L));
	}
	
	/**
	 * Removes every per-campaign repeat counter, found by their shared prefix, in one commit so
	 * all campaigns restart from 0.
	 */
	private void resetRepeatValues()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
		SharedPreferences.Editor prefsEdit = prefs.edit();
		
		Map<String,?> keys = prefs.getAll();
		Iterator<?> itK = keys.entrySet().iterator();
		while (itK.hasNext())
		{
			Entry<String,?> entry = (Entry<String, ?>) itK.next();
			String key = entry.getKey();
			// indexOf returning 0 means the key starts with the counter prefix.
			if (key.indexOf(REPEAT_COUNTER_TAG) == 0)
			{
				prefsEdit.remove(key);
				RBUtils.debugLog("AdManager::resetRepeatValues cacheAd Map values: "+entry.getKey());
			}
		}
		
        prefsEdit.commit();
	}
	
    /**
     * Raises the stored counter only while it stays within the ad's repeat limit. With repeat 3, a
     * stored 2 becomes 3 and true is returned. A stored 3 would become 4, so nothing is written
     * and false is returned.
     */
    private boolean shiftRepeatCounter(Ad ad)
    {
    	boolean toReturn = false;

    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
    	int currentRepeatValue = prefs.getInt(AdManager.REPEAT_COUNTER_TAG + ad.get_campaignId(), 0) + 1;
    	
    	if (currentRepeatValue <= ad.get_repeat())
    	{
	        SharedPreferences.Editor prefsEdit = prefs.edit();
			prefsEdit.putInt(AdManager.REPEAT_COUNTER_TAG+ad.get_campaignId(), currentRepeatValue);
			prefsEdit.commit();
			toReturn = true;
    	}
    	return toReturn;	
    }
    
    private void setTimestamp() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
		SharedPreferences.Editor prefsEdit = prefs.edit();
		prefsEdit.putLong(TIMESTAMP_TAG, System.currentTimeMillis());
		prefsEdit.commit();
	}
    
    
	/**
	 * Builds an ImageView from the ad's picture file, so picFile must be set. The view is sized to
	 * a fraction of the screen and shown in a transparent full-screen dialog with an entry
	 * animation. The close button and tap handling are attached later: a confirmed tap opens the
	 * store URL, and the button plays an exit animation and then dismisses.
	 */
	private void showInterstitial(final Ad tempCampaign)
    {
    	RBUtils.debugLog("RedBitCocosActivity::showInterstitial entering showInterstitial()");
    	FrameLayout.LayoutParams layParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    	
    	final Bitmap btmp = BitmapFactory.decodeFile(tempCampaign.picFile.getPath());
    	final ImageView imgView = new ImageView(redBitActivity.getActivity());
    	imgView.setLayoutParams(layParams);
    	imgView.setImageBitmap(btmp);
    	imgView.setScaleType(ScaleType.FIT_CENTER);
    	
    	// Height over width of the picture, used to keep its aspect when only one screen dimension
    	// is scaled.
    	float ratio = (float)btmp.getHeight()/btmp.getWidth();
    	boolean asPhone = false;
    	int orientation = redBitActivity.getActivity().getResources().getConfiguration().orientation;
    	if (orientation == Configuration.ORIENTATION_PORTRAIT)
    	{
    		asPhone = true;
    	}
    	else
    	{
    		asPhone = false;
    	}
		// Both orientations use the same factors: (586 − 30) / 640 = 0.86875 for screens up to 6
		// inches, and 0.68619794 for larger ones.
		float size = 1.0f;
		if (asPhone)
		{
			if (redBitActivity.getActivityManager().getScreenInches() <= 6) 
			{
				size = (586.0f-30)/640.0f;
			}
			else
			{
				size = 0.68619794f;
			}
		}
		else
		{
			if (redBitActivity.getActivityManager().getScreenInches() <= 6) 
			{
				size = (586.0f-30)/640.0f;
			}
			else
			{
				size = 0.68619794f;
			}
		}
		int _newWidth = 0;
		int _newHeight = 0;
		// Portrait scales from the screen width and landscape from the screen height, and the
		// other side follows the ratio. Example: portrait width 1080, size 0.86875 and ratio 1.5
		// give 938 by 1407 pixels.
		if (asPhone)
		{
			_newWidth = (int)(redBitActivity.getActivityManager().getScreenWidth()*size);
			_newHeight = (int)(redBitActivity.getActivityManager().getScreenWidth()*size*ratio);
		}
		else
		{
			_newWidth = (int)(redBitActivity.getActivityManager().getScreenHeight()*size/ratio);
			_newHeight = (int)(redBitActivity.getActivityManager().getScreenHeight()*size);
		}
		imgView.getLayoutParams().width = _newWidth;
		imgView.getLayoutParams().height = _newHeight;
    	
    	final Dialog dialog = new Dialog(redBitActivity.getActivity());
    	// Clears the on-screen flag however the dialog goes away, including through the back key.
    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				interstitialOnScreen = false;
			}
		});
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(imgView, imgView.getLayoutParams());
    	Window window = dialog.getWindow();
    	window.setBackgroundDrawableResource(android.R.color.transparent);
    	window.setFlags(
    			WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	// Copies the current attributes before widening them to MATCH_PARENT, so the other window
    	// settings are kept.
    	WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
    	wlp.copyFrom(window.getAttributes());
    	wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
    	wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
    	
    	window.setAttributes(wlp);
    	
    	
    	dialog.show();
        RBUtils.trackCrossPromotion(redBitActivity.getActivity(), "Interstitial", tempCampaign.get_protocol(), "View");
   	

        // The set is built with false, so the fade and the resource animation each keep their own
        // interpolator while running together.
        Animation inFromLeftAnimation = AnimationUtils.loadAnimation(imgView.getContext(),R.anim.interstitial_transition_in);
        Animation fadeIn= new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(800);
        
        AnimationSet animation =new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(inFromLeftAnimation);
    	
        imgView.startAnimation(animation);

        /*CLOSE BUTTON*/
        final float scale = redBitActivity.getActivity().getResources().getDisplayMetrics().density;
        
        // The button's side is one eighth of the picture's width in portrait or its height in
        // landscape. The integer division happens before 0.5 is added, so the value is truncated.
        int _refSize = orientation == Configuration.ORIENTATION_PORTRAIT ? _newWidth : _newHeight;
		int _sizePixel = ((int) ((_refSize/8)  + 0.5f));

		// density × 160 gives dots per inch, so this keeps the button at least 0.3 inch wide.
		// Example: a 125-pixel button at density 3 (480 dpi) is about 0.26 inch and becomes 144
		// pixels.
		if ((_sizePixel/(scale * 160.0f)) < 0.3) {
		   _sizePixel = (int)(0.3 * scale * 160.0);
		}
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(_sizePixel, _sizePixel, Gravity.NO_GRAVITY);

		// Both branches put the button's centre on the picture's top-left corner, given that the
		// picture is centred on the screen.
		if (asPhone)
		{
			params.topMargin = ((redBitActivity.getActivityManager().getScreenHeight() - _newHeight)/2)-_sizePixel/2;
			params.leftMargin = ((redBitActivity.getActivityManager().getScreenWidth() - _newWidth)/2)-_sizePixel/2;			
		}
		else
		{
			params.topMargin = ((redBitActivity.getActivityManager().getScreenHeight() - _newHeight)/2)-_sizePixel/2;
			params.leftMargin = ((redBitActivity.getActivityManager().getScreenWidth() - _newWidth)/2)-_sizePixel/2;			
		}
		
		final ImageView buttonImageView = new ImageView(redBitActivity.getActivity());
		buttonImageView.setId(R.id.close_button_id);
		buttonImageView.setLayoutParams(params);
		buttonImageView.setImageResource(R.drawable.rb_close);
		buttonImageView.bringToFront();
		// Starts the exit animation and dismisses only after 1000 ms so the animation can finish.
		// The button is hidden and disabled at once so it cannot be tapped again in the meantime.
		buttonImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		        Animation outFromRightAnimation = AnimationUtils.loadAnimation(imgView.getContext(),R.anim.interstitial_transition_out);
		        Animation fadeIn= new AlphaAnimation(1.0f, 0.0f);
		        fadeIn.setInterpolator(new DecelerateInterpolator());
		        fadeIn.setDuration(800);
		        
		        AnimationSet animation =new AnimationSet(false);
		        animation.addAnimation(fadeIn);
		        animation.addAnimation(outFromRightAnimation);
		    	
		        imgView.startAnimation(animation);
		        new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
			        	dialog.dismiss();
			        	interstitialOnScreen = false;
					}
				}, 1000);
		        buttonImageView.setVisibility(View.INVISIBLE);
		        buttonImageView.setEnabled(false);
			}
		});
 
		// A confirmed single tap on the picture records a click, closes the dialog and opens the
		// store URL in a new task.
		GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {

            @Override 
            public boolean onSingleTapConfirmed(MotionEvent event)
            {
            	interstitialOnScreen = false;
				RBUtils.trackCrossPromotion(redBitActivity.getActivity(), "Interstitial", tempCampaign.get_protocol(), "Click");
				dialog.dismiss();
				
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(tempCampaign.get_storeUrl()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				redBitActivity.getActivity().startActivity(intent);
				return true;
            }
        };

		final GestureDetector detector = new GestureDetector(listener);
		
    	// The close button and the picture's touch listener are added only after 2000 ms, so
    	// during that time the interstitial can neither be closed with the button nor tapped
    	// through.
    	new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
		    	dialog.addContentView(buttonImageView, params);
		    	imgView.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
			            return !detector.onTouchEvent(event);
					}
				});
				
			}
		}, 2000);
        RBUtils.debugLog("RedBitCocosActivity::showInterstitial Showing interstitial: " +tempCampaign.toString());
    }
	
	/**
	 * A missing counter reads as 0, so an ad with repeat 0 never passes. Any other ad passes until
	 * its counter reaches repeat.
	 */
	private boolean validRepeatCounter(Ad ad)
	{
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
    	RBUtils.debugLog("repeat counter: " + prefs.getInt(AdManager.REPEAT_COUNTER_TAG+ad.get_campaignId(), 0) + " max: "+ ad.get_repeat());
        return prefs.getInt(AdManager.REPEAT_COUNTER_TAG+ad.get_campaignId(), 0)< ad.get_repeat();

	}
    
    /**
     * Attaches the file named by the campaign id in the files directory to the first ad with that
     * id. Callers invoke it once that file exists. A path resolving outside the directory leaves
     * the ad unchanged.
     */
    public void cacheAd(String campaignId)
    {
    	for (Ad ad : _adList) 
    	{
			if (ad.get_campaignId().equals(campaignId))
			{
				String basePath = redBitActivity.getActivity().getFilesDir().getAbsolutePath();
				File picFile = new File(basePath+"/"+campaignId);
				// Rejects ids such as "../x" whose path resolves outside the files directory.
				if (!isInsideFolder(new File(basePath), picFile))
				{
					RBUtils.debugLog("AdManager::cacheAd invalid campaign id: " + campaignId);
					return;
				}
				ad.picFile = picFile;
				break;
			}
		}
    	RBUtils.debugLog("AdManager::cacheAd Ad " +campaignId+ " succesfully read.");
    }

    /*
     * Returns the first active ad that has a valid repeat counter; if there is none,
     * a random active ad regardless of its repeat counter.
     * */
	public Ad getInterstitialToShow()
	{
		// An ad passes only with status 1, a picture file, an uninstalled target package and a
		// counter below its limit. The first passing ad in list order wins.
		ArrayList<Ad> validInterstitials = new ArrayList<Ad>();
		
    	for (Ad ad : _adList) 
    	{
			if (ad.get_status() == 1 && canShowInterstitial(ad, true, true, true))
			{
				validInterstitials.add(ad);
			}
		}
    	if (validInterstitials.size() >0)
    	{
			Ad toReturn = validInterstitials.get(0);
            // Without a network the counter is not raised, so the showing does not count toward
            // the ad's repeat limit, but the timestamp is still set.
            if (redBitActivity.getActivityManager().isNetworkAvailable())
            {
            	shiftRepeatCounter(toReturn);
            }
            this.setTimestamp();
    		return toReturn;
    	}
    	else
    	{
    		/*ALL REPEAT_COUNTERS ARE CAPPED*/
        	for (Ad ad : _adList) 
        	{
    			// This runs only when the first pass found nothing. It collects the same ads
    			// without the counter test and picks one at random, and it neither raises a
    			// counter nor sets the timestamp.
    			if (ad.get_status() == 1 && canShowInterstitial(ad, true, true, false))
    			{
    				validInterstitials.add(ad);
    			}
    		}
        	if (validInterstitials.size() >0)
        	{
    			return validInterstitials.get(new Random().nextInt(validInterstitials.size()));
        	}
    	}

    	
    	// Reached when no active ad has both a picture and an uninstalled target.
    	return null;
	}
    	
    /**
     * Builds the ad list and downloads its pictures; fresh server content is cached only once it
     * has been parsed, and cached content keeps its original cache date.
     * */
    public void parseJson(String json, boolean fromServer) 
    {
        // A null argument does nothing. Any exception while parsing or starting downloads is only
        // logged, and ads added before it stay in the list.
        if (json != null) 
        {
            RBUtils.debugLog(json);
            try {
    			JSONArray data = new JSONArray(json);
    			// Example: with statuses 1, 2, 1, 1, 1, 1, 1 the loop adds six ads, stops once the
    			// fifth status 1 is added, and skips the seventh entry.
    			int counter = MAX_LIST_COUNTER;
    			for(int  i = 0; i < data.length(); i++)
    			{
    				// Entries with status "0" or whose target package is already installed are not
    				// added.
    				if (!data.getJSONObject(i).getString("status").equals("0") && !isPackageInstalled(data.getJSONObject(i).getString("protocol")))
    				{
    					if (data.getJSONObject(i).getString("status").equals("1"))
    					{
    						counter--;
    					}
     					// A malformed entry throws here and ends the loop before the JSON is
     					// cached.
     					this._adList.add(new Ad(data.getJSONObject(i)));
    					if (counter == 0) break;
    				}
				}
    			// Caching happens only after the loop finishes without an exception, so JSON that
    			// failed to parse is not stored.
    			if (fromServer)
    			{
    				cacheJson(json);
    			}
            	RBUtils.debugLog(_adList.toString());
            	
            	//DOWNLOAD PICS
            	for (Ad ad : _adList) {
					
            		String assetPath = redBitActivity.getActivity().getFilesDir().getAbsolutePath();
            		String campaignId = ad.get_campaignId();
            		File file = new File(assetPath+"/"+campaignId);
            		// Same containment check as cacheAd. An ad with a rejected id gets no picture,
            		// so getInterstitialToShow never selects it.
            		if (!isInsideFolder(new File(assetPath), file))
            		{
            			RBUtils.debugLog("AdManager::parseJson invalid campaign id: " + campaignId);
            			continue;
            		}
            		// A picture saved on an earlier run is reused, and cacheAd attaches it at
            		// once.
            		if (file.exists())
            		{
            			// SKIP DOWNLOAD
            			RBUtils.debugLog("AdManager::parseJson Picture already saved. Skipping download");
            			this.cacheAd(ad.get_campaignId());
            		}
            		else
            		{
            			// Downloads the image for the current orientation only. The task calls
            			// cacheAd when the write succeeds.
            			String imgURLStr =  redBitActivity.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ad.get_imageUrlLandscape() : ad.get_imageUrlPortrait();  
	                    (new DownloadImageAsyncTask(this,campaignId , assetPath)).execute(imgURLStr);
            		}
				}
            } 
            catch (Exception er) 
            {
            	RBUtils.debugLog("AdManager::parseJson " + er.getMessage());
            }
        }
    }
    
    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
     * stops a sibling such as "files2" from matching base "files". On IOException the file counts
     * as outside.
     */
    private static boolean isInsideFolder(File base, File file)
    {
    	try {
    		String basePath = base.getCanonicalPath();
    		if (!basePath.endsWith(File.separator))
    		{
    			basePath = basePath + File.separator;
    		}
    		return file.getCanonicalPath().startsWith(basePath);
    	} catch (IOException e) {
    		return false;
    	}
    }
    
    /**
     * Writes only while the flag is still true, so later calls cost a single read.
     */
    public void setFirstExecution() {
    	if (isFirstExecution())
    	{
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
	    	SharedPreferences.Editor prefsEdit = prefs.edit();
	    	prefsEdit.putBoolean(FIRST_EXECUTION_TAG,false);
	
	        prefsEdit.commit();
    	}		
	}
    
    public boolean isInterstitialOnScreen()
    {
    	return interstitialOnScreen;
    }

    /**
     * On first execution this only clears the first-run flag and shows nothing. After that it
     * needs two minutes since ON_PAUSE_TIME, no dialog on screen, isTimeOver true and a nonempty
     * list.
     */
    public void showInterstitialIfNeeded()
    {
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
    	long timeOnPause = prefs.getLong("ON_PAUSE_TIME", 0);
    	// at least 2 minutes since the app was paused
    	if (System.currentTimeMillis() >= (timeOnPause+120000L) 
    			&& !interstitialOnScreen)
        {
            /*CHECK IF FIRST EXECUTION*/
            if (isFirstExecution())
			{
				setFirstExecution();
			}
			else if (isTimeOver() && _adList.size() != 0)
			{
				// Once every showable active ad has used up its repeats, all counters are cleared
				// so the cycle starts again.
				if (areAllRepeatCountersCapped())
				{
					this.resetRepeatValues();
				}
				
				final Ad adToShow =	getInterstitialToShow();
	            if (adToShow != null)
	            {

					// The delay comes from rb_internalInterstitialTimeout in the Cocos2dxPrefsFile
					// preferences, 1500 ms when unset. The flag is set only when the runnable
					// runs, so it stays false during the delay.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							showInterstitial(adToShow);
							interstitialOnScreen = true;
						}
					}, redBitActivity.getActivity().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getLong("rb_internalInterstitialTimeout", 1500));
		            
	            }
	            else
	            {
	            	RBUtils.debugLog("AdManager::showInterstitialIfNeeded no ad to show");
	            }
	        }
        }
    }
}
